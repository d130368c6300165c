/*
 * Runs CoinPaperMachineManager from getInstance over pseudo-terminals that stand in for the bill
 * acceptor, the coin hopper and a keeper port. Each test checks both the bytes the manager writes
 * and the listener events it raises. listen turns every callback into a string in events, and
 * awaitEvent idles until a given string appears. Bill traffic is single raw bytes, while hopper
 * traffic is PaySim.hopper frames fed one read at a time so each is parsed alone. release runs in
 * finally, so the manager is released even after a failed assertion.
 */
package com.solrovik.payandchangesdk;

import static com.solrovik.payandchangesdk.PaySim.feed;
import static com.solrovik.payandchangesdk.PaySim.hopper;
import static com.solrovik.testutil.PtyDevice.idleUntil;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionStatus;
import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoinPaperMachineManagerTest {
    /**
     * Address bytes of hopper frames: HOST in what the manager sends, DEV in what the simulated
     * hopper answers.
     */
    private static final int HOST = 0x10, DEV = 0x01;
    private final CoinPaperMachineManager cpm = CoinPaperMachineManager.getInstance();
    private final List<String> events = new ArrayList<>();

    private void listen() {
        cpm.setCoinPaperMachineListener(new CoinPaperMachineManager.CoinPaperMachineListener() {
            @Override
            public void changeTotalAmount(int amount) {
                events.add("total " + amount);
            }

            @Override
            public void receivedMoneySuccess(int amount) {
                events.add("received " + amount);
            }

            @Override
            public void receivingMoney(int amount) {
                events.add("receiving " + amount);
            }

            @Override
            public void amountReceivedFinish() {
                events.add("finish");
            }

            @Override
            public void refundFinish(boolean result, boolean allRefunded, int expectedRefundAmount, int actualRefundAmount, int refundFailureAmount) {
                events.add("refund " + result + " " + allRefunded + " " + expectedRefundAmount + " " + actualRefundAmount + " " + refundFailureAmount);
            }

            @Override
            public void clearFinish(boolean result, int refundAmount) {
                events.add("clear " + result + " " + refundAmount);
            }

            @Override
            public void lockStatusChange(boolean lock) {
            }
        });
        cpm.setCoinPaperMachineStatusListener(new CoinPaperMachineManager.CoinPaperMachineStatusListener() {
            @Override
            public void coinMachineStatusChange(byte hopperStatus) {
                events.add(String.format("coin %02X", hopperStatus & 0xFF));
            }

            @Override
            public void paperMoneyMachineStatus(BillCollectionStatus status, byte code) {
                events.add(String.format("paper %s %02X", status, code & 0xFF));
            }
        });
        cpm.setBillCollectionTestConnectedListener(connected -> events.add("bill connected " + connected));
        cpm.setCoinPaperMachineTestConnectListener(connected -> events.add("coin connected " + connected));
        // Clears any collected amount, then empties events so that only what the test triggers is
        // counted.
        cpm.removeAmountReceived();
        events.clear();
    }

    private void awaitEvent(String event) throws InterruptedException {
        assertTrue(event + " not in " + events, idleUntil(() -> events.contains(event), 3000));
    }

    private static void expectSent(PtyDevice device, int... bytes) throws Exception {
        // Reads exactly the expected number of bytes within 2000 ms and compares them unsigned, so
        // a missing or different command fails.
        assertArrayEquals(bytes, unsigned(device.read(bytes.length, 2000)));
    }

    /** Target 10: a 5 bill is held, accepted and stacked. */
    private void collectFive(PtyDevice bill) throws Exception {
        // A target of 10 is not met by one 5 bill, so bills stay enabled after this helper
        // returns.
        cpm.setMonetary(10);
        cpm.enableBillMachine();
        expectSent(bill, 0x3E);
        // The last byte picks the bill: 0x41 is reported as receiving 5, and 0x42 later as
        // receiving 10.
        bill.write(0x81, 0x8F, 0x41);
        awaitEvent("receiving 5");
        cpm.acceptMoney();
        expectSent(bill, 0x02);
        // This byte answers the accept command, and both the total and the received amount become
        // 5.
        bill.write(0x10);
        awaitEvent("total 5");
        assertTrue(events.contains("received 5"));
    }

    @Test
    public void testsConnectionsThenCollectsBillsAndCoinsAndConsumes() throws Exception {
        try (PtyDevice bill = new PtyDevice(); PtyDevice coin = new PtyDevice(); PtyDevice keeper = new PtyDevice()) {
            listen();
            cpm.init(bill.sdkPath, 9600, coin.sdkPath, 9600, keeper.sdkPath, 9600);
            // The connection test writes 0x30, and the two-byte answer yields both the connected
            // event and a standby status.
            cpm.testConnectedOfBillCollection();
            expectSent(bill, 0x30);
            bill.write(0x80, 0x8F);
            awaitEvent("bill connected true");
            awaitEvent("paper STANDBY A1");
            expectSent(bill, 0x02); // handshake answered
            cpm.testConnectedOfCoinChange();
            // The hopper check is a status request with command 0x11, and a 0x04 answer counts as
            // connected.
            expectSent(coin, hopper(HOST, 0x11, 0));
            feed(coin, hopper(DEV, 0x04, 0));
            awaitEvent("coin connected true");

            collectFive(bill);
            bill.write(0x81, 0x8F, 0x42);
            awaitEvent("receiving 10");
            // The held 10 bill is turned away with rejectMoney, so it never adds to the total.
            cpm.rejectMoney();
            expectSent(bill, 0x0F);
            // After this keeper frame the total is 10, which meets the target and ends receiving.
            keeper.write(0x43, 0x4C, 0, 0, 5);
            awaitEvent("finish");
            assertTrue(events.contains("total 10"));
            // The manager writes this to the bill acceptor unasked once the target is met.
            expectSent(bill, 0x5E); // target met: bills disabled
            // consume returns true and takes 4 from the total of 10, leaving 6.
            assertTrue(cpm.consume(4));
            awaitEvent("total 6");
            cpm.resetBillMachine();
            // Resetting sends the same 0x30 byte as the connection test.
            expectSent(bill, 0x30);
        } finally {
            cpm.release();
        }
    }

    @Test
    public void refundsInCoinsAndEmptiesTheHopper() throws Exception {
        try (PtyDevice bill = new PtyDevice(); PtyDevice coin = new PtyDevice()) {
            listen();
            // This init form has no keeper port.
            cpm.init(bill.sdkPath, 9600, coin.sdkPath, 9600);
            collectFive(bill);
            assertTrue(cpm.refundAmount());
            // The refund request asks the hopper for a count of 5, equal to the collected total.
            expectSent(coin, hopper(HOST, 0x14, 5));
            // The hopper acknowledges with 0xAA and the count, sends one 0x07 frame per coin paid,
            // then 0x08 to end; five paid of five asked gives a full refund with 0 failing, and
            // the total drops to 0.
            feed(coin, hopper(DEV, 0xAA, 5));
            for (int i = 0; i < 5; i++)
                feed(coin, hopper(DEV, 0x07, 0));
            feed(coin, hopper(DEV, 0x08, 0));
            awaitEvent("refund true true 5 5 0");
            awaitEvent("total 0");

            cpm.sendEmptyCoinsBoxRequest();
            // Emptying the box sends command 0x15 with zero data.
            expectSent(coin, hopper(HOST, 0x15, 0));
            feed(coin, hopper(DEV, 0xAA, 0));
            feed(coin, hopper(DEV, 0x07, 0));
            feed(coin, hopper(DEV, 0x08, 0));
            awaitEvent("coin F0"); // box emptied

            cpm.sendEmptyCoinsBoxRequest();
            expectSent(coin, hopper(HOST, 0x15, 0));
            feed(coin, hopper(DEV, 0xAA, 0));
            feed(coin, hopper(DEV, 0x07, 0));
            // With 0x04 in place of 0x08 the clear is reported failed after one coin, and the data
            // byte 0x08 arrives as the coin status.
            feed(coin, hopper(DEV, 0x04, 0x08)); // sensor fault stops the emptying
            awaitEvent("clear false 1");
            awaitEvent("coin 08");
        } finally {
            cpm.release();
        }
    }
}
