/*
 * Tests MH245GARefundDevices from getInstance, used as an IRefunderDevice, against a
 * pseudo-terminal that acts as the hopper, with each coin worth 0.5. start wires the init, refund
 * and clear listeners, calls initDevice and checks the status request it writes. Init succeeds
 * once a status answer is fed and fails when none comes. A refund amount is turned into a coin
 * count and sent as a 0x14 request. pay settles it by playing the acknowledgement, the coin frames
 * and the end frame. The tests also check the coin stock the device keeps, the rounding of amounts
 * to whole coins, and frames that arrive merged or late.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

import static com.solrovik.payandchangesdk.PaySim.feed;
import static com.solrovik.payandchangesdk.PaySim.hopper;
import static com.solrovik.testutil.PtyDevice.idleUntil;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.payandchangesdk.PaySim;
import com.solrovik.pmod.cash.IRefunderDevice;
import com.solrovik.pmod.cash.RefundEvenListener;
import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MH245GARefundDevicesTest {
    private static final int HOST = 0x10, DEV = 0x01;
    private final MH245GARefundDevices hopper = MH245GARefundDevices.getInstance();
    private final List<String> events = new ArrayList<>();

    private void start(PtyDevice device) throws Exception {
        hopper.initData(RuntimeEnvironment.getApplication());
        // Amounts become coin counts through this value: 1.5 asks for 3 coins.
        hopper.setDenomination(0.5);
        hopper.setInitParse(device.sdkPath, 9600);
        hopper.setDevicesInitListener(PaySim.initInto(events));
        hopper.setRefundEvenListener(new RefundEvenListener() {
            @Override
            public void refundSuccess(IRefunderDevice device, double realRefundAmount) {
                events.add("refunded " + realRefundAmount);
            }

            @Override
            public void refundError(IRefunderDevice device, int errorCode, double needRefundAmount, double actualRefundAmount) {
                events.add("error " + errorCode + " " + needRefundAmount + " " + actualRefundAmount);
            }
        });
        hopper.setOnCoinChangeResponseListener(new MH245GARefundDevices.OnCoinChangeResponseListener() {
            @Override
            public void onClearCoinListener(boolean result, int outOfCoins) {
                events.add("clear " + result + " " + outOfCoins);
            }

            // Refund and status callbacks from this listener are not recorded; refund outcomes are
            // taken from RefundEvenListener.
            @Override
            public void onRefundCoinListener(boolean result, boolean all, int expectCoins, int outOfCoins, int escapeCoins) {
            }

            @Override
            public void onHopperStatus(byte status) {
            }
        });
        hopper.initDevice();
        // initDevice opens with a status request, so it is checked here before any answer is fed.
        assertArrayEquals(hopper(HOST, 0x11, 0), unsigned(device.read(6, 2000)));
    }

    private void awaitEvent(String event) throws InterruptedException {
        assertTrue(event + " not in " + events, idleUntil(() -> events.contains(event), 3000));
    }

    /** The hopper takes the request for count coins, pays paid of them and reports the end. */
    private void pay(PtyDevice device, int count, int paid) throws Exception {
        assertArrayEquals(hopper(HOST, 0x14, count), unsigned(device.read(6, 2000)));
        // The acknowledgement echoes the asked count.
        feed(device, hopper(DEV, 0xAA, count));
        for (int i = 0; i < paid; i++)
            feed(device, hopper(DEV, 0x07, 0));
        // The end frame closes the payout after the coin frames.
        feed(device, hopper(DEV, 0x08, 0));
    }

    @Test
    public void initThenRefundsFromTheCoinStock() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            start(device);
            hopper.setNumberOfCoins(4);
            hopper.addNumberOfCoins(6);
            // 4 coins plus 6 more gives 10, and 10 × 0.5 is a balance of 5.0.
            assertEquals(5.0, hopper.getBalance(), 0);
            // Amounts round down to whole coins, so 1.7 gives 3 coins or 1.5, and 100 is capped at
            // the balance of 5.0.
            assertEquals(1.5, hopper.calcRefundAmount(1.7), 0);
            assertEquals(5.0, hopper.calcRefundAmount(100), 0);
            // A status answer with data 0 completes init.
            feed(device, hopper(DEV, 0x04, 0x00));
            awaitEvent("finish");
            assertEquals(Arrays.asList("success", "finish"), events);

            hopper.refundMoney(1.5);
            // 1.5 is 3 coins, all paid, so success reports 1.5 and the stock drops from 10 to 7.
            pay(device, 3, 3);
            awaitEvent("refunded 1.5");
            assertEquals(7, hopper.getNumberOfCoins());

            hopper.refundMoney(2.0);
            // 2.0 is 4 coins with only 3 paid, giving error 2 with 2.0 asked and 1.5 paid, after
            // which the stock reads 0 rather than 7 minus 3.
            pay(device, 4, 3);
            awaitEvent("error 2 2.0 1.5");
            assertEquals(0, hopper.getNumberOfCoins());
        } finally {
            hopper.releaseDevice();
        }
    }

    @Test
    public void countsCoinsReadTogetherAndRefundsTenthsExactly() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            start(device);
            hopper.refundMoney(1.5);
            assertArrayEquals(hopper(HOST, 0x14, 3), unsigned(device.read(6, 2000)));
            int[] coin = hopper(DEV, 0x07, 0);
            // All five frames go out as one block and are taken in a single read, yet all three
            // coins are counted.
            feed(device, Stream.of(hopper(DEV, 0xAA, 3), coin, coin, coin, hopper(DEV, 0x08, 0))
                    .flatMapToInt(Arrays::stream).toArray());
            awaitEvent("refunded 1.5");

            hopper.setDenomination(0.1);
            hopper.refundMoney(2.3); // 2.3 * 100 / (0.1 * 100) is just under 23 in doubles
            // Expecting 23 shows the count is not simply cut down from that quotient to 22.
            assertArrayEquals(hopper(HOST, 0x14, 23), unsigned(device.read(6, 2000)));
        } finally {
            hopper.releaseDevice();
        }
    }

    @Test
    public void lateEndAfterRefundTimeoutIsDropped() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            start(device);
            hopper.refundMoney(1.5);
            assertArrayEquals(hopper(HOST, 0x14, 3), unsigned(device.read(6, 2000)));
            // With no answer, init fails and the refund reports error 2 with both amounts 0.0, all
            // within 8000 ms.
            assertTrue(idleUntil(() -> events.contains("error 2 0.0 0.0"), 8000));
            // The late end frame adds no event, and the status answer after it still completes
            // init, so success and finish follow the two failures.
            feed(device, hopper(DEV, 0x08, 0));
            feed(device, hopper(DEV, 0x04, 0x00));
            awaitEvent("finish");
            assertEquals(Arrays.asList("fail", "error 2 0.0 0.0", "success", "finish"), events);
        } finally {
            hopper.releaseDevice();
        }
    }

    @Test
    public void initFailsWithoutStatusIn3s() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            start(device);
            // No status answer is fed, so only "fail" arrives within 6000 ms.
            assertTrue(idleUntil(() -> !events.isEmpty(), 6000));
            assertEquals(Arrays.asList("fail"), events);
        } finally {
            hopper.releaseDevice();
        }
    }

    @Test
    public void emptiesAndResetsTheBox() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            start(device);
            hopper.setNumberOfCoins(8);
            hopper.sendEmptyCoinsBoxRequest();
            // Emptying the box sends command 0x15 with zero data.
            assertArrayEquals(hopper(HOST, 0x15, 0), unsigned(device.read(6, 2000)));
            feed(device, hopper(DEV, 0xAA, 0));
            feed(device, hopper(DEV, 0x07, 0));
            feed(device, hopper(DEV, 0x08, 0));
            // The clear is reported as success with 0, and the coin stock of 8 drops to 0.
            awaitEvent("clear true 0");
            assertEquals(0, hopper.getNumberOfCoins());

            hopper.sendResetCoinsBoxRequest();
            // The reset request is command 0x12 with zero data.
            assertArrayEquals(hopper(HOST, 0x12, 0), unsigned(device.read(6, 2000)));
        } finally {
            hopper.releaseDevice();
        }
    }
}
