/*
 * Drives the MDBDevices instance against a pty that plays the MDB adapter, one scripted exchange
 * at a time. expect reads the exact bytes the SDK wrote and compares their hex form, line writes
 * the reply, and Events turns every callback into a string in events. Each test follows the order
 * in which the SDK sends commands, so any change in that order fails at the first mismatching
 * read. setUp wires the listeners and opens the port on the pty; tearDown clears queued tasks,
 * releases the device and closes the pty.
 */
package com.solrovik.pmod.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.IRefunderDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.pmod.cash.RefundEvenListener;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.testutil.PtyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the MDB adapter: reads the raw MDB command, answers with a line of hex bytes, each byte
 * followed by a space, ended by CR LF.
 */
@RunWith(RobolectricTestRunner.class)
public class MDBDevicesTest {
    // level 3, currency, scaling 5, 2 decimals, routing, credits 0.10 0.20 0.50 1.00 2.00, ...
    private static final String COIN_SETUP = "03 19 78 05 02 00 0F 02 04 0A 14 28 00 00 00 00 00 00 00 00 00 00 00 00";
    // 0.10 x10, 0.50 x20
    private static final String TUBES = tubes(10, 20);
    // level 1, currency, scaling 100, 2 decimals, stacker, security, escrow, bills 5 10 20, ..., chk
    private static final String BILL_SETUP = "01 19 78 00 64 02 01 F4 00 00 FF 05 0A 14 00 00 00 00 00 00 00 00 00 00 00 00 00 00";

    private final MDBDevices mdb = MDBDevices.getInstance();
    /**
     * Synchronized list that callbacks add to while tests poll it through idleUntil.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private PtyDevice device;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
        Events listener = new Events();
        mdb.setDevicesInitListener(listener);
        mdb.setReceiveEvenListener(listener);
        mdb.setRefundEvenListener(listener);
        mdb.setInitParse(device.sdkPath, 9600);
    }

    @After
    public void tearDown() throws Exception {
        mdb.getMdbSerialport().clearTask();
        mdb.releaseDevice();
        device.close();
    }

    @Test
    public void initBringsUpCoinChangerAndBillValidator() throws Exception {
        init();
        assertEquals(Arrays.asList("initSuccess", "initFinish"), events);
        assertTrue(mdb.getCc6100DevicesManager().isInitSuccess());
        assertTrue(mdb.getRvm920MDevicesManager().isInitSuccess());
    }

    @Test
    public void initFailsWhenNoDeviceAnswers() throws Exception {
        mdb.initDevice();
        expect("08");
        expect("30");
        assertTrue(PtyDevice.idleUntil(() -> events.contains("initFail"), 3000));
        assertEquals(Collections.singletonList("initFail"), events);
    }

    @Test
    public void initSucceedsWithOneDeviceWhenCoinSetupTimesOut() throws Exception {
        mdb.initDevice();
        exchange("08", "00");
        exchange("30", "00");
        exchange("0B", "00");
        exchange("33", "00");
        expect("09");                       // no answer: the coin changer fails after 400 ms
        exchange("31", BILL_SETUP);
        assertTrue(PtyDevice.idleUntil(() -> events.contains("initFinish"), 3000));
        assertEquals(Arrays.asList("initSuccess", "initFinish"), events);
        assertFalse(mdb.getCc6100DevicesManager().isInitSuccess());
    }

    @Test
    public void takesOneByteAnswersWithoutTrailingSpace() throws Exception {
        mdb.initDevice();
        for (String command : new String[]{"08", "30", "0B", "33"}) {
            expect(command);
            device.write("00\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        expect("09");
    }

    @Test
    public void takesCoinsAndBills() throws Exception {
        // The masks 00 1F and 00 07 set the five and three lowest bits; enabling sends them back
        // as 0C 00 1F 00 00 and 34 00 07 00 00.
        mdb.setCoinReceivableAmountType(new byte[]{0x00, 0x1F, 0x00, 0x00});
        mdb.setBillReceivableAmountType(new byte[]{0x00, 0x07, 0x00, 0x00});
        init();
        events.clear();
        mdb.startReceive();
        exchange("0A", TUBES);
        exchange("0C 00 1F 00 00", "00");
        exchange("36", "00 10");
        exchange("34 00 07 00 00", "00");
        // 0.50 coin into its tube (now 21 coins), then a 10.00 bill stacked
        line("08 52 15");
        line("30 81 00");
        assertTrue(PtyDevice.idleUntil(() -> events.size() == 3, 3000));
        assertEquals(Arrays.asList("receiving 0.5", "received 2 0.5", "received 1 10.0"), events);
        // The 0.50 tube count follows the coin report, going from 20 to 21.
        assertEquals(21, (int) mdb.getCc6100DevicesManager().getTubeInfo().get(0.5));

        // Stopping sends zero masks to both devices.
        mdb.stopReceive();
        exchange("0C 00 00 00 00", "00");
        exchange("34 00 00 00 00", "00");
    }

    @Test
    public void givesChangeInCoins() throws Exception {
        init();
        events.clear();
        assertEquals(8.0, mdb.calcRefundAmount(8.0), 0.001);
        mdb.refundMoney(8.0);
        exchange("0C 00 00 00 00", "00");
        exchange("0A", TUBES);
        // sixteen 0.50 coins: fifteen, then one
        exchange("0D F2", "00");
        line("02 02");                      // payout busy: the SDK acknowledges it
        assertEquals("00", ByteUtils.byteArrayToHexStrLabel(device.read(1, 3000)));
        line("00");
        exchange("0A", tubes(10, 5));
        exchange("0D 12", "00");
        line("00");
        // Status is read twice after each payout before the result is reported.
        exchange("0A", tubes(10, 4));
        exchange("0A", tubes(10, 4));
        assertTrue(PtyDevice.idleUntil(() -> events.size() == 1, 3000));
        assertEquals("refundSuccess 8.0", events.get(0));
        assertEquals(3.0, mdb.getBalance(), 0.001);
    }

    @Test
    public void sendCoinRefundDispensesTheAmount() throws Exception {
        init();
        events.clear();
        mdb.sendCoinRefund(1);
        exchange("0C 00 00 00 00", "00");
        exchange("0A", TUBES);
        exchange("0D 22", "00");
        line("00");
        exchange("0A", tubes(10, 18));
        exchange("0A", tubes(10, 18));
        assertTrue(PtyDevice.idleUntil(() -> events.size() == 1, 3000));
        assertEquals("refundSuccess 1.0", events.get(0));
    }

    @Test
    public void refundErrorWhenTubeDoesNotDrop() throws Exception {
        init();
        events.clear();
        mdb.refundMoney(0.5);
        exchange("0C 00 00 00 00", "00");
        exchange("0A", TUBES);
        exchange("0D 12", "00");
        line("00");
        exchange("0A", TUBES);
        exchange("0A", TUBES);
        assertTrue(PtyDevice.idleUntil(() -> events.size() == 1, 3000));
        assertEquals("refundError 0 0.5 0.0", events.get(0));
    }

    @Test
    public void tubeContents() throws Exception {
        init();
        assertEquals(11.0, mdb.getBalance(), 0.001);
        assertEquals("{0.1=10, 0.2=0, 0.5=20, 1.0=0, 2.0=0}", mdb.getCc6100DevicesManager().getTubeInfo().toString());

        byte[] counts = new byte[16];
        counts[2] = 30;
        mdb.sendCoinNumberSetting(counts);
        exchange("0F 06 00 00 1E 00 00 00 00 00 00 00 00 00 00 00 00 00", "00");

        try {
            mdb.getCc6100DevicesManager().setRefundMoneyTube(0);
            assertEquals(1.0, mdb.calcRefundAmount(5.0), 0.001);
        } finally {
            mdb.getCc6100DevicesManager().setRefundMoneyTube(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        }
    }

    /** The whole start-up dialogue, ending with initSuccess and initFinish. */
    private void init() throws Exception {
        // Each reply is written only after its command has been read in this order; 37 00 is
        // answered with thirty zero bytes.
        mdb.initDevice();
        exchange("08", "00");
        exchange("30", "00");
        exchange("0B", "00");
        exchange("33", "00");
        exchange("09", COIN_SETUP);
        exchange("31", BILL_SETUP);
        exchange("37 00", String.join(" ", Collections.nCopies(30, "00")));
        exchange("37 01", "00");
        exchange("0A", TUBES);
        exchange("0F 01", "00");
        assertTrue(PtyDevice.idleUntil(() -> events.contains("initFinish"), 3000));
    }

    /**
     * Reply to 0A: two zero bytes, then the tube counts with the 0.10 tube first and the 0.50 tube
     * third, so tubes(10, 20) gives 00 00 0A 00 14 and zeros.
     */
    private static String tubes(int tenCents, int fiftyCents) {
        return String.format("00 00 %02X 00 %02X 00 00 00 00 00 00 00 00 00 00 00 00 00 00", tenCents, fiftyCents);
    }

    private void expect(String command) throws Exception {
        // Reads as many bytes as the command has hex pairs, within 3 s, so "0C 00 1F 00 00" reads
        // five bytes.
        assertEquals(command, ByteUtils.byteArrayToHexStrLabel(device.read(command.split(" ").length, 3000)));
    }

    private void exchange(String command, String answer) throws Exception {
        expect(command);
        line(answer);
    }

    private void line(String hex) throws Exception {
        // Every reply gets a space before CR LF; takesOneByteAnswersWithoutTrailingSpace writes
        // its own lines without it.
        device.write((hex + " \r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Each callback becomes a short string, so tests compare whole event lists; only the arguments
     * put into each string are checked.
     */
    private class Events implements DevicesInitListener, ReceiveEvenListener, RefundEvenListener {
        public void initSuccess(IDevices d) { events.add("initSuccess"); }
        public void initFinish(IDevices d) { events.add("initFinish"); }
        public void initFail(IDevices d) { events.add("initFail"); }
        public void receivingMoney(IReceiverDevice d, double money) { events.add("receiving " + money); }
        public void receivedMoneySuccess(IReceiverDevice d, int type, double money) { events.add("received " + type + " " + money); }
        public void rejectionMoney(IReceiverDevice d, int reason, double money) { events.add("rejection " + money); }
        public void receivedMoneyFail(IReceiverDevice d, double money) { events.add("fail " + money); }
        public void refundSuccess(IRefunderDevice d, double money) { events.add("refundSuccess " + money); }
        public void refundError(IRefunderDevice d, int code, double need, double paid) { events.add("refundError " + code + " " + need + " " + paid); }
    }
}
