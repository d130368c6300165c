/*
 * Serial-port subclass whose overrides all return defaults. checkValidData rejects every packet,
 * joinPacket ignores incoming bytes, the command is 0, the identity is null and handleMessage
 * returns false.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.os.Handler;
import android.os.Message;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;

public class LX7SerialPort extends BaseSerialPort implements Handler.Callback{

    @Override
    public boolean checkValidData(byte[] receivePacket) {
        return false;
    }

    @Override
    public void decode(byte[] data) {
        
    }

    @Override
    public void joinPacket(byte[] data) {
        
    }

    @Override
    public byte getPacketCommand(BasePacket sendPacket) {
        return 0;
    }

    @Override
    public void receiverTimeout(BasePacket sendPacket) {
        
    }

    @Override
    public String getPacketIdentity(byte[] receivePacket) {
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
