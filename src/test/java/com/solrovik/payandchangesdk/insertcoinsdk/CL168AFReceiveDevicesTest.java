/*
 * Plays a CL168AF coin acceptor on a pseudo-terminal and checks that the shared acceptor instance
 * initialises, sends its enable and disable commands, and values coin frames by the current coin
 * type and money unit. Settings are applied before initDevice, and events from both listeners land
 * in one list. The finally block restores the unit and releases the port so later tests get a
 * clean instance.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import static com.solrovik.testutil.PtyDevice.idleUntil;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.payandchangesdk.PaySim;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CL168AFReceiveDevicesTest {
    /**
     * One instance serves the whole process, so its settings and running cash total outlive this
     * test.
     */
    private final CL168AFReceiveDevices acceptor = CL168AFReceiveDevices.getInstance();
    private final List<String> events = new ArrayList<>();

    private void awaitEvent(String event) throws InterruptedException {
        assertTrue(event + " not in " + events, idleUntil(() -> events.contains(event), 3000));
    }

    @Test
    public void initThenReceivesCoins() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            acceptor.setCoinType("MYR");
            acceptor.setMoneyUnit(0);
            acceptor.setInitParse(device.sdkPath, 9600);
            acceptor.setDevicesInitListener(PaySim.initInto(events));
            acceptor.setReceiveEvenListener(new ReceiveEvenListener() {
                @Override
                public void receivingMoney(IReceiverDevice device, double money) {
                }

                @Override
                public void receivedMoneySuccess(IReceiverDevice device, int moneyType, double payedMoney) {
                    events.add("success " + moneyType + " " + payedMoney);
                }

                @Override
                public void rejectionMoney(IReceiverDevice device, int reason, double money) {
                }

                @Override
                public void receivedMoneyFail(IReceiverDevice device, double failMoney) {
                }
            });
            acceptor.initDevice();
            assertEquals(Arrays.asList("success", "finish"), events);

            // Read before receiving because the total may already hold coins from earlier tests;
            // the final check compares only the increase.
            double taken = acceptor.getCashTheAmount();
            acceptor.startReceive();
            // The enable and disable commands differ only in the fourth byte, 0x01 here and 0x02
            // after stopReceive.
            assertArrayEquals(new int[]{0x59, 0x44, 0x4D, 0x01, 0x0D, 0x0A}, unsigned(device.read(6, 2000)));
            device.write(0x43, 0x4C, 0, 1, 0); // MYR: 1.0
            awaitEvent("success 2 1.0");
            // Only frames read after this call are valued in the new currency; the MYR coin above
            // stays at 1.0.
            acceptor.setCoinType("EUR");
            device.write(0x43, 0x4C, 1, 1, 1); // EUR: 50 + 5 + 0.5
            awaitEvent("success 2 55.5");
            // A non-zero unit scales the raw value: the frame 1,2,5, which the coin manager
            // reports as 125, comes out here as 12.5.
            acceptor.setMoneyUnit(0.1);
            device.write(0x43, 0x4C, 1, 2, 5);
            awaitEvent("success 2 12.5");
            // 1.0 + 55.5 + 12.5 = 69.0 added to the running total.
            assertEquals(taken + 69.0, acceptor.getCashTheAmount(), 1e-9);
            acceptor.stopReceive();
            assertArrayEquals(new int[]{0x59, 0x44, 0x4D, 0x02, 0x0D, 0x0A}, unsigned(device.read(6, 2000)));
        } finally {
            // Zero restores the plain coin-type valuation for the next user of the shared
            // instance.
            acceptor.setMoneyUnit(0);
            acceptor.releaseDevice();
        }
    }
}
