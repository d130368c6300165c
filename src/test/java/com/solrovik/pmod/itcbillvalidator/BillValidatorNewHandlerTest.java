/*
 * Runs the shared jobs against BillValidatorNewHandler, whose MoneyListener here reads the test's
 * held and price. It starts deals with startReceiverMoney and startRefundMoney, so receive and
 * startRefund are replaced. Its own takesAPayment and givesChange expect changeMoneyOfConsumer
 * calls with two arguments, and refunds that outlive a single jam.
 */
package com.solrovik.pmod.itcbillvalidator;

import static com.solrovik.pmod.itcbillvalidator.BVDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovik.currencymanager.listeners.MoneyListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accountant's MoneyListener holds the price and the money held for the deal. */
@RunWith(RobolectricTestRunner.class)
public class BillValidatorNewHandlerTest extends BVHandlerJobs {
    private volatile int held, price;

    /**
     * Not static, so the anonymous MoneyListener can read held and price.
     */
    class Handler extends BillValidatorNewHandler implements Bv {
        Handler() {
            super(RuntimeEnvironment.getApplication(), new MoneyListener() {
                @Override
                public int getReceiverMoney() {
                    return held;
                }

                @Override
                public int getPrice() {
                    return price;
                }
            });
        }
    }

    @Override
    Bv create() {
        return new Handler();
    }

    private Handler handler() {
        return (Handler) bv;
    }

    @Override
    void receive(double amount) throws Exception {
        price = (int) amount;
        handler().startReceiverMoney();
        assertTrue(until(() -> sim.got(0x19), 3000));
    }

    @Test
    @Override
    public void takesAPayment() throws Exception {
        ready(null, 0);
        receive(10);
        // By the first poll the host must also have sent 11 FF, 17 02 and 15 FF FF.
        assertTrue(sim.got(0x11, 0xFF) && sim.got(0x17, 2) && sim.got(0x15, 0xFF, 0xFF));
        takeNote(1, 2);
        takeNote(3, 2);
        assertTrue(until(() -> calls.stream().filter("changeMoneyOfConsumer:1,5.0"::equals).count() == 2, 3000));
        // The deal finishes only after the listener reports 10 held and updateReceiverMoney is
        // given the price.
        held = 10;
        handler().updateReceiverMoney(price);
        assertTrue(waitFor("receiptFinish"));
        assertEquals(10.0, bv.getAmountOfReceivingModule(), 0);

        bv.setReceiverMoneyType((byte) 0, (byte) 0x02);
        sim.then(0x19, 5, 0x00, 3);
        assertTrue(waitFor("receiptFail:101"));
        assertTrue(until(() -> sim.got(0x1A, 0x22), 3000));
    }

    @Override
    void startRefund() {
        // held is set first so the listener already reports the 5 being refunded.
        held = 5;
        handler().startRefundMoney(5);
    }

    @Test
    @Override
    public void givesChange() throws Exception {
        ready("2:5.0&2:5.0", 2);
        handler().startRefundMoney(5);
        assertTrue(until(() -> sim.got(0x1C, 1), 3000));
        // a single jam only asks for the note again
        sim.then(0x1D, 1, 0x33);
        // Waits until the jam answer has been taken, plus 300 ms, before the poll reports FF 00
        // and the note is asked for again.
        assertTrue(until(() -> sim.queued.get(0x1D).isEmpty(), 3000));
        until(() -> false, 300);
        sim.then(0x19, 1, 0xFF, 0x00);
        assertTrue(until(() -> sim.count(0x1C) == 2, 3000));
        sim.then(0x19, 3, 0x03, 0, 0x04, 0);
        sim.then(0x1D, 2, 0x22);
        assertTrue(waitFor("refundFinish"));
        assertTrue(calls.contains("changeMoneyOfConsumer:2,5.0"));
        // Of the two stored 5-notes one was paid out, leaving 5.
        assertEquals(5.0, bv.getAmountOfReceivingModule(), 0);

        // and so does a single jam in the next refund
        handler().startRefundMoney(5);
        assertTrue(until(() -> sim.count(0x1C) == 3, 3000));
        sim.then(0x1D, 3, 0x33);
        assertTrue(until(() -> sim.queued.get(0x1D).isEmpty(), 3000));
        // One jam must not end this second refund within a second.
        assertFalse(until(() -> calls.contains("refundError:1"), 1000));

        // A refund of 1 must fail with 5001 while only 5-notes are held.
        handler().startRefundMoney(1);
        assertTrue(waitFor("refundError:5001"));
    }
}
