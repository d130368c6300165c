package com.solrovik.serialportsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Result codes reported to callers. OP_COMMAND_DELIVERY, OP_COMMAND_CLEAR_SEQ, STATE_SUCCESS,
 * STATE_FAIL and RESPONSE_MACHINE_NOT_EXIST repeat values in GBKeys and must stay equal to them.
 */
public class GBCode {

    public static final int RESPONSE_MACHINE_NOT_EXIST = -1;

    public static final byte OP_COMMAND_DELIVERY = 0x01;

    public static final byte OP_COMMAND_CLEAR_SEQ = 0x17;

    /**
     * state code
     */

    /**response state success*/
    public static final int STATE_SUCCESS = 1001;
    /**response state fail*/
    public static final int STATE_FAIL = 1002;
    //弹簧出货，搅动电机类
    /**ui command drop successfully*/
    public static final int DELIVER_EMBODY_SUCCESS = 2000;
    /**the delivering finished, but there is no lodging inside */
    public static final int DELIVER_EMBODY_NOT_TURNING_NOT_DROPPED = 3001;
    /**unknow error*/
    public static final int DELIVER_EMBODY_UNKNOWN_ERROR = 3002;
    /**the machine not exist*/
    public static final int DELIVER_EMBODY_MACHINE_ABSENT = 3003;
    /**the machine is busing for another delivering building*/
    public static final int DELIVER_EMBODY_MACHINE_BUSY = 3004;
    /**delieiver timeout*/
    public static final int DELIVER_AFFIRM_DELIVER_TIMEOUT = 3005;
    /**the aisle not exists*/
    public static final int DELIVER_EMBODY_AISLE_ERROR = 3006;


    /**lift the request message*/
    public static final int DELIVER_AFFIRM_RESUMT_ABSENT = 4024;
    //格子机出货
    /**init the gird to open_close fail*/
    public static final int DELIVER_GRID_INIT_CLOSE_OPEN_FAIL = 3100;
    /**in cd delivering*/
    public static final int DELIVER_GRID_CD = 3101;
    /**init the gird to open_open successfully， for this op, "DELIVER_EMBODY_SUCCESS" and "DELIVER_AFFIRM_DELIVER_TIMEOUT" means okay*/
    public static final int DELIVER_GRID_INIT_OPEN_OPEN_SUCCESS = 5001;
    /**init the gird to open_open fail， for this op, "DELIVER_EMBODY_SUCCESS" and "DELIVER_AFFIRM_DELIVER_TIMEOUT" means okay*/
    public static final int DELIVER_GRID_INIT_OPEN_OPEN_FAIL = 5002;


    //直降类
    /**the door is opened*/
    public static final int DELIVER_LIFT_DOOR_OPEN = 32100;
    /**rebound failure on the plate*/
    public static final int DELIVER_LIFT_UP_PLATE_REBOUND_FAIL = 32101;
    /**inspection of upflow infranred means abnormal*/
    public static final int DELIVER_LIFT_INFRARED_UP_AFRARED_ABNORMAL = 32111;
    /**start bit not be detected*/
    public static final int DELIVER_LIFT_START_BIT_UNDETECTED = 32200;
    /**up to limit*/
    public static final int DELIVER_LIFT_UP_TO_LIMIT = 32201;
    /**fail to up*/
    public static final int DELIVER_LIFT_UP_FAIL = 32202;
    /**motor state not be detected*/
    public static final int DELIVER_LIFT_MOTOR_ABNORMAL_UNDETECTED = 32300;
    /**decline plate rebound failure*/
    public static final int DELIVER_LIFT_DECLINE_PLATE_REBOUND_FAIL = 32400;
    /**decline no induction*/
    public static final int DELIVER_LIFT_DECLINE_NO_INDUCTION = 32401;

    //直降后
    /**after delivering, the machine state excpetion*/
    public static final int DELIVER_LIFT_AFTER_DELIVERED_ABNORMAL = 6001;
    /**accept opening the door not lead to the door, means the delivering success*/
    public static final int DELIVER_LIFT_NOT_TO_OPEN_THE_DOOR = 6002;

    /**
     * Maps raw status values to codes 4001 to 4033. 4024 is not produced by the map; it is
     * DELIVER_AFFIRM_RESUMT_ABSENT. The map is filled once in the static initialiser. It is a
     * package-visible HashMap without synchronisation, so it must not be changed after class
     * loading while other threads read it.
     */
    static Map<Integer, Integer> codeMap = new HashMap<Integer, Integer>();

    static {
        codeMap.put(3, 4001);
        codeMap.put(19, 4002);
        codeMap.put(18, 4003);
        codeMap.put(195, 4004);
        codeMap.put(194, 4005);
        codeMap.put(211, 4006);
        codeMap.put(210, 4007);
        codeMap.put(50, 4008);
        codeMap.put(51, 4009);
        codeMap.put(34, 4010);
        codeMap.put(83, 4011);
        codeMap.put(131, 4012);
        codeMap.put(147, 4013);
        codeMap.put(67, 4014);
        codeMap.put(146, 4015);
        codeMap.put(4, 4016);
        codeMap.put(20, 4017);
        codeMap.put(68, 4018);
        codeMap.put(84, 4019);
        codeMap.put(132, 4020);
        codeMap.put(148, 4021);
        codeMap.put(196, 4022);
        codeMap.put(212, 4023);
        codeMap.put(66, 4025);
        codeMap.put(82, 4026);
        codeMap.put(98, 4027);
        codeMap.put(114, 4028);
        codeMap.put(162, 4029);
        codeMap.put(178, 4030);
        codeMap.put(226, 4031);
        codeMap.put(242, 4032);
        codeMap.put(130, 4033);
    }

}
