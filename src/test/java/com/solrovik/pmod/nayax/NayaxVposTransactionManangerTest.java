/*
 * Runs NayaxVposTransactionMananger against the simulated reader, always with bj false. Its
 * transaction listener and its response listener are both bridged into the device, turning the
 * boolean into OK or FAIL, so await can check names from either one. Many high-level calls expand
 * into several reader frames, such as a sale result followed by an end-session frame, and each
 * test checks and acks them in order before the final result arrives.
 */
package com.solrovik.pmod.nayax;

import static com.solrovik.pmod.nayax.NayaxDevice.FAIL;
import static com.solrovik.pmod.nayax.NayaxDevice.OK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transaction manager always drives the WF adapter. */
@RunWith(RobolectricTestRunner.class)
public class NayaxVposTransactionManangerTest {
    private NayaxDevice device;
    private NayaxVposTransactionMananger manager;

    @Before
    public void setUp() throws Exception {
        device = new NayaxDevice(false);
        manager = new NayaxVposTransactionMananger();
        // Both bridges pass null data, so these tests check only names and OK or FAIL, never
        // returned bytes.
        manager.setNayaxVposTransactionListener((name, ok) -> device.nayaxVposResponse(name, ok ? OK : FAIL, null));
        manager.setNayaxVposResponseListener((msg, ok) -> device.nayaxVposResponse(msg, ok ? OK : FAIL, null));
        manager.init(device.pty.sdkPath, 9600);
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        device.close();
    }

    private void getConfig() throws Exception {
        // doGetConfigInfo fetches the settings and then sets the money range by itself;
        // TRANSACTION_INIT is reported only after both steps are answered.
        manager.doGetConfigInfo();
        device.config();
        device.expect(0x11, 0x01, 0xFF, 0x9C, 0x00, 0x00); // 16777215 x 100, low 16 bits
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_INIT, OK);
    }

    @Test
    public void connectConfigAndStart() throws Exception {
        manager.sendConnectTest();
        device.expect(0x12);
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_TEST, OK);
        getConfig();
        // Starting sales writes a reset frame, 0x10.
        manager.doStartSelling();
        device.expect(0x10);
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_START_BUY, OK);
    }

    @Test
    public void sellingAndSessionMessages() throws Exception {
        getConfig();
        // 1.20 becomes 0x0078 and item 7 becomes 0x0007, as in the manager's own sale frame.
        manager.sendGoodsInfo(1.20, 7);
        device.expect(0x13, 0x00, 0x00, 0x78, 0x00, 0x07);
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_SEND_GOODS_INFO, OK);
        device.event(0x05, 0x00, 0x78);
        device.await(NayaxVposManager.MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL, OK);
        // A sale result is followed by an end-session frame 0x13 0x04; both must be acked before
        // TRANSACTION_SELLING_SUCCESS.
        manager.sendSellingSuccess(7);
        device.expect(0x13, 0x02, 0x00, 0x07);
        device.ack();
        device.expect(0x13, 0x04);
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_SELLING_SUCCESS, OK);
        manager.sendSellingFail();
        device.expect(0x13, 0x03);
        device.ack();
        device.expect(0x13, 0x04);
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_SELLING_FAIL, OK);
        manager.doCancelSelling();
        device.expect(0x13, 0x01);
        device.ack();
        device.expect(0x13, 0x04);
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_CANCEL_BUY, OK);
        // Stopping is a reader disable, 0x14 0x00, with no end-session frame after it.
        manager.sendStopSelling();
        device.expect(0x14, 0x00);
        device.ack();
        device.await(NayaxVposTransactionMananger.TRANSACTION_STOP_SELLING, OK);
        device.event(0x04);
        device.await(NayaxVposManager.MSG_TRADING_TERMINATES, OK);
        device.expect(0x13, 0x04); // the manager ends the session itself
        device.ack();
        device.event(0x07);
        device.await(NayaxVposManager.MSG_TRANSACTION_END_REPORT, OK);
    }

    @Test
    public void takesOneByteLineWithoutTrailingSpace() throws Exception {
        manager.sendConnectTest();
        device.expect(0x12);
        device.pty.write("00\r\n".getBytes());
        device.await(NayaxVposTransactionMananger.TRANSACTION_TEST, OK);
    }

    @Test
    public void resetOrderTimeoutReachesTheListener() throws Exception {
        // The manager is released and a WF dispose and serial port are wired by hand on the same
        // pty, so the port's own reset timeout can be checked as it comes out of the dispose.
        manager.release();
        NayaxVposWFDispose dispose = new NayaxVposWFDispose();
        dispose.setNayaxDevicesResponseListener(device);
        NayaxVposWFSerialport port = new NayaxVposWFSerialport();
        port.setMdbDataListener(dispose);
        port.init(device.pty.sdkPath, 9600);
        try {
            port.getResetOrder();
            device.expect(0x10);
            // The reset is never acked, so the dispose must pass MSG_GET_RESET as FAIL to the
            // device.
            device.await(NayaxVposManager.MSG_GET_RESET, FAIL);
        } finally {
            port.release();
        }
    }
}
