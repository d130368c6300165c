/*
 * Runs BR2300Devices, a bill validator with a note recycler, against a simulated device on a
 * pseudo-terminal. Every listener call is recorded as a string such as receivingMoney:dev,5.0, and
 * the simulator logs each command the host sends. Tests therefore wait with until and then compare
 * calls and commands. Cases cover the init command chain and its repair, a silent device,
 * accepting and rejecting bills, paying change from the recycler, planning change and emptying the
 * recycler. tearDown always closes the simulator, even when releasing the device fails.
 */
package com.solrovik.pmod.itcbillvalidator;

import static com.solrovik.pmod.itcbillvalidator.BVDevice.record;
import static com.solrovik.pmod.itcbillvalidator.BVDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.pmod.cash.RefundEvenListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BR2300DevicesTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Stays null until open runs, which tearDown allows for.
     */
    private BR2300Devices dev;
    private BVDevice sim;

    @Before
    public void setUp() throws Exception {
        sim = new BVDevice();
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (dev != null)
                dev.releaseDevice();
        } finally {
            sim.close();
        }
    }

    private void open(String stack) {
        // The stack lists stored notes as type:value entries joined by &, and it is set before the
        // device is constructed.
        BVDevice.store(stack);
        dev = new BR2300Devices(RuntimeEnvironment.getApplication());
        dev.setInitParse(sim.pty.sdkPath, 9600);
        dev.setDevicesInitListener(record(DevicesInitListener.class, calls));
        dev.setReceiveEvenListener(record(ReceiveEvenListener.class, calls));
        dev.setRefundEvenListener(record(RefundEvenListener.class, calls));
        dev.setBvActionListener(record(BR2300Devices.BVActionListener.class, calls));
        dev.initDevice();
    }

    /** Opens and waits for the init, then forgets what was sent so far. */
    private void ready(String stack, int recycled) throws Exception {
        // Set before opening so the simulator reports this many recycled notes during init.
        // Clearing calls and sent afterwards leaves only later traffic for the assertions.
        sim.recycled = recycled;
        open(stack);
        assertTrue(until(() -> calls.contains("initFinish:dev"), 8000));
        calls.clear();
        sim.sent.clear();
    }

    @Test
    public void initialisesThroughTheChain() throws Exception {
        open(null);
        assertTrue(until(() -> calls.contains("initFinish:dev"), 8000));
        assertEquals(Arrays.asList("initSuccess:dev", "initFinish:dev"), calls);
        // Nine setup commands, sixteen of 0x14 and four closing commands, 29 in all.
        List<Integer> chain = new ArrayList<>(Arrays.asList(0x0A, 0x19, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x13));
        for (int i = 1; i <= 16; i++)
            chain.add(0x14);
        chain.addAll(Arrays.asList(0x16, 0x21, 0x22, 0x1B));
        assertEquals(chain, sim.commands());
        // The last 0x14 carries 16, and a 0x21 carries 30.
        assertTrue(sim.got(0x14, 16) && sim.got(0x21, 30));

        calls.clear();
        // A connection check runs init again and must reach finish with the device still
        // initialised.
        dev.checkConnected();
        assertTrue(until(() -> calls.contains("initFinish:dev"), 8000));
        assertTrue(dev.isInitDevices());
    }

    @Test
    public void repairsADifferingNoteCountThenInitialisesAgain() throws Exception {
        sim.recycled = 2;
        open(null);
        // Two recycled notes with none stored do not match, so after the 29-command chain the host
        // sends four more commands, ending with 0x1F.
        assertTrue(until(() -> sim.got(0x1F), 8000));
        assertEquals(Arrays.asList(0x20, 0x19, 0x15, 0x1F), sim.commands().subList(29, 33));
        sim.recycled = 0;
        sim.then(0x20, 1, 0x22);
        assertTrue(until(() -> calls.contains("initFinish:dev"), 10000));
        // Once the simulator reports an empty recycler and answers 0x20, init restarts from 0x0A.
        assertEquals(2, sim.count(0x0A));
    }

    @Test
    public void initFailsWhenTheDeviceIsSilent() throws Exception {
        sim.mute = true;
        open(null);
        assertTrue(until(() -> calls.contains("initFail:dev"), 5000));
        // Init fails after only the first two commands were sent and went unanswered.
        assertEquals(Arrays.asList(0x0A, 0x19), sim.commands());
    }

    @Test
    public void acceptsOrRejectsBillsAsTheCallerDecides() throws Exception {
        ready(null, 0);
        dev.startReceive();
        assertTrue(until(() -> sim.got(0x19), 3000));
        // startReceive configures the device, then polls with 0x19.
        assertTrue(sim.got(0x11, 0xFF) && sim.got(0x17, 1) && sim.got(0x15, 0xFF, 0xFF));
        // In these replies type 2 is worth 5.0, type 3 10.0, type 4 20.0 and type 9 1000.0.
        sim.then(0x19, 1, 0x00, 2);
        assertTrue(until(() -> calls.contains("receivingMoney:dev,5.0"), 3000));
        // Accepting sends 0x1A 0x11; rejectionMoney sends 0x1A 0x22 and reports the reason it was
        // given.
        dev.receiveMoney();
        assertTrue(until(() -> sim.got(0x1A, 0x11), 3000));
        sim.then(0x19, 2, 0x01, 2);
        assertTrue(until(() -> calls.contains("receivedMoneySuccess:dev,1,5.0"), 3000));
        assertEquals(5.0, dev.getCashTheAmount(), 0);

        sim.then(0x19, 3, 0x00, 3);
        assertTrue(until(() -> calls.contains("receivingMoney:dev,10.0"), 3000));
        dev.rejectionMoney(2, 10);
        assertTrue(until(() -> sim.got(0x1A, 0x22) && calls.contains("rejectionMoney:dev,2,10.0"), 3000));

        sim.then(0x19, 4, 0x00, 4);
        assertTrue(until(() -> calls.contains("receivingMoney:dev,20.0"), 3000));
        dev.receiveMoney();
        sim.then(0x19, 5, 0x02, 4);
        assertTrue(until(() -> calls.contains("receivedMoneySuccess:dev,1,20.0"), 3000));
        assertEquals(20.0, dev.getBalance(), 0);

        // the stored mask {high, low} enables type 9 (bit 1 of the high byte) and not type 2
        dev.setReceiverMoneyType((byte) 0x01, (byte) 0x00);
        sim.then(0x19, 6, 0x00, 9);
        assertTrue(until(() -> calls.contains("receivingMoney:dev,1000.0"), 3000));
        dev.rejectionMoney(2, 1000);
        // Four decisions so far, two accepts and two rejects; clearing sent lets the next check
        // see only the automatic rejection.
        assertTrue(until(() -> sim.count(0x1A) == 4, 3000));
        sim.sent.clear();
        sim.then(0x19, 7, 0x00, 2);
        assertTrue(until(() -> calls.contains("rejectionMoney:dev,1,5.0"), 3000));
        // the note of a disabled type goes back to the customer
        assertTrue(until(() -> sim.got(0x1A, 0x22), 3000));
        dev.stopReceive();
        // Stopping clears the mask with 0x15 0 0.
        assertTrue(until(() -> sim.got(0x15, 0, 0), 3000));
    }

    @Test
    public void paysChangeNoteByNoteFromTheRecycler() throws Exception {
        BVDevice.recycleType(2);
        // Type 2 is recycled, and two 5s are stored.
        ready("2:5.0&2:5.0", 2);
        dev.startReceive();
        sim.then(0x19, 1, 0x02, 3);
        // The two stored 5s plus the stacked 10 give 20.0.
        assertTrue(until(() -> dev.getBalance() == 20.0, 3000));
        dev.stopReceive();
        assertEquals(20.0, dev.calcRefundAmount(30), 0);
        // For 30, everything held (20.0) is offered; for 7, a 10 or two 5s would exceed it, so a
        // single 5.
        assertEquals(5.0, dev.calcRefundAmount(7), 0);
        dev.refundMoney(5);
        // the 10 on top goes to the cash box, then a 5 is paid out
        assertTrue(until(() -> sim.got(0x1E, 1), 3000));
        assertTrue(sim.got(0x1A, 0x22));
        sim.then(0x19, 3, 0x03, 0, 0x05, 3);
        sim.then(0x20, 1, 0x22);
        assertTrue(until(() -> sim.got(0x1C, 1), 5000));
        sim.then(0x19, 5, 0x03, 0, 0x04, 0);
        sim.then(0x1D, 1, 0x22);
        assertTrue(until(() -> calls.contains("refundSuccess:dev,5.0"), 5000));
        // Balance and cash total confirm one 5 left in the recycler and 10 in the cash box.
        assertEquals(5.0, dev.getBalance(), 0);
        assertEquals(10.0, dev.getCashTheAmount(), 0);

        dev.refundMoney(2);
        // A 2 cannot be made from a 5, so the refund errs with code 5001, asking 2.0 and paying
        // 0.0.
        assertTrue(until(() -> calls.contains("refundError:dev,5001,2.0,0.0"), 5000));
    }

    @Test
    public void aRefundReturnsAnInsertedNoteAndEndsOnASecondJam() throws Exception {
        BVDevice.recycleType(2);
        ready("2:5.0&2:5.0", 2);
        // only the refund listener is set, as under the cash manager
        dev.setBvActionListener(null);
        dev.refundMoney(5);
        assertTrue(until(() -> sim.got(0x1C, 1), 3000));
        // a note inserted now is returned, and the 5 is not paid out a second time
        int decisions = sim.count(0x1A);
        sim.then(0x19, 1, 0x00, 2);
        assertTrue(until(() -> sim.count(0x1A) > decisions && calls.contains("rejectionMoney:dev,3,5.0"), 3000));
        // Idles 600 ms to show that no second payout command follows.
        until(() -> false, 600);
        assertEquals(1, sim.count(0x1C));

        // a second jam ends the refund, so the next one starts afresh
        sim.then(0x20, 1, 0x33);
        sim.then(0x20, 2, 0x33);
        assertTrue(until(() -> calls.contains("refundError:dev,1,5.0,0.0"), 5000));
        sim.sent.clear();
        dev.refundMoney(5);
        assertTrue(until(() -> sim.got(0x1A, 0x22), 3000));
    }

    @Test
    public void plansChangeFromMixedNotes() throws Exception {
        // the 30 fits nothing of the 10 left after the 50, so the 50 goes back for three 20s
        ready("1:50.0&1:30.0&1:20.0&1:20.0&1:20.0", 5);
        // 20 + 20 + 20 = 60.
        assertEquals(60.0, dev.calcRefundAmount(60), 0);
    }

    @Test
    public void emptiesTheRecyclerAndLoadsAFloat() throws Exception {
        ready(null, 0);
        sim.recycled = 2;
        // With two recycled notes reported, emptying sends 0x1F and finishes on the 0x20 answer.
        assertTrue(dev.executeTransferAllOfBills());
        assertTrue(until(() -> sim.got(0x1F), 3000));
        sim.then(0x20, 1, 0x22);
        assertTrue(until(() -> calls.contains("transferFinish"), 5000));

        assertTrue(dev.openDepositMoney());
        assertTrue(until(() -> sim.got(0x19), 3000));
        // A note of type 1 is accepted with 0x1A 0x11 without a call from the test, and it adds
        // 1.0 to the balance.
        sim.then(0x19, 1, 0x00, 1);
        assertTrue(until(() -> sim.got(0x1A, 0x11), 3000));
        sim.then(0x19, 2, 0x02, 1);
        assertTrue(until(() -> dev.getBalance() == 1.0, 3000));
        dev.goIntoIDLEMode();
        assertTrue(until(() -> sim.got(0x15, 0, 0), 3000));
        // Idle mode stops polling: the count of 0x19 stays the same over 600 ms.
        int polls = sim.count(0x19);
        until(() -> false, 600);
        assertEquals(polls, sim.count(0x19));
    }
}
