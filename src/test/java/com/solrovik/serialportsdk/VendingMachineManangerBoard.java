/*
 * Stands in for the vending board on the device end of a pty while a test drives a
 * VendingMachineMananger. At 115200 baud every frame carries a route prefix, FC route from the
 * host and FD route from the board; read() strips it and keeps the route, and frame() adds it back
 * with the last route read, so replies go to the board the host last addressed. Callbacks land in
 * responses and machines, which the helpers poll; expectData keeps the last frame's seq for the
 * caller to answer with.
 */
package com.solrovik.serialportsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.testutil.PtyDevice;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the vending board on the device end of a pty for a VendingMachineMananger that a test
 * drives as a caller does. Frames are handled without their route bytes.
 */
class VendingMachineManangerBoard implements AutoCloseable {
    /**
     * The mcuid reported by discover().
     */
    static final int[] MCUID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /**
     * The arguments of one vending response callback.
     */
    static class Response {
        String machine, seq;
        int msgType, state;
        int[] vals;
    }

    final PtyDevice device;
    final VendingMachineMananger manager;
    /**
     * Only at 115200 baud do frames carry route bytes.
     */
    final boolean routed;
    final List<Response> responses = new ArrayList<>();
    List<LCMachineInfo> machines;
    /**
     * Starts at 0xCB and changes only when a routed frame is read, so without routing it stays
     * 0xCB.
     */
    int route = 0xCB;

    VendingMachineManangerBoard(int baudrate) throws Exception {
        device = new PtyDevice();
        routed = baudrate == 115200;
        manager = new VendingMachineMananger(RuntimeEnvironment.getApplication());
        // discover() waits for this to become non-null.
        manager.setMachineQueryResponseListener(list -> machines = list);
        manager.setVendingmachineResponseListener((machine, msgType, state, seq, vals) -> {
            Response r = new Response();
            r.machine = machine;
            r.msgType = msgType;
            r.state = state;
            r.seq = seq;
            r.vals = vals;
            responses.add(r);
        });
        manager.init(device.sdkPath, baudrate);
    }

    /** Reads one host frame, checks its head and CRC and returns it without route bytes. */
    int[] read() throws Exception {
        if (routed) {
            int[] r = PtyDevice.unsigned(device.read(2, 3000));
            assertEquals(0xFC, r[0]);
            route = r[1];
        }
        int[] head = PtyDevice.unsigned(device.read(3, 3000));
        assertEquals("head", Arrays.asList(0xFF, 0xAA), Arrays.asList(head[0], head[1]));
        // LEN covers CMD and data; SEQ, RAND and CRC add three, so a frame is LEN + 6 bytes
        // without route.
        int[] rest = PtyDevice.unsigned(device.read(head[2] + 3, 3000));
        int[] frame = new int[3 + rest.length];
        System.arraycopy(head, 0, frame, 0, 3);
        System.arraycopy(rest, 0, frame, 3, rest.length);
        assertEquals(head[2] + 6, frame.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++)
            sum += frame[i];
        // CRC is the low byte of the sum from FF through RAND.
        assertEquals("crc", sum & 0xFF, frame[frame.length - 1]);
        return frame;
    }

    /** Reads a host frame and checks its command and data; returns its seq. */
    int expect(int cmd, int... data) throws Exception {
        assertArrayEquals("data", data, expectData(cmd));
        return seq;
    }

    int seq;

    /** Reads a host frame and checks its command; returns its data and keeps its seq. */
    int[] expectData(int cmd) throws Exception {
        int[] frame = read();
        assertEquals("cmd", cmd, frame[3]);
        // Seq sits before RAND and CRC; the data runs from after CMD up to it.
        seq = frame[frame.length - 3];
        return Arrays.copyOfRange(frame, 4, frame.length - 3);
    }

    int[] lastReply;

    /** Writes a board frame [FD route] FF head2 LEN CMD DATA SEQ RAND CRC. */
    void reply(int head2, int cmd, int seq, int... data) throws Exception {
        lastReply = frame(head2, cmd, seq, data);
        device.write(lastReply);
    }

    /** Builds a board frame [FD route] FF head2 LEN CMD DATA SEQ RAND CRC. */
    int[] frame(int head2, int cmd, int seq, int... data) {
        int[] frame = new int[data.length + 7];
        frame[0] = 0xFF;
        frame[1] = head2;
        frame[2] = data.length + 1;
        frame[3] = cmd;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 3] = seq;
        frame[frame.length - 2] = 0x5A;
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++)
            sum += frame[i];
        frame[frame.length - 1] = sum & 0xFF;
        // A routed frame gets FD and the current route in front; the CRC still covers only FF
        // onward.
        return routed ? VendingMachineManangerMachineTypesTest.cat(new int[]{0xFD, route}, frame) : frame;
    }

    /** Waits for the next response callback. */
    Response response() throws Exception {
        // The count is taken first, so only a callback arriving later counts; the first new one is
        // returned.
        int count = responses.size();
        assertTrue("no response", PtyDevice.idleUntil(() -> responses.size() > count, 5000));
        return responses.get(count);
    }

    /** Discovers one board of the given machine type (0: none given) and returns its mcuid. */
    String discover(int machineType) throws Exception {
        manager.setOperationTimeout((byte) 7, 1000); // the 150 ms default is too tight on a loaded host
        manager.sendQueryMachineMsg();
        // Mcuid and version 5 make 13 bytes; with a type given the data is 19 bytes, the type at
        // index 16 and the rest zero.
        int[] data = Arrays.copyOf(MCUID, machineType == 0 ? 13 : 19);
        data[12] = 5;
        if (machineType != 0)
            data[16] = machineType;
        // A routed scan sends one frame per route, four in all; unrouted it sends one.
        for (int i = 0; i < (routed ? 4 : 1); i++) {
            int seq = expect(0x07);
            if (route == 0xCB) // routed: only the middle board answers, the others time out
                reply(0x55, 0x01, seq, data);
        }
        assertTrue(PtyDevice.idleUntil(() -> machines != null, 3000));
        // Only one board answers, so exactly one machine must be listed.
        assertEquals(1, machines.size());
        return machines.get(0).getMcuid();
    }

    @Override
    public void close() throws Exception {
        // The manager is released before the pty is closed.
        manager.release();
        device.close();
    }
}
