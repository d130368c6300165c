package com.solrovik.serialportsdk;

/**
 * Frame bytes and indices. Head byte 0 is 0xFF in both directions; head byte 1 tells them apart:
 * 0xAA outgoing, 0xEE or 0x55 for replies. Command values repeat across meanings (0x01 is both
 * delivery and machine query, 2 is both light brightness and the second query), so a command byte
 * must always be read together with head byte 1. COMMAND_LENGTH_INDEX, COMMAND_OPERATION_INDEX,
 * MACHINE_NUMBER_START_INDEX and COMMAND_MACHINE_TYPE_INDEX are 2 above the offsets the packet
 * utils add to startPosition (2, 3, 4, 20). RESPONSE_STATE_TIMEOUT and STATE_SUCCESS share 1001,
 * and RESPONSE_STATE_NORMAL and STATE_FAIL share 1002, so these values need context to be told
 * apart. MACHINE_TYPE_* are ints above 127, to compare with unsigned bytes.
 */
public class GBKeys {

    protected static final byte ROUTING_HEAD_DOWN = (byte) 0xFC;
    protected static final byte ROUTING_HEAD_UP = (byte) 0xFD;
    /**
     * Type of machine routing left
     */
    public static final byte MACHINE_ROUTE_LEFT = (byte) 0xCC;
    /**
     * Type of machine routing middle
     */
    public static final byte MACHINE_ROUTE_MIDDLE = (byte) 0xCB;
    /**
     * Type of machine routing right
     */
    public static final byte MACHINE_ROUTE_RIGHT = (byte) 0xCA;

    /**
     * Order is middle, right, left. It is a public array, so changing an element changes it for
     * every user.
     */
    public static final byte[] MACHINE_ROUTE_ARRAYS = {MACHINE_ROUTE_MIDDLE, MACHINE_ROUTE_RIGHT, MACHINE_ROUTE_LEFT};

    /**
     * Hander of return data
     */
    protected final static byte REPLY_HEAD0 = (byte) 0xFF;
    /**
     * Agreement of return data1 ( for none-track machine, e.g. life/graid/CD)
     * */
    protected final static byte REPLY_HEAD1_ONE = (byte) 0xEE;
    /**
     * Agreement of return data2 ( for track machine, e.g. spring)
     * */
    protected final static byte REPLY_HEAD1_TWO = (byte) 0x55;

    /**
     * Hander of packet
     */
    protected final static byte PACKET_HEAD0_DOWN = (byte) 0xFF;
    /**
     * agreement of packet
     */
    protected final static byte PACKET_HEAD1_DOWN = (byte) 0xAA;


    /**
     * Operation：delivering
     */
    public final static byte OP_COMMAND_DELIVERY = 0x01;
    /**
     * Operation：confirm to deliver
     */
    protected final static byte COMMAND_CONFIRM_DELIVERY = 0x06;
    /**
     * Operation：reply-report of delivering
     */
    protected final static byte COMMAND_REPLY_DELIVERY_REPORT = 0x04;

    /**Operation：order back */
    protected final static byte COMMAND_RESPONSE_GRID_DELIVER = 0x21;
    /**Operation：order back */
    protected final static byte COMMAND_RESPONSE_GRID_DELIVER_TWO = 0x41;
    /**Operation：reply what has been heard*/
    protected final static byte COMMAND_REPLY_GRID_DELIVERY_REPORT = 0x24;

    /**
     * Operation：left top delivering
     */
    public final static byte OP_COMMAND_LEFT_DELIVERY = 0x51;
    /**
     * Operation：left top confirm to deliver
     */
    protected final static byte OMMAND_CONFIRM_LEFT_DELIVERY = 0x56;
    /**
     * Operation：left top reply-report of delivering
     */
    protected final static byte COMMAND_RESPONSE_LEFT_DELIVERY = 0x54;

    protected final static byte COMMAND_REPLY_GRID_DELIVERY_REPORT_TWO = 0x44;

    /**
     * Operation：track delivering
     */
    protected final static byte OP_COMMAND_TRACK_DELIVERY = 0x71;
    /**
     * Operation：confirm to deliver Group
     */
    protected final static byte COMMAND_CONFRIM_TRACK_DELIVER = 0x76;
    /**
     * Operation：report of Track delivering group
     */
    protected final static byte COMMAND_REPLY_TRACK_DELIVER_REPORT = 0x74;

    /**
     * Operation of start inquery machine information ( Host-> M)
     */
    protected final static byte COMMAND_QUERY_MACHINE_NUMBER = 0x01;

    /**
     * Operation for response of inquiring machine information ( M->Host)
     */
    protected final static byte OP_COMMAND_MACHINE_NUMBER = 0x07;

    /**
     * Operation of Machine opens parameter for  inquiring machine information ( Host-> M)
     */
    protected final static byte COMMAND_QUERY_MACHINE_NUMBER_TWO = 0x02;

    // 清空序列号
    /**
     * Operation of clearing the sequence  (Host-> M)
     */
    public final static byte OP_COMMAND_CLEAR_SEQ = 0x17;

    /**
     * Operation for opening machine lock
     */
    public final static byte OP_COMMAND_OPEN_DOOR = 0xa;

    /**
     * Operation of setting all storeys of the shelf
     */
    public final static byte OP_COMMAND_SET_ALL_STOREY = 0xb;
    /**
     * Operation of reset the shelf
     */
    public final static byte OP_COMMAND_RESET_STOREY = 0xc;
    /**
     * Operation of inquiering shelf information
     */
    public final static byte OP_COMMAND_QUERY_ALL_STOREY = 0xd;
    /**
     * Operation of setting shelf information
     */
    public final static byte OP_COMMAND_SET_SINGLE_STOREY = 0xe;

    /**
     * Operation of auto querying the storeys
     */
    public final static byte OP_COMMAND_AUTO_QUERY_STOREY = 30;

    /**
     * Operation of setting light
     */
    public final static byte OP_COMMAND_LIGHT_BRIGHTNESS = 2;

    /**
     * Operation: lift door opened
     */
    public final static byte OP_COMMAND_LIFT_DOOR_OPENED = (byte) 0xA5;

    /**
     * SDK version index
     */
    protected final static int SDK_VERSION_MUTATION = 60;

    /**
     * Index of command
     */
    protected final static int COMMAND_LENGTH_INDEX = 4;
    /**
     * Index of the operation
     */
    protected final static int COMMAND_OPERATION_INDEX = 5;
    /**
     * location of starting machine number
     */
    protected final static int MACHINE_NUMBER_START_INDEX = 6;
    /**
     * the length of standard machine querying command
     */
    protected final static int MACHINE_QUERY_COMMAND_ORIGINAL_LENGTH = 14;
    /**
     * the length of extended machine querying command
     */
    protected final static int MACHINE_QUERY_COMMAND_MUTATION_LENGTH = 20;
    /**
     * Length of Mcuid
     */
    protected final static int MCUID_LENGTH = 12;
    /**
     * Location of machineType
     */
    protected final static int COMMAND_MACHINE_TYPE_INDEX = 22;
    /**
     * Type of machine:spring
     */
    public final static int MACHINE_TYPE_SPRING = 0xe0;
    /**
     * Type of machine:lift
     */
    public final static int MACHINE_TYPE_LIFT = 0xe1;
    /**
     * Type of machine:grid
     */
    public final static int MACHINE_TYPE_GRID = 0xe2;
    /**
     * Aisle type: single axis, spring
     */
    public final static int AISLE_TYPE_MONAD_AND_SPRING = 1;
    /**
     * Aisle type: single axis, track
     */
    public final static int AISLE_TYPE_MONAD_AND_TRACK = 2;
    /**
     * Aisle type: two axes, spring
     */
    public final static int AISLE_TYPE_BIAX_AND_SPRING = 3;
    /**
     * Aisle type: two axes, track
     */
    public final static int AISLE_TYPE_BIAX_AND_TRACK = 4;
    /**
     * States of return: return time out
     */
    protected final static int RESPONSE_STATE_TIMEOUT = 1001;
    /**
     * States of return: return normally
     */
    protected final static int RESPONSE_STATE_NORMAL = 1002;
    /**
     * States of return: return wrong message
     */
    protected final static int RESPONSE_STATE_ERROR = 1003;

    /**
     * machine not exist
     */
    public final static int RESPONSE_MACHINE_NOT_EXIST = -1;

    /**
     * states：success
     */
    public final static int STATE_SUCCESS = 1001;
    /**
     * states：fail
     */
    public final static int STATE_FAIL = 1002;

}
