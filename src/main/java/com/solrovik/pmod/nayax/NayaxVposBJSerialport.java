/*
 * Turns the raw byte stream from a serial port into framed reader messages. Each chunk received in
 * joinPacket is appended to dataBuffer, and disposePacket repeatedly finds the head byte, drops
 * anything before it, cuts out a frame sized by its length byte, checks the CRC and hands valid
 * frames to the NayaxVposResponseListener through decode. getPacketIdentity and getPacketCommand
 * derive keys from a frame, and receiverTimeout forwards expired packets to the same listener. If
 * no listener is set, frames are still parsed and removed but then discarded.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

public class NayaxVposBJSerialport extends BaseSerialPort {
    /**
     * Holds bytes not yet parsed, one char per byte, so char indexes in the buffer equal byte
     * offsets.
     */
    protected StringBuffer dataBuffer = new StringBuffer();
    static String separator = "_";
    /**
     * 消息监听对象
     */
    private NayaxVposResponseListener responseListener;

    @Override
    public boolean checkValidData(byte[] val) {

        // Frame layout is head, command, length, payload, two CRC bytes and one trailing byte. For
        // length 2 the CRC covers bytes 1 to 4 and is compared with bytes 5 and 6 of an 8-byte
        // frame.
        byte[] result = NayaxVposCrcUtils.getCrc(NayaxVposBJUtils.getCrcCheckContent(val));
        if (result[0] == val[val.length - 3] && result[1] == val[val.length - 2])
            return true;

        return false;
    }

    @Override
    public void decode(byte[] vals) {

        if (responseListener != null) {
            responseListener.decode(vals);
        }
    }

    @Override
    public void joinPacket(byte[] data) {
        try {
            // ISO-8859-1 maps each byte value to exactly one char and back, so the bytes survive
            // the trip through the StringBuffer.
            String str = new String(data, "ISO-8859-1");
            dataBuffer.append(str);
            //数据处理
            disposePacket();

        } catch (Exception e) {
            // Errors are printed and swallowed; the chunk may already be in the buffer when a
            // later step fails.
            e.printStackTrace();
        }
    }


    protected void disposePacket() throws UnsupportedEncodingException {
        byte[] bytes = dataBuffer.toString().getBytes("ISO-8859-1");
        String val = ByteUtils.byteArrayToHexStr(bytes);
        // The head is searched in the hex text of the whole buffer; a count of zero means no head
        // is present yet.
        if (NayaxVposBJUtils.getHeadCount(val, getHeadRegexStr()) > 0) {
            int headIndex = NayaxVposBJUtils.getHeadIndex(val, getHeadRegexStr(), 0);
            //删除头字符前的数据
            if (headIndex > 0) {
                // Bytes before the head are discarded, and the scan restarts so the head sits at
                // offset 0.
                dataBuffer.replace(0, headIndex, "");
                disposePacket();
            } else if (headIndex == 0) {
                // Gives -1 when fewer than 6 bytes are buffered or the declared frame is not all
                // here yet; the buffer is then left as is until more data arrives.
                int length = NayaxVposBJUtils.checkDataLength(bytes);
                if (length > 0 && bytes.length >= length) {
                    byte[] vals = new byte[length];
                    System.arraycopy(bytes, 0, vals, 0, length);
                    boolean valid = checkValidData(vals);
                    if (valid) {
                        // The frame is removed before decoding so that the recursive call scans
                        // only the bytes after it.
                        dataBuffer.replace(0, length, "");
                        decode(vals);
                        disposePacket();
                    } else {
                        printLog("无效数据：" + ByteUtils.byteArrayToHexStr(vals));
                        // On a CRC mismatch the first three bytes (head, command and length) are
                        // dropped, so the next scan moves past this head.
                        dataBuffer.replace(0, 3, "");
                        disposePacket();
                    }
                }

            }
        } else {
            // With no head anywhere, the buffer is cut by 30 chars once it exceeds 200, which
            // bounds its growth.
            if (dataBuffer.length() > 200) {
                dataBuffer.replace(0, 30, "");
            }
        }


    }


    /**
     * Hex text of the head byte, the same value as NayaxVposKey.PACKET_HEAD.
     */
    public String getHeadRegexStr() {

        return "42";
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        return NayaxVposBJUtils.getCommand(packet.data);
    }

    @Override
    public void receiverTimeout(BasePacket packets) {
        if (responseListener != null)
            responseListener.timeout(packets);
    }

    @Override
    public String getPacketIdentity(byte[] vals) {
        // Lengths of 2 and more add the subtype.
        int len = NayaxVposBJUtils.getCommandLength(vals);
        // Builds command_type or command_type_subtype from signed byte values in decimal. Example:
        // command 0x60, length 2 and payload 0x01 0x05 give "96_1_5"; a byte of 0x80 prints as
        // -128.
        StringBuilder sb = new StringBuilder();
        sb.append(NayaxVposBJUtils.getCommand(vals));
        sb.append(separator);
        sb.append(NayaxVposBJUtils.getCommandContentType(vals));
        if (len > 1) {
            sb.append(separator);
            sb.append(NayaxVposBJUtils.getCommandContentSubtype(vals));
        }
        return sb.toString();
    }

    public void setNayaxVposResponseListener(NayaxVposResponseListener listener) {
        responseListener = listener;
    }

    @Override
    protected long getDefaultTiemout() {
        // The base class uses 1000 as its default timeout.
        return 1000;
    }

    @Override
    protected void finishMsg(String key) {
        printLog("finishMsg " + key);
        // A null key is logged and not passed on to the base class.
        if (key == null) {
            return;
        }
        super.finishMsg(key);
    }
}
