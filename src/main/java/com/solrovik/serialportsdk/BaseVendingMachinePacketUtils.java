/*
 * Builds outgoing serial frames for vending-machine boards and reads fields out of received ones.
 * A frame is two head bytes, a length byte, a command byte, optional command values, then Seq, a
 * random byte and a CRC; the readers expect it to start startPosition bytes into the array.
 * Received data is found with a regex over hex text (getHeadIndex, getHeadCount), sized with
 * checkDataLength and verified with checkPacket, and the getters then read fixed offsets. The
 * getters do no bounds checks, so callers must pass an array long enough for the offsets they
 * read. The is... predicates classify a frame by its second head byte and its command byte, while
 * createPacket and getQueryMachinePacket build frames to send.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseVendingMachinePacketUtils {
    /**
     * Offset of the first head byte in arrays given to the readers; createPacket ignores it and
     * builds frames that start at index 0.
     */
    protected int startPosition = 0;
    public BaseVendingMachinePacketUtils(int start) {
        startPosition = start;
        random = new Random();
    }
    public BaseVendingMachinePacketUtils () {
        // Default for frames that begin at the start of the array.
        this(0);
    }
    /**
     * 根据正则表达式获取检查data数据位置
     * @param data 检查数据
     * @param regex 检查规则regex
     * @return 获取符合检查规则的数据,在byte[]下标值，不存在返回-1
     * */
    public int getHeadIndex(String data,  String regex, int index) {
        int result = -1;
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(data);
        // Matches are scanned in order and the first one starting at or after index wins; index is
        // counted in hex characters, not bytes.
        while (mat.find()) {
            int temp = mat.start();
            if (temp >= index) {
                result = temp;
                break;
            }
        }
        // Turns a hex-character offset into a byte offset: even offsets divide exactly (6 → 3),
        // odd ones round up (5 → 3), so a match that begins in the middle of a byte is reported at
        // the next whole byte.
        if (result > -1) {
            if (result % 2 > 0) {
                result = (result / 2) + 1;
            } else {
                result = result / 2;
            }
        }
        return result;
    }
    /**
     * 根据正则表达式获取检查data数据位置
     * @param data 检查数据
     * @param regex 检查规则regex
     * @return 获取符合检查规则的数据数据量
     * */
    public int getHeadCount(String data, String regex) {
        // Counts non-overlapping matches over the whole string, giving 0 when there are none.
        int result = 0;
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(data);
        while (mat.find()) {
            result++;
        }
        return result;
    }
    public static int PACKET_END_DATA_LEGNTH = 3;  //Seq+Ram+Crc
    /**
     * 7 is two head bytes, the length byte, the command byte and the three trailing bytes, which
     * is a frame with no command values; startPosition is not added here.
     */
    static protected int MIN_PACKAGE_LENGTH = 4 + PACKET_END_DATA_LEGNTH;  //数据包最小可能长度

    /**
     * 获取数据长度，如果出现异常会返回-1
     * */
    protected int checkDataLength(byte[] data) {
        if (data == null || data.length < MIN_PACKAGE_LENGTH) {
            return -1;
        }
        // The length byte counts the command byte plus its values.
        int dataLen = ByteUtils.byteToPositive(data[2 + startPosition]);
        // Example: with startPosition 0 and a length byte of 1 (command only), the frame spans
        // 0+2+1+1+3 = 7 bytes.
        int allLength = startPosition + 2 + 1 + dataLen + PACKET_END_DATA_LEGNTH; //startPosition + frameHead0(1 byte) + frameHead1(1 byte) + len(1 byte) + dataLen + seq(1 byte) + ram(1 byte) + crc(1 byte)
        // A length byte that points past the end means the frame has not fully arrived yet, so -1
        // is returned instead of reading out of bounds.
        if (allLength > data.length) {
            return -1;
        }
        return allLength;
    }
    /**
     * 验证数据
     * */
    public boolean checkPacket(byte[] data) {
        int totalLen;
        if ((totalLen = checkDataLength(data)) == -1) {
            return false;
        }
        // The CRC input runs from the first head byte up to, but not including, the CRC byte at
        // totalLen - 1; a 7-byte frame at offset 0 covers bytes 0 to 5.
        byte[] subBytes = new byte[totalLen - 1 - startPosition];
        System.arraycopy(data, startPosition, subBytes, 0, subBytes.length);
        return PacketCheck.getPacketCrc(subBytes) != ByteUtils.byteToPositive(data[totalLen - 1])?false:true;
    }
    /**
     * 获取操作代码
     * */
    public byte getOperation(byte[] data) {
        // The command byte follows the two head bytes and the length byte.
        return data[3+startPosition];
    }
    public byte getOperation(BasePacket packet) {
        return getOperation(packet.data);
    }
    /**
     * 创建数据包
     * @return byte[] 按照固件规则圈出来数据格式
     *  frameHead0      (1byte)
     *  frameHead1      (1byte)
     *  command val len (1byte)
     *  command         (1byte)
     *  command val     (when command val len>0)
     *  Seq             (1byte)
     *  Random          (1byte)
     *  crc             (1byte)
     * */
    public byte[] createPacket(byte[] frameHead, byte command, byte Seq, byte... commandVal) {
        // A null varargs array, as getQueryMachinePacket passes, is treated as no command values.
        int commandValLen = commandVal==null?0:commandVal.length;
        int frameHeadLen = frameHead == null?0:frameHead.length;
        // Size of everything except the CRC (head, values, length, command, Seq, random); a 2-byte
        // head with no values gives 2+0+1+1+2 = 6.
        byte[] tempPacket = new byte[frameHeadLen + commandValLen + 1 + 1 + PACKET_END_DATA_LEGNTH-1];
        int currentLen = 0;
        for (currentLen = 0; currentLen < frameHeadLen; currentLen++) {
            tempPacket[currentLen] = frameHead[currentLen];
        }
        // The length counts the command plus its values, which is what checkDataLength and
        // getCommandValLength read back; the byte cast keeps only the low 8 bits, so at most 254
        // values fit.
        tempPacket[currentLen++] = (byte) (commandValLen + 1);
        tempPacket[currentLen++] = command;
        for (int i = 0; i < commandValLen; i++) {
            tempPacket[currentLen++] = commandVal[i];
        }
        tempPacket[currentLen++] = Seq;
        // The random byte is written before the CRC is computed, so the CRC covers it.
        tempPacket[currentLen++] = (byte) getRAM();
        // Covers the same span that checkPacket recomputes when the frame starts at offset 0.
        int crc = PacketCheck.getPacketCrc(tempPacket);
        // The finished frame is one byte longer, with the CRC last; the example above gives 7
        // bytes, which checkDataLength accepts with a length byte of 1.
        byte[] result = new byte[tempPacket.length+1];
        System.arraycopy(tempPacket, 0, result, 0, tempPacket.length);
        result[result.length-1] = (byte) crc;
        return result;
    }
    private Random random;
    /**
     * Synchronized because one Random serves every createPacket call; returns 0 to 255, which
     * createPacket stores as a single byte.
     */
    protected synchronized int getRAM() {
        return random.nextInt(256);
    }
    public byte getSeq(byte[] data) {
        // Takes Seq as the third byte from the end, so data must end exactly at the frame's CRC;
        // startPosition plays no part.
        return data[data.length-3];
    }

    /**
     * Return value of second location
     * @param data
     * @return byte
     * */
    public byte getInnerHeadIndexTwo(byte[] data) {
        // The second head byte, the value the is... predicates below compare with their first
        // argument.
        return data[startPosition + 1];
    }
    /**
     * 获取终端编号
     * */
    protected byte[] getMachineNumber(byte[] data) {
        // The 12 bytes right after the command byte (+4 to +15); the version byte follows at +16
        // and the type byte sits at +20.
        byte[] result = new byte[12];
        System.arraycopy(data, startPosition + 4, result, 0, result.length);
        return result;
    }
    protected int getMachineType(byte[] data) {
        return ByteUtils.byteToPositive(data[startPosition + 8 + 12]);
    }
    public int getMachineVersion(byte[] data) {
        return ByteUtils.byteToPositive(data[startPosition + 4 + 12]);
    }
    /**
     * 返回操作命令返回值长度
     * @param data 数据
     * @return 返回值长度
     * */
    protected int getCommandValLength(byte[] data) {
        // The raw length byte, which includes the command byte itself.
        return ByteUtils.byteToPositive(data[startPosition + 2]);
    }
    /**
     * Each predicate pairs a head byte with a command byte: PACKET_HEAD1_DOWN marks frames sent to
     * the machine, and REPLY_HEAD1_ONE or REPLY_HEAD1_TWO mark its two reply formats.
     */
    public boolean isSendQueryMacineInfo(byte one, byte two) {
        return (one ==  GBKeys.PACKET_HEAD1_DOWN
                && two == GBKeys.OP_COMMAND_MACHINE_NUMBER)?true:false;
    }
    public boolean isReplyQueryMachineInfo(byte one, byte two) {
        // A reply-two frame carrying either query command code counts as a machine-info reply.
        return (one == GBKeys.REPLY_HEAD1_TWO
                && (two == GBKeys.COMMAND_QUERY_MACHINE_NUMBER 
                || two == GBKeys.COMMAND_QUERY_MACHINE_NUMBER_TWO))?true:false;
    }
    public boolean isSendNormalSpringDeliver(byte one, byte two) {
        return (one ==  GBKeys.PACKET_HEAD1_DOWN
                && two == GBKeys.OP_COMMAND_DELIVERY)?true:false;
    }
    public boolean isReplyNormalSpringDeliverConfirm(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_ONE
                 && two == GBKeys.OP_COMMAND_DELIVERY)?true:false;
    }
    /**
     * The confirm reply uses REPLY_HEAD1_ONE with the delivery command itself, while the result
     * uses REPLY_HEAD1_TWO with the separate report command.
     */
    public boolean isReplyNormalSpringDeliverResult(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_TWO
                 && two == GBKeys.COMMAND_REPLY_DELIVERY_REPORT)?true:false;
    }

    

    public boolean isSendLeftXYDeliver(byte one, byte two) {
        return (one ==  GBKeys.PACKET_HEAD1_DOWN
                && two == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY)?true:false;
    }
    public boolean isReplyLeftXYDeliverConfirm(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_ONE
                 && two == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY)?true:false;
    }
    public boolean isReplyLeftXYDeliverResule(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_TWO
                 && two == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT)?true:false;
    }
    public boolean isReplyLightBrightness(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_ONE
                 && two == GBKeys.OP_COMMAND_LIGHT_BRIGHTNESS)?true:false;
    }
    public boolean isReplySetAllStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_ONE
                 && two == GBKeys.OP_COMMAND_SET_ALL_STOREY)?true:false;
    }
    public boolean isReplyQueryAllStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_ONE
                 && two == GBKeys.OP_COMMAND_QUERY_ALL_STOREY)?true:false;
    }
    public boolean isReplyResetStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_ONE
                 && two == GBKeys.OP_COMMAND_RESET_STOREY)?true:false;
    }
    public boolean isReplySetSingleStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.REPLY_HEAD1_ONE
                 && two == GBKeys.OP_COMMAND_SET_SINGLE_STOREY)?true:false;
    }
    /**
     * This and the four methods after it test the outgoing form of each shelf or door command with
     * PACKET_HEAD1_DOWN, while the isReply... versions above test REPLY_HEAD1_ONE.
     */
    public boolean isQueryAllStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.PACKET_HEAD1_DOWN
                 && two == GBKeys.OP_COMMAND_QUERY_ALL_STOREY)?true:false;
    }
    public boolean isOpenTheDoorOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.PACKET_HEAD1_DOWN
                 && two == GBKeys.OP_COMMAND_OPEN_DOOR)?true:false;
    }
    public boolean isSetAllStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.PACKET_HEAD1_DOWN
                 && two == GBKeys.OP_COMMAND_SET_ALL_STOREY)?true:false;
    }
    public boolean isResetStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.PACKET_HEAD1_DOWN
                 && two == GBKeys.OP_COMMAND_RESET_STOREY)?true:false;
    }
    public boolean isSetSingleStoreyOfLifeMachineResule(byte one, byte two) {
        return (one == GBKeys.PACKET_HEAD1_DOWN
                 && two == GBKeys.OP_COMMAND_SET_SINGLE_STOREY)?true:false;
    }
    /**
     * 返回操作命令返回值内容
     * 开门，Index = 4;
     * @param data
     * @return
     * */
    public int[] getCommandValFromPacket(byte[] data) {
        // Subtracts the command byte from the length byte; a length of 0 or 1 leaves no values and
        // returns null, not an empty array.
        int len = getCommandValLength(data) - 1;
        if (len <= 0) {
            return null;
        }
        int[] result = new int[len];
        // Values start right after the command byte; a length byte of 3 gives two values, read
        // from +4 and +5.
        int start = startPosition + 4;
        for (int i = start; i < start + len; i++) {
            result[i - start] = ByteUtils.byteToPositive(data[i]);
        }
        return result;
    }
    /**
     * 
     * get the position of spring
     * @param data
     * @return
     */
    public int[] getDeliverCoordinate(byte[] data) {
        // Two coordinates at +4 and +5, each converted with ByteUtils.byteToPositive.
        return new int[] {ByteUtils.byteToPositive(data[startPosition + 4]),
                ByteUtils.byteToPositive(data[startPosition + 5])};
    }
    /**
     * 
     * get the position of lift
     * @param data
     * @return
     */
    public int[] getLeftXYDeliverCoordinate(byte[] data) {
        // Same shape as getDeliverCoordinate but one byte later, at +5 and +6.
        return new int[] {ByteUtils.byteToPositive(data[startPosition + 5]),
                ByteUtils.byteToPositive(data[startPosition + 6])};
    }
    public byte[] getReplyArgsOfLeftXY(byte[] data) {
        byte[] result = new byte[8];
        // The result is 8 bytes: the byte at +4, then the 7-byte timestamp taken from +13 to +19.
        System.arraycopy(data, startPosition + 4, result, 0, 1);
        byte[] callBackTs = getReplyTimesTampOfLeftXY(data);
        System.arraycopy(callBackTs, 0, result, 1, 7);
        return result;
    }
    public byte[] getReplyTimesTampOfLeftXY(byte[] data) {
        byte[] result = new byte[7];
        System.arraycopy(data, startPosition + 13, result, 0, 7);
        return result;
    }
    public byte[] getSendDeliverTimesTampOfLeftXY(byte[] data) {
        byte[] result = new byte[7];
        // In a sent left-XY frame the 7-byte timestamp starts earlier, at +9.
        System.arraycopy(data, startPosition + 9, result, 0, 7);
        return result;
    }
    public List<BasePacket> getQueryMachinePacket() {
        List<BasePacket> result = new ArrayList<BasePacket>();
        // Takes the next normal sequence number, which throws a RuntimeException if
        // LCSeqGenerate.init has not run.
        byte Seq = (byte) LCSeqGenerate.getInstance().getSeqNormal();
        // No command values, so this is a 7-byte frame with a length byte of 1.
        byte[] queryCommand = createPacket(new byte[] {GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN}, 
                GBKeys.OP_COMMAND_MACHINE_NUMBER, Seq, (byte[]) null);
        result.add(new BasePacket(queryCommand));
        return result;
    }
}
