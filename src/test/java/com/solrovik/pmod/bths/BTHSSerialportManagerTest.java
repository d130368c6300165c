package com.solrovik.pmod.bths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTHSSerialportManagerTest {
    private static final int[] QUERY = {0x01, 0x03, 0x00, 0x00, 0x00, 0x02, 0xC4, 0x0B};
    private static final int[] ANSWER = {0x01, 0x03, 0x04, 0x01, 0x0A, 0x02, 0x58, 0xDB, 0x57};

    @Test
    public void readsTemperatureAndHumidity() throws Exception {
        List<String> init = new ArrayList<>();
        List<float[]> readings = new ArrayList<>();
        BTHSSerialportManager manager = new BTHSSerialportManager();
        try (PtyDevice device = new PtyDevice()) {
            manager.setInitParse(device.sdkPath, 9600);
            manager.setDevicesInitListener(new DevicesInitListener() {
                @Override
                public void initSuccess(IDevices devices) {
                    init.add("success");
                }

                @Override
                public void initFail(IDevices devices) {
                    init.add("fail");
                }

                @Override
                public void initFinish(IDevices devices) {
                    init.add("finish");
                }
            });
            manager.setBthsResponseListener((op, type, value) -> {
                assertEquals(1001, type);
                readings.add(value);
            });
            manager.initDevice();
            assertArrayEquals(QUERY, PtyDevice.unsigned(device.read(8, 2000)));
            device.write(ANSWER);
            assertTrue(PtyDevice.idleUntil(() -> init.size() == 2, 2000));
            assertEquals("success", init.get(0));

            manager.sendQueryBTHS();
            assertArrayEquals(QUERY, PtyDevice.unsigned(device.read(8, 2000)));
            device.write(ANSWER);
            assertTrue(PtyDevice.idleUntil(() -> readings.size() == 1, 2000));
            assertArrayEquals(new float[]{26.6f, 60.0f}, readings.get(0), 0.001f);
        } finally {
            manager.releaseDevice();
        }
    }
}
