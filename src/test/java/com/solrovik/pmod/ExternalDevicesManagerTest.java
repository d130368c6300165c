/*
 * Registers a BTHS sensor and the CL168AF acceptor, each on its own pseudo-terminal, with one
 * ExternalDevicesManager, then checks init reporting, lookup by name and release. The acceptor
 * answers at once while the sensor port never replies, so init ends with one success, one finish
 * and one fail.
 */
package com.solrovik.pmod;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrovik.payandchangesdk.insertcoinsdk.CL168AFReceiveDevices;
import com.solrovik.pmod.bths.BTHSSerialportManager;
import com.solrovik.testutil.PtyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalDevicesManagerTest {

    @Test
    public void initialisesLooksUpAndReleasesItsDevices() throws Exception {
        ExternalDevicesManager manager = new ExternalDevicesManager();
        BTHSSerialportManager sensor = new BTHSSerialportManager();
        CL168AFReceiveDevices coins = CL168AFReceiveDevices.getInstance();
        InitLog init = new InitLog();
        try (PtyDevice sensorPort = new PtyDevice(); PtyDevice coinPort = new PtyDevice()) {
            sensor.setInitParse(sensorPort.sdkPath, 9600);
            coins.setInitParse(coinPort.sdkPath, 9600);
            manager.addDevices(sensor);
            manager.addDevices(coins);
            // Adding the same sensor again leaves a single entry, as the device list assertion
            // shows.
            manager.addDevices(sensor);
            manager.setDevicesInitListener(init);
            manager.initDevices();
            // the acceptor reports at once; the sensor stays silent and times out
            assertTrue(PtyDevice.idleUntil(() -> init.events.size() == 3, 3000));
            assertEquals(asList("success:CL168AF", "finish:CL168AF", "fail:BTHS"), init.events);

            assertSame(sensor, manager.getDevicesByName(DevicesConstant.DEVICES_NAME_BTHS));
            assertSame(coins, manager.getDevicesByName(DevicesConstant.DEVICES_NAME_CL168AF));
            // A name with no registered device gives null rather than an error.
            assertNull(manager.getDevicesByName(DevicesConstant.DEVICES_NAME_MDB));
            assertEquals(asList(sensor, coins), manager.getAllDevices());
        } finally {
            // Releasing in finally frees both ports and the shared acceptor even when an assertion
            // fails; the last check proves that neither device stays initialised.
            manager.releaseAllDevices();
        }
        assertFalse(sensor.isInitDevices() || coins.isInitDevices());
    }
}
