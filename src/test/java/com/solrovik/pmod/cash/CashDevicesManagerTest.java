/*
 * Drives a CashDevicesManager that combines a Genius7 bill validator and an MH245GA coin hopper,
 * each played byte by byte on its own pseudo-terminal. Every test inits both devices through
 * start. It then opens acceptance, escrows and stacks bills, and checks the exact transaction
 * events that the chosen selling strategy emits for payment, deduction, refund and clearing.
 * Helpers read what the host sent and write each device's answers. Both devices are process-wide
 * singletons, so close releases them and the ports after each test.
 */
package com.solrovik.pmod.cash;

import static com.solrovik.testutil.PtyDevice.idleUntil;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovik.payandchangesdk.billcollectionserialportsdk.Genius7Devices;
import com.solrovik.payandchangesdk.coinserialportsdk.MH245GARefundDevices;
import com.solrovik.pmod.InitLog;
import com.solrovik.pmod.cash.paymentstrategy.ClearBalanceSellingStrategy;
import com.solrovik.pmod.cash.paymentstrategy.FullRefundSellingStrategy;
import com.solrovik.pmod.cash.paymentstrategy.KeepBalanceSellingStrategy;
import com.solrovik.pmod.cash.paymentstrategy.StrictReceivedSellingStrategy;
import com.solrovik.testutil.PtyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Genius7 bill validator (receiver) and an MH245GA coin hopper (refunder, 0.5 a coin) played on
 * two ptys under one CashDevicesManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CashDevicesManagerTest {
    private final CashDevicesManager manager = new CashDevicesManager();
    private final Genius7Devices bills = Genius7Devices.getInstance();
    private final MH245GARefundDevices hopper = MH245GARefundDevices.getInstance();
    private final InitLog init = new InitLog();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Counts the reads the hopper reports, so coinFrame can tell when its frame has been consumed.
     */
    private final AtomicInteger hopperReads = new AtomicInteger();
    private PtyDevice billPort;
    private PtyDevice coinPort;

    @Before
    public void open() throws Exception {
        billPort = new PtyDevice();
        coinPort = new PtyDevice();
        bills.setInitParse(billPort.sdkPath, 9600);
        // Only these two bill types are taken; the tests use 0x40 as 1.0 and 0x41 as 5.0.
        bills.setAcceptMoneyTypes((byte) 0x40, (byte) 0x41);
        hopper.setInitParse(coinPort.sdkPath, 9600);
        hopper.initData(RuntimeEnvironment.getApplication());
        hopper.setSerialportEventListener(e -> {
            if (e.contains("Received"))
                hopperReads.incrementAndGet();
        });
        manager.addDevices(bills);
        manager.addDevices(hopper);
        manager.setDevicesInitListener(init);
        manager.addTransactionListener(new TransactionListener() {
            public void receivedMoneyFinish() { events.add("finish"); }
            public void refuseToAcceptTheMoney(int type, double money) { events.add("refuse " + type + " " + money); }
            public void acceptTheMoneySuccess(int type, double money) { events.add("accept " + type + " " + money); }
            public void userMoneyChange(double total) { events.add("balance " + total); }
            public void executeRefundFail() { events.add("refundFail"); }
            public void executeRefundSuccess() { events.add("refundSuccess"); }
            public void clearMoneyEven(double old) { events.add("clear " + old); }
        });
    }

    @After
    public void close() throws Exception {
        // Devices are released before their ports close; because the validator and hopper are
        // shared instances, this also frees them for the next test.
        manager.releaseAllDevices();
        billPort.close();
        coinPort.close();
    }

    /** Inits both devices with the hopper holding coins, each device answering. */
    private void start(ISellingStrategy strategy, int coins) throws Exception {
        // Set before init so the hopper starts with this stock; at 0.5 a coin, 4 coins cover 2.0
        // of change.
        hopper.setNumberOfCoins(coins);
        manager.setSellingStrategy(strategy);
        manager.initDevices();
        // The host sends 0x30 and the validator answers 0x80, 0x8F; the hopper is then sent
        // command 0x11 and answers 0x04.
        expectBill(0x30);
        billPort.write(0x80, 0x8F);
        expectCoin(0x11, 0);
        coinFrame(0x04, 0);
        assertTrue(idleUntil(() -> init.events.contains("finish:CashDevices"), 3000));
        // the host answers the handshake (02) and leaves acceptance disabled (5E), in either order
        int[] answer = billBytes(2);
        Arrays.sort(answer);
        assertArrayEquals(new int[]{0x02, 0x5E}, answer);
    }

    /** Reads what the host sent the validator, idling the main looper, which posts its commands. */
    private int[] billBytes(int count) throws Exception {
        List<Integer> got = new ArrayList<>();
        // Reads in 5 ms slices inside idleUntil so the looper keeps running between reads.
        // Whatever arrived by the 2 s limit is returned, letting the caller's assertion show a
        // short read.
        idleUntil(() -> {
            try {
                for (int b : unsigned(billPort.read(count - got.size(), 5)))
                    got.add(b);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return got.size() == count;
        }, 2000);
        return got.stream().mapToInt(Integer::intValue).toArray();
    }

    private void expectBill(int command) throws Exception {
        assertArrayEquals(new int[]{command}, billBytes(1));
    }

    private void expectCoin(int command, int data) throws Exception {
        // Host frames to the hopper end with the low byte of the sum of the other five: 5 + 0x10 +
        // 3 = 0x18, so command 0x14 for 2 coins ends in 0x2E.
        assertArrayEquals(new int[]{5, 0x10, 3, command, data, (0x18 + command + data) & 0xFF}, unsigned(coinPort.read(6, 2000)));
    }

    /** The hopper's parser takes one frame per read, so each frame waits until it was read. */
    private void coinFrame(int command, int data) throws Exception {
        int reads = hopperReads.get();
        // Hopper replies carry 1 instead of 0x10 in the second byte, so their sum starts at 9.
        coinPort.write(5, 1, 3, command, data, (9 + command + data) & 0xFF);
        assertTrue(idleUntil(() -> hopperReads.get() > reads, 2000));
    }

    /** Escrows a bill, which the strategy accepts, and stacks it. */
    private void insertBill(int type, double value) throws Exception {
        // The validator escrows the bill, the host accepts it with 0x02, and 0x10 reports it
        // stacked; only then is the accept event expected.
        billPort.write(0x81, 0x8F, type);
        expectBill(0x02);
        billPort.write(0x10);
        assertTrue(idleUntil(() -> events.contains("accept 1 " + value), 2000));
    }

    private void refund(int coins, int paid) throws Exception {
        // The hopper is told how many coins to pay and acknowledges with 0xAA. It then sends one
        // 0x07 frame per coin paid and 0x08 to end.
        manager.executeRefund();
        expectCoin(0x14, coins);
        coinFrame(0xAA, coins);
        for (int i = 0; i < paid; i++)
            coinFrame(0x07, 0);
        coinFrame(0x08, 0);
    }

    @Test
    public void initFinishesOnceEveryDeviceHasFinishedOrFailed() throws Exception {
        manager.initDevices();
        expectBill(0x30);
        billPort.write(0x80, 0x8F);
        expectCoin(0x11, 0); // the hopper stays silent: 3 s timeout
        // The wait is up to 5 s because the hopper fails only after its 3 s timeout; init still
        // finishes once every device has either finished or failed.
        assertTrue(idleUntil(() -> init.events.size() == 3, 5000));
        assertEquals(asList("success:Genius7", "fail:MH245GA", "finish:CashDevices"), init.events);
    }

    @Test
    public void takesPaymentUntilThePriceIsReached() throws Exception {
        start(new ClearBalanceSellingStrategy(), 0);
        // 5.0 + 1.0 reaches the price of 6, which ends the receipt and makes the host disable
        // acceptance with 0x5E.
        manager.setPrice(6);
        assertTrue(manager.tryOpenReceived());
        expectBill(0x3E);
        insertBill(0x41, 5.0);
        insertBill(0x40, 1.0);
        assertTrue(idleUntil(() -> events.contains("finish"), 2000));
        expectBill(0x5E);
        assertEquals(asList("accept 1 5.0", "balance 5.0", "accept 1 1.0", "balance 6.0", "finish"), events);
    }

    @Test
    public void deductsAfterAVend() throws Exception {
        start(new ClearBalanceSellingStrategy(), 0);
        manager.tryOpenReceived();
        expectBill(0x3E);
        insertBill(0x41, 5.0);
        events.clear();
        // Deducting 2 from the 5.0 balance reports only the new balance, 3.0.
        manager.executeAmountOfDeducted(2);
        assertEquals(singletonList("balance 3.0"), events);
    }

    @Test
    public void refundsTheBalanceInCoins() throws Exception {
        start(new ClearBalanceSellingStrategy(), 10);
        manager.tryOpenReceived();
        expectBill(0x3E);
        insertBill(0x40, 1.0);
        events.clear();
        // A balance of 1.0 at 0.5 a coin asks for 2 coins; both are paid, so the balance falls to
        // 0.0.
        refund(2, 2);
        assertTrue(idleUntil(() -> events.size() == 2, 2000));
        assertEquals(asList("refundSuccess", "balance 0.0"), events);
    }

    @Test
    public void aShortPayoutEndsTheRefundAsFailed() throws Exception {
        start(new ClearBalanceSellingStrategy(), 10);
        manager.tryOpenReceived();
        expectBill(0x3E);
        insertBill(0x40, 1.0);
        events.clear();
        // Only one of the 2 coins is paid, so 0.5 stays on the balance and the refund fails.
        refund(2, 1);
        assertTrue(idleUntil(() -> events.size() == 2, 2000));
        assertEquals(asList("refundFail", "balance 0.5"), events);
    }

    @Test
    public void aRefundTheHopperCannotCoverPaysWhatItCanAndEndsAsFailed() throws Exception {
        start(new ClearBalanceSellingStrategy(), 1);
        manager.tryOpenReceived();
        expectBill(0x3E);
        insertBill(0x40, 1.0);
        events.clear();
        // With one coin in stock, only 1 is asked for; paying it leaves 0.5, and the refund still
        // counts as failed.
        refund(1, 1);
        assertTrue(idleUntil(() -> events.size() == 2, 2000));
        assertEquals(asList("refundFail", "balance 0.5"), events);
    }

    @Test
    public void clearBalanceStrategyClearsTheBalanceWhenTheTransactionEnds() throws Exception {
        start(new ClearBalanceSellingStrategy(), 0);
        manager.tryOpenReceived();
        expectBill(0x3E);
        insertBill(0x41, 5.0);
        events.clear();
        manager.transactionFinish();
        // The clear event carries the old balance, and two balance events follow it.
        assertEquals(asList("clear 5.0", "balance 0.0", "balance 0.0"), events);
    }

    @Test
    public void keepBalanceStrategyKeepsTheBalanceUntilCleared() throws Exception {
        start(new KeepBalanceSellingStrategy(), 4);
        manager.tryOpenReceived();
        expectBill(0x3E);
        // Read before inserting because the validator's total persists across tests.
        double taken = bills.getCashTheAmount();
        insertBill(0x41, 5.0);
        events.clear();
        manager.transactionFinish();
        assertEquals(5.0, manager.getUserAmount(), 0);
        manager.clearAmount();
        assertEquals(asList("clear 5.0", "balance 0.0", "balance 0.0"), events);

        HashMap<String, CashEquipmentMoneyInfo> info = manager.getCashMoneyInfo();
        // 4 coins at 0.5 each.
        assertEquals(2.0, info.get("MH245GA").changeTheAmount, 0);
        assertEquals(taken + 5.0, info.get("Genius7").cashTheAmount, 0);
    }

    @Test
    public void fullRefundStrategyRefundsNothingItCannotPayInFull() throws Exception {
        start(new FullRefundSellingStrategy(), 1);
        manager.tryOpenReceived();
        expectBill(0x3E);
        insertBill(0x40, 1.0);
        events.clear();
        // Two coins are needed but only one is held, so this strategy sends the hopper nothing;
        // the coin port stays empty for 200 ms.
        manager.executeRefund();
        assertTrue(idleUntil(() -> events.size() == 1, 2000));
        assertEquals(singletonList("refundFail"), events);
        assertEquals(0, coinPort.read(1, 200).length);
    }

    @Test
    public void strictReceivedStrategyRefusesMoneyWhoseChangeCannotBePaid() throws Exception {
        start(new StrictReceivedSellingStrategy(), 0);
        assertFalse(manager.tryOpenReceived()); // no price yet
        // Without a price, acceptance stays disabled.
        expectBill(0x5E);
        manager.setPrice(1);
        assertTrue(manager.tryOpenReceived());
        expectBill(0x3E);
        // A 5.0 bill against a price of 1 needs 4.0 of change, which an empty hopper cannot pay,
        // so the host answers the escrow with 0x0F instead of 0x02.
        billPort.write(0x81, 0x8F, 0x41);
        expectBill(0x0F);
        assertTrue(idleUntil(() -> events.size() == 1, 2000));
        assertEquals(singletonList("refuse 2 5.0"), events);
    }
}
