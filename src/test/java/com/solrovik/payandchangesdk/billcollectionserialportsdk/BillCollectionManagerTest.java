/*
 * Tests BillCollectionManager from getInstance against one pseudo-terminal that acts as the bill
 * acceptor. Every command the manager writes is a single byte, which is read back and compared.
 * Every byte the test writes is turned by the manager into a listener call recorded in events.
 * Accepted bill types are narrowed to BILL_TYPE3 for the test. In finally they are widened back to
 * all six, the listener is removed and recycle runs, so these settings end with the test.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

import static com.solrovik.testutil.PtyDevice.idleUntil;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillCollectionManagerTest {
    private final BillCollectionManager manager = BillCollectionManager.getInstance();
    private final List<String> events = new ArrayList<>();

    private void awaitEvent(String event) throws InterruptedException {
        assertTrue(event + " not in " + events, idleUntil(() -> events.contains(event), 3000));
    }

    private static void expectSent(PtyDevice device, int command) throws Exception {
        // Every command here is one byte, read within 2000 ms.
        assertArrayEquals(new int[]{command}, unsigned(device.read(1, 2000)));
    }

    @Test
    public void reportsStatusesAndRejectsOrAcceptsBills() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            manager.setOnBillMachineResponseListener(new BillCollectionManager.OnBillMachineResponseListener() {
                @Override
                public void onMachineStatusNormal(byte status) {
                    events.add(String.format("normal %02X", status));
                }

                @Override
                public void onMachineStatusException(byte status) {
                    events.add(String.format("exception %02X", status));
                }

                @Override
                public void onAcceptMoney(int parValue) {
                    events.add("accept " + parValue);
                }

                @Override
                public void onAcceptMoneyStatus(boolean status, int parValue) {
                    events.add("status " + status + " " + parValue);
                }
            });
            // With only BILL_TYPE3 allowed, the 0x41 bill below is rejected and the 0x42 bill is
            // held.
            manager.setAcceptMoneyType(BillCollectionKey.BILL_TYPE3);
            manager.init(device.sdkPath, 9600);
            manager.queryMachineStatus();
            // The status query is 0x0C; the answer 0x3E comes back as a normal status, and 0x22 as
            // an exception.
            expectSent(device, 0x0C);
            device.write(0x3E);
            awaitEvent("normal 3E");
            device.write(0x22);
            awaitEvent("exception 22");

            device.write(0x81, 0x8F, 0x41); // 5 is not accepted: rejected at once
            // The manager writes 0x0F on its own without any accept call, and no accept event is
            // raised for that bill.
            expectSent(device, 0x0F);
            device.write(0x81, 0x42); // short form of a held 10
            awaitEvent("accept 10");
            assertFalse(events.contains("accept 5"));
            manager.acceptMoney();
            expectSent(device, 0x02);
            // This answer to the accept command reports failure, with a par value of 0.
            device.write(0x11);
            awaitEvent("status false 0");

            manager.setMachineEnable(false);
            // Disabling writes 0x5E and resetting writes 0x30.
            expectSent(device, 0x5E);
            manager.resetMachine();
            expectSent(device, 0x30);

            device.write(0x3E); // the listener goes before the posted status runs
            long end = System.currentTimeMillis() + 3000;
            // Waits until the reader has posted the status to the main looper, so clearing the
            // listener happens after the post and before it runs.
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
                Thread.sleep(5);
            manager.setOnBillMachineResponseListener(null);
            // Runs the posted status with no listener set; the test passes only if that does not
            // throw.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            manager.setOnBillMachineResponseListener(null);
            manager.setAcceptMoneyType(BillCollectionKey.BILL_TYPE1, BillCollectionKey.BILL_TYPE2, BillCollectionKey.BILL_TYPE3,
                    BillCollectionKey.BILL_TYPE4, BillCollectionKey.BILL_TYPE5, BillCollectionKey.BILL_TYPE6);
            manager.recycle();
        }
    }
}
