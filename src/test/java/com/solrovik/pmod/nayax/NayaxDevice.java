/*
 * Simulates the card reader end of the link on a pty and also serves as the SDK's response
 * listener. Tests script a dialogue: expect reads and checks the SDK's next command, answer
 * replies to it, event sends an unsolicited message, and await takes the SDK's next report. In BJ
 * mode expect records lastCmd, which answer reuses, so an answer must follow the expect of its
 * command. Reads idle the main looper, so callbacks queued there, which may send, get to run.
 */
package com.solrovik.pmod.nayax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrovik.testutil.PtyDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the card reader (MDB address 10) on a pty, through the WF adapter (raw MDB bytes out,
 * ASCII-hex lines "XX XX \r\n" back) or in BJ frames (42 CMD LEN PAYLOAD CRC CRC 4B, payload
 * zero-padded), and records what the SDK reports as "msg:state".
 */
class NayaxDevice implements NayaxDevicesResponseListener, AutoCloseable {
    static final int OK = 1001, FAIL = 1002;
    final PtyDevice pty = new PtyDevice();
    final boolean bj;
    /**
     * BJ command byte of the last command read; answer and ack frame their reply with it.
     */
    private int lastCmd;
    /**
     * responses and vals are filled together by nayaxVposResponse and emptied together by await,
     * so index 0 of each belongs to the same report.
     */
    private final List<String> responses = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> vals = Collections.synchronizedList(new ArrayList<>());

    NayaxDevice(boolean bj) throws IOException, InterruptedException {
        this.bj = bj;
    }

    @Override
    public void nayaxVposResponse(String msg, int state, byte[] v) {
        vals.add(v);
        responses.add(msg + ":" + state);
    }

    /** Waits for the next report and checks it; returns its values. */
    byte[] await(String msg, int state) throws InterruptedException {
        // Reports are taken oldest first; the check fails if none arrives within 3 s or the oldest
        // one differs.
        assertTrue("no " + msg + ":" + state, PtyDevice.idleUntil(() -> !responses.isEmpty(), 3000));
        assertEquals(msg + ":" + state, responses.remove(0));
        return vals.remove(0);
    }

    /** Reads the SDK's command (MDB bytes, BJ padding with zeros allowed) and checks it. */
    void expect(int... mdb) throws Exception {
        if (!bj) {
            assertArrayEquals(mdb, read(mdb.length));
            return;
        }
        // The three-byte head holds 42, the command byte chosen by cmdOf and LEN; then come LEN
        // payload bytes, two CRC bytes and 4B. Comparing with a rebuilt frame checks the CRC as
        // well.
        int[] head = read(3);
        lastCmd = cmdOf(mdb[0]);
        assertArrayEquals(new int[]{0x42, lastCmd}, Arrays.copyOf(head, 2));
        int[] rest = read(head[2] + 3);
        int[] payload = Arrays.copyOf(rest, head[2]);
        assertArrayEquals(mdb, Arrays.copyOf(payload, mdb.length));
        assertTrue(Arrays.stream(payload, mdb.length, payload.length).allMatch(b -> b == 0));
        assertArrayEquals(frame(lastCmd, payload), concat(head, rest));
    }

    /** Reads count bytes the SDK sent, idling the main looper meanwhile (callbacks may send). */
    private int[] read(int count) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 3000;
        while (out.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            out.write(pty.read(count - out.size(), 20));
        }
        return PtyDevice.unsigned(out.toByteArray());
    }

    /** Answers the command just read. */
    void answer(int... mdb) throws IOException {
        pty.write(bj ? toBytes(frame(lastCmd, mdb)) : line(mdb));
    }

    /** An unsolicited event of the reader. */
    void event(int... mdb) throws IOException {
        // Events carry 10: as the command byte of a BJ frame, and as the first byte of a WF line.
        pty.write(bj ? toBytes(frame(0x10, mdb)) : line(concat(new int[]{0x10}, mdb)));
    }

    void ack() throws IOException {
        answer(0x00);
    }

    /** Answers config: level 3, country 0x1234, scale factor 1, 2 decimals. */
    void config() throws Exception {
        // In WF mode the zero padding must be sent too, since all 16 bytes are compared.
        expect(Arrays.copyOf(new int[]{0x11, 0x00, 0x03}, 16));
        answer(0x01, 0x03, 0x12, 0x34, 0x01, 0x02, 0x05, 0x00, 0x00);
    }

    // Reset, poll, request id and enable options go in command 20, the rest in command 10.
    private static int cmdOf(int mdb) {
        return mdb == 0x10 || mdb == 0x12 || mdb == 0x17 ? 0x20 : 0x10;
    }

    /**
     * The CRC covers command, length and payload only, and sits between the payload and the end
     * byte 4B.
     */
    private static int[] frame(int cmd, int[] payload) {
        byte[] body = toBytes(concat(new int[]{cmd, payload.length}, payload));
        int[] crc = PtyDevice.unsigned(NayaxVposCrcUtils.getCrc(body));
        return concat(new int[]{0x42}, PtyDevice.unsigned(body), crc, new int[]{0x4B});
    }

    /**
     * Each byte as two upper-case hex digits and a space, then CR LF: 10 03 gives "10 03 \r\n".
     */
    private static byte[] line(int[] mdb) {
        StringBuilder sb = new StringBuilder();
        for (int b : mdb)
            sb.append(String.format("%02X ", b));
        return sb.append("\r\n").toString().getBytes();
    }

    private static int[] concat(int[]... parts) {
        return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray();
    }

    private static byte[] toBytes(int[] values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            data[i] = (byte) values[i];
        return data;
    }

    @Override
    public void close() throws IOException {
        pty.close();
    }
}
