/*
 * Shared scenarios for the bill-validator handlers: each concrete subclass supplies create, and
 * every test runs that handler against a fresh BVDevice. open seeds the recycler notes, builds and
 * inits the handler, and wires recording proxies into every setBv...Listener, so callbacks arrive
 * in calls as strings. Tests then queue device data with sim.then and wait, through until, on
 * calls or on the commands sim logged. receive and startRefund are hooks a subclass may replace.
 */
package com.solrovik.pmod.itcbillvalidator;

import static com.solrovik.pmod.itcbillvalidator.BVDevice.record;
import static com.solrovik.pmod.itcbillvalidator.BVDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs the four handlers share, run by one subclass per handler. Each subclass hands over the
 * handler as a subclass that implements Bv, the public methods they have in common. The recycler
 * keeps 5-notes (bill type 2).
 */
abstract class BVHandlerJobs {
    /**
     * The handlers already declare these methods, so a test subclass that only adds implements Bv
     * compiles.
     */
    interface Bv {
        void init(String path, int baud);

        boolean testConnectionOfMachine();

        void initBillValidator();

        boolean setReceiverMoney(double money);

        boolean executeRefundMoney();

        boolean executeTransferAllOfBills();

        boolean openDepositMoney();

        void goIntoIDLEMode();

        double getAmountOfReceivingModule();

        void setReceiverMoneyType(byte high, byte low);

        void release();
    }

    final List<String> calls = new ArrayList<>();
    Bv bv;
    BVDevice sim;

    abstract Bv create();

    @Before
    public void setUp() throws Exception {
        BVDevice.recycleType(2);
        sim = new BVDevice();
    }

    @After
    public void tearDown() throws Exception {
        // sim.close still runs when release throws, so the simulator thread and pty do not outlive
        // the test.
        try {
            if (bv != null)
                bv.release();
        } finally {
            sim.close();
        }
    }

    /** Creates the handler on the pty with recording listeners on every set...Listener. */
    void open(String stack) throws Exception {
        // The notes are stored before create, so they are in place when the handler is built; null
        // leaves the preferences as they are.
        BVDevice.store(stack);
        bv = create();
        bv.init(sim.pty.sdkPath, 9600);
        // Finds every public setBv...Listener and passes it a proxy of its one parameter type, so
        // each handler's listeners are covered by the name pattern alone.
        for (Method m : bv.getClass().getMethods())
            if (m.getName().matches("setBv.*Listener"))
                m.invoke(bv, record(m.getParameterTypes()[0], calls));
    }

    /** Opens, initialises and forgets what was sent so far. */
    void ready(String stack, int recycled) throws Exception {
        // The count answered to 1B is set before init; afterwards calls and the command log are
        // cleared so the test sees only its own traffic.
        sim.recycled = recycled;
        open(stack);
        bv.initBillValidator();
        assertTrue(until(() -> calls.contains("initFinish"), 8000));
        calls.clear();
        sim.sent.clear();
    }

    boolean waitFor(String call) throws InterruptedException {
        return until(() -> calls.contains(call), 5000);
    }

    /**
     * Muting leaves the device silent, so the second check must report isCanCommunication:false.
     */
    @Test
    public void testsTheConnection() throws Exception {
        open(null);
        assertTrue(bv.testConnectionOfMachine());
        assertTrue(waitFor("isCanCommunication:true"));
        sim.mute = true;
        assertTrue(bv.testConnectionOfMachine());
        assertTrue(waitFor("isCanCommunication:false"));
    }

    /**
     * A silent device must give initError; once it answers, init must start with 0A, end with 16
     * 21 22 1B and query 14 sixteen times.
     */
    @Test
    public void initialisesOrReportsAnError() throws Exception {
        sim.mute = true;
        open(null);
        bv.initBillValidator();
        assertTrue(waitFor("initError"));
        sim.mute = false;
        sim.sent.clear();
        bv.initBillValidator();
        assertTrue(until(() -> calls.contains("initFinish"), 8000));
        List<Integer> cmds = sim.commands();
        assertEquals(0x0A, (int) cmds.get(0));
        assertEquals(List.of(0x16, 0x21, 0x22, 0x1B), cmds.subList(cmds.size() - 4, cmds.size()));
        assertEquals(16, sim.count(0x14));
    }

    /** Starts taking amount; the polls then run. */
    void receive(double amount) throws Exception {
        bv.setReceiverMoney(amount);
        // Only the first poll is awaited, so the handler is already polling before any note is
        // queued.
        assertTrue(until(() -> sim.got(0x19), 3000));
    }

    /** Escrows a note of type, waits for the host to take it, then stacks it in the recycler. */
    void takeNote(int counter, int type) throws Exception {
        // Counting 1A frames first means only a new decision passes the wait, and that decision
        // must be 11. The stacked report then uses counter + 1, so takeNote(1, 2) uses 1 and 2 and
        // the next note starts at 3.
        int decisions = sim.count(0x1A);
        sim.then(0x19, counter, 0x00, type);
        assertTrue(until(() -> sim.count(0x1A) > decisions, 3000));
        assertEquals(0x11, sim.last(0x1A)[1]);
        sim.then(0x19, counter + 1, 0x02, type);
    }

    /**
     * Two 5-notes pay an amount of 10; after setReceiverMoneyType(0, 0x02) a type 3 note must fail
     * with 101.
     */
    @Test
    public void takesAPayment() throws Exception {
        ready(null, 0);
        receive(10);
        takeNote(1, 2);
        assertTrue(waitFor("changeMoneyOfConsumer:5.0"));
        takeNote(3, 2);
        assertTrue(waitFor("receiptFinish"));
        assertTrue(calls.contains("changeMoneyOfConsumer:10.0"));
        assertEquals(10.0, bv.getAmountOfReceivingModule(), 0);

        bv.setReceiverMoneyType((byte) 0, (byte) 0x02);
        sim.then(0x19, 5, 0x00, 3);
        assertTrue(waitFor("receiptFail:101"));
        // the note of a disabled type goes back to the customer
        assertTrue(until(() -> sim.got(0x1A, 0x22), 3000));
    }

    /** Credits the customer with a note stacked without escrow: 02 to the recycler, 01 to the box. */
    void credit(int counter, int event, int type, String change) throws Exception {
        receive(20);
        sim.then(0x19, counter, event, type);
        assertTrue(waitFor(change));
    }

    /**
     * With two stored 5-notes and 2 recycled, refunding the 5 credited must send 1C 01 and 1A 22.
     * Poll events 03 and 04 plus monitor 1D answering 22 finish it, leaving 10, and a later credit
     * of 1 ends its refund with 5001.
     */
    @Test
    public void givesChange() throws Exception {
        ready("2:5.0&2:5.0", 2);
        credit(1, 0x02, 2, "changeMoneyOfConsumer:5.0");
        assertTrue(bv.executeRefundMoney());
        assertTrue(until(() -> sim.got(0x1C, 1), 3000));
        assertTrue(sim.got(0x1A, 0x22));
        sim.then(0x19, 3, 0x03, 0, 0x04, 0);
        sim.then(0x1D, 1, 0x22);
        assertTrue(waitFor("refundFinish"));
        assertEquals(10.0, bv.getAmountOfReceivingModule(), 0);

        credit(4, 0x01, 1, "changeMoneyOfConsumer:1.0");
        assertTrue(bv.executeRefundMoney());
        assertTrue(waitFor("refundError:5001"));
    }

    /** Credits the customer with 5 and starts refunding it. */
    void startRefund() throws Exception {
        credit(1, 0x02, 2, "changeMoneyOfConsumer:5.0");
        assertTrue(bv.executeRefundMoney());
    }

    /**
     * A note inserted mid-refund gets a decision but no second 1C within 600 ms; two jam reports
     * in a row end the refund with refundError:1, and the next refund sends 1A 22 again.
     */
    @Test
    public void aRefundReturnsAnInsertedNoteAndEndsOnASecondJam() throws Exception {
        ready("2:5.0&2:5.0", 2);
        startRefund();
        assertTrue(until(() -> sim.got(0x1C, 1), 3000));
        // a note inserted now is returned, and the 5 is not paid out a second time
        int decisions = sim.count(0x1A);
        sim.then(0x19, 2, 0x00, 2);
        assertTrue(until(() -> sim.count(0x1A) > decisions, 3000));
        // Only lets 600 ms pass, so a second 1C would show in the count.
        until(() -> false, 600);
        assertEquals(1, sim.count(0x1C));

        // a second jam ends the refund, so the next one starts afresh
        sim.then(0x1D, 1, 0x33);
        sim.then(0x1D, 2, 0x33);
        assertTrue(waitFor("refundError:1"));
        sim.sent.clear();
        assertTrue(bv.executeRefundMoney());
        assertTrue(until(() -> sim.got(0x1A, 0x22), 3000));
    }

    /**
     * Emptying sends 1F and finishes when monitor 20 answers 22. A float note is escrowed,
     * accepted with 1A 11 and stacked, giving 5. Idle mode sends 15 00 00, after which no further
     * poll may come within 600 ms.
     */
    @Test
    public void emptiesTheRecyclerAndLoadsAFloat() throws Exception {
        ready(null, 0);
        sim.recycled = 2;
        assertTrue(bv.executeTransferAllOfBills());
        assertTrue(until(() -> sim.got(0x1F), 3000));
        sim.then(0x20, 1, 0x22);
        assertTrue(waitFor("transferFinish"));

        assertTrue(bv.openDepositMoney());
        assertTrue(until(() -> sim.got(0x19), 3000));
        sim.then(0x19, 1, 0x00, 2);
        assertTrue(until(() -> sim.got(0x1A, 0x11), 3000));
        sim.then(0x19, 2, 0x02, 2);
        assertTrue(until(() -> bv.getAmountOfReceivingModule() == 5.0, 3000));
        bv.goIntoIDLEMode();
        assertTrue(until(() -> sim.got(0x15, 0, 0), 3000));
        int polls = sim.count(0x19);
        until(() -> false, 600);
        assertEquals(polls, sim.count(0x19));
    }
}
