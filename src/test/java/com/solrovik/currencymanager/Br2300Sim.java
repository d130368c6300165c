/*
 * Runs as a daemon thread from construction until close: it reads each host frame as five header
 * bytes, then LEN data bytes and the check byte, logs the command and data to received, and writes
 * the reply. reply and insertBill both run under the object's lock and share escrow, notes and the
 * poll payload, so an inserted bill reaches the host only in the next reply to command 19.
 */
package com.solrovik.currencymanager;

import com.solrovik.testutil.PtyDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the BR2300 bill recycler on a pty: answers each host frame (03 LEN 01 SEQ CMD DATA FCC)
 * with 01 LEN 03 SEQ 01 DATA FCC. Bill types 1..3 are 10, 20, 50; notes of the recycling type go
 * into the recycler, others to the cash box.
 */
class Br2300Sim extends Thread implements AutoCloseable {
    private final PtyDevice pty;
    /**
     * Set by close on the test thread; reads give up every 100 ms, so the loop sees it within
     * about that long.
     */
    private volatile boolean stop;
    /** Host commands as hex "CMD DATA..", e.g. "15 00 00". */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the test reads it directly; only the constructor and reply change it.
     */
    volatile int notes;
    private int recyclingType = 1, pollCount, dispensed, transfers;
    /**
     * Reply data for command 19: an event counter followed by code and type pairs, starting as a
     * bare counter of 0.
     */
    private int[] poll = {0};
    private Integer escrow;

    Br2300Sim(PtyDevice pty, int notes) {
        this.pty = pty;
        this.notes = notes;
        setDaemon(true);
        start();
    }

    /** The customer inserts a bill of this type: it waits in escrow for the host's decision. */
    synchronized void insertBill(int type) {
        escrow = type;
        events(0x00, type);
    }

    private void events(int... typeAndIndex) {
        // The counter grows by the number of pairs, e.g. by 2 when a dispense posts its two
        // events.
        pollCount += typeAndIndex.length / 2;
        poll = new int[typeAndIndex.length + 1];
        poll[0] = pollCount;
        System.arraycopy(typeAndIndex, 0, poll, 1, typeAndIndex.length);
    }

    private byte[] readFully(int count) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < count && !stop)
            out.write(pty.read(count - out.size(), 100));
        return out.toByteArray();
    }

    @Override
    public void run() {
        try {
            while (!stop) {
                byte[] head = readFully(5);
                if (stop)
                    return;
                // Reads LEN data bytes plus the trailing check byte, which the logged hex leaves
                // out.
                byte[] data = readFully(head[1] + 1);
                StringBuilder hex = new StringBuilder(String.format("%02X", head[4]));
                for (int i = 0; i < head[1]; i++)
                    hex.append(String.format(" %02X", data[i]));
                received.add(hex.toString());
                pty.write(reply(head[3], head[4], data));
            }
        } catch (Exception e) {
            // Errors after close are expected and dropped; any earlier one ends the thread with a
            // RuntimeException.
            if (!stop)
                throw new RuntimeException(e);
        }
    }

    private synchronized byte[] reply(byte seq, int cmd, byte[] data) {
        int[] out = {};
        // Commands with no branch, or ones that only change state such as 0x17, still get a reply
        // frame, with empty data.
        if (cmd >= 0x0B && cmd <= 0x10 && cmd != 0x0E) out = new int[]{'I', 'T', 'L'};
        else if (cmd == 0x0E) out = new int[]{'E', 'U', 'R'};
        else if (cmd == 0x13) out = new int[]{0};
        else if (cmd == 0x14) out = new int[]{0, data[0] == 1 ? 10 : data[0] == 2 ? 20 : data[0] == 3 ? 50 : 0};
        else if (cmd == 0x16) out = new int[]{0xFF, 0xFF};
        else if (cmd == 0x22) out = new int[]{30};
        else if (cmd == 0x1B) out = new int[]{notes};
        else if (cmd == 0x19) out = poll;
        else if (cmd == 0x17) recyclingType = data[0];
        else if (cmd == 0x1A && data[0] == 0x11 && escrow != null) {
            // A note of the recycling type adds to notes and posts code 2, any other posts code 1,
            // and the escrow is then cleared.
            if (escrow == recyclingType) notes++;
            events(escrow == recyclingType ? 0x02 : 0x01, escrow);
            escrow = null;
        } else if (cmd == 0x1C) {
            // Each dispense pays out one note, which the 0x1D reply then reports in its count.
            notes--;
            dispensed++;
            events(0x03, 0, 0x04, 0);
        } else if (cmd == 0x1D) out = dispensed > 0 ? new int[]{dispensed, 0x22} : new int[]{0};
        else if (cmd == 0x1F) {
            notes = 0;
            transfers++;
        } else if (cmd == 0x20) out = transfers > 0 ? new int[]{transfers, 0x22} : new int[]{0};
        byte[] frame = new byte[6 + out.length];
        frame[0] = 0x01;
        frame[1] = (byte) out.length;
        frame[2] = 0x03;
        frame[3] = seq;
        frame[4] = 0x01;
        for (int i = 0; i < out.length; i++)
            frame[5 + i] = (byte) out[i];
        // The check byte is the XOR of every earlier byte, e.g. 01 00 03 05 01 gives 06; its slot
        // starts at 0, so it does not affect itself.
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        return frame;
    }

    @Override
    public void close() throws InterruptedException {
        stop = true;
        // Waits at most a second for run to see stop.
        join(1000);
    }
}
