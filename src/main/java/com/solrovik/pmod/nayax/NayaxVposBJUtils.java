/*
 * Helpers for the reader frame format: head byte, command, length, payload, two CRC bytes and a
 * trailing byte. They locate the head in the hex text of a buffer, work out the full frame length,
 * and extract the command, content type, subtype, payload and CRC input at fixed offsets.
 * NayaxVposBJSerialport uses them to cut and check frames, and parsingConfigPacket turns a
 * configuration payload into a NayaxVposConfigInfo.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NayaxVposBJUtils {


    /**
     * The smallest frame, with an empty payload: 3 + 0 + 2 + 1.
     */
    private static int minPacketLength = 6;

    public static int getHeadCount(String val, String regexStr) {
        int count = 0;
        // Counts non-overlapping regex matches in the hex text.
        Matcher matcher = Pattern.compile(regexStr).matcher(val);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * 在十六进制字符串中查找头，返回对应的字节位置
     */
    public static int getHeadIndex(String val, String regexStr, int index) {
        int headIndex = -1;
        Matcher matcher = Pattern.compile(regexStr).matcher(val);
        while (matcher.find()) {
            int tempIndex = matcher.start();
            // The index argument counts hex chars, not bytes; the first match at or after it is
            // taken.
            if (tempIndex >= index) {
                headIndex = tempIndex;
                break;
            }
        }
        if (headIndex > -1) {
            // Converts a hex char index to a byte index, rounding odd indexes up: char 4 gives
            // byte 2 and char 5 gives byte 3. The result stays -1 when nothing matched.
            if (headIndex % 2 > 0) {
                headIndex = (headIndex / 2) + 1;
            } else {
                headIndex = (headIndex / 2);
            }
        }
        return headIndex;
    }

    public static int checkDataLength(byte[] data) {

        // Null or too-short input gives -1 instead of an exception.
        if (data == null || data.length < minPacketLength) {
            return -1;
        }
        // 3 header bytes, payload, 2 CRC bytes and 1 trailing byte, so data[2] = 2 gives 8.
        // data[2] is read unsigned, so 0x80 gives 134.
        int length = 3 + (data[2] & 0xFF) + 2 + 1;
        // A declared frame longer than the bytes in hand gives -1, so callers wait for more input.
        if (length > data.length)
            return -1;
        return length;
    }


    /**
     * Returned unsigned, 0 to 255.
     */
    public static int getCommandLength(byte[] vals) {
        return vals[2] & 0xFF;
    }

    public static byte[] getCrcCheckContent(byte[] vals) {

        int len = getCommandLength(vals);
        // Copies the command, length and payload bytes, indexes 1 to 2 + len; with len 2 that is 4
        // bytes. Input shorter than 3 + len makes arraycopy throw IndexOutOfBoundsException.
        byte[] val = new byte[2 + len];
        System.arraycopy(vals, 1, val, 0, val.length);
        return val;
    }

    public static byte getCommand(byte[] vals) {
        return vals[1];
    }

    /**
     * The content type is the first payload byte and the subtype the second.
     */
    public static byte getCommandContentType(byte[] vals) {
        return vals[3];
    }

    public static byte getCommandContentSubtype(byte[] vals) {
        return vals[4];
    }

    public static byte[] getCommandContent(byte[] vals) {
        int len = getCommandLength(vals);
        if (len == 0) {
            return new byte[0];
        } else {
            byte[] content = new byte[len];
            // The payload starts right after the head, command and length bytes.
            System.arraycopy(vals, 3, content, 0, len);
            return content;
        }
    }

    public static NayaxVposConfigInfo parsingConfigPacket(byte[] packet) {
        byte[] data = NayaxVposBJUtils.getCommandContent(packet);
        // An empty payload gives null, which callers must check.
        if (data.length == 0) {
            return null;
        }
        NayaxVposConfigInfo info = new NayaxVposConfigInfo();
        // Payload byte 0 is skipped, and bytes 1 to 8 are read, so fewer than 9 payload bytes
        // throw ArrayIndexOutOfBoundsException. Bytes widen as signed, so 0xFF becomes -1.
        info.level = data[1];
        // Joins data[2] as signed decimal text with ByteUtils.byteToPositive of data[3].
        info.countryCode = data[2] + "" + ByteUtils.byteToPositive(data[3]);
        info.scaleFactor = data[4];
        info.decimial = data[5];
        info.appResponseTime = data[6];
        info.otherSetting = data[7];
        info.otherData = data[8];
        return info;

    }


}
