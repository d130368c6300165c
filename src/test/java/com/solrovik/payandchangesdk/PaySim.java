/*
 * Helpers shared by the pay-and-change tests. hopper builds six-value MH245GA frames. feed writes
 * raw bytes to a pseudo-terminal and blocks until the SDK logs a single read of exactly those
 * bytes, so frames fed one after another are never merged. initInto turns init callbacks into
 * strings. feed relies on Robolectric's ShadowLog holding the SDK's log lines, so it works only
 * where the SDK logs each read with the prefix matched in reads.
 */
package com.solrovik.payandchangesdk;

import static org.junit.Assert.assertTrue;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.testutil.PtyDevice;

import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Shared bits of the pay-and-change tests: hopper frames, one read per write, init events. */
public final class PaySim {
    private PaySim() {
    }

    /** MH245GA frame 05 ADDR 03 CMD DATA SUM; the host sends with address 10, the hopper with 01. */
    public static int[] hopper(int address, int cmd, int data) {
        // The last value is the low byte of the sum of the five before it; hopper(0x10, 0x14, 5)
        // sums 5+16+3+20+5 = 49, giving 0x31.
        return new int[]{0x05, address, 0x03, cmd, data, (0x05 + address + 0x03 + cmd + data) & 0xFF};
    }

    /**
     * Writes bytes and waits until the SDK's reader took exactly them in one read (its own log
     * line), so the next write is never joined to this one.
     */
    public static void feed(PtyDevice device, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        // The expected end of the log line is two spaces and the hex label of exactly these bytes,
        // so a read that joined two writes does not match.
        String tail = "  " + ByteUtils.byteArrayToHexStrLabel(data);
        // Matching lines are counted before the write, so an earlier read of the same frame is not
        // taken for this one.
        long before = reads(tail);
        device.write(data);
        assertTrue("not read:" + tail, PtyDevice.idleUntil(() -> reads(tail) > before, 3000));
    }

    private static long reads(String tail) {
        // A read counts when its log message starts with the SDK's receive prefix and ends with
        // the hex tail.
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.startsWith("接收到数据") && l.msg.endsWith(tail)).count();
    }

    /** Records init callbacks as "success", "finish" and "fail". */
    public static DevicesInitListener initInto(List<String> events) {
        return new DevicesInitListener() {
            @Override
            public void initSuccess(IDevices devices) {
                events.add("success");
            }

            @Override
            public void initFinish(IDevices devices) {
                events.add("finish");
            }

            @Override
            public void initFail(IDevices devices) {
                events.add("fail");
            }
        };
    }
}
