/*
 * Static helpers for building, locating, validating and reading the vending controller's serial
 * packets. A packet is a 2-byte header at a start offset, which is 0, or 2 when wrapPacket puts a
 * routing pair in front of it. After the header come a length byte, the command, the data bytes, a
 * sequence byte, a random byte and a checksum, and most readers take that start offset as index.
 * createPacket and wrapPacket build packets that checkDataLength and checkPacket validate, and the
 * getters read sequence labels, machine info, coordinates and aisle types from fixed offsets. The
 * only shared state is the Random behind getRAM.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类
 */
public class VendingMachineUtils {

    /**
     * Joins the parts of the labels built by getSeqLabelOfGeneral and getSeqLabelOfDeliver.
     */
    public final static String SEPARATOR = "_";

    /**
     * Prefixes that keep general and delivery labels for the same sequence byte apart.
     */
    public final static String SEQ_GENERAL = "GENERAL";
    public final static String SEQ_DELIVER = "DELIVER";
    protected static int MIN_PACKAGE_LENGTH = 7;  //包头2字节 数据域（data）长度1字节 命令码1字节 随机数1字节 随机帧1字节 校验和1字节
    public static int PACKET_END_DATA_LEGNTH = 3; // 包中除去data数据长度，还剩下多少字节 command，ram，crc  command占两字节，ram，crc各占一字节
    /**
     * Shared by every getRAM call.
     */
    private static Random random = new Random();

    /**
     * 返回从startIndex起第一个匹配的头在byte数据中的索引
     *
     * @param full       包数据（十六进制字符串）
     * @param regex      头的正则表达式
     * @param startIndex 开始查找的字符位置
     * @return 头的索引，未找到返回-1
     */
    public static int getHeadIndex(String full, String regex, int startIndex) {
        int result = -1;
        Pattern regular = Pattern.compile(regex);
        Matcher matcher = regular.matcher(full);
        int index = -1;
        // find() scans from the start of the string; matches that begin before startIndex are
        // skipped, and the first one at or after it wins.
        while (matcher.find()) {
            index = matcher.start();
            if (index >= startIndex) {
                result = index;
                break;
            }
        }
        if (result > -1) {
            // Character offsets become byte offsets by halving, and an odd offset, which falls
            // mid-byte, rounds up: a match at char 4 gives byte 2, and one at char 5 gives byte 3.
            if (result % 2 > 0) { //十六进制转 byte 数据从0开始 ， 这里进位一位
                result = result / 2 + 1;
            } else {
                result = result / 2;
            }
        }
        return result;
    }

    /**
     * 获取包头的个数
     *
     * @param full  包数据
     * @param regex 正则表达式
     * @return
     */
    public static int getHeadCount(String full, String regex) {
        int result = 0;
        Pattern regular = Pattern.compile(regex);
        Matcher matcher = regular.matcher(full);
        // Each find() resumes after the previous match, so overlapping headers count once; no
        // match gives 0.
        while (matcher.find()) {
            result++;
        }
        return result;
    }

    /**
     * 生成数据包 将包信息转为byte数组的数据包
     * @param header  包头
     * @param command 命令码
     * @param seq     数据序列
     * @param value   数据域（data）
     * @return
     */
    public static byte[] createPacket(byte[] header, byte command, byte seq, byte... value) {
        byte[] bt;
        // A null varargs array, which callers pass for commands without data, is treated as an
        // empty data field.
        int length = value == null ? 0 : value.length;
        int headerLength = header == null ? 0 : header.length;
        // Four slots cover the length byte, command, seq and random byte; the checksum is appended
        // later. With a 2-byte header and no data this gives 6 bytes plus 1 checksum, 7 in all,
        // matching MIN_PACKAGE_LENGTH.
        bt = new byte[headerLength + length + 4];
        int temp = 0;
        int headerIndex = 0;
        while (headerIndex < headerLength) {
            bt[temp] = header[headerIndex];
            temp++;
            headerIndex++;
        }
        // The length byte counts the command plus the data bytes, so an empty data field writes 1;
        // a data field of 255 bytes or more wraps on the byte cast.
        bt[temp++] = (byte) (length + 1);
        bt[temp++] = command;
        for (int i = 0; i < length; i++) {
            bt[temp] = value[i];
            temp++;
        }
        bt[temp++] = seq;
        bt[temp++] = (byte) VendingMachineUtils.getRAM();

        // The checksum covers every byte built so far, including the header, which is the same
        // span checkPacket recomputes it over.
        int crc = PacketCheck.getPacketCrc(bt);
        byte[] resultBt = new byte[bt.length + 1];
        System.arraycopy(bt, 0, resultBt, 0, bt.length);
        resultBt[resultBt.length - 1] = (byte) crc;
        return resultBt;
    }

    /**
     * 获取查询单片机端口命令的packet
     *
     * @param startPosition
     * @return
     */
    public static List<BasePacket> getQueryMachinePacket(int startPosition) {
        final List<BasePacket> packets = new ArrayList<>();
        // One sequence number is drawn for the whole batch, so all routed packets share it, while
        // each gets its own random byte and checksum from a separate createPacket call.
        int mSeq = LCSeqGenerate.getInstance().getSeqNormal();
        // With start position 2 this builds one packet per route in MACHINE_ROUTE_ARRAYS, each
        // prefixed by wrapPacket; any other value yields one unrouted packet.
        if (startPosition == 2) {
            byte[] machineRoute = VendingMachineKey.MACHINE_ROUTE_ARRAYS;
            for (byte route : machineRoute) {
                byte[] body = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_MACHINE_NUMBER, (byte) mSeq, null);
                packets.add(new BasePacket(VendingMachineUtils.wrapPacket(body, startPosition, route)));
            }
        } else {
            byte[] body = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_MACHINE_NUMBER, (byte) mSeq, null);
            BasePacket packet = new BasePacket(body);
            packets.add(packet);
        }
        return packets;
    }

    /**
     * 获取 byte 数组中包头之后偏移3处的命令码
     *
     * @param bytes 数据
     * @param index 包头个数
     * @return
     */
    public static byte getOperation(byte[] bytes, int index) {
        // Offset 3 from the header start is the command byte (2 header bytes plus the length
        // byte). A too-short array returns -1, the same value as a command byte of 0xFF.
        if (bytes.length > (3 + index)) {
            return bytes[3 + index];
        } else {
            return -1;
        }
    }

    /**
     * 获取检索操作位
     *
     * @param packet
     * @param index
     * @return
     */
    public static byte getOperation(BasePacket packet, int index) {
        return getOperation(packet.data, index);
    }

    /**
     * 获取包中第二个包头序列的一位，通常用来确定包的类型
     * 用来确定FF 7F XX 中的XX
     *
     * @param bytes
     * @param index
     * @return
     */
    public static byte getInnerHeadIndexTwo(byte[] bytes, int index) {
        // No bounds check; with index as the header start this is the second header byte.
        return bytes[index + 1];
    }

    /**
     * 获取普通应答包的序列号 即获取命令数据域中的包序号，用于识别应答包
     *
     * @param packet
     * @return
     */
    public static byte getSeqOfGeneral(byte[] packet) {
        // Counts from the end: under createPacket's layout the last three bytes are seq, random
        // byte and checksum. The array must therefore end exactly at the checksum, and a routing
        // prefix makes no difference.
        return packet[packet.length - 3];
    }

    /**
     * 获取订单序列号
     *
     * @param packet
     * @param index
     * @return
     */
    public static byte[] getOrderSeq(byte[] packet, int index) {
        int length = getCommandValLength(packet, index);
        byte[] result = new byte[7];
        // Copies the last 7 bytes of the data field. With length L the data ends at index+L+2, so
        // the copy starts at index+L-4; an L below 8 reaches back into the command or length byte.
        System.arraycopy(packet, index + 2 + length + 1 - result.length, result, 0, result.length);
        return result;
    }

    /**
     * 获取命令数据域的长度
     * @param packet
     * @param index
     * @return
     */
    public static int getCommandValLength(byte[] packet, int index) {
        // Unsigned value of the length byte, which counts the command plus the data bytes.
        return ByteUtils.byteToPositive(packet[index + 2]);
    }

    /**
     * 根据包头index检测包中数据长度是否正确
     *
     * @param packet
     * @param headerIndex
     * @return
     */
    public static int checkDataLength(byte[] packet, int headerIndex) {
        int result = -1;
        if (packet == null || packet.length < MIN_PACKAGE_LENGTH) {
            return -1;
        }

        result = ByteUtils.byteToPositive(packet[2 + headerIndex]);
        // The end offset is the start plus 2 header bytes, 1 length byte, L, and 3 trailing bytes;
        // with index 0 and L=1 that is 7. The return value is this exclusive end, and a buffer
        // with extra bytes after it still passes.
        int resultLength = headerIndex + 2 + 1 + result + PACKET_END_DATA_LEGNTH;
        if (resultLength > packet.length) {
            return -1;
        }
        return resultLength;
    }

    /**
     * 是否是普通弹货
     * @param one
     * @param two
     * @return
     */
    public static boolean isSendNormalSpringDeliver(byte one, byte two) {
        // Takes the second header byte and the command byte, and compares them with the
        // send-header and delivery constants.
        return one == VendingMachineKey.SEND_HEAD_SECOND && two == VendingMachineKey.OP_COMMAND_DELIVERY;
    }

    /**
     * 检测包内容是否合规
     * 校验包数据长度和校验和
     *
     * @param packet
     * @param index
     * @return
     */
    public static boolean checkPacket(byte[] packet, int index) {
        int remainLength = 0;
        remainLength = checkDataLength(packet, index);
        if (remainLength == -1) {
            return false;
        }

        // The checksum span runs from the header start to just before the last byte and leaves out
        // any routing prefix. For a 7-byte packet at index 0 it covers bytes 0 to 5, and the
        // result is compared with byte 6.
        int length = remainLength - 1 - index;  //除去包尾 校验和的长度
        final byte[] checker = new byte[length];
        System.arraycopy(packet, index, checker, 0, checker.length);
        int crcIndex = PacketCheck.getPacketCrc(checker);
        if (crcIndex != ByteUtils.byteToPositive(packet[remainLength - 1])) { // 包尾校验和是否正确，不正确则返回false
            return false;
        }
        return true;
    }

    /**
     * 获取普通应答的消息标志，用于区分
     *
     * @param packet
     * @param index
     * @return
     */
    public static String getSeqLabelOfGeneral(byte[] packet, int index) {
        // The sequence byte is rendered unsigned, so 0xFF becomes 255, giving GENERAL_255 without
        // a prefix.
        String temp = String.valueOf(ByteUtils.byteToPositive(VendingMachineUtils.getSeqOfGeneral(packet)));
        //消息包加入 port信息时
        if (index == 2) {
            // packet[1] is the route byte from wrapPacket, concatenated as a signed Java byte, so
            // route values of 0x80 and above print as negative numbers.
            temp = SEQ_GENERAL + VendingMachineUtils.SEPARATOR + packet[1] + VendingMachineUtils.SEPARATOR + temp;
        } else {
            temp = SEQ_GENERAL + VendingMachineUtils.SEPARATOR + temp;
        }
        return temp;
    }

    /**
     * 获取弹货回复的消息标志，针对弹货命令包
     *
     * @param packet
     * @param index
     * @return
     */
    public static String getSeqLabelOfDeliver(byte[] packet, int index) {
        // Here the sequence byte is appended as a signed value, so 0xFF yields DELIVER_-1 rather
        // than 255.
        byte result = getSeqOfGeneral(packet);
        String temp = null;
        //消息包加入 port信息时
        if (index == 2) {
            temp = SEQ_DELIVER + VendingMachineUtils.SEPARATOR + packet[1] + VendingMachineUtils.SEPARATOR + result;
        } else {
            temp = SEQ_DELIVER + VendingMachineUtils.SEPARATOR + result;
        }
        return temp;
    }

    /**
     * 获取单片机序列号
     *
     * @param packet
     * @param index
     * @return
     */
    public static byte[] getMachineNumber(byte[] packet, int index) {
        byte[] numberBt = new byte[12]; //单片机序列号占12byte
        // The 12-byte serial number starts at the first data byte, index+4, right after the
        // command.
        System.arraycopy(packet, index + 4, numberBt, 0, 12);
        return numberBt;
    }

    /**
     * 获取单片机的版本号
     * @param packet
     * @param index
     * @return
     */
    public static int getMachineVersion(byte[] packet, int index) {
        // The version is the single byte after the serial number, at index+16.
        return ByteUtils.byteToPositive(packet[index + 4 + 12]);
    }

    /**
     * 获取单片机类型
     * @param packet
     * @param index
     * @return
     */
    public static int getMachineType(byte[] packet, int index) {
        // The type sits at index+20, four bytes past the version; parseReceiverPacket reads it
        // only for the longer reply length.
        return ByteUtils.byteToPositive(packet[index + 4 + 12+4]);
    }

    /**
     * 获取包中的随机帧，防止包重复防重使用
     *
     * @return
     */
    public static synchronized int getRAM() {
        // synchronized serializes use of the shared Random; the result is 0 to 255, and
        // createPacket narrows it to a byte.
        return random.nextInt(256);
    }

    /**
     * 从包中获取数据域（data）中的数据的实际内容，用于具体的操作
     *
     * @param packet 包
     * @param index  包头个数
     * @return 返回十进制的数组
     */
    public static int[] getCommandValFromPacket(byte[] packet, int index) {
        // Same as skipping no data bytes: returns every data byte after the command.
        return getCommandValFromPacket(packet, index, 0);
    }

    /**
     * 从数据域中取出实际的操作数据内容
     * @param packet
     * @param index
     * @param subtractLength
     * @return
     */
    public static int[] getCommandValFromPacket(byte[] packet, int index, int subtractLength) {
        // The value count is L minus the command byte minus the skipped prefix. For example, L=5
        // and subtractLength 1 gives 3 values, read from index+5 to index+7. A count of zero or
        // less returns null, not an empty array.
        int length = getCommandValLength(packet, index) - 1 - subtractLength;
        if (length <= 0) {
            return null;
        }
        int[] result = new int[length];
        int temp = index + 4 + subtractLength;
        for (int i = temp; i < temp + length; i++) {
            result[i - temp] = ByteUtils.byteToPositive(packet[i]);
        }
        return result;
    }

    /**
     * 获取弹货坐标从包中
     *
     * @param packet 位置控制XY命令包
     * @param index  包头个数
     * @return
     */
    public static int[] getDeliverCoordinate(byte[] packet, int index) {
        // Returns the first two data bytes as unsigned X and Y.
        return new int[]{ByteUtils.byteToPositive(packet[index + 4]), ByteUtils.byteToPositive(packet[index + 5])};
    }

    /**
     * 获取弹货坐标从左XY命令包
     *
     * @param packet 位置控制XY命令包
     * @param index  包头个数
     * @return
     */
    public static int[] getLeftXYDeliverCoordinate(byte[] packet, int index) {
        // Left-XY packets hold the coordinates one byte later, in the second and third data bytes.
        return new int[]{ByteUtils.byteToPositive(packet[index + 5]), ByteUtils.byteToPositive(packet[index + 6])};
    }

    /**
     * 获取机器端口,针对普通的点对点通信
     *
     * @param packet
     * @param index
     * @return
     */
    public static byte getMachinePortOfPacket(byte[] packet, int index) {
        byte machinePort = 0;
        // With a routing prefix the port is the route byte at offset 1; without one, every packet
        // is attributed to MACHINE_ROUTE_MIDDLE.
        if (index == 2) {
            machinePort = packet[1];
        } else {
            machinePort = VendingMachineKey.MACHINE_ROUTE_MIDDLE;
        }
        return machinePort;
    }

    /**
     * 包数据的路由等信息重整，用于通过串口单独对某机器的操作
     *
     * @param packet
     * @param startPosition
     * @param route
     * @return
     */
    public static byte[] wrapPacket(byte[] packet, int startPosition, byte route) {
        // Only start position 2 adds the two-byte prefix of ROUTING_HEAD_DOWN and the route; any
        // other value returns the same array unchanged.
        if (startPosition == 2) {
            byte[] result = new byte[packet.length + 2];
            result[0] = VendingMachineKey.ROUTING_HEAD_DOWN;
            result[1] = route;
            System.arraycopy(packet, 0, result, 2, packet.length);
            return result;
        }
        return packet;
    }

    /**
     * 解析获取弹货起始坐标从左xy
     *
     * @param packet
     * @param index
     * @return
     */
    public static byte[] getReplyArgsOfLeftXY(byte[] packet, int index) {
        // The result is the first data byte followed by the 7 bytes at index+13, the same span
        // that getReplyTimesTampOfLeftXY returns alone.
        final byte[] result = new byte[8];
        System.arraycopy(packet, index + 4, result, 0, 1);
        System.arraycopy(packet, index + 13, result, 1, 7);
        return result;
    }

    /**
     * 解析获取时间戳从左xy
     *
     * @param packet
     * @param index
     * @return
     */
    public static byte[] getReplyTimesTampOfLeftXY(byte[] packet, int index) {
        final byte[] result = new byte[7];
        System.arraycopy(packet, index + 13, result, 0, 7);
        return result;
    }

    /**
     * byte数组 第二个命令
     *
     * @param packet
     * @param length
     * @return
     */
    public static byte getSecondOrderCommand(byte[] packet, int length) {
        // Reads 4 bytes past the given value, which is the first data byte when that value is the
        // header start offset.
        return packet[4 + length];
    }

    /**
     * 根据弹货类型确定机器出的什么类型的货道
     * {@link VendingMachineType.IAisleType} 箱柜货道类型常量值
     *
     * @param deliverType 弹货命令中设置的机器弹货类型
     * @return
     */
    public static byte getAisleTypeOfLift(int deliverType) {
        byte result;
        // Several deliver types collapse to one aisle type: the spring variants and instant drink
        // give the spring type, and the track variants give the track type. The test no-pressure
        // type maps to the literal 7, which getDeliverTypeOfAisleType checks for, and unknown
        // values fall back to spring.
        if (deliverType == VendingMachineKey.AISLE_TYPE_LIFT_SPRING || deliverType == VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING ||
                deliverType == VendingMachineKey.AISLE_TYPE_FRESH_EATING_SPRING || deliverType == VendingMachineKey.AISLE_TYPE_INSTANT_DRINK) {
            result = VendingMachineKey.LIFT_REAL_TYPE_SPRING;
        } else if (deliverType == VendingMachineKey.AISLE_TYPE_LIFT_TRACK || deliverType == VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_TRACK ||
                deliverType == VendingMachineKey.AISLE_TYPE_FRESH_EATING_TRACK) {
            result = VendingMachineKey.LIFT_REAL_TYPE_TRACK;
        } else if (deliverType == VendingMachineKey.AISLE_TYPE_LIFT_XY_TRACK || deliverType == VendingMachineKey.AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK) {
            result = VendingMachineKey.LIFT_XY_REAL_TYPE_TRACK;
        } else if (deliverType == VendingMachineKey.AISLE_TYPE_LIFT_XY_SPRING) {
            result = VendingMachineKey.LIFT_XY_REAL_TYPE_SPRING;
        } else if (deliverType == VendingMachineKey.AISLE_TYPE_LIFT_NO_PRESSURE_TRACK || deliverType == VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK ||
                deliverType == VendingMachineKey.AISLE_TYPE_FRESH_EATING_NO_PRESSURE_TRACK) {
            result = VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK;
        } else if (deliverType == VendingMachineKey.AISLE_TYPE_LIFT_SENSITIVITY_NO_PRESSURE_TRACK) {
            result = VendingMachineKey.LIFT_REALTYPE_SENSITIVITY_NO_PRESSURE_TRACK;
        } else if (deliverType == VendingMachineKey.AISLE_TYPE_LIFT_TEST_NO_PRESSURE_TRACK) {
            result = 7;
        } else {
            result = VendingMachineKey.LIFT_REAL_TYPE_SPRING;
        }
        return result;
    }

    /**
     * 根据货道类型确定机器弹什么类型的货
     * {@link VendingMachineType.IAisleType} 箱柜货道类型常量值
     *
     * @return
     */
    public static byte getDeliverTypeOfAisleType(int aisleType) {
        byte result;
        // Maps in the other direction but returns one deliver type per aisle type, so a
        // department-store spring delivery comes back as the lift spring type; an unknown aisle
        // type also yields lift spring.
        if (aisleType == VendingMachineKey.LIFT_REAL_TYPE_SPRING) {
            result = VendingMachineKey.AISLE_TYPE_LIFT_SPRING;
        } else if (aisleType == VendingMachineKey.LIFT_REAL_TYPE_TRACK) {
            result = VendingMachineKey.AISLE_TYPE_LIFT_TRACK;
        } else if (aisleType == VendingMachineKey.LIFT_XY_REAL_TYPE_SPRING) {
            result = VendingMachineKey.AISLE_TYPE_LIFT_XY_SPRING;
        } else if (aisleType == VendingMachineKey.LIFT_XY_REAL_TYPE_NO_PRESSURE_TRACK) {
            result = VendingMachineKey.AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK;
        } else if (aisleType == 7) {
            result = VendingMachineKey.AISLE_TYPE_LIFT_TEST_NO_PRESSURE_TRACK;
        } else if(aisleType == VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK){
            result = VendingMachineKey.AISLE_TYPE_LIFT_NO_PRESSURE_TRACK;
        } else if(aisleType == VendingMachineKey.LIFT_REALTYPE_SENSITIVITY_NO_PRESSURE_TRACK){
            result = VendingMachineKey.AISLE_TYPE_LIFT_SENSITIVITY_NO_PRESSURE_TRACK;
        } else {
            // 货道类型未知时使用默认弹货类型
            result = VendingMachineKey.AISLE_TYPE_LIFT_SPRING;
        }
        return result;
    }

    /**
     * 解析包的货道类型
     * {@link com.solrovik.serialportsdk.VendingMachineType.IAisleType} 箱柜货道类型常量值
     *
     * @param packet
     * @param index
     * @return 对应的弹货类型，货道类型未知时返回默认弹货类型
     */
    public static byte parseLiftAisleTypeOfPacket(byte[] packet, int index) {
        byte op = 0;
        // For start 2 this reads offset 8, and for any other start it reads offset 6; either way
        // it is the third data byte when the header starts at 0 or 2. The byte is sign-extended to
        // int, so the comparison uses its signed value.
        if (index == 2) {
            op = packet[index + 4 + 2];
        } else {
            op = packet[4 + 2];
        }
        return getDeliverTypeOfAisleType(op);
    }

    /**
     * 解析新协议包货道类型
     * @param packet
     * @param index
     * @return
     */
    public static byte parseNewProtocolAisleTypeOfPacket(byte[] packet, int index){
        // In this layout the aisle type is the first data byte.
        byte op = packet[index+4];
        return getDeliverTypeOfAisleType(op);
    }

    /**
     * 获取应答包的操作类型信息，目前点对点应用时使用
     * 如果从第0个开始存在一个地址位，即传入2，
     * 如果不存在，则传入0
     *
     * @param packet
     * @param startIndex
     * @return
     */
    public static byte parseStoreyAndCoordOperationTypeOfPacket(byte[] packet, int startIndex) {
        // startPosition is the command offset: 3 without a prefix and 5 with one. The second data
        // byte, two past it, equals 1 for a setting reply, and any other value counts as a query.
        int startPosition = 3;
        if (startIndex == 2) {
            startPosition = startIndex + 3;
        }
        byte machineSetType = packet[startPosition + 2];
        byte operationType = VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_QUERY;
        if (machineSetType == 1) {
            operationType = VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_SETTING;
        }
        return operationType;
    }

    /**
     * byte 数组转成int,主要针对楼层机高度值
     *
     * @param high
     * @param mid
     * @param low
     * @return
     */
    public static int byteToIntOfstoreyHeight(int high, int mid, int low) {
        // Inputs are expected to be 0 to 255. For example, 1, 2, 3 gives 65536 + 512 + 3 = 66051,
        // and larger values overlap and add rather than being masked.
        return (high << 16) + (mid << 8) + low;
    }

    /**
     * int转 byte 数组
     *
     * @param num
     * @return
     */
    public static byte[] intToByteOfstoreyHeight(int num) {
        // Inverse of byteToIntOfstoreyHeight for 0 to 0xFFFFFF: 66051 gives {1, 2, 3}, and bits
        // above 24 are dropped.
        byte[] byteNum = new byte[3];
        byteNum[0] = (byte) ((num >> 16) & 0xFF);
        byteNum[1] = (byte) ((num >> 8) & 0xFF);
        byteNum[2] = (byte) (num & 0xFF);
        return byteNum;
    }

    /**
     * 获取鲜食柜从包中的坐标和时间戳
     * @param packet
     * @param index
     * @return
     */
    public static byte[] getReplyArgsOfFreshEating(byte[] packet, int index){
        // Same layout as getReplyArgsOfLeftXY: the first data byte, then 7 bytes from index+13.
        final byte[] result = new byte[8];
        System.arraycopy(packet, index + 4, result, 0, 1);
        System.arraycopy(packet, index + 13, result, 1, 7);
        return result;
    }

}
