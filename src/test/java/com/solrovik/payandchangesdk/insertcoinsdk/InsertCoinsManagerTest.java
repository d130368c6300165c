/*
 * Checks that the shared coin manager enables the acceptor on a pseudo-terminal, skips a stray
 * leading byte to report the raw coin value, and disables the acceptor again.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import static com.solrovik.testutil.PtyDevice.idleUntil;
import static com.solrovik.testutil.PtyDevice.unsigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InsertCoinsManagerTest {
    @Test
    public void enablesReportsCoinsAndDisables() throws Exception {
        InsertCoinsManager manager = InsertCoinsManager.getInstance();
        List<Integer> values = new ArrayList<>();
        try (PtyDevice device = new PtyDevice()) {
            // The callback receives the raw integer value, so the frame 1,2,5 arrives as 125.
            manager.setOnConisValueCallback(values::add);
            manager.init(device.sdkPath, 9600);
            manager.setMachineEnable();
            assertArrayEquals(new int[]{0x59, 0x44, 0x4D, 0x01, 0x0D, 0x0A}, unsigned(device.read(6, 2000)));
            device.write(0x00, 0x43, 0x4C, 1, 2, 5); // a stray byte before the frame is dropped
            assertTrue(idleUntil(() -> values.contains(125), 3000));
            manager.setMachineDisable();
            assertArrayEquals(new int[]{0x59, 0x44, 0x4D, 0x02, 0x0D, 0x0A}, unsigned(device.read(6, 2000)));
        } finally {
            // The singleton keeps its callback and port, so both are cleared even when an
            // assertion fails.
            manager.setOnConisValueCallback(null);
            manager.recycle();
        }
    }
}
