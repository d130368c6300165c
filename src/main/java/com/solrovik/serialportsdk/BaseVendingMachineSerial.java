/*
 * Rebuilds frames from serial input: received bytes are appended to a text buffer, and parseBuffer
 * finds a head with the subclass's regex, cuts out one complete frame, checks its CRC through
 * mParsePacket and hands it to decode. Junk before a head and frames with a bad CRC are dropped,
 * and a buffer with no head is trimmed, so the stream can realign. Subclasses supply
 * getHeadRegexStr, override decode and receiverTimeout (which do nothing here), and may change the
 * frame layout by overriding getParsePacket.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

public abstract class BaseVendingMachineSerial extends BaseSerialPort {
    protected BaseVendingMachinePacketUtils mParsePacket = null;
    /**
     * Holds bytes as ISO-8859-1 characters, one per byte, so character positions in replace match
     * byte offsets.
     */
    private StringBuffer buffer;
    public BaseVendingMachineSerial() {
        buffer = new StringBuffer();
        // getParsePacket runs inside this constructor, so an override executes before the
        // subclass's own constructor body.
        mParsePacket = getParsePacket();
    }
    /**
     * get packetUtil class
     * @return BaseVendingMachinePacketUtils
     * */
    protected BaseVendingMachinePacketUtils getParsePacket() {
        return new BaseVendingMachinePacketUtils();
    }

    @Override
    public void init(String portName, int portBaudRate, boolean flowControl, int defDatabit, int defStopbit, char defParity) {
        if (portBaudRate != 115200 && portBaudRate != 57600) {
            throw new IllegalArgumentException("Wrong baudrate ,Should be 115200 or 57600");
        }
        super.init(portName, portBaudRate, flowControl, defDatabit, defStopbit, defParity);
    }
    /**
     * put the sent packet into the stringbuffer,
     * then call to parse with the packet
     */
    @Override
    public void joinPacket(byte[] bytes) {
        try {
            String tempRecStr = new String(bytes, "ISO-8859-1");
            buffer.append(tempRecStr);
            parseBuffer();
        } catch (Exception e) {
            // Exceptions from parsing or decode are printed and swallowed.
            e.printStackTrace();
        }
    }

    private void parseBuffer() throws UnsupportedEncodingException {
        byte[] bbuffer = buffer.toString().getBytes("ISO-8859-1");
        String sbuffer = ByteUtils.byteArrayToHexStr(bbuffer);
        if (mParsePacket.getHeadCount(sbuffer, getHeadRegexStr()) > 0) {
            int position = mParsePacket.getHeadIndex(sbuffer, getHeadRegexStr(), 0);
            // Drops the bytes before the head and retries, so the head sits at index 0.
            if (position > 0) {
                buffer.replace(0, position, "");
                parseBuffer();
            } else if (position == 0) {
                int len = mParsePacket.checkDataLength(bbuffer);
                // -1 means the frame is incomplete; nothing is removed, and the next joinPacket
                // retries.
                if (len > 0) {
                    byte[] data = new byte[len];
                    System.arraycopy(bbuffer, 0, data, 0, data.length);
                    if (checkValidData(data)) {
                        buffer.replace(0, len, "");
                        decode(data);
                        parseBuffer();
                    } else {
                        printLog("无效数据：" + ByteUtils.byteArrayToHexStr(data));
                        // Drops only 3 bytes, so a head inside the rejected bytes can still be
                        // found.
                        buffer.replace(0, 3, "");
                        parseBuffer();
                    }
                }
            }
        } else {
            // With no head found, once the buffer passes 50 characters the oldest 30 are dropped.
            if (buffer.length() > 50) {
                buffer.replace(0, 30, "");
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        return mParsePacket.getOperation(packet);
    }

    @Override
    public boolean checkValidData(byte[] data) {
        return (mParsePacket.checkPacket(data));
    }

    @Override
    public void receiverTimeout(BasePacket packet) {
    }
    @Override
    public void decode(byte[] bytes) {
    }
    public abstract String getHeadRegexStr();
}
