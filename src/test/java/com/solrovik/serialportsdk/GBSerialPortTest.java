/*
 * Tests GBSerialPort by playing the boards behind three route bytes on one pty. The test reads
 * each host frame with next(), which checks its length and checksum, writes board frames with
 * answer(), and keeps every response and scan callback in lists that the asserts poll. Most tests
 * run discover() first, because vends and commands name a machine by its mcuid hex string and the
 * route comes from the scan result. Keys tie a response to its request: "-53_" plus seq for vends,
 * "MACHINE_-53_" plus seq for direct commands, -53 being 0xCB as a signed byte.
 */
package com.solrovik.serialportsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrovik.testutil.PtyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Plays the board on a pty: host frames FC P FF AA LEN CMD DATA SEQ RAND CRC, board frames
 * FD P FF 55|EE LEN CMD DATA SEQ RAND CRC, host acks FC P FF EE LEN CMD [DATA] SEQ.
 */
@RunWith(RobolectricTestRunner.class)
public class GBSerialPortTest {
    /**
     * Route bytes of the three ports scanned; tests answer only from CB and CA, so CC always times
     * out.
     */
    private static final int CB = 0xCB, CA = 0xCA, CC = 0xCC;
    /**
     * The 12-byte mcuid that CB reports, and its uppercase hex string, which the host uses as the
     * machine number.
     */
    private static final int[] MCU = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final String M = "0102030405060708090A0B0C";

    private PtyDevice device;
    private GBSerialPort gb;
    /**
     * One entry per response callback, in arrival order: machine, op, state, key and vals.
     */
    private final List<Object[]> responses = new ArrayList<>();
    private final List<Map<String, Byte>> scans = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
        gb = new GBSerialPort(RuntimeEnvironment.getApplication());
        gb.setSerialPortResponseListener((machine, op, state, key, vals) -> responses.add(new Object[]{machine, op, state, key, vals}));
        gb.setMachineQueryResponseListener(scans::add);
        gb.init(device.sdkPath, 9600);
        // 150 ms leaves a loaded machine too little room to answer a scan
        gb.setTimeout((byte) 0x07, 1000);
    }

    @After
    public void tearDown() throws Exception {
        gb.recycle();
        device.close();
    }

    /**
     * Joins the arrays end to end, in order.
     */
    private static int[] ints(int[]... parts) {
        return Arrays.stream(parts).flatMapToInt(IntStream::of).toArray();
    }

    /** The board sends FD port FF head LEN cmd data seq rand crc. */
    private void answer(int port, int head, int cmd, int seq, int... data) throws Exception {
        // LEN counts CMD plus data, hence data.length + 1; RAND is fixed at 0x5A and the CRC slot
        // starts at 0.
        int[] f = ints(new int[]{0xFD, port, 0xFF, head, data.length + 1, cmd}, data, new int[]{seq, 0x5A, 0});
        // The CRC is the low byte of the sum from FF onward, skipping FD and the route byte; the
        // zero slot adds nothing to it.
        f[f.length - 1] = IntStream.of(f).skip(2).sum() & 0xFF;
        device.write(f);
    }

    /** The next frame the host sent; a data frame (AA) must carry a good CRC. */
    private int[] next() throws Exception {
        // The five head bytes FC P FF head LEN, with a 4 s limit.
        int[] head = PtyDevice.unsigned(device.read(5, 4000));
        assertEquals(5, head.length);
        // A data frame (AA) still holds CMD, data, SEQ, RAND and CRC, that is LEN + 3 bytes; an
        // ack (EE) holds only CMD, data and SEQ, LEN + 1; an ack with LEN 1 is 6 bytes in all.
        int[] f = ints(head, PtyDevice.unsigned(device.read(head[4] + (head[3] == 0xAA ? 3 : 1), 4000)));
        assertEquals(head[4] + (head[3] == 0xAA ? 8 : 6), f.length);
        if (head[3] == 0xAA)
            assertEquals(IntStream.of(f).skip(2).limit(f.length - 3).sum() & 0xFF, f[f.length - 1]);
        return f;
    }

    /** The board sends a frame on CB and the host must ack it with FC CB FF EE LEN ackCmd ackData seq. */
    private void reply(int head, int cmd, int seq, int[] data, int ackCmd, int... ackData) throws Exception {
        answer(CB, head, cmd, seq, data);
        // An ack ends at its seq: no RAND and no CRC.
        assertArrayEquals(ints(new int[]{0xFC, CB, 0xFF, 0xEE, ackData.length + 1, ackCmd}, ackData, new int[]{seq}), next());
    }

    /** Checks response index; vals are matched against the head of what the caller got. */
    private void assertResponse(int index, String machine, int op, int state, String key, int... vals) throws Exception {
        // Waits up to 4 s for the callback at this index to arrive.
        assertTrue("no response " + index, PtyDevice.idleUntil(() -> responses.size() > index, 4000));
        Object[] r = responses.get(index);
        assertEquals(Arrays.asList(machine, op, state, key), Arrays.asList(r).subList(0, 4));
        // Passing null means the caller must have received no value array at all.
        if (vals == null)
            assertNull(r[4]);
        else
            assertArrayEquals(vals, Arrays.copyOf((int[]) r[4], vals.length));
    }

    /** Scans; only CB answers (mcuid 01..0C, version 5). */
    private void discover() throws Exception {
        // Scans all three ports and answers only on CB with mcuid and version 5; the scan callback
        // comes once CA and CC have timed out.
        gb.sendQueryMachineMsg();
        for (int i = 0; i < 3; i++) {
            int[] q = next();
            // A scan frame has LEN 1 holding only command 0x07, so its seq is frame byte 6.
            if (q[1] == CB)
                answer(CB, 0x55, 0x01, q[6], ints(MCU, new int[]{5}));
        }
        assertTrue(PtyDevice.idleUntil(() -> scans.size() == 1, 4000));
    }

    /** Reads a direct command on CB, checks it and its key, and answers EE cmd reply. */
    private String command(String key, int cmd, int[] sent, int... reply) throws Exception {
        int[] f = next();
        // Frame bytes after the data are seq, RAND and CRC; only the part up to the data is
        // compared here.
        assertArrayEquals(ints(new int[]{0xFC, CB, 0xFF, 0xAA, sent.length + 1, cmd}, sent), Arrays.copyOf(f, sent.length + 6));
        // The key is MACHINE_, 0xCB as a signed byte (-53), and the frame's seq.
        assertEquals("MACHINE_-53_" + f[sent.length + 6], key);
        // The board answers with EE, the same command and seq; the host sends no ack for it.
        answer(CB, 0xEE, cmd, f[sent.length + 6], reply);
        return key;
    }

    @Test
    public void discoversBoardsOnEachPort() throws Exception {
        String m2 = "A1A2A3A4A5A6A7A8A9AAABAC";
        gb.sendQueryMachineMsg();
        Set<Integer> ports = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            int[] q = next();
            // FC P FF AA 01 07 SEQ RAND CRC.
            assertEquals(9, q.length);
            assertEquals(0x07, q[5]);
            ports.add(q[1]);
            if (q[1] == CB)
                answer(CB, 0x55, 0x01, q[6], ints(MCU, new int[]{5}));
            if (q[1] == CA) // LEN 20: mcuid, version, then the machine type at frame byte 22
                answer(CA, 0x55, 0x02, q[6], 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xAC, 7, 0, 0, 0, 0xE1, 0, 0);
        }
        assertEquals(new HashSet<>(Arrays.asList(CB, CA, CC)), ports);
        // CC never answers: the scan ends on its timeout
        assertTrue(PtyDevice.idleUntil(() -> scans.size() == 1, 4000));
        Map<String, Byte> expected = new HashMap<>();
        expected.put(M, (byte) CB);
        expected.put(m2, (byte) CA);
        // Both answering boards appear, keyed by mcuid hex and mapped to their route byte; CC is
        // absent.
        assertEquals(expected, scans.get(0));
        assertEquals(expected, gb.getCurrentMachineMap());
        assertTrue(gb.isExistMachineNumber(m2));
        assertFalse(gb.isExistMachineNumber("00"));
        assertEquals((byte) CA, gb.getMachinePortByNumber(m2));
        assertEquals(M, gb.getMachineNumberByPort((byte) CB));
        // Versions 5 and 7 are the byte after each mcuid.
        assertEquals(5, gb.getMachineVersionByPort((byte) CB));
        assertEquals(7, gb.getMachineVersionByNumber(m2));
    }

    @Test
    public void vendsEachRoadType() throws Exception {
        discover();
        // spring (type 1): 01, confirmation 55 04 -> ack 06, report EE 01 -> ack 04
        String key = gb.sendDeliveryPacketMsg(M, 3, 4);
        int[] f = next();
        assertArrayEquals(new int[]{0xFC, CB, 0xFF, 0xAA, 3, 0x01, 3, 4}, Arrays.copyOf(f, 8));
        // Vend keys have no MACHINE_ prefix: "-53_" and the seq.
        assertEquals("-53_" + f[8], key);
        reply(0x55, 0x04, f[8], new int[]{0, 0}, 0x06);
        reply(0xEE, 0x01, f[8], new int[]{2}, 0x04);
        // A report byte of 2 gives state 1001 and code 2000, followed by the two column numbers
        // sent.
        assertResponse(0, M, 1, 1001, key, 2000, 3, 4);

        // grid (type 2): 01, EE 21 -> ack 06, 55 44 -> ack 04
        key = gb.sendDeliveryPacketMsg(M, 5, 6, GBSerialPort.GOODS_ROAD_TYPE_GRID);
        f = next();
        assertArrayEquals(new int[]{0xFC, CB, 0xFF, 0xAA, 3, 0x01, 5, 6}, Arrays.copyOf(f, 8));
        reply(0xEE, 0x21, f[8], new int[]{0, 0}, 0x06);
        reply(0x55, 0x44, f[8], new int[]{3}, 0x04);
        // On a grid road a report byte of 3 gives state 1002 and code 3100.
        assertResponse(1, M, 1, 1002, key, 3100, 5, 6);

        // track (type 5): 71, EE 71 -> ack 76, 55 74 -> ack 74
        key = gb.sendDeliveryPacketMsg(M, 7, 8, GBSerialPort.GOODS_ROAD_TYPE_TRACK);
        f = next();
        assertArrayEquals(new int[]{0xFC, CB, 0xFF, 0xAA, 3, 0x71, 7, 8}, Arrays.copyOf(f, 8));
        reply(0xEE, 0x71, f[8], new int[]{0}, 0x76);
        reply(0x55, 0x74, f[8], new int[]{2}, 0x74);
        assertResponse(2, M, 1, 1001, key, 2000, 7, 8);

        // lift (type 3): 51 with mode, FF FF, date and time; EE 51 -> ack 56 with its last six bytes,
        // door report 55 A5 -> op -91, report 55 54 -> ack 54 with its last six bytes
        key = gb.sendDeliveryPacketMsg(M, 9, 2, GBSerialPort.GOODS_ROAD_TYPE_LIFT_SPRING);
        f = next();
        Calendar now = Calendar.getInstance();
        // LEN 12 is the command and 11 data bytes: columns 9 and 2, mode 1, FF FF, then date and
        // time; only two-digit year and month are compared.
        assertArrayEquals(new int[]{0xFC, CB, 0xFF, 0xAA, 12, 0x51, 9, 2, 1, 0xFF, 0xFF, now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1}, Arrays.copyOf(f, 13));
        // Six head bytes plus 11 data bytes put the seq at byte 17.
        int seq = f[17];
        // The ack echoes the last six of the seven data bytes.
        reply(0xEE, 0x51, seq, new int[]{9, 1, 2, 3, 4, 5, 6}, 0x56, 1, 2, 3, 4, 5, 6);
        answer(CB, 0x55, 0xA5, seq, 1);
        // -91 is 0xA5 as a signed byte; the door report gives an interim response before the final
        // one.
        assertResponse(3, M, -91, 1001, key, 1);
        reply(0x55, 0x54, seq, new int[]{0, 0x10, 0x10, 0, 0, 0}, 0x54, 0, 0x10, 0x10, 0, 0, 0);
        assertResponse(4, M, 1, 1001, key, 2000, 9, 2);
    }

    @Test
    public void rejectsUnknownMachineOrType() throws Exception {
        discover();
        String k1 = gb.sendDeliveryPacketMsg("FFFF", 1, 2);
        String k2 = gb.sendDeliveryPacketMsg(M, 1, 2, 9);
        // An unknown mcuid yields state 1002 with 3003, an unknown road type 9 yields 1002 with
        // 3006, both keeping the columns sent.
        assertResponse(0, "FFFF", 1, 1002, k1, 3003, 1, 2);
        assertResponse(1, M, 1, 1002, k2, 3006, 1, 2);
    }

    @Test
    public void reportsVendTimeouts() throws Exception {
        discover();
        // Vend timeouts for commands 0x01 and 0x51 are cut to 800 ms.
        gb.setTimeout((byte) 0x01, 800);
        gb.setTimeout((byte) 0x51, 800);
        String key = gb.sendDeliveryPacketMsg(M, 1, 2);
        next();
        // No answer at all: state 1002 with code 3005.
        assertResponse(0, M, 1, 1002, key, 3005, 1, 2);
        // confirmed, then no report
        key = gb.sendDeliveryPacketMsg(M, 3, 4);
        reply(0x55, 0x04, next()[8], new int[]{0, 0}, 0x06);
        // Confirmed but never reported: state 1001 with code 4024, not 2000.
        assertResponse(1, M, 1, 1001, key, 4024, 3, 4);
        // lift
        key = gb.sendDeliveryPacketMsg(M, 9, 2, GBSerialPort.GOODS_ROAD_TYPE_LIFT_TRACK);
        next();
        assertResponse(2, M, 1, 1002, key, 3005, 9, 2);
    }

    @Test
    public void resentVendLeavesNoStaleKey() throws Exception {
        discover();
        String k1 = gb.sendDeliveryPacketMsg(M, 3, 4);
        int seq = next()[8];
        // a nonzero confirmation makes the host resend as 01 under the next seq (ack and resend in any order)
        answer(CB, 0x55, 0x04, seq, 1, 0);
        int[] a = next(), b = next();
        // The ack and the resend may come in either order, so they are told apart by head byte.
        int[] re = a[3] == 0xAA ? a : b;
        assertArrayEquals(new int[]{0xFC, CB, 0xFF, 0xEE, 1, 0x06, seq}, a[3] == 0xAA ? b : a);
        assertArrayEquals(new int[]{0xFC, CB, 0xFF, 0xAA, 3, 0x01, 3, 4}, Arrays.copyOf(re, 8));
        reply(0xEE, 0x01, re[8], new int[]{2}, 0x04);
        assertResponse(0, M, 1, 1001, k1, 2000, 3, 4);
        // the port's delivery seq wraps round to the resend's seq (stored counter set as 249 vends leave it)
        Field store = LCSeqGenerate.class.getDeclaredField("store");
        store.setAccessible(true);
        ((SequenceStore) store.get(LCSeqGenerate.getInstance())).setSeqDeliver("-53", re[8] - 1);
        String k2 = gb.sendDeliveryPacketMsg(M, 5, 6);
        int[] f = next();
        assertEquals(re[8], f[8]);
        reply(0xEE, 0x01, f[8], new int[]{2}, 0x04);
        assertResponse(1, M, 1, 1001, k2, 2000, 5, 6);
    }

    @Test
    public void setsLiftStoreysOpensDoorAndSetsLight() throws Exception {
        discover();
        // 300 is sent as 1, 44 (0x012C) and 500 as 1, 0xF4; op 11 returns both heights.
        assertResponse(0, M, 11, 1001, command(gb.setAllStoreyOfLifeMachine(M, new int[]{300, 500}), 0x0B,
                new int[]{1, 44, 1, 0xF4}, 1, 44, 1, 0xF4), 300, 500);
        // Reset and query each return one height built from their two reply bytes: 1, 44 is 300,
        // and 1, 0xF4 is 500.
        assertResponse(1, M, 12, 1001, command(gb.resetStoreyOfLifeMachine(M), 0x0C, new int[0], 1, 44), 300);
        assertResponse(2, M, 13, 1001, command(gb.queryAllStoreyOfLifeMachine(M), 0x0D, new int[0], 1, 0xF4), 500);
        // Storey 2 with height 300 is sent as 2, 1, 44; a reply of 0 yields no values.
        assertResponse(3, M, 14, 1001, command(gb.setSingleStoreyOfLifeMachine(M, 2, 300), 0x0E, new int[]{2, 1, 44}, 0),
                (int[]) null);
        assertResponse(4, M, 10, 1001, command(gb.sendOpenTheDoor(M), 0x0A, new int[0], 0));
        // Brightness 80 goes out as 1, 80.
        assertResponse(5, M, 2, 1001, command(gb.sendLightBrightness(M, (byte) 80), 0x02, new int[]{1, 80}, 0), 0);
    }

    @Test
    public void clearsSequenceNumbersAndTasks() throws Exception {
        discover();
        gb.sendClearSeqMsg(M);
        // Clearing one machine writes command 0x17 to its port only; clearing all writes it to
        // each of the three.
        assertArrayEquals(new int[]{0xFC, CB, 0xFF, 0xAA, 1, 0x17}, Arrays.copyOf(next(), 6));
        gb.sendClearAllSeqMsg();
        Set<Integer> ports = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            int[] f = next();
            assertEquals(0x17, f[5]);
            ports.add(f[1]);
        }
        assertEquals(new HashSet<>(Arrays.asList(CB, CA, CC)), ports);
        // a vend left unanswered holds the queue until clearTask drops it and clears every port
        gb.sendDeliveryPacketMsg(M, 1, 2);
        next();
        gb.clearTask();
        String key = gb.sendDeliveryPacketMsg(M, 5, 6);
        ports.clear();
        int seq = -1;
        // The next vend comes with clear frames for all three ports, four frames in any order.
        for (int i = 0; i < 4; i++) {
            int[] f = next();
            if (f[5] == 0x17)
                ports.add(f[1]);
            else
                seq = f[8];
        }
        assertEquals(new HashSet<>(Arrays.asList(CB, CA, CC)), ports);
        reply(0xEE, 0x01, seq, new int[]{2}, 0x04);
        assertResponse(0, M, 1, 1001, key, 2000, 5, 6);
    }
}
