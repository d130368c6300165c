/*
 * Static helpers that read a serial frame held as a byte array. Predicates test the first two
 * header values against fixed constants. Accessors pull fields from fixed offsets, with the length
 * byte at index 4. Resolvers turn decoded status values into a two-int {category, detail} pair.
 * Both resolveCodes and resolveStatusCodes can fall back on mapCodeToPair, which looks codes up in
 * GBCode.codeMap. No fields exist, so every method works only on its arguments.
 */
package com.solrovik.serialportsdk;

import android.util.Log;

import com.solrovik.serialportsdk.utils.ByteUtils;

/**
 * 串口包解析
 */
class PacketDecoder {

    /**
     * Header values are compared as signed bytes: (byte) 0xAA is -86, so callers must pass the raw
     * byte, not its unsigned value 170, while 0x55 matches either way; the other 0xAA and 0xEE
     * checks below follow the same rule.
     */
    protected static boolean isCommand7(int header0, int header1) {
        return header0 == (byte) 0xAA && header1 == 0x07;
    }

    protected static boolean isReply1Or2(int header0, int header1) {
        return header0 == 0x55 && (header1 == 0x01 || header1 == 0x02);
    }

    protected static boolean isCommand1(int header0, int header1) {
        return header0 == (byte) 0xAA && header1 == 0x01;
    }

    protected static boolean isStatus1(int header0, int header1) {
        return header0 == (byte) 0xEE && header1 == 0x01;
    }

    protected static boolean isReply4(int header0, int header1) {
        return header0 == 0x55 && header1 == 0x04;
    }

    /**
     * The only instance method here; its byte parameters are compared with cast constants, so both
     * sides are signed bytes.
     */
    protected boolean matchesHeader23(byte command, byte head0, byte head1) {
        return command == 0x17 && head0 == (byte) 0xFF && head1 == (byte) 0xEE;
    }

    /**
     * Index 4 holds the length byte, which extractValues and getTrailingValue also rely on.
     */
    protected static int getDataLength(byte[] data) {
        return ByteUtils.byteToPositive(data[4]);
    }

    /**
     * Reads data[4] minus one values starting at start; for example data[4] = 4 with start 6 gives
     * the three values at indexes 6, 7 and 8. A length byte of 0 or 1 yields null rather than an
     * empty array, so callers must check for null.
     */
    protected static int[] extractValues(byte[] data, int start) {
        int len = ByteUtils.byteToPositive(data[4]) - 1;
        if (len <= 0) return null;
        int[] ints = new int[len];

        for (int i = start; i < start + len; i++) {
            int index = i - start;
            ints[index] = ByteUtils.byteToPositive(data[i]);
        }
        return ints;
    }

    /**
     * Same loop as extractValues but with an explicit count; len of 0 or below returns null, and
     * start plus len must not pass the end of the array.
     */
    protected static int[] extractRange(byte[] data, int start, int len) {
        if (len <= 0) return null;
        int[] ints = new int[len];

        for (int i = start; i < start + len; i++) {
            int index = i - start;
            ints[index] = ByteUtils.byteToPositive(data[i]);
        }
        return ints;
    }

    protected static int getFrameType(byte[] data) {
        return ByteUtils.byteToPositive(data[1]);
    }

    protected static byte getStatusByte(byte[] data) {
        return data[3];
    }

    protected static byte getFlagByte(byte[] data) {
        return data[5];
    }

    /**
     * Bytes 6 and 7 come back as a two-element array, the first as column and the second as row.
     */
    protected static int[] getAddressPair(byte[] data) {
        int col = ByteUtils.byteToPositive(data[6]);
        int row = ByteUtils.byteToPositive(data[7]);
        return new int[]{col, row};
    }

    /**
     * The value sits just after the block of data[4] bytes that follows index 5; for data[4] = 3
     * it reads data[8], so the frame must hold at least 6 + length bytes.
     */
    protected static int getTrailingValue(byte[] data) {
        int length = getDataLength(data);
        int last = ByteUtils.byteToPositive(data[5 + length]);
        return last;
    }

    /**
     * Copies the twelve bytes at indexes 6 through 17 into a new array, so the frame needs at
     * least 18 bytes.
     */
    protected static byte[] getPayload12(byte[] data) {
        byte[] requestData = new byte[12];
        System.arraycopy(data, 6, requestData, 0, requestData.length);
        return requestData;
    }

    /**
     * Reads the fixed index 22, so the frame must hold at least 23 bytes.
     */
    protected static int getStatusCode(byte[] data) {
        return ByteUtils.byteToPositive(data[22]);
    }

    /**
     * Copies the six bytes that end four before the end, keeping their order and skipping the last
     * three; for a 20-byte frame that is indexes 11 to 16. The frame needs at least 9 bytes.
     */
    protected static byte[] getTailBytes(byte[] data) {
        byte[] tail = new byte[6];
        tail[5] = data[data.length - 4];
        tail[4] = data[data.length - 5];
        tail[3] = data[data.length - 6];
        tail[2] = data[data.length - 7];
        tail[1] = data[data.length - 8];
        tail[0] = data[data.length - 9];
        return tail;
    }

    protected static boolean isStatus33Or65(int header0, int header1) {
        return header0 == (byte) 0xEE && (header1 == 0x21 || header1 == 0x41);
    }

    protected static boolean isReply36Or68(int header0, int header1) {
        return header0 == 0x55 && (header1 == 0x24 || header1 == 0x44);
    }

    protected static boolean isRequest2(int header0, int header1) {
        return header0 == (byte) 0xEE && header1 == 0x02;
    }

    /**
     * Maps a packed code to {category, detail}: when the 0x20 bit is set and the low two bits are
     * not 2 the result is {1002, 3001}, code 2 gives {1001, 2000}, and anything else is looked up
     * in GBCode.codeMap. For example 0x23 gives {1002, 3001}, while 0x22 falls through to the
     * lookup.
     */
    protected static int[] mapCodeToPair(int code) {
        int[] pair = new int[2];
        int first = code >> 4;
        if ((first & 0x02) == 0x02 && (code & 0x3) != 0x2) {
            pair[0] = 1002;
            pair[1] = 3001;
        } else if (code == 2) {
            pair[0] = 1001;
            pair[1] = 2000;
        } else {
            Log.d("TestTag", "获取弹簧信息 " + code);
            pair[0] = 1001;
            pair[1] = GBCode.codeMap.get(code);
        }
        return pair;
    }

    /**
     * Maps sub-codes 0, 1, 2, 3 and 15 to fixed pairs; any other code leaves both entries at 0.
     */
    protected static int[] mapSubCodePair(int code) {
        int[] pair = new int[2];
        if (code == 0) {
            pair[0] = 1001;
            pair[1] = 5001;
        } else if (code == 1) {
            pair[0] = 1001;
            pair[1] = 5002;
        } else if (code == 2) {
            pair[0] = 1001;
            pair[1] = 2000;
        } else if (code == 3) {
            pair[0] = 1002;
            pair[1] = 3100;
        } else if (code == 15) {
            pair[0] = 1002;
            pair[1] = 3101;
        }
        return pair;
    }

    /**
     * Expects at least three values: the high nibble of arr[0] is the column, arr[1] the row and
     * arr[2] a sub value. All zero gives {1001, 2000}, row 0 hands arr[0] + sub + 2 to
     * mapCodeToPair, two row-1 cases give {1002, 3001}, and the rest are looked up by col + row *
     * 4 + sub.
     */
    protected static int[] resolveCodes(int[] arr) {
        int[] pair = new int[2];
        int high = arr[0];
        int col = high >> 4;
        int row = arr[1];
        int sub = arr[2];
        if (col == 0 && row == 0 && sub == 0) {
            pair[0] = 1001;
            pair[1] = 2000;
        } else if (row == 0) {
            // The whole arr[0] value is used here, not the column; for arr[0] = 0x20 and sub 1 the
            // code is 0x23, which mapCodeToPair turns into {1002, 3001}.
            pair = mapCodeToPair(high + sub + 2);
        } else if (((col & 0x2) == 0x2 && row == 1 && sub == 1) || (high == 0xD0 && row == 1 && sub == 2)) {
            pair[0] = 1002;
            pair[1] = 3001;
        } else {
            pair[0] = 1001;
            // For col 1, row 2 and sub 1 the lookup key is 1 + 8 + 1 = 10.
            pair[1] = GBCode.codeMap.get(col + (row << 2) + sub);
        }
        return pair;
    }

    protected static boolean isCommand81(int h0, int h1) {
        return h0 == (byte) 0xAA && h1 == 0x51;
    }

    protected static boolean isRequest81(int h0, int h1) {
        return h0 == (byte) 0xEE && h1 == 0x51;
    }

    /**
     * h1 is compared with (byte) 0xA5, which is -91, so it must also be passed as the signed byte.
     */
    protected static boolean isReplyA5(int h0, int h1) {
        return h0 == 0x55 && h1 == (byte) 0xA5;
    }

    protected static boolean isReply54(int h0, int h1) {
        return h0 == 0x55 && h1 == 0x54;
    }

    protected static boolean isCommand11(int h0, int h1) {
        return h0 == (byte) 0xAA && h1 == 0x0B;
    }

    protected static boolean isRequest11(int h0, int h1) {
        return h0 == (byte) 0xEE && h1 == 0x0B;
    }

    protected static boolean isCommand12(int h0, int h1) {
        return h0 == (byte) 0xAA && h1 == 0x0C;
    }

    protected static boolean isRequest12(int h0, int h1) {
        return h0 == (byte) 0xEE && h1 == 0x0C;
    }

    protected static boolean isCommand13(int h0, int h1) {
        return h0 == (byte) 0xAA && h1 == 0x0D;
    }

    protected static boolean isRequest13(int h0, int h1) {
        return h0 == (byte) 0xEE && h1 == 0x0D;
    }

    protected static boolean isCommand14(int h0, int h1) {
        return h0 == (byte) 0xAA && h1 == 0x0E;
    }

    protected static boolean isRequest14(int h0, int h1) {
        return h0 == (byte) 0xEE && h1 == 0x0E;
    }

    /**
     * valueLength must be 2 or 3 here; isRequest46Type4 requires exactly 4 and isRequest46 ignores
     * it.
     */
    protected static boolean isRequest30(int head, int operation, int valueLength) {
        return (head == (byte) 0xEE && operation == 0x1E && (valueLength == 0x02 || valueLength == 0x03));
    }

    protected static boolean isRequest46Type4(int head, int operation, int valueLength) {
        return (head == (byte) 0xEE && operation == 0x2E && valueLength == 0x04);

    }

    protected static boolean isRequest46(int head, int operation) {
        return (head == (byte) 0xEE && operation == 0x2E);
    }

    protected static boolean isCommand10(int h0, int h1) {
        return h0 == (byte) 0xAA && h1 == 0x0A;
    }

    protected static boolean isRequest10(int h0, int h1) {
        return h0 == (byte) 0xEE && h1 == 0x0A;
    }

    /**
     * Turns a status record into {category, detail}, with arr[0] choosing the branch. The category
     * starts at 1002 and becomes 1001 for status 0, for every status 4 path, and for status 5 when
     * arr[4] = 2. Indexes up to 5 are read, so arr needs six entries whenever status 1 or 4 can
     * reach arr[5].
     */
    protected static int[] resolveStatusCodes(int[] arr) {
        int[] codes = new int[2];
        int first = 1002;
        int status = arr[0];
        codes[0] = first;
        if (status == 0) {
            first = 1001;
            codes[0] = first;
            int state = arr[1];
            int temInfo = arr[2];
            // The high nibble of arr[1] is the door state, and arr[2] splits into a high-nibble
            // glass state and a low-nibble reason.
            int doorState = arr[1] >> 4;
            int glassState = arr[2] >> 4;
            int glassReason = arr[2] & 0x0F;
            // arr[4] = 3 is checked before any door state and gives 6001.
            if (arr[4] == 0x3) {
                codes[1] = 6001;
            } else if (doorState == 0) {
                // Places the low nibble of arr[1] above the low nibble of arr[2] plus 2; for
                // arr[1] = 0x02 and arr[2] = 0x01 that is 0x23. mapCodeToPair then replaces both
                // entries with {1002, 3001}, overriding the 1001 set above.
                int code = ((state & 0x0F) << 4) | ((temInfo & 0x0F) + 2);
                codes = mapCodeToPair(code);
            } else if (doorState == 1 || doorState == 6) {
                if (glassState == 0) {
                    if (glassReason == 0) {
                        codes[1] = 6004;
                    } else if (glassReason == 1) {
                        codes[1] = 6003;
                    } else if (glassReason == 2) {
                        codes[1] = 6005;
                    }
                } else if (glassState == 1) {
                    if (glassReason == 0) {
                        codes[1] = 2000;
                    } else if (glassReason == 1) {
                        codes[1] = 6006;
                    } else if (glassReason == 2) {
                        codes[1] = 6007;
                    }
                } else if (glassState == 2) {
                    if (glassReason == 0) {
                        codes[1] = 6008;
                    } else if (glassReason == 1) {
                        codes[1] = 6009;
                    } else if (glassReason == 2) {
                        codes[1] = 6010;
                    }
                } else if (glassState == 3) {
                    if (glassReason == 0) {
                        codes[1] = 6008;
                    } else if (glassReason == 1) {
                        codes[1] = 6009;
                    } else if (glassReason == 2) {
                        codes[1] = 6010;
                    }
                }
            } else {
                // Any door state other than 0, 1 or 6 gives 3002.
                codes[1] = 3002;
            }
        } else if (status == 1) {
            // Checked in order, so arr[4] = 1 wins over arr[5] = 1; the last branch repeats the
            // first, making 32100 the default.
            if (arr[4] == 1) {
                codes[1] = 32100;
            } else if (arr[5] == 1) {
                codes[1] = 32101;
            } else if (arr[2] == 2) {
                codes[1] = 32111;
            } else {
                codes[1] = 32100;
            }
        } else if (status == 2) {
            if (arr[3] == 1) {
                codes[1] = 32200;
            } else if (arr[3] == 2) {
                codes[1] = 32201;
            } else if (arr[3] == 4) {
                codes[1] = 32202;
            } else {
                codes[1] = 32200;
            }
        } else if (status == 3) {
            // Only the high nibble of arr[1] matters; any other value yields {1002, 3001}.
            int code = (arr[1] >> 4);
            if (code == 0) {
                codes[1] = 32300;
            } else if (code == 1) {
                codes[1] = 32301;
            } else if (code == 6) {
                codes[1] = 32302;
            } else {
                codes[1] = 3001;
            }
        } else if (status == 4) {
            // arr[5] = 2 is tested before arr[3] = 3, and both it and the default give 32400.
            if (arr[5] == 2) {
                codes[0] = 1001;
                codes[1] = 32400;
            } else if (arr[3] == 3) {
                codes[0] = 1001;
                codes[1] = 32401;
            } else {
                codes[0] = 1001;
                codes[1] = 32400;
            }
        } else if (status == 5) {
            // The detail is 6002 either way; arr[4] = 2 only switches the category from 1002 to
            // 1001.
            if (arr[4] == 2) {
                codes[0] = 1001;
                codes[1] = 6002;
            } else {
                codes[1] = 6002;
            }
        } else {
            // An unknown status gives {1002, 3002}.
            codes[1] = 3002;
        }
        return codes;
    }

    protected static boolean isCommand113(int h0, int h1) {
        return h0 == (byte) 0xAA && h1 == 0x71;
    }

    protected static boolean isRequest113(int d0, int d1) {
        return d0 == (byte) 0xEE && d1 == 0x71;
    }

    protected static boolean isReply116(int d0, int d1) {
        return d0 == 0x55 && d1 == 0x74;
    }
}
