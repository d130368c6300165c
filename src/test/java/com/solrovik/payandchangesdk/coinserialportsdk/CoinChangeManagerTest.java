/*
 * Tests CoinChangeManager from getInstance against a pseudo-terminal that acts as the MH245GA
 * hopper. Each six-byte request the manager writes is read back and compared with a PaySim.hopper
 * frame built with the HOST address. Hopper answers use the DEV address and are fed one read at a
 * time, so each frame is parsed alone. Status, refund and clear callbacks become strings in
 * events, and finally removes the listener and releases the manager.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

import static com.solrovik.payandchangesdk.PaySim.feed;
import static com.solrovik.payandchangesdk.PaySim.hopper;
import static com.solrovik.testutil.PtyDevice.idleUntil;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoinChangeManagerTest {
    private static final int HOST = 0x10, DEV = 0x01;
    private final CoinChangeManager manager = CoinChangeManager.getInstance();
    private final List<String> events = new ArrayList<>();

    private void awaitEvent(String event) throws InterruptedException {
        assertTrue(event + " not in " + events, idleUntil(() -> events.contains(event), 3000));
    }

    @Test
    public void reportsStatusAndAShortRefund() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            manager.setOnCoinChangeResponseListener(new CoinChangeManager.OnCoinChangeResponseListener() {
                @Override
                public void onClearCoinListener(boolean isSuccess, int coinLevel) {
                    events.add("clear " + isSuccess + " " + coinLevel);
                }

                @Override
                public void onRefundCoinListener(boolean isSuccess, boolean isHasContext, int dealId, int refundSuccessNum, int remainingCoins) {
                    events.add("refund " + isSuccess + " " + isHasContext + " " + dealId + " " + refundSuccessNum + " " + remainingCoins);
                }

                @Override
                public void onHopperStatus(byte status) {
                    events.add(String.format("status %02X", status & 0xFF));
                }
            });
            manager.init(device.sdkPath, 9600);
            manager.sendStatusRequest();
            // A status request is command 0x11 with zero data.
            assertArrayEquals(hopper(HOST, 0x11, 0), unsigned(device.read(6, 2000)));
            // A 0x04 answer reports its data byte as the status, here 08.
            feed(device, hopper(DEV, 0x04, 0x08));
            awaitEvent("status 08");
            // A frame whose command is 0xBB reports 0xBB itself as the status.
            feed(device, hopper(DEV, 0xBB, 0));
            awaitEvent("status BB");

            manager.sendCoinChangeRequest(3);
            // Asking for 3 coins sends command 0x14 with data 3.
            assertArrayEquals(hopper(HOST, 0x14, 3), unsigned(device.read(6, 2000)));
            // After the 0xAA acknowledgement echoing 3, two 0x07 coin frames and the 0x08 end, the
            // callback gets success, false for isHasContext, 3 asked, 2 paid and 1 left.
            feed(device, hopper(DEV, 0xAA, 3));
            feed(device, hopper(DEV, 0x07, 0));
            feed(device, hopper(DEV, 0x07, 0));
            feed(device, hopper(DEV, 0x08, 0));
            awaitEvent("refund true false 3 2 1");

            manager.sendResetCoinsBoxRequest();
            // The reset request is command 0x12 with zero data.
            assertArrayEquals(hopper(HOST, 0x12, 0), unsigned(device.read(6, 2000)));
        } finally {
            manager.setOnCoinChangeResponseListener(null);
            manager.release();
        }
    }
}
