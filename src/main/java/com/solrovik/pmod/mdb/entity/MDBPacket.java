/*
 * Serial packet that tags a BasePacket payload with the MDB device id it belongs to; the
 * one-argument constructor uses id 0.
 */
package com.solrovik.pmod.mdb.entity;

import com.solrovik.serialportsdk.base.BasePacket;

public class MDBPacket extends BasePacket {
    private byte devicesId;

    public MDBPacket(byte[] data) {
        this((byte) 0, data);
    }

    public MDBPacket(byte devicesId, byte[] data) {
        super(data);
        this.devicesId = devicesId;
    }

    public byte getDevicesId() {
        return devicesId;
    }
}
