/*
 * Runs NayaxVposManager against a simulated Nayax reader on a pty, once with the manager's own
 * serial adapter and once with NayaxVposBJDispose installed, as chosen by bj. Each test calls a
 * manager send method, then uses the device to check the exact bytes written, to acknowledge,
 * answer or raise an event, and to wait for the matching listener message with OK or FAIL. The
 * device is the manager's response listener from before init, so messages from the first frame
 * onward reach it. The calls in a test must follow the order of the exchange the manager is
 * expected to produce.
 */
package com.solrovik.pmod.nayax;

import static com.solrovik.pmod.nayax.NayaxDevice.FAIL;
import static com.solrovik.pmod.nayax.NayaxDevice.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class NayaxVposManagerTest {
    /**
     * The two rows run every test with bj false and then true, and the name puts bj in the test
     * name so a failure shows which adapter it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "bj={0}")
    public static Collection<Object[]> drivers() {
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    /**
     * True installs NayaxVposBJDispose in setUp; false keeps the manager's default adapter.
     */
    private final boolean bj;
    private NayaxDevice device;
    private NayaxVposManager manager;

    public NayaxVposManagerTest(boolean bj) {
        this.bj = bj;
    }

    @Before
    public void setUp() throws Exception {
        device = new NayaxDevice(bj);
        manager = new NayaxVposManager();
        // Installed before the listener and init, so the whole session runs through this adapter.
        if (bj)
            manager.setNayaxVposSerialport(new NayaxVposBJDispose());
        manager.setNayaxDevicesResponseListener(device);
        manager.init(device.pty.sdkPath, 9600);
    }

    @After
    public void tearDown() throws Exception {
        // The manager is released first, so its port is closed before the device end of the pty
        // goes away.
        manager.release();
        device.close();
    }

    @Test
    public void initDevice() throws Exception {
        // initDevice runs a whole start-up sequence: reset, poll, settings, money range, identity,
        // enable, range again, reader enable and a last poll, each waiting for its ack or answer.
        manager.initDevice();
        device.expect(0x10);
        device.ack();
        device.expect(0x12);
        device.ack();
        device.config();
        device.expect(0x11, 0x01, 0xFF, 0x9C, 0x00, 0x00); // 655.35 x 100, low 16 bits
        device.ack();
        // Only the first five bytes are set; Arrays.copyOf fills the rest with zeros up to the
        // length each adapter writes.
        device.expect(Arrays.copyOf(new int[]{0x17, 0x00, 'Y', 'U', 'N'}, bj ? 31 : 32)); // WF pads one zero more
        // The identity answer is 30 bytes: 0x09, then 27 ASCII bytes that the asserts split into a
        // 3-byte manufacturer code, a 12-byte serial and a 12-byte model, then two version bytes.
        int[] id = new int[30];
        id[0] = 0x09;
        byte[] text = "ABC123456789012MODEL0000001".getBytes();
        for (int i = 0; i < text.length; i++)
            id[i + 1] = text[i];
        // Bytes 28 and 29 are read high byte first, so 0x01 then 0x02 gives softwareVersion
        // 0x0102.
        id[28] = 0x01;
        id[29] = 0x02;
        device.answer(id);
        device.expect(0x17, 0x04, 0x00, 0x00, 0x00, 0x39);
        device.ack();
        device.expect(0x11, 0x01, 0xFF, 0x9C, 0x00, 0x00);
        device.ack();
        device.expect(0x14, 0x01);
        device.ack();
        device.expect(0x12);
        device.ack();
        device.await(NayaxVposManager.MSG_INIT_DEVICE, OK);
        // These come from the settings that device.config() sent earlier; with two decimals the
        // other tests expect prices in hundredths.
        assertEquals(1, manager.getNayaxMachineInfo().scaleFactor);
        assertEquals(2, manager.getNayaxMachineInfo().decimial);
        assertEquals("ABC", manager.getDevicesInfo().manufacturerCode);
        assertEquals("123456789012", manager.getDevicesInfo().serialNumber);
        assertEquals("MODEL0000001", manager.getDevicesInfo().modelNumber);
        assertEquals(0x0102, manager.getDevicesInfo().softwareVersion);
    }

    @Test
    public void connectionTestAndTimeout() throws Exception {
        manager.sendConnectTest();
        device.expect(0x12);
        // sendConnectTest writes a poll, and leaving it unanswered must report MSG_POLL as FAIL.
        device.await(NayaxVposManager.MSG_POLL, FAIL); // no answer within 1 s
        // A second poll that is acked reports OK, so the manager still works after the timeout.
        manager.sendPoll();
        device.expect(0x12);
        device.ack();
        device.await(NayaxVposManager.MSG_POLL, OK);
    }

    @Test
    public void settingsAndReaderCommands() throws Exception {
        // The settings exchange comes first so the manager has the decimals that the money amounts
        // below are scaled by.
        manager.sendGetConfig();
        device.config();
        device.await(NayaxVposManager.MSG_GET_SETTINGS, OK);
        manager.sendSetReceivedMoneyRange(0, 5);
        // The maximum 5 x 100 = 500 = 0x01F4 is sent first, high byte first, then the minimum 0 as
        // 0x0000.
        device.expect(0x11, 0x01, 0x01, 0xF4, 0x00, 0x00);
        device.ack();
        device.await(NayaxVposManager.MSG_SET_RECEIVERD_MONEY, OK);
        manager.sendSetReceivedMoneyRange(0, 5, new byte[]{0x09, 0x78});
        // With the extra bytes the long form is used: 500 and 0 as four bytes each, in the same
        // order, then 0x09 0x78 appended as given.
        device.expect(0x11, 0x01, 0x00, 0x00, 0x01, 0xF4, 0x00, 0x00, 0x00, 0x00, 0x09, 0x78);
        device.ack();
        device.await(NayaxVposManager.MSG_SET_RECEIVERD_MONEY, OK);
        manager.sendEnableOperation();
        device.expect(0x17, 0x04, 0x00, 0x00, 0x00, 0x39);
        device.ack();
        device.await(NayaxVposManager.MSG_ENABLE_OPERATION, OK);
        // Each reader command maps to a fixed frame: reset 0x10, enable 0x14 0x01, disable 0x14
        // 0x00, cancel the card read 0x14 0x02.
        manager.sendReset();
        device.expect(0x10);
        device.ack();
        device.await(NayaxVposManager.MSG_GET_RESET, OK);
        manager.sendReaderEnable();
        device.expect(0x14, 0x01);
        device.ack();
        device.await(NayaxVposManager.MSG_READER_ENABLE, OK);
        manager.sendDisableVpos();
        device.expect(0x14, 0x00);
        device.ack();
        device.await(NayaxVposManager.MSG_CLOSE_TO_BUY, OK);
        manager.sendCancelVposReadCard();
        device.expect(0x14, 0x02);
        device.ack();
        device.await(NayaxVposManager.MSG_CANCEL_THE_CARD_READ, OK);
    }

    @Test
    public void sale() throws Exception {
        manager.sendGetConfig();
        device.config();
        device.await(NayaxVposManager.MSG_GET_SETTINGS, OK);
        manager.sendTradingbegins(1.20, 7);
        // 1.20 x 100 = 120 = 0x0078 as two bytes, then item 7 as 0x0007.
        device.expect(0x13, 0x00, 0x00, 0x78, 0x00, 0x07);
        device.ack();
        device.await(NayaxVposManager.MSG_CHOOSE_PRODUCTS, OK);
        // The approval event carries the price 0x0078; await returns its bytes, and getGoodsPrice
        // turns 120 back into 1.20.
        device.event(0x05, 0x00, 0x78);
        byte[] vals = device.await(NayaxVposManager.MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL, OK);
        assertEquals(1.20, manager.getGoodsPrice(vals), 1e-9);
        manager.sendDeliverySuccessful(7);
        device.expect(0x13, 0x02, 0x00, 0x07);
        device.ack();
        device.await(NayaxVposManager.MSG_DELIVER_SUCCESS, OK);
        manager.sendDeliveryFailure();
        device.expect(0x13, 0x03);
        device.ack();
        device.await(NayaxVposManager.MSG_DELIVER_FAIL, OK);
        manager.sendEndSession();
        device.expect(0x13, 0x04);
        device.ack();
        device.await(NayaxVposManager.MSG_END_SESSION, OK);
        // Events 0x04 and 0x07 come from the reader unasked and each reaches the listener with no
        // frame from the manager in between.
        device.event(0x04);
        device.await(NayaxVposManager.MSG_TRADING_TERMINATES, OK);
        device.event(0x07);
        device.await(NayaxVposManager.MSG_TRANSACTION_END_REPORT, OK);
        manager.sendCancelledTransaction();
        device.expect(0x13, 0x01);
        device.ack();
        device.await(NayaxVposManager.MSG_SEND_CANCEL_THE_BUY, OK);
        // Only the frame of the cash sale is checked; it is left unacked and teardown releases the
        // manager.
        assertTrue(manager.sendCompleteCashTransaction(1.20, 7));
        device.expect(0x13, 0x05, 0x00, 0x78, 0x00, 0x07);
    }

    @Test
    public void pricesOfTwoDecimalsAndCashSaleAck() throws Exception {
        manager.sendGetConfig();
        device.config();
        device.await(NayaxVposManager.MSG_GET_SETTINGS, OK);
        manager.sendSetReceivedMoneyRange(0, 2.30);     // 2.30 x 100 is 229.99999999999997
        // 0x00E6 is 230, not 229 (0xE5), so the amount must be rounded to hundredths rather than
        // truncated.
        device.expect(0x11, 0x01, 0x00, 0xE6, 0x00, 0x00);
        device.ack();
        device.await(NayaxVposManager.MSG_SET_RECEIVERD_MONEY, OK);
        manager.sendTradingbegins(2.30, 7);
        device.expect(0x13, 0x00, 0x00, 0xE6, 0x00, 0x07);
        device.ack();
        device.await(NayaxVposManager.MSG_CHOOSE_PRODUCTS, OK);
        assertTrue(manager.sendCompleteCashTransaction(2.30, 7));
        device.expect(0x13, 0x05, 0x00, 0xE6, 0x00, 0x07);
        device.ack();
        // Taken right after the cash sale is acked; the next poll must be written within 500 ms,
        // so the acked sale no longer holds the send queue.
        long acked = System.currentTimeMillis();
        manager.sendPoll();
        device.expect(0x12);
        assertTrue("the acked cash sale held the queue", System.currentTimeMillis() - acked < 500);
        device.ack();
        device.await(NayaxVposManager.MSG_POLL, OK);
    }

    @Test
    public void saleDenied() throws Exception {
        manager.sendGetConfig();
        device.config();
        device.await(NayaxVposManager.MSG_GET_SETTINGS, OK);
        manager.sendTradingbegins(1.20, 7);
        device.expect(0x13, 0x00, 0x00, 0x78, 0x00, 0x07);
        device.ack();
        device.await(NayaxVposManager.MSG_CHOOSE_PRODUCTS, OK);
        device.event(0x06); // denied at once: the start failed
        // A denial that arrives at once is reported as a failed MSG_CHOOSE_PRODUCTS, and a new
        // start with the same frame is then accepted.
        device.await(NayaxVposManager.MSG_CHOOSE_PRODUCTS, FAIL);
        manager.sendTradingbegins(1.20, 7);
        device.expect(0x13, 0x00, 0x00, 0x78, 0x00, 0x07);
        device.ack();
        device.await(NayaxVposManager.MSG_CHOOSE_PRODUCTS, OK);
        Thread.sleep(1300); // later than 1.2 s: the customer cancelled
        device.event(0x06);
        device.await(NayaxVposManager.MSG_PAYMENT_CANCEL, OK);
    }
}
