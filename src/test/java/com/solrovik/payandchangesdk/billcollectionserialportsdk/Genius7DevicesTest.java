/*
 * Tests Genius7Devices from getInstance, used as an IReceiverDevice, against a pseudo-terminal
 * that acts as the bill acceptor. start sets the port, the init listener and the receive listener,
 * then calls initDevice, whose first byte is 0x30. A two-byte answer completes init, while no
 * answer leads to a single fail callback. Receive callbacks become strings with amounts as
 * doubles, so the tests check both the single bytes written and the order of callbacks.
 * releaseDevice in finally releases the device even after a failed assertion.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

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
public class Genius7DevicesTest {
    private final Genius7Devices bv = Genius7Devices.getInstance();
    private final List<String> events = new ArrayList<>();

    private void start(PtyDevice device) {
        bv.setInitParse(device.sdkPath, 9600);
        // Init callbacks become "success", "finish" or "fail".
        bv.setDevicesInitListener(PaySim.initInto(events));
        bv.setReceiveEvenListener(new ReceiveEvenListener() {
            @Override
            public void receivingMoney(IReceiverDevice device, double money) {
                events.add("receiving " + money);
            }

            @Override
            public void receivedMoneySuccess(IReceiverDevice device, int moneyType, double payedMoney) {
                events.add("success " + moneyType + " " + payedMoney);
            }

            @Override
            public void rejectionMoney(IReceiverDevice device, int reason, double money) {
                events.add("reject " + reason + " " + money);
            }

            @Override
            public void receivedMoneyFail(IReceiverDevice device, double failMoney) {
                events.add("fail " + failMoney);
            }
        });
        bv.initDevice();
    }

    private void awaitEvent(String event) throws InterruptedException {
        assertTrue(event + " not in " + events, idleUntil(() -> events.contains(event), 3000));
    }

    /**
     * Each command is one byte, read within 2000 ms.
     */
    private void expectSent(PtyDevice device, int command) throws Exception {
        assertArrayEquals(new int[]{command}, unsigned(device.read(1, 2000)));
    }

    @Test
    public void initThenReceivesAcceptsRejectsAndFailsBills() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            // Currency and accepted channels are set before start; afterwards the 0x43 and 0x46
            // bills are held and others are rejected.
            bv.setCoinType("MYR");
            bv.setAcceptMoneyTypes((byte) 0x43, (byte) 0x46);
            start(device);
            expectSent(device, 0x30);
            device.write(0x80, 0x8F);
            awaitEvent("finish");
            // Init produces exactly success then finish, with nothing else.
            assertEquals(Arrays.asList("success", "finish"), events);
            // The handshake is answered (02) and receiving is disabled (5E), in either order.
            int[] sent = unsigned(device.read(2, 2000));
            // Sorting makes the check pass whichever of the two bytes came first.
            Arrays.sort(sent);
            assertArrayEquals(new int[]{0x02, 0x5E}, sent);

            bv.startReceive();
            // startReceive writes 0x3E.
            expectSent(device, 0x3E);
            device.write(0x81, 0x8F, 0x46); // seventh MYR channel
            // Under MYR that channel is reported as 20.0.
            awaitEvent("receiving 20.0");
            bv.receiveMoney();
            expectSent(device, 0x02);
            device.write(0x10);
            // 0x10 after the accept command completes the bill with moneyType 1 and 20.0.
            awaitEvent("success 1 20.0");

            device.write(0x81, 0x8F, 0x40); // 1 MYR, not an accepted type
            expectSent(device, 0x0F);
            // The rejection is reported with reason 1 and the bill's 1.0.
            awaitEvent("reject 1 1.0");

            device.write(0x81, 0x8F, 0x43);
            awaitEvent("receiving 10.0");
            bv.receiveMoney();
            expectSent(device, 0x02);
            device.write(0x11);
            // 0x11 after the accept command reports the held 10.0 as failed.
            awaitEvent("fail 10.0");

            bv.stopReceive();
            // stopReceive writes 0x5E, the same byte sent after init.
            expectSent(device, 0x5E);
        } finally {
            bv.releaseDevice();
        }
    }

    @Test
    public void initFailsWithoutHandshakeIn5s() throws Exception {
        try (PtyDevice device = new PtyDevice()) {
            start(device);
            expectSent(device, 0x30);
            // 0x30 gets no answer, and within 8000 ms only "fail" arrives, with no success or
            // finish.
            assertTrue(idleUntil(() -> !events.isEmpty(), 8000));
            assertEquals(Arrays.asList("fail"), events);
        } finally {
            bv.releaseDevice();
        }
    }
}
