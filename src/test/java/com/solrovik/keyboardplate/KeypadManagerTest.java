/*
 * Drives KeypadManager against a pseudo-terminal that plays the keypad. Each step either calls a
 * manager send method or writes a keypad frame, then reads the manager's next app frame with
 * KeypadFrames.read, which fails on any wrong command, data or CRC. Keypad requests 0x80 and 0x82
 * are answered from the callback listener's values. Replies to the manager's own sends, and
 * timeouts of unanswered sends, reach the response listener, which records them in calls as
 * strings so whole call lists can be compared.
 */
package com.solrovik.keyboardplate;

import static com.solrovik.keyboardplate.KeypadFrames.read;
import static com.solrovik.keyboardplate.KeypadFrames.reply;
import static com.solrovik.keyboardplate.KeypadFrames.seq;
import static com.solrovik.testutil.PtyDevice.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.testutil.PtyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeypadManagerTest {
    private final List<String> calls = new ArrayList<>();
    private PtyDevice device;
    private KeypadManager manager;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
        manager = new KeypadManager(RuntimeEnvironment.getApplication());
        // Each response listener call becomes one string in calls.
        manager.setKeypadResponseListener((op, state, seq, values) -> KeypadFrames.record(calls, op, state, seq, values));
        // A 0x80 keypad frame makes the manager send getInitState, and a 0x82 frame makes it send
        // the 16 bytes of getAndroidNumber.
        manager.setKeypadCallbackListener(new KeypadManager.KeypadCallbackListener() {
            @Override
            public int getInitState() {
                return KeypadKey.STATE_INIT_FINISH;
            }

            @Override
            public byte[] getAndroidNumber() {
                byte[] number = new byte[16];
                // Only the last byte is set, so the 0x82 answer is fifteen zeros and then 9.
                number[15] = 9;
                return number;
            }
        });
        manager.init(device.sdkPath, 9600);
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        device.close();
    }

    @Test
    public void sends() throws Exception {
        manager.sendState((byte) 1);
        read(device, 0x84, 1);
        // The keypad asks with its own seq 30, and the manager answers with the state from
        // getInitState.
        device.write(reply(0x80, 30));
        read(device, 0x80, KeypadKey.STATE_INIT_FINISH);
        manager.sendPrice((byte) 3, new byte[]{0, 0, (byte) 150});
        read(device, 0x81, 3, 0, 0, 150);
        manager.replyRefund((byte) KeypadKey.REPLY_REFUND_EXE);
        read(device, 0x85, 1);
        device.write(reply(0x82, 31));
        // The sixteen data bytes are exactly the array from getAndroidNumber.
        read(device, 0x82, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9);
        manager.sendRefundFail(new byte[]{1, 2});
        read(device, 0x86, 1, 2);
        manager.sendShowView((byte) 4);
        byte[] page = read(device, 0x86, 4);
        // Echoing the sent frame's seq ties the reply to that send, and the call recorded for it
        // is op 0x86, state 1001 and GENERAL_ followed by the seq.
        device.write(reply(0x86, seq(page)));
        assertTrue(idleUntil(() -> !calls.isEmpty(), 3000));
        assertEquals(Collections.singletonList("86 1001 GENERAL_" + seq(page) + " null"), calls);
    }

    @Test
    public void recieverMoneyAckThenTimeout() throws Exception {
        manager.sendRecieverMoney(new byte[]{0, 0, 100});
        byte[] acked = read(device, 0x83, 0, 0, 100);
        // Answering with the first frame's seq leaves that send with nothing pending.
        device.write(reply(0x83, seq(acked)));
        manager.sendRecieverMoney(new byte[]{0, 0, 50});
        // This second send gets no reply.
        byte[] unanswered = read(device, 0x83, 0, 0, 50);
        // an unacknowledged first send would time out first
        assertTrue(idleUntil(() -> !calls.isEmpty(), 3000));
        // State 1002 must carry the second frame's seq, so it shows the answered first send left
        // nothing behind.
        assertEquals(Collections.singletonList("83 1002 GENERAL_" + seq(unanswered) + " null"), calls);
    }
}
