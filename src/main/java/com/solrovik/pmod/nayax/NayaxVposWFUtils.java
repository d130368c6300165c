/*
 * Static helpers that find markers in the hex text of a buffer and slice frames. The frames are
 * laid out as one leading byte, a command byte, a length byte, that many content bytes, two CRC
 * bytes and one end byte. Marker positions found on hex strings are converted to byte offsets, and
 * config payloads are copied field by field into NayaxVposConfigInfo.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NayaxVposWFUtils {
    /**
     * The smallest frame checkDataLength accepts: the six fixed bytes with no content.
     */
    private static int minPacketLength = 6;
    //统计正则在字符串中匹配的次数
    public static int getHeadCount(String msg, String reg) {
        int headCount = 0;
        // The pattern is compiled on every call, and matches are counted without overlap.
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(msg);
        while (m.find()) {
            headCount++;
        }
        return headCount;
    }

    public static int getHeadIndex(String msg, String reg, int startIndex) {
        int result = -1;
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(msg);
        while (m.find()) {
            int index = m.start();
            // startIndex is a character position in msg; the first match starting there or later
            // is taken.
            if (index >= startIndex) {
                result = index;

                break;
            }

        }
        //需要除以2 ,是因为String 字符对于Byte来说是双倍的
        if (result > -1) {
            // An odd character index is rounded up: a match at character 7 gives byte 4 and one at
            // character 6 gives byte 3. When nothing matched, -1 is returned unchanged.
            if (result % 2 > 0) {
                result = result / 2 + 1;
            } else {
                result = result / 2;
            }
        }
        return result;
    }


    public static int checkDataLength(byte[] data) {
        if (data == null || data.length < minPacketLength) {
            return -1;
        }
        //长度将第一个长度说明符占用1，将CRC校验位占用2，将结束位占用1
        int packetLength = 1 + 1 + 1 + getCommandLength(data) + 2 + 1;
        if (packetLength > data.length) {
            return -1;
        } else {
            return packetLength;
        }
    }

    /**
     * 获取命令的长度
     */
    public static int getCommandLength(byte[] data) {
        return data[2];
    }

    /**
     * 从第1个字节开始，截取用于CRC校验的内容
     */
    public static byte[] getCrcCheckContent(byte[] data) {
        // Covers the command byte, the length byte and the content: with length 4 it copies 6
        // bytes starting at index 1.
        byte[] content = new byte[2 + getCommandLength(data)];
        System.arraycopy(data, 1, content, 0, content.length);
        return content;
    }

    public static byte getCommand(byte[] data) {
        return data[1];
    }

    public static byte getCommandContentType(byte[] data) {
        return data[0];
    }

    public static byte getCommandContentSubtype(byte[] data) {
        return data[4];
    }

    public static byte[] getCommandContent(byte[] data) {
        int length = getCommandLength(data);
        if (length == 0) {
            return new byte[0];
        }
        byte[] content = new byte[length];
        // Content begins right after the length byte, at index 3.
        System.arraycopy(data, 3, content, 0, content.length);
        return content;
    }


    public static NayaxVposConfigInfo parsingConfigPacket(byte[] data) {
        // Reads bytes 1 to 8, so any non-empty array needs at least nine bytes; empty input yields
        // null.
        if (data.length == 0) {
            return null;
        } else {
            NayaxVposConfigInfo configInfo = new NayaxVposConfigInfo();
            configInfo.level = data[1];
            // Joins the decimal text of data[2] with that of ByteUtils.byteToPositive(data[3]),
            // with no separator.
            configInfo.countryCode = data[2] + "" + ByteUtils.byteToPositive(data[3]);
            configInfo.scaleFactor = data[4];
            configInfo.decimial = data[5];
            configInfo.appResponseTime = data[6];
            configInfo.otherSetting = data[7];
            configInfo.otherData = data[8];
            return configInfo;
        }
    }
}
