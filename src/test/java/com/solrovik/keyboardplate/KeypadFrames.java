/*
 * Builds and checks keypad protocol frames for tests that talk to the manager over a
 * pseudo-terminal. read takes one app frame off the device and asserts its layout and checksum,
 * and reply builds a keypad frame to write back. seq pulls the sequence byte from either kind of
 * frame, and record turns listener calls into comparable strings. Both kinds share one layout in
 * which LEN counts CMD plus data, so a whole frame is data length plus 7 bytes.
 */
package com.solrovik.keyboardplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solrovik.testutil.PtyDevice;

import java.util.Arrays;
import java.util.List;

/** The keypad's side of the line: app frames FF AA LEN CMD DATA.. SEQ RAND CRC, keypad frames FF EE ... */
class KeypadFrames {

    /** Reads one app frame, checks head, command, data and CRC, and returns it. */
    static byte[] read(PtyDevice device, int cmd, int... data) throws Exception {
        // The three header bytes come first because the third, LEN, says how many follow; a short
        // read means no frame came within 3000 ms.
        byte[] head = device.read(3, 3000);
        assertEquals("no frame", 3, head.length);
        // LEN covers CMD and data, and SEQ, RAND and CRC add three; with one data byte LEN is 2
        // and 5 bytes remain.
        byte[] rest = device.read((head[2] & 0xFF) + 3, 3000);
        byte[] frame = Arrays.copyOf(head, head.length + rest.length);
        System.arraycopy(rest, 0, frame, head.length, rest.length);
        int[] u = PtyDevice.unsigned(frame);
        assertEquals(data.length + 7, u.length);
        assertArrayEquals(new int[]{0xFF, 0xAA, data.length + 1, cmd}, Arrays.copyOf(u, 4));
        assertArrayEquals(data, Arrays.copyOfRange(u, 4, 4 + data.length));
        // The CRC must equal sum over every byte before it.
        assertEquals(sum(u, u.length - 1), u[u.length - 1]);
        return frame;
    }

    /** A keypad frame with the given seq. */
    static byte[] reply(int cmd, int seq, int... data) {
        int[] u = new int[data.length + 7];
        u[0] = 0xFF;
        u[1] = 0xEE;
        u[2] = data.length + 1;
        u[3] = cmd;
        System.arraycopy(data, 0, u, 4, data.length);
        // SEQ, RAND and CRC fill the last three slots; RAND is always 0x5A here.
        u[u.length - 3] = seq;
        u[u.length - 2] = 0x5A;
        u[u.length - 1] = sum(u, u.length - 1);
        byte[] frame = new byte[u.length];
        for (int i = 0; i < u.length; i++)
            frame[i] = (byte) u[i];
        return frame;
    }

    /**
     * SEQ is third from the end in both directions and is returned unsigned.
     */
    static int seq(byte[] frame) {
        return frame[frame.length - 3] & 0xFF;
    }

    /** A listener call as text: "op state seq [values]". */
    static void record(List<String> calls, int op, int state, String seq, int... values) {
        // op is printed in hex and state in decimal, and a null values array prints as "null".
        calls.add(Integer.toHexString(op) + " " + state + " " + seq + " " + Arrays.toString(values));
    }

    /**
     * Adds the first count values and keeps the low 8 bits; for reply(0x80, 30) the sum
     * FF+EE+01+80+1E+5A is 742, giving 0xE6.
     */
    private static int sum(int[] u, int count) {
        int s = 0;
        for (int i = 0; i < count; i++)
            s += u[i];
        return s & 0xFF;
    }
}
