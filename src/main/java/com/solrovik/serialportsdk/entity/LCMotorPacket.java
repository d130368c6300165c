/*
 * Extends BasePacket over raw frame bytes and adds a mutable state, starting at 3005, and a repeat
 * flag.
 */
package com.solrovik.serialportsdk.entity;

import com.solrovik.serialportsdk.base.BasePacket;

public class LCMotorPacket extends BasePacket {
    /**
     * 3005: 等待下位机确认; 4024: 已确认
     */
    public int state = 3005;
    public boolean repeat;

    public LCMotorPacket(byte[] data) {
        super(data);
    }
}
