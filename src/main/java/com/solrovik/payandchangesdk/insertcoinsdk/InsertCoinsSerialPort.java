/*
 * Frames the coin acceptor's serial byte stream into five-byte packets that start with the ASCII
 * bytes C and L. Bytes 2 to 4 of each packet go to one listener as hundreds, tens and units.
 * Incoming chunks arrive through joinPacket and accumulate in a buffer. parseBuffer then drops
 * junk ahead of a header, extracts complete packets, and leaves a partial packet in place until
 * more bytes arrive.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

public class InsertCoinsSerialPort extends BaseSerialPort {

    private OnInsertCoinsListener listener;

    /**
     * Holds received bytes as ISO-8859-1 characters, one char per byte, so char positions in the
     * replace calls equal byte positions.
     */
    private StringBuffer buffer = new StringBuffer();

    public void setOnInsertCoinsListener(OnInsertCoinsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean checkValidData(byte[] data) {
        // A packet is valid only when it is exactly five bytes and its first two are 0x43 0x4C
        // ('C', 'L').
        if (data != null && data.length == 5) {
            byte head1 = data[0];
            byte head2 = data[1];
            return head1 == ProtocolConstants.HEAD_C && head2 == ProtocolConstants.HEAD_L;
        } else {
            return false;
        }
    }

    public String getHeadRegexStr() {
        // Hex text of the C L header. It is matched against the hex dump of the buffer, where each
        // byte takes two characters.
        return "434C"; //标头 C L
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        return 0;
    }

    @Override
    public void decode(byte[] data) {
        // Expects a packet that passed checkValidData, since indexes 2 to 4 exist only at length
        // five.
        byte hundreds = data[2];
        byte tens = data[3];
        byte units = data[4];

        if (listener != null) {
            listener.onInsertCoinsValue(hundreds, tens, units);
        }
    }

    @Override
    public void joinPacket(byte[] buf) {
        try {
            String bufStr = new String(buf, "ISO-8859-1");
            buffer.append(bufStr);
            parseBuffer();
        } catch (Exception e) {
            // Any exception is only printed; bytes already appended stay in the buffer.
            e.printStackTrace();
        }
    }

    /**
     * Recurses after each removal until no complete packet remains. For example, buffer 00 43 4C
     * 01 02 03 drops the leading 00 on the first pass and decodes 43 4C 01 02 03 on the second.
     */
    private void parseBuffer() throws UnsupportedEncodingException {
        byte[] buf = buffer.toString().getBytes("ISO-8859-1");
        String bufStr = ByteUtils.byteArrayToHexStr(buf);
        if (InsertCoinsUtils.getHeadCount(bufStr, getHeadRegexStr()) > 0) {//有头
            int index = InsertCoinsUtils.getHeadIndex(bufStr, getHeadRegexStr(), 0);
            if (index > 0) {//头在中间
                buffer.replace(0, index, "");//把前面没用的字符去掉
                parseBuffer();
            } else if (index == 0) {//头在第一位
                int packageLen = InsertCoinsUtils.getPacketLength(buf);
                // With fewer than five bytes buffered, getPacketLength returns -1. The partial
                // packet then stays for the next chunk.
                if (packageLen > 0 && buf.length >= packageLen) {//满足一包的长度了
                    byte[] packet = new byte[packageLen];
                    System.arraycopy(buf, 0, packet, 0, packageLen);
                    if (checkValidData(packet)) {
                        buffer.replace(0, packageLen, "");
                        decode(packet);
                        parseBuffer();
                    } else {
                        printLog("无效数据：" + ByteUtils.byteArrayToHexStr(packet));
                        buffer.replace(0, 3, "");
                        parseBuffer();
                    }
                }
            }
        } else {//没包头的错误数据
            // When no header is present, only a buffer longer than 50 bytes is trimmed, by its
            // first 30.
            if (buffer.length() > 50) {
                buffer.replace(0, 30, "");
            }
        }
    }

    @Override
    public void receiverTimeout(BasePacket basePacket) {
        printLog(">>> 数据包超时 <<<");
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        return ByteUtils.byteArrayToHexStr(data);
    }

    @Override
    public long getPacketOperationTimeOut(BasePacket packet) {
        // Every packet gets the same timeout value of 5000; on expiry, receiverTimeout only logs.
        return 5000;
    }

    @Override
    public void release() {
        // The listener is cleared after the base release, so a later decode reaches no previous
        // owner.
        super.release();

        if (listener != null) {
            listener = null;
        }
    }

    public interface OnInsertCoinsListener {
        void onInsertCoinsValue(byte hundreds, byte tens, byte units);
    }
}
