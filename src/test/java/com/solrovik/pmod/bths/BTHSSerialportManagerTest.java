/*
 * Plays a BTHS temperature and humidity sensor on a pseudo-terminal. Each test opens the port,
 * lets the manager send its fixed query, and then answers, garbles or ignores it. Init reports
 * success and finish on a valid answer, or fail alone on silence. Each later query reports one
 * response, flattened here to op, type and value array. The @After hook releases the manager so
 * every test starts with a closed port.
 */
package com.solrovik.pmod.bths;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovik.pmod.InitLog;
import com.solrovik.testutil.PtyDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTHSSerialportManagerTest {
    /**
     * The exact eight bytes the manager sends, both during init and for every query.
     */
    private static final int[] QUERY = {0x01, 0x03, 0x00, 0x00, 0x00, 0x02, 0xC4, 0x0B};
    /**
     * A valid reply; its two data words 0x010A and 0x0258 are 266 and 600, reported as 26.6 and
     * 60.0.
     */
    private static final int[] ANSWER = {0x01, 0x03, 0x04, 0x01, 0x0A, 0x02, 0x58, 0xDB, 0x57};
    /**
     * op 1, type 1001 and the two values, the form a successful read takes.
     */
    private static final String READING = "1 1001 [26.6, 60.0]";

    private final BTHSSerialportManager manager = new BTHSSerialportManager();
    private final InitLog init = new InitLog();
    private final List<String> responses = new ArrayList<>();

    private PtyDevice open() throws Exception {
        PtyDevice device = new PtyDevice();
        manager.setInitParse(device.sdkPath, 9600);
        manager.setDevicesInitListener(init);
        // Each response becomes one string, so a test can compare it whole.
        manager.setBthsResponseListener((op, type, value) -> responses.add(op + " " + type + " " + Arrays.toString(value)));
        return device;
    }

    /** Reads the query the manager sent and, if asked, answers it. */
    private void query(PtyDevice device, boolean answer) throws Exception {
        assertArrayEquals(QUERY, PtyDevice.unsigned(device.read(8, 2000)));
        if (answer)
            device.write(ANSWER);
    }

    @After
    public void release() {
        manager.releaseDevice();
    }

    @Test
    public void readsTemperatureAndHumidity() throws Exception {
        try (PtyDevice device = open()) {
            manager.initDevice();
            query(device, true);
            assertTrue(PtyDevice.idleUntil(() -> init.events.size() == 2, 2000));
            assertEquals(asList("success:BTHS", "finish:BTHS"), init.events);

            manager.sendQueryBTHS();
            query(device, true);
            assertTrue(PtyDevice.idleUntil(() -> responses.size() == 1, 2000));
            assertEquals(READING, responses.get(0));
        }
    }

    @Test
    public void skipsNoiseAndReadsNegativeValues() throws Exception {
        try (PtyDevice device = open()) {
            manager.initDevice();
            query(device, false);
            // The parser has to skip these bytes and still find the valid frame that follows.
            device.write(0x01, 0x05);       // an address byte, then no known function
            device.write(ANSWER);
            assertTrue(PtyDevice.idleUntil(() -> init.events.size() == 2, 2000));
            assertEquals(asList("success:BTHS", "finish:BTHS"), init.events);

            manager.sendQueryBTHS();
            query(device, false);
            // createData turns the seven-byte payload into a full frame like ANSWER; the words
            // 0xFF38 and 0xFED4 are read as signed, -200 and -300, which gives -20.0 and -30.0.
            device.write(manager.createData(new byte[]{0x01, 0x03, 0x04, (byte) 0xFF, 0x38, (byte) 0xFE, (byte) 0xD4}));
            assertTrue(PtyDevice.idleUntil(() -> responses.size() == 1, 2000));
            assertEquals("1 1001 [-20.0, -30.0]", responses.get(0));
        }
    }

    @Test
    public void reportsTimeouts() throws Exception {
        try (PtyDevice device = open()) {
            manager.initDevice();
            query(device, false);
            // Without an answer, init ends in fail alone, with no finish.
            assertTrue(PtyDevice.idleUntil(() -> init.events.size() == 1, 3000));
            assertEquals(singletonList("fail:BTHS"), init.events);

            manager.sendQueryBTHS();
            query(device, false);
            assertTrue(PtyDevice.idleUntil(() -> responses.size() == 1, 3000));
            // A timed-out query still reports, with type 1003 and a null value.
            assertEquals("1 1003 null", responses.get(0));
        }
    }

    @Test
    public void startTaskQueriesAtOnceUntilCancelledAndReleased() throws Exception {
        try (PtyDevice device = open()) {
            manager.initDevice();
            query(device, true);
            assertTrue(PtyDevice.idleUntil(() -> init.events.size() == 2, 2000));

            manager.startTask();
            // The first query goes out right after startTask, without waiting a period.
            query(device, true);
            assertTrue(PtyDevice.idleUntil(() -> responses.size() == 1, 2000));
            assertEquals(READING, responses.get(0));
            manager.cancelTask();
            // Cancelling first stops further queries; releasing then clears the init flag.
            manager.releaseDevice();
            assertFalse(manager.isInitDevices());
        }
    }
}
