/*
 * Base for one MDB peripheral under MDBDevices, holding its address byte, a back reference to the
 * facade and its init state. MDBDevices routes reply, uplink and timeout data by comparing
 * devicesId, and checkInitFinish reads mdbItemInitState, so a subclass must move its state out of
 * WAIT_INIT for init to be reported.
 */
package com.solrovik.pmod.mdb;

import com.solrovik.pmod.mdb.entity.MDBPacket;
import com.solrovik.serialportsdk.base.BasePacket;

public abstract class MDBDevicesHandler {

    /**
     * Stays 0 until setDevicesId is called.
     */
    protected byte devicesId;

    protected MDBDevices mdbDevices;

    protected MDBItemInitState mdbItemInitState = MDBItemInitState.WAIT_INIT;

    public MDBDevicesHandler(MDBDevices devices){
        mdbDevices = devices;
    }

    //回复回调
    public abstract void reply(byte[] data);

    //上送
    public abstract void uplink(byte[] data);

    public abstract void responseTimeout(byte[] data);

    public byte getDevicesId() {
        return devicesId;
    }

    public void setDevicesId(byte devicesId) {
        this.devicesId = devicesId;
    }

    public BasePacket getPacket(byte[] data){
        // Stamped with this handler's id, so the reply to this packet is routed back here by
        // MDBDevices.reply.
        return new MDBPacket(getDevicesId(), data);
    }

    public MDBItemInitState getMdbItemInitState() {
        return mdbItemInitState;
    }

    protected void setMdbItemInitState(MDBItemInitState mdbItemInitState) {
        this.mdbItemInitState = mdbItemInitState;
    }

    public boolean isInitSuccess() {
        return getMdbItemInitState() == MDBItemInitState.INIT_SUCCESS;
    }
}
