/*
 * Runs AccountantManager against devices simulated on pseudo-terminals: a Br2300Sim thread answers
 * for the bill machine, while the tests write hopper and coin acceptor frames themselves with feed
 * and PtyDevice.write. Every connection and money callback is appended to events as a
 * space-separated string, and the tests block on those strings with timeouts. setUp installs a
 * fresh manager singleton, each helper sets a serial port property to its pty before calling the
 * matching init method, and release recycles whichever machines were created.
 */
package com.solrovik.currencymanager;

import static com.solrovik.payandchangesdk.PaySim.feed;
import static com.solrovik.payandchangesdk.PaySim.hopper;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrovik.BaseApplication;
import com.solrovik.currencymanager.listeners.BR2300MoneyListener;
import com.solrovik.currencymanager.listeners.CurrencyResultListener;
import com.solrovik.currencymanager.machines.BR2300BillValidatorMachine;
import com.solrovik.currencymanager.roles.Action;
import com.solrovik.currencymanager.roles.Operation;
import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.pmod.itcbillvalidator.sharedpreferences.BVMoneyPreferences;
import com.solrovik.testutil.PtyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AccountantManagerTest {
    /**
     * Expected coin acceptor frames, which differ only in the fourth value; the tests expect
     * CL_ENABLE once a payment is opened and CL_DISABLE on init, close and recycle.
     */
    private static final int[] CL_ENABLE = {0x59, 0x44, 0x4D, 0x01, 0x0D, 0x0A}, CL_DISABLE = {0x59, 0x44, 0x4D, 0x02, 0x0D, 0x0A};
    /**
     * Model names, used both as keys of isMachinesConnected and as the first word of connection
     * events such as "MODEL-BR2300 true".
     */
    private static final String BR = "MODEL-BR2300", MH = "MODEL-MH245GA", CL = "MODEL-CL168AF";
    /**
     * Callbacks append to this list and the test thread polls it through contains, hence the
     * synchronized wrapper.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private AccountantManager manager;

    /** Each test gets its own singleton, so the machines open this test's ptys. */
    @Before
    public void setUp() throws Exception {
        // Makes a new instance through the private constructor and writes it into the holder's
        // static field by reflection, so getInstance returns it rather than one left from an
        // earlier test.
        Constructor<AccountantManager> constructor = AccountantManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = Class.forName(AccountantManager.class.getName() + "$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        manager = AccountantManager.getInstance();
        manager.setCurrencyConnectionListener((model, connected) -> events.add(model + " " + connected));
        manager.setCurrencyResultListener(new CurrencyResultListener() {
            @Override
            public void onReceiptResult(boolean isFinish, int currentMoney) {
                events.add("receipt " + isFinish + " " + currentMoney);
            }

            // The last token is the drained flag; the change-order test cuts it off before
            // comparing.
            @Override
            public void onDispenserResult(Action action, boolean outAll, int money, boolean drained) {
                events.add("change " + action + " " + outAll + " " + money + " " + drained);
            }

            @Override
            public void onCoinDispenserFail(int amount, int actual, int unsupported) {
                events.add("coinFail " + amount + " " + actual + " " + unsupported);
            }

            @Override
            public void onRefundResult(Action action, boolean outAll, int money, boolean drained) {
                events.add("refund " + action + " " + outAll + " " + money + " " + drained);
            }

            @Override
            public void onBillRefundFail(int amount, int actual, int unsupported) {
                events.add("billFail " + amount + " " + actual + " " + unsupported);
            }
        });
    }

    @After
    public void release() {
        // Tests bring up different subsets of machines, so each getter may return null here.
        if (manager.getBR2300ReceiptMachine() != null)
            manager.getBR2300ReceiptMachine().recycle();
        if (manager.getMH245GADispenserMachine() != null)
            manager.getMH245GADispenserMachine().recycle();
        if (manager.getCL168AFCoinReceiptMachine() != null)
            manager.getCL168AFCoinReceiptMachine().recycle();
    }

    /** Idles the main looper with its clock kept moving, for the BR2300's delayed polls. */
    private static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Sleeps in real time so the pty threads get to run, and advances the paused looper clock
        // by the same step so posted delayed work falls due; returns false once timeoutMs of wall
        // time passes without done holding.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    private void await(String event, long timeoutMs) throws InterruptedException {
        assertTrue(event + " not in " + events, runUntil(() -> events.contains(event), timeoutMs));
    }

    private Br2300Sim br2300(PtyDevice pty, int notes) throws Exception {
        // Set before init so the bill machine opens this pty instead of the real device.
        System.setProperty("serialport./dev/ttyS1", pty.sdkPath);
        // The simulator starts its thread in its constructor, so it is already answering when init
        // sends its first frames.
        Br2300Sim sim = new Br2300Sim(pty, notes);
        manager.initBR2300Machine();
        await(BR + " true", 10000);
        return sim;
    }

    private void hopperUp(PtyDevice pty) throws Exception {
        System.setProperty("serialport./dev/ttyS3", pty.sdkPath);
        manager.initMH245GAMachine();
        // Init must send exactly this hopper frame first, and the connection is expected only
        // after the reply fed next.
        assertArrayEquals(hopper(0x10, 0x11, 0), unsigned(pty.read(6, 3000)));
        feed(pty, hopper(0x01, 0x04, 0x00));
        await(MH + " true", 3000);
    }

    private void coinAcceptorUp(PtyDevice pty) throws Exception {
        System.setProperty("serialport./dev/ttyS2", pty.sdkPath);
        manager.initCL168AFMachine();
        // The acceptor must be disabled on init; unlike the hopper, it is expected to report
        // connected without any reply written to it.
        assertArrayEquals(CL_DISABLE, unsigned(pty.read(6, 3000)));
        await(CL + " true", 3000);
    }

    /** The hopper takes the request for count coins, pays paid of them and reports the end. */
    private void pay(PtyDevice pty, int count, int paid) throws Exception {
        // Fewer coin frames than count, as in pay(hp, 7, 5), is how a short payout is simulated;
        // the end frame is sent either way.
        assertArrayEquals(hopper(0x10, 0x14, count), unsigned(pty.read(6, 3000)));
        feed(pty, hopper(0x01, 0xAA, count));
        for (int i = 0; i < paid; i++)
            feed(pty, hopper(0x01, 0x07, 0));
        feed(pty, hopper(0x01, 0x08, 0));
    }

    private void awaitCommand(Br2300Sim sim, String command) throws InterruptedException {
        // command uses Br2300Sim's hex format, so "19" matches a bare command byte and "15 00 00"
        // that command with two data bytes.
        assertTrue(command + " not in " + sim.received, runUntil(() -> sim.received.contains(command), 3000));
    }

    @Test
    public void connectsTheThreeMachinesAndReconnectsThem() throws Exception {
        try (PtyDevice bv = new PtyDevice(); PtyDevice hp = new PtyDevice(); PtyDevice ca = new PtyDevice();
             Br2300Sim sim = br2300(bv, 0)) {
            hopperUp(hp);
            coinAcceptorUp(ca);
            // The map holds one key per connected model, so all three must be present and nothing
            // else.
            assertEquals(new HashSet<>(Arrays.asList(BR, MH, CL)), manager.isMachinesConnected().keySet());

            // Cleared so the awaits below only match events from the reconnect.
            events.clear();
            manager.reconnectAllMachine();
            // Reconnecting repeats the init exchanges: the acceptor is disabled again, and the
            // hopper needs its reply fed once more before it reconnects.
            assertArrayEquals(CL_DISABLE, unsigned(ca.read(6, 3000)));
            assertArrayEquals(hopper(0x10, 0x11, 0), unsigned(hp.read(6, 3000)));
            feed(hp, hopper(0x01, 0x04, 0x00));
            await(BR + " true", 10000);
            assertTrue(events.containsAll(Arrays.asList(MH + " true", CL + " true")));
        }
    }

    @Test
    public void aSilentBr2300IsReportedDown() throws Exception {
        try (PtyDevice bv = new PtyDevice()) {
            // Nothing answers on this pty, so the bill machine must report false and never enter
            // the connected map.
            System.setProperty("serialport./dev/ttyS1", bv.sdkPath);
            manager.initBR2300Machine();
            await(BR + " false", 3000);
            assertTrue(manager.isMachinesConnected().isEmpty());
        }
    }

    @Test
    public void takesBillsAndCoinsUntilThePriceThenClosesTheDeal() throws Exception {
        try (PtyDevice bv = new PtyDevice(); PtyDevice ca = new PtyDevice(); Br2300Sim sim = br2300(bv, 0)) {
            coinAcceptorUp(ca);
            sim.received.clear();
            // Price 25: the type-1 bill adds 10 and the coin frame brings the total to 25, which
            // finishes the payment; the test then expects the acceptor disabled and the bill
            // machine sent 15 00 00.
            manager.receiptMoney(25);
            assertArrayEquals(CL_ENABLE, unsigned(ca.read(6, 3000)));
            // Br2300Sim reports an inserted bill only in its reply to command 19, so the bill goes
            // in after polling starts.
            awaitCommand(sim, "19");
            sim.insertBill(1);
            await("receipt false 10", 3000);
            ca.write('C', 'L', 0, 1, 5);
            await("receipt true 25", 3000);
            assertArrayEquals(CL_DISABLE, unsigned(ca.read(6, 3000)));
            awaitCommand(sim, "15 00 00");
        }
    }

    /** The recycler holds three 10s: of 37, bills pay 30 and the hopper the 7 left. */
    @Test
    public void givesChangeInBillsFirstThenCoins() throws Exception {
        // Seeds the stored recycler content with three type-1 notes of 10, matching the simulator
        // started with three notes.
        new BVMoneyPreferences(BaseApplication.getContext()).saveRecyclingBillMoney(Arrays.asList(
                new BVRecyclingBillItem(1, 10), new BVRecyclingBillItem(1, 10), new BVRecyclingBillItem(1, 10)));
        try (PtyDevice bv = new PtyDevice(); PtyDevice hp = new PtyDevice(); Br2300Sim sim = br2300(bv, 3)) {
            hopperUp(hp);
            manager.setSum(37);
            manager.toDispenserAlgorithm(Operation.CHANGE, 37);
            // Answered in full; the later checks sort the payouts, so it does not matter whether
            // the hopper or the notes finish first.
            pay(hp, 7, 7);
            // Reads as 37 asked of the bill side, 30 paid in notes and 7 left over for coins.
            await("billFail 37 30 7", 3000);
            assertTrue(events.toString(), runUntil(() -> manager.getReceiverMoney() == 0, 8000));
            // Strips the trailing drained flag and sorts, so the check ignores arrival order; the
            // flag is checked only on the last event, which must be true.
            List<String> changes = new ArrayList<>();
            for (String e : events)
                if (e.startsWith("change"))
                    changes.add(e.substring(0, e.lastIndexOf(' ')));
            Collections.sort(changes);
            assertEquals(Arrays.asList("change BILL_DISPENSER true 10", "change BILL_DISPENSER true 10",
                    "change BILL_DISPENSER true 10", "change COIN_DISPENSER true 7"), changes);
            assertTrue(events.get(events.size() - 1).endsWith(" true"));
            // The simulator decrements notes on each dispense, so 0 means all three notes left the
            // recycler.
            assertEquals(0, sim.notes);
        }
    }

    /** A full refund, then one the hopper pays only 5 of 7 for: sum still comes to 0. */
    @Test
    public void refundsInCoinsAndClosesOnAShortHopper() throws Exception {
        try (PtyDevice hp = new PtyDevice()) {
            hopperUp(hp);
            manager.setSum(10);
            manager.refundMoney(3);
            pay(hp, 3, 3);
            // A full payout of 3 reports outAll true with drained false.
            await("refund COIN_DISPENSER true 3 false", 3000);
            manager.refundMoney(7);
            pay(hp, 7, 5);
            // Amount 7, actual 5, unsupported 2: the hopper paid five of the seven coins
            // requested.
            await("coinFail 7 5 2", 3000);
            assertEquals(0, manager.getReceiverMoney());
        }
    }

    /** Coin unit, dispensing bounds, closing and recycling with a hopper and no BR2300. */
    @Test
    public void coinUnitCloseAndRecycleWithoutABr2300() throws Exception {
        try (PtyDevice hp = new PtyDevice(); PtyDevice ca = new PtyDevice()) {
            // Before the hopper exists, the request fails at once with outAll false and money -1,
            // and no pay exchange follows.
            manager.coinsDispenser(5);
            await("change COIN_DISPENSER false -1 true", 3000);
            hopperUp(hp);
            coinAcceptorUp(ca);
            // With a coin unit of 2, the 10 below is asked of the hopper as 5 coins, which pay(hp,
            // 5, 5) checks.
            manager.setCoinValueUnit(2);
            manager.setSum(10);
            manager.coinsDispenser(10);
            pay(hp, 5, 5);
            await("change COIN_DISPENSER true 10 true", 3000);
            // 150 fails without any hopper frame being checked, reporting 0 paid and all 150
            // unsupported.
            manager.coinsDispenser(150);
            await("coinFail 150 0 150", 3000);

            // Opening a payment enables the acceptor, and both closeTheDeal and recycle must
            // disable it again; recycle also leaves receiver money at 0 after setSum(4).
            manager.receiptMoney(5);
            assertArrayEquals(CL_ENABLE, unsigned(ca.read(6, 3000)));
            manager.closeTheDeal();
            assertArrayEquals(CL_DISABLE, unsigned(ca.read(6, 3000)));
            manager.setSum(4);
            manager.recycle();
            assertArrayEquals(CL_DISABLE, unsigned(ca.read(6, 3000)));
            assertEquals(0, manager.getReceiverMoney());
        }
    }

    @Test
    public void br2300DepositsGoesIdleAndTransfersAll() throws Exception {
        try (PtyDevice bv = new PtyDevice(); Br2300Sim sim = br2300(bv, 0)) {
            BR2300BillValidatorMachine machine = manager.getBR2300ReceiptMachine();
            // Records the bill machine's own money and transfer callbacks in the shared events
            // list.
            machine.setBr2300MoneyListener(new BR2300MoneyListener() {
                @Override
                public void onTransferFinish() {
                    events.add("transferred");
                }

                @Override
                public void transferError(int errorCode) {
                    events.add("transferError " + errorCode);
                }

                @Override
                public void onRecycleModuleMoneyChange(double moneyChange, int mode) {
                    events.add("module " + moneyChange + " " + mode);
                }
            });
            sim.received.clear();
            machine.openDepositMoney();
            awaitCommand(sim, "19");
            sim.insertBill(1);
            // The simulator's recycling type is 1 and its value for type 1 is 10, so accepting the
            // bill is expected to report 10.0 with mode 1.
            await("module 10.0 1", 3000);
            machine.goIntoIDLEModel();
            // Going idle is expected to send command 15 with data 00 00, the same as when a
            // payment closes.
            awaitCommand(sim, "15 00 00");
            // Returns true when the transfer starts; completion arrives later as the transferred
            // event, after which the simulator must hold no notes.
            assertTrue(machine.executeTransferAllOfBills());
            await("transferred", 3000);
            assertEquals(0, sim.notes);
        }
    }
}
