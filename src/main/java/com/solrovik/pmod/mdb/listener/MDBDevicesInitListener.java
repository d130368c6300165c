/*
 * Callbacks for the end of one device's initialization, each given that device's id.
 */
package com.solrovik.pmod.mdb.listener;

public interface MDBDevicesInitListener {
    void initFinish(byte devicesId);

    void initFail(byte devicesId);
}
