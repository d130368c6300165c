/*
 * Protocol contract that BaseSerialPort depends on: validating and decoding data, command and
 * identity extraction, reassembling received chunks, timeout callbacks and per-packet timeouts.
 */
package com.solrovik.serialportsdk.base;

public interface IPacketOperator {
    public boolean checkValidData(byte[] data);

    public byte getPacketCommand(BasePacket packet);

    public String getPacketIdentity(byte[] packet);

    public void joinPacket(byte[] packet);

    public void decode(byte[] packet);

    public void receiverTimeout(BasePacket packet);

    public long getPacketOperationTimeOut(BasePacket packet);

}
