/*
 * Simulates the device end of the serial link on a pty. A thread reads each host frame and drops
 * it unless its check byte fits; it logs the command and data in sent and, unless mute, writes the
 * reply built by answer. Tests steer the replies through then, recycled and mute, and inspect the
 * log with got, last, commands and count. The static helpers seed the shared preferences before a
 * handler exists, move the Robolectric main looper with until, and record listener calls. close
 * must run to stop the thread and free the pty.
 */
package com.solrovik.pmod.itcbillvalidator;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.solrovik.testutil.PtyDevice;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

/**
 * Plays the bill validator with recycler on a pty: answers every host frame (03 LEN 01 00 CMD ..
 * FCC) with 01 LEN 03 00 CODE .. FCC. Queries get fixed data, action commands an ACK; polls (19)
 * and the monitors (1D, 20) hand out queued data and then repeat the last one.
 */
class BVDevice implements AutoCloseable {
    /** Bill types 1..9 and their values (decimal places 0). */
    static final int[] VALUES = {1, 5, 10, 20, 50, 100, 200, 500, 1000};

    final PtyDevice pty;
    /**
     * Each entry is the command followed by its data; serve adds from its own thread, so readers
     * lock the list while iterating.
     */
    final List<int[]> sent = Collections.synchronizedList(new ArrayList<>());
    /** Queued data per command (19 poll, 1D, 20 monitors); the last is repeated. */
    final Map<Integer, ConcurrentLinkedDeque<int[]>> queued = new ConcurrentHashMap<>();
    /**
     * Seeded with zeros of the answer length, 13 for the poll and 7 for the monitors, which are
     * answered until data is queued.
     */
    private final Map<Integer, int[]> last = new ConcurrentHashMap<>();
    volatile int recycled;
    volatile boolean mute;
    private volatile boolean closed;
    private final Thread thread;

    BVDevice() throws Exception {
        pty = new PtyDevice();
        for (int cmd : new int[]{0x19, 0x1D, 0x20})
            queued.put(cmd, new ConcurrentLinkedDeque<>());
        last.put(0x19, new int[13]);
        last.put(0x1D, new int[7]);
        last.put(0x20, new int[7]);
        thread = new Thread(this::serve);
        thread.start();
    }

    /** Stores the recycler's notes ("type:money&..") as a former run of the SDK left them. */
    static void store(String stack) {
        if (stack != null)
            prefs().edit().putString("recyclingBillMoney", stack).commit();
    }

    /** Sets the bill type the recycler keeps. */
    static void recycleType(int type) {
        prefs().edit().putInt("currentreceiverMoneyType", type).commit();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BVMoneyPreference", 0);
    }

    /** Queues data (counter first, padded with zeros) for the next answers to cmd. */
    void then(int cmd, int... data) {
        // Copies to 13 values for 19 and 7 for the monitors, padding or cutting, so then(0x19, 1,
        // 0x00, 2) queues 1 0 2 followed by ten zeros.
        queued.get(cmd).add(Arrays.copyOf(data, cmd == 0x19 ? 13 : 7));
    }

    private void serve() {
        try {
            while (!closed) {
                // The 50 ms read lets the loop notice closed; any byte other than 03 is skipped on
                // its own, so the loop picks up again at the next frame start.
                byte[] head = pty.read(1, 50);
                if (head.length == 0 || head[0] != 0x03)
                    continue;
                int len = pty.read(1, 500)[0];
                // After 03 and LEN come LEN + 4 bytes: 01 00 CMD, then LEN data bytes, then FCC.
                int[] frame = PtyDevice.unsigned(pty.read(len + 4, 500));
                // The XOR over all bytes including FCC is zero for a good frame, e.g. 03 00 01 00
                // 19 1B; a bad frame is neither logged nor answered.
                int fcc = 0x03 ^ len;
                for (int b : frame)
                    fcc ^= b;
                if (fcc != 0)
                    continue;
                int cmd = frame[2];
                int[] data = Arrays.copyOfRange(frame, 3, 3 + len);
                sent.add(concat(new int[]{cmd}, data));
                if (!mute)
                    pty.write(answer(cmd, data));
            }
        } catch (Exception e) {
            // Once closed is set, exceptions are swallowed; earlier ones are rethrown and end the
            // thread.
            if (!closed)
                throw new RuntimeException(e);
        }
    }

    private byte[] answer(int cmd, int[] data) {
        switch (cmd) {
            case 0x0B: case 0x0C: case 0x0D: case 0x0E: case 0x0F: case 0x10:
                return frame(0, 'I', 'T');
            case 0x13:
                return frame(0, 0);
            case 0x14:
                // Value of bill type data[0] in two bytes, high first: type 9 gives 1000, answered
                // as 03 E8; types above 9 give 0.
                int v = data[0] <= VALUES.length ? VALUES[data[0] - 1] : 0;
                return frame(0, v >> 8, v & 0xFF);
            case 0x16:
                return frame(0, 0xFF, 0xFF);
            case 0x1B:
                return frame(0, recycled);
            case 0x22:
                return frame(0, 30);
            // Queued data is taken once and then repeated, so after then(0x1D, 1, 0x22) every
            // later 1D answers 01 22 00 00 00 00 00 until more is queued.
            case 0x19: case 0x1D: case 0x20:
                int[] next = queued.get(cmd).poll();
                if (next != null)
                    last.put(cmd, next);
                return frame(0, last.get(cmd));
            default:
                return frame(1);
        }
    }

    /**
     * LEN counts only the data, and the last byte is the XOR of all bytes before it: frame(1)
     * gives 01 00 03 00 01 03.
     */
    static byte[] frame(int code, int... data) {
        int[] f = concat(new int[]{0x01, data.length, 0x03, 0x00, code}, data);
        byte[] out = new byte[f.length + 1];
        for (int i = 0; i < f.length; i++) {
            out[i] = (byte) f[i];
            out[f.length] ^= (byte) f[i];
        }
        return out;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** True once the host has sent cmd with data starting with the given bytes. */
    boolean got(int cmd, int... data) {
        synchronized (sent) {
            for (int[] f : sent)
                if (f[0] == cmd && f.length > data.length
                        && Arrays.equals(Arrays.copyOfRange(f, 1, 1 + data.length), data))
                    return true;
        }
        return false;
    }

    /** The last frame (command, data..) the host sent with cmd. */
    int[] last(int cmd) {
        synchronized (sent) {
            return sent.stream().filter(f -> f[0] == cmd).reduce((a, b) -> b).orElse(null);
        }
    }

    List<Integer> commands() {
        synchronized (sent) {
            List<Integer> cmds = new ArrayList<>();
            sent.forEach(f -> cmds.add(f[0]));
            return cmds;
        }
    }

    int count(int cmd) {
        synchronized (sent) {
            return (int) sent.stream().filter(f -> f[0] == cmd).count();
        }
    }

    /**
     * Runs the main looper until done holds, moving its clock along with real time so that the
     * code's delayed polls and steps come due.
     */
    static boolean until(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (done.getAsBoolean())
                return true;
            if (now - start > timeoutMs)
                return false;
            Thread.sleep(5);
        }
    }

    /** A listener of type t that adds "method" or "method:arg,arg" to calls for each call. */
    static <T> T record(Class<T> t, List<String> calls) {
        return t.cast(Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class)
                return m.invoke(calls, args);
            StringBuilder s = new StringBuilder(m.getName());
            for (int i = 0; args != null && i < args.length; i++)
                s.append(i == 0 ? ":" : ",").append(args[i] instanceof String || args[i] instanceof Number
                        || args[i] instanceof Boolean ? args[i] : "dev");
            calls.add(s.toString());
            return m.getReturnType() == boolean.class ? false : m.getReturnType() == double.class ? 0.0 : null;
        }));
    }

    @Override
    public void close() throws Exception {
        // The flag is set first so the loop leaves after its current 50 ms read; the pty is closed
        // only after the join, which waits up to one second.
        closed = true;
        thread.join(1000);
        pty.close();
    }
}
