/*
 * Gives the tests a serial device backed by a socat pty pair: the SDK opens one link, and the test
 * reads and writes the other through a RandomAccessFile. The constructor starts socat and waits
 * for both links. read and readAvailable poll for bytes the SDK sent, the write methods inject
 * device frames, and idleUntil lets Robolectric's main looper run the SDK's posted work while a
 * condition is polled. close must run to end the socat process.
 */
package com.solrovik.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A socat pty pair: the SDK opens {@link #sdkPath}, the test plays the device on the other end.
 */
public class PtyDevice implements AutoCloseable {
    public final String sdkPath;
    private final Process socat;
    private final RandomAccessFile device;
    private final FileInputStream deviceIn;

    public PtyDevice() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("pty").toFile();
        sdkPath = new File(dir, "sdk").getPath();
        String devicePath = new File(dir, "device").getPath();
        // Both ends are raw with echo off, so bytes pass unchanged and the SDK's writes are not
        // echoed back to it.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + sdkPath, "pty,raw,echo=0,link=" + devicePath)
                .redirectErrorStream(true).start();
        // socat creates the links after start returns, so the constructor polls for both for up to
        // 5 seconds before failing.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(new File(sdkPath).exists() && new File(devicePath).exists())) {
            assertTrue("socat did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        device = new RandomAccessFile(devicePath, "rw");
        // The input stream shares the file descriptor, so available can be checked before each
        // single-byte read.
        deviceIn = new FileInputStream(device.getFD());
    }

    /** Reads exactly count bytes that the SDK sent, waiting at most timeoutMs. */
    public byte[] read(int count, long timeoutMs) throws IOException, InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Returns early with fewer than count bytes when the deadline passes, so callers must
        // check the length.
        while (out.size() < count && System.currentTimeMillis() < deadline) {
            if (deviceIn.available() > 0)
                out.write(device.read());
            else
                Thread.sleep(2);
        }
        return out.toByteArray();
    }

    /** Reads what arrives until the line is quiet for quietMs (or maxMs passes). */
    public byte[] readAvailable(long quietMs, long maxMs) throws IOException, InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + maxMs;
        long quietEnd = System.currentTimeMillis() + quietMs;
        // Stops once at least one byte has come and quietMs has passed since the last one, or when
        // maxMs runs out; with no input it waits the full maxMs and returns an empty array.
        while (System.currentTimeMillis() < end && (out.size() == 0 || System.currentTimeMillis() < quietEnd)) {
            if (deviceIn.available() > 0) {
                out.write(device.read());
                quietEnd = System.currentTimeMillis() + quietMs;
            } else {
                Thread.sleep(2);
            }
        }
        return out.toByteArray();
    }

    public void write(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        device.write(data);
    }

    public void write(byte[] data) throws IOException {
        device.write(data);
    }

    /** Idles the main looper until done holds or timeoutMs passes. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the SDK's tasks posted to the main looper, and those may be what sets
            // the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(5);
        }
        // One last idle and check after the deadline, so work that falls due right at the end
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Bytes as unsigned ints, for assertArrayEquals against a literal. */
    public static int[] unsigned(byte[] data) {
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++)
            values[i] = data[i] & 0xFF;
        return values;
    }

    @Override
    public void close() throws IOException {
        // Closes the device end first, then ends the socat process.
        device.close();
        socat.destroy();
    }
}
