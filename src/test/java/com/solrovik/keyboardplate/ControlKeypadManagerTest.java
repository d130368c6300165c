/*
 * Checks ControlKeypadManager over a pty: KeypadFrames.read takes the next frame the manager sent
 * and expects its command and values, reply builds device frames, and the response listener
 * records each answered, timed-out or device-initiated message as a string in calls. Each test
 * opens a new pty and a new manager at 57600 baud and releases both afterwards; waits use
 * idleUntil, and the no-answer path also advances the main looper clock.
 */
package com.solrovik.keyboardplate;

import static com.solrovik.keyboardplate.KeypadFrames.read;
import static com.solrovik.keyboardplate.KeypadFrames.reply;
import static com.solrovik.keyboardplate.KeypadFrames.seq;
import static com.solrovik.testutil.PtyDevice.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrovik.testutil.PtyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlKeypadManagerTest {
    /**
     * Sixteen ASCII hex-digit characters returned as the machine number, which the manager must
     * send back for command 0x82.
     */
    static final int[] NUMBER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Entries read like "81 1001 GENERAL_7 [12]": the command in lowercase hex, the state, the seq
     * label, then the values or null.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * One entry per connection-check outcome, in order.
     */
    private final List<Boolean> connected = new ArrayList<>();
    private PtyDevice device;
    private ControlKeypadManager manager;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
        manager = new ControlKeypadManager(RuntimeEnvironment.getApplication());
        manager.setKeypadResponseListener((op, state, seq, values) -> KeypadFrames.record(calls, op, state, seq, values));
        manager.setKeypadCallbackListener(new ControlKeypadManager.KeypadCallbackListener() {
            @Override
            public byte[] getAndroidNumber() {
                byte[] number = new byte[NUMBER.length];
                for (int i = 0; i < number.length; i++)
                    number[i] = (byte) NUMBER[i];
                return number;
            }

            @Override
            public int getInitState() {
                return KeypadKey.STATE_INIT_FINISH;
            }
        });
        manager.setKeypadConnectListener(connected::add);
        manager.init(device.sdkPath, 57600);
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        device.close();
    }

    @Test
    public void checkConnectedAck() throws Exception {
        manager.checkConnected();
        // The reply reuses the sequence number taken from the sent frame, and a single answer must
        // yield exactly one true.
        byte[] sent = read(device, 0x86, 0);
        device.write(reply(0x86, seq(sent)));
        assertTrue(idleUntil(() -> !connected.isEmpty(), 3000));
        assertEquals(Collections.singletonList(true), connected);
    }

    @Test
    public void checkConnectedNoAnswerReopensThenReportsFalse() throws Exception {
        manager.checkConnected();
        read(device, 0x86, 0);
        // the code reopens the port and waits 15 s on the main looper: advance its clock
        assertTrue(idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !connected.isEmpty();
        }, 5000));
        assertEquals(Collections.singletonList(false), connected);
        // The port works again after the reopen: the next frame goes out with page 1.
        manager.sendShowView((byte) 1);
        read(device, 0x86, 1);
    }

    @Test
    public void showPageAckThenTimeout() throws Exception {
        // The answered frame is reported with state 1001 and the unanswered one with 1002, each
        // with its own sequence and no values.
        manager.sendShowView((byte) 3);
        byte[] acked = read(device, 0x86, 3);
        device.write(reply(0x86, seq(acked)));
        manager.sendShowView((byte) 4);
        byte[] unanswered = read(device, 0x86, 4);
        assertTrue(idleUntil(() -> calls.size() == 2, 3000));
        assertEquals(Arrays.asList("86 1001 GENERAL_" + seq(acked) + " null",
                "86 1002 GENERAL_" + seq(unanswered) + " null"), calls);
    }

    @Test
    public void aislePrice() throws Exception {
        manager.sendPrice((byte) 5, new byte[]{0, 1, 0x2C});
        read(device, 0x81, 5, 0, 1, 0x2C);
        // A raw byte price is sent unchanged; 3.0 is whole, so it goes as 0x81 with 3 in the last
        // byte.
        manager.sendPrice((byte) 5, 3.0);
        read(device, 0x81, 5, 0, 0, 3);
        // 2.3 has a fraction, so it switches to 0x87 carrying 230, the price times 100.
        manager.sendPrice((byte) 5, 2.3);
        read(device, 0x87, 5, 0, 0, 230);
    }

    @Test
    public void customerMoneyAckThenTimeout() throws Exception {
        manager.sendCustomerMoney(new byte[]{0, 0, 100});
        byte[] acked = read(device, 0x83, 0, 0, 100);
        device.write(reply(0x83, seq(acked)));
        // 4.35 becomes 435, sent as 0x01B3 in the last two bytes with command 0x88.
        manager.sendCustomerMoney(4.35);
        byte[] unanswered = read(device, 0x88, 0, 0x01, 0xB3);
        // an unacknowledged 0x83 would time out first
        assertTrue(idleUntil(() -> !calls.isEmpty(), 3000));
        assertEquals(Collections.singletonList("88 1002 GENERAL_" + seq(unanswered) + " null"), calls);
    }

    @Test
    public void keypadInputAfterNoiseAndBadFrame() throws Exception {
        // A well-formed frame with its last byte flipped, so it must be dropped.
        byte[] bad = reply(0x81, 6, 0, 99);
        bad[bad.length - 1] ^= 1;
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(new byte[]{0x00, 0x11});
        for (byte[] frame : new byte[][]{bad, reply(0x81, 7, 0, 12), reply(0x87, 8, 1, 2),
                reply(0xA1, 9, 0xF2), reply(0x85, 10)})
            in.write(frame);
        // Two noise bytes and the corrupted frame come first; only the four well-formed frames
        // after them may produce calls.
        device.write(in.toByteArray());
        assertTrue(idleUntil(() -> calls.size() == 4, 3000));
        // Two value bytes join big-endian, so 1, 2 gives 258, and 0xF2 is shown unsigned as 242.
        assertEquals(Arrays.asList("81 1001 GENERAL_7 [12]", "81 1001 GENERAL_8 [258]",
                "a1 1001 GENERAL_9 [242]", "85 1001 GENERAL_10 null"), calls);
    }

    @Test
    public void answersMachineNumberAndInitState() throws Exception {
        // Device-initiated requests: 0x82 must be answered with the machine number and 0x80 with
        // the init state from the callback.
        device.write(reply(0x82, 20));
        read(device, 0x82, NUMBER);
        device.write(reply(0x80, 21));
        read(device, 0x80, KeypadKey.STATE_INIT_FINISH);
    }
}
