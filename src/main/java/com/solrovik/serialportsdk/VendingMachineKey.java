/*
 * Collects the numeric vocabulary of a serial protocol for vending-machine controllers as static
 * final fields, with no methods and no instance state. Byte fields hold frame header markers,
 * route markers, command opcodes and sub-option bytes as they appear on the wire. Int fields hold
 * aisle types, operation codes and machine families, and they are numbered apart from the byte
 * opcodes, so an int and a byte with the same number are unrelated. Several int codes are fixed
 * offsets of byte sub-options: each operation code from 0xc8 to 0xda equals 0xc8 plus the
 * lift-unit sub-option byte of the same name. The int arrays list aisle types in ascending order,
 * whereas the route byte array does not follow value order.
 */
package com.solrovik.serialportsdk;

/**
 * The warning suppression covers every field of the class. Fields set from constant expressions
 * are compile-time constants, so Java copies their values into each class that reads them; after
 * changing a number here, every reader must be recompiled or it keeps the old value. Array fields
 * are not copied this way, and final fixes only the array reference, so writing into an element
 * changes it for all readers. Protected fields are reachable from subclasses and from this
 * package, public ones from anywhere.
 */
@SuppressWarnings("unused")
public class VendingMachineKey {
    /**
     * 1001 and 1002 lie above 255, so neither can be confused with any opcode byte, aisle type,
     * operation code or machine type in this class, all of which stay within 0 to 255.
     */
    public static final int STATE_SUCCESS = 1001;
    /**
     * Differs from STATE_SUCCESS by one and both are nonzero, so results must be compared against
     * these constants rather than tested for zero.
     */
    public static final int STATE_FAIL = 1002;

    /**
     * 1a,发送命令-公共头部  sof_tag
     * 1b,发送命令-公共头部  passback
     * 1c,发送命令-公共头部  mcuid
     * 1d,发送命令-公共头部  mcuid
     * 1e,发送命令-公共头部  mcuid
     * 1f,发送命令-公共头部  mcuid
     * 20,发送命令-公共头部  cmd_opt
     */
    protected static final byte ROUTING_HEAD_DOWN = (byte) 0xFC;
    /**
     * 0xFD is the int 253, beyond the byte range of -128 to 127, so the cast is required and
     * stores -3; ROUTING_HEAD_DOWN likewise stores -4. A byte read from the port compares equal to
     * this field directly, but an int holding 253 matches only after the field is masked with
     * 0xFF. The down and up markers differ only in the lowest bit.
     */
    protected static final byte ROUTING_HEAD_UP = (byte) 0xFD;
    /**
     * As signed bytes the route values 0xCC, 0xCB, 0xCA and 0xCD are -52, -53, -54 and -51, so
     * each needs the cast.
     */
    public static final byte MACHINE_ROUTE_LEFT = (byte) 0xCC;
    /**
     * MIDDLE is one below LEFT and one above RIGHT, giving the run 0xCA to 0xCC.
     */
    public static final byte MACHINE_ROUTE_MIDDLE = (byte) 0xCB;
    /**
     * RIGHT holds the lowest route value, so a range test from 0xCA to 0xCD on a masked byte
     * covers exactly the four route constants.
     */
    public static final byte MACHINE_ROUTE_RIGHT = (byte) 0xCA;
    /**
     * EXTRA continues the run at 0xCD and sits last in MACHINE_ROUTE_ARRAYS, at index 3.
     */
    public static final byte MACHINE_ROUTE_EXTRA = (byte) 0xCD;
    /**
     * The order is middle, right, left, extra, which is not ascending by value (0xCB, 0xCA, 0xCC,
     * 0xCD), so a lookup has to scan linearly rather than binary-search. Code that picks a route
     * by index depends on this order: index 0 gives MIDDLE and index 2 gives LEFT.
     */
    public static final byte[] MACHINE_ROUTE_ARRAYS = {MACHINE_ROUTE_MIDDLE, MACHINE_ROUTE_RIGHT, MACHINE_ROUTE_LEFT, MACHINE_ROUTE_EXTRA};
    /**
     * Zero fits a byte without a cast. It is absent from MACHINE_ROUTE_ARRAYS, so a scan of that
     * array finds no match for it.
     */
    public static final byte MACHINE_ROUTER_NULL = 0x00;
    /**
     * Stored as -1. It equals REPLY_HEAD0_FIRST, so the first header byte alone does not separate
     * a frame built with these constants from a reply frame; the second byte does, since 0xAA
     * differs from both 0xEE and 0x55.
     */
    public static final byte SEND_HEAD_FIRST = (byte) 0xFF;
    /**
     * 0xAA is 170 as an int and -86 once cast; it is not an element of
     * NORMAL_PACKET_SECON_POSITION_ARRAYS.
     */
    public static final byte SEND_HEAD_SECOND = (byte) 0xAA;
    /**
     * 1a,返回信息-公共头部  etx_tag;
     * 1b,返回信息-公共头部  etx_seq;
     * 1c,返回信息-公共头部  sof_tag;
     * 1d,返回信息-公共头部  sof_tag
     * 1e,返回信息-公共头部  mculd
     * 1f,返回信息-公共头部  mculd
     * 20,返回信息-公共头部  mculd
     * 21,返回信息-公共头部  mculd
     */
    protected static final byte REPLY_HEAD0_FIRST = (byte) 0xFF;
    /**
     * 0xEE is stored as -18. The two reply second-position values, 0xEE and 0x55, are the same
     * pair the UP_HEAD fields use, in reverse order.
     */
    protected static final byte REPLY_HEAD_SECOND_ONE = (byte) 0xEE;
    /**
     * 0x55 is 85 and fits a signed byte, so no cast is needed here, unlike the 0xEE neighbour.
     */
    protected static final byte REPLY_HEAD1_SECOND_TWO = (byte) 0x55;
    /**
     * 1a,浏览报文-公共头部  etx_tag;
     * 1b,浏览报文-公共头部  etx_seq;
     */
    protected static final byte UP_HEAD_SECOND_ONE = (byte) 0x55;
    /**
     * UP_HEAD_SECOND_ONE equals REPLY_HEAD1_SECOND_TWO and this field equals
     * REPLY_HEAD_SECOND_ONE, so a switch on one byte cannot hold both names of a pair as separate
     * case labels; Java rejects duplicate case constants at compile time.
     */
    protected static final byte UP_HEAD_SECOND_TWO = (byte) 0xEE;

    /**
     * Holds 0x55 then 0xEE. A byte at the second header position matches when it equals either
     * element, while SEND_HEAD_SECOND (0xAA) matches neither. Because these are the same two
     * values as the reply second bytes, the array covers those as well.
     */
    public static final byte[] NORMAL_PACKET_SECON_POSITION_ARRAYS = {UP_HEAD_SECOND_ONE, UP_HEAD_SECOND_TWO};
    /**
     * 公共字段
     */
    /**
     * 1b,发送命令-公共头部  passback
     * 1b,发送命令-公共头部  passback
     * 1c,发送命令-公共头部  mcuid
     * 1d,发送命令-公共头部  mcuid
     * 1e,发送命令-公共头部  mcuid
     * 1f,发送命令-公共头部  mcuid
     * 20,发送命令-公共头部  cmd_opt
     * <p>
     * 1a,返回信息-公共头部  etx_tag;
     * 1b,返回信息-公共头部  etx_seq;
     * 1e,返回信息-公共头部  mculd
     * 1f,返回信息-公共头部  mculd
     * 20,返回信息-公共头部  mculd
     * 21,返回信息-公共头部  mculd
     * 22,返回信息-公共头部  result
     * 23,返回信息-公共头部  result
     * <p>
     * 3a,浏览报文-公共头部  sequence
     * 3b,浏览报文-公共头部  sequence
     * 3c,浏览报文-公共头部  mculd
     * 3d,浏览报文-公共头部  mculd
     * 3e,浏览报文-公共头部  mculd
     * 3f,浏览报文-公共头部  mculd
     * 40,浏览报文-公共头部  rt_state
     */
    protected static final byte OP_COMMAND_MACHINE_NUMBER = 0x07;
    /**
     * 1a,发送命令-商品出货  sof_tag;
     * 1b,发送命令-商品出货  passback;
     * 1c,发送命令-商品出货  mculd
     * 1d,发送命令-商品出货  mculd
     * 1e,发送命令-商品出货  mculd
     * 1f,发送命令-商品出货  mculd
     * 20,发送命令-商品出货  cmd_opt
     * 21,发送命令-商品出货  货道号
     */
    public static final byte OP_COMMAND_DELIVERY = 0x01;
    /**
     * 1a,返回信息-命令确认  etx_tag;
     * 1b,返回信息-命令确认  etx_seq;
     * 1c,返回信息-命令确认  csd_tag;
     * 1d,返回信息-命令确认  comman_id
     * 1e,返回信息-命令确认  mculd
     * 1f,返回信息-命令确认  mculd
     * 20,返回信息-命令确认  mculd
     * 21,返回信息-命令确认  mculd
     * 22,返回信息-命令确认  comman_opt
     * 23,返回信息-命令确认  down_check
     */
    protected static final byte COMMAND_CONFIRM_DELIVERY = 0x06;
    /**
     * 1a,返回信息-出货报告  etx_tag;
     * 1b,返回信息-出货报告  etx_seq;
     * 1c,返回信息-出货报告  csd_tag;
     * 1d,返回信息-出货报告  comman_id
     * 1e,返回信息-出货报告  mculd
     * 1f,返回信息-出货报告  mculd
     * 20,返回信息-出货报告  mculd
     * 21,返回信息-出货报告  mculd
     * 22,返回信息-出货报告  reply_opt
     * 23,返回信息-出货报告  数据1
     * 22,返回信息-出货报告  数据2
     * 23,返回信息-出货报告  down_check
     */
    protected static final byte COMMAND_REPLY_DELIVERY_REPORT = 0x04;
    /**
     * 通用购买
     * 1a,反馈信息  etx_tag;
     * 1b,反馈信息  etx_seq;
     * 1c,反馈信息  csd_tag;
     * 1d,反馈信息  comman_id
     * 1e,反馈信息  mculd
     * 1f,反馈信息  mculd
     * 20,反馈信息  mculd
     * 21,反馈信息  mculd
     * 22,反馈信息  reply_opt
     * 23,反馈信息  数据1
     * 24,反馈信息  数据2
     * 25,反馈信息  down_check
     */
    protected static final byte COMMAND_RESPONSE_GRID_DELIVER = 0x21;
    /**
     * Each grid reply opcode has a second form 0x20 higher: 0x21 + 0x20 = 0x41 here, and 0x24 +
     * 0x20 = 0x44 for the report, so a matcher must test both values to accept either form.
     */
    protected static final byte COMMAND_RESPONSE_GRID_DELIVER_TWO = 0x41;

    /**
     * 1a,反馈信息  etx_tag;
     * 1b,反馈信息  etx_seq;
     * 1c,反馈信息  csd_tag;
     * 1d,反馈信息  comman_id
     * 1e,反馈信息  mculd
     * 1f,反馈信息  mculd
     * 20,反馈信息  mculd
     * 21,反馈信息  mculd
     * 22,反馈信息  reply_opt
     * 23,反馈信息  数据1
     * 24,反馈信息  数据2
     * 25,反馈信息  down_check
     */
    protected static final byte COMMAND_REPLY_GRID_DELIVERY_REPORT = 0x24;
    /**
     * 0x44 = 0x24 + 0x20. Across the delivery families a report opcode is 3 above its send opcode:
     * 0x01 to 0x04, 0x31 to 0x34, 0x51 to 0x54 and 0x71 to 0x74, and the grid response 0x21
     * likewise pairs with report 0x24.
     */
    protected static final byte COMMAND_REPLY_GRID_DELIVERY_REPORT_TWO = 0x44;

    /**
     * MCS001 05 35M
     * 1a,发送命令-弹簧机出货  sof_tag;
     * 1b,发送命令-弹簧机出货  passback;
     * 1c,发送命令-弹簧机出货  mculd
     * 1d,发送命令-弹簧机出货  mculd
     * 1e,发送命令-弹簧机出货  mculd
     * 1f,发送命令-弹簧机出货  mculd
     * 20,发送命令-弹簧机出货  cmd_opt
     * 21,发送命令-弹簧机出货  桌面层号(测试面板号)(高4位)+货柜号（低4位）
     * 22,发送命令-弹簧机出货  列号（高4位）+层号（地四位）
     */
    public static final byte OP_COMMAND_TRACK_DELIVERY = 0x71;
    /**
     * 1a,返回信息-出货报告  etx_tag;
     * 1b,返回信息-出货报告  etx_seq;
     * 1c,返回信息-出货报告  csd_tag;
     * 1d,返回信息-出货报告  comman_id
     * 1e,返回信息-出货报告  mculd
     * 1f,返回信息-出货报告  mculd
     * 20,返回信息-出货报告  mculd
     * 21,返回信息-出货报告  mculd
     * 22,返回信息-出货报告  reply_opt
     * 22,返回信息-出货报告  数据1 盒子序号
     * 23,返回信息-出货报告  down_check
     */
    protected static final byte COMMAND_CONFRIM_TRACK_DELIVER = 0x76;
    /**
     * 1a,返回信息-轨道机出货报告  etx_tag;
     * 1b,返回信息-轨道机出货报告  etx_seq;
     * 1c,返回信息-轨道机出货报告  csd_tag;
     * 1d,返回信息-轨道机出货报告  isen
     * 1e,返回信息-轨道机出货报告  mculd
     * 1f,返回信息-轨道机出货报告  mculd
     * 20,返回信息-轨道机出货报告  mculd
     * 21,返回信息-轨道机出货报告  mculd
     * 22,返回信息-轨道机出货报告  reply_opt
     * 22,返回信息-轨道机出货报告  数据1（状态1：传感器状态）
     * 22,返回信息-轨道机出货报告  数据2（状态2：出货状态）
     * 23,返回信息-轨道机出货报告  down_check
     */
    protected static final byte COMMAND_REPLY_TRACK_DELIVER_REPORT = 0x74;

    /**
     * 8a,发送命令-暖机，测试货道
     * 8b,发送命令-暖机，测试货道
     * 8c,发送命令-暖机，测试货道
     * 8d,发送命令-暖机，测试货道
     * 8e,发送命令-暖机，测试货道
     * 8f,发送命令-暖机，测试货道
     * 90,上位机标识号
     * 91,货柜号（低四位）
     * 92,货道号（高字节）
     * 93,货道号（低字节）
     */
    public static final byte OP_COMMAND_LEFT_DELIVERY = 0x51;
    /**
     * Confirmation opcodes are the send opcode plus 5: 0x51 + 5 = 0x56, matching 0x01 to 0x06,
     * 0x31 to 0x36 and 0x71 to 0x76.
     */
    protected static final byte OMMAND_CONFIRM_LEFT_DELIVERY = 0x56;
    /**
     * 0x51 + 3 = 0x54, the same plus-3 step that links each send opcode to its report opcode.
     */
    protected static final byte COMMAND_RESPONSE_LEFT_DELIVERY = 0x54;

    /**
     * MCS003 05 1M
     */

    /**
     * 1a,发送命令-出货  sof_tag;
     * 1b,发送命令-出货  passback;
     * 1c,发送命令-出货  mculd
     * 1d,发送命令-出货  mculd
     * 1e,发送命令-出货  mculd
     * 1f,发送命令-出货  mculd
     * 20,发送命令-出货  cmd_opt
     * 21,发送命令-出货  桌面层号(测试面板号)
     * 22,发送命令-出货  货道号（高字节）
     * 23,发送命令-出货  货道号（低字节）
     */
    public static final byte OP_COMMAND_LEFT_XY_DELIVERY = 0x31;
    /**
     * 0x31 + 5 = 0x36; OP_COMMAND_DELIVERY_STEP_CONFIRM_DELIVERY holds the same value.
     */
    protected static final byte COMMAND_LEFT_XY_CONFIRM_DELIVERY = 0x36;
    /**
     * 0x31 + 3 = 0x34; OP_COMMAND_DELIVERY_STEP_DELIVERY_REPORT holds the same value.
     */
    protected static final byte COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT = 0x34;
    /**
     * 11,发送命令-x、y；设置所有层高和坐标
     */
    protected static final byte OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD = 0x1c;
    /**
     * 12,发送命令-x、y；查询所有层高和坐标
     */
    protected static final byte OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY_AND_COORD = 0x1c;
    /**
     * 12,发送命令-x；查询所有层高
     */
    protected static final byte OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY = 0x1d;
    /**
     * 13,发送命令-清楚许出现的序列号
     */
    protected static final byte OP_COMMAND_CLEAR_SEQ = 0x17;
    /**
     * 14,发送命令-开门
     */
    protected static final byte OP_COMMAND_OPEN_DOOR = 0x0a;
    /**
     * 15,发送命令-设置参数
     */
    protected static final byte OP_COMMAND_SET_ALL_STOREY = 0x0b;
    /**
     * 16,发送命令-电机归零
     */
    protected static final byte OP_COMMAND_RESET_STOREY = 0x0c;
    /**
     * 17,发送命令-查询所有层参数
     */
    protected static final byte OP_COMMAND_QUERY_ALL_STOREY = 0x0d;
    /**
     * 18,发送命令-设置单排电机
     */
    protected static final byte OP_COMMAND_SET_SINGLE_STOREY = 0x0e;
    /**
     * 19,发送命令-自动读取电机运行
     */
    protected static final byte OP_COMMAND_AUTO_QUERY_STOREY = 0x1e;
    /**
     * 19,发送命令-自动读取列
     */
    protected static final byte OP_COMMAND_AUTO_QUERY_COLUMN = 0x2e;
    /**
     * 1a,发送命令-亮度
     */
    protected static final byte OP_COMMAND_LIGHT_BRIGHTNESS = 0x02;
    /**
     * MCS006 22 32M 31M
     * 扩展代码
     */
    protected static final byte OP_COMMAND_EXTRA = 0x22;
    /**
     * 1a,查看体道机状态
     */
    protected static final byte OP_COMMAND_EXTRA_QUERY_LIFT_STATE = 0x00;
    /**
     * 1a,仓门复位
     */
    protected static final byte OP_COMMAND_EXTRA_RESET_LIFT = 0x01;
    /**
     * 1a,查看仓内状态
     */
    protected static final byte OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_WAREHOUSE = 0x02;
    /**
     * 仓门指令
     */
    protected static final byte OP_COMMAND_S2_EXTRA = (byte) 0xf8;
    /**
     * 取货隔板门
     */
    protected static final byte OP_COMMAND_S2_EXTRA_PICKUP_PARTITION = 0x01;
    /**
     * 取货仓门
     */
    protected static final byte OP_COMMAND_S2_EXTRA_TAKE_THE_WAREHOUSE_DOOR = 0x02;
    /**
     * 保温门
     */
    protected static final byte OP_COMMAND_S2_EXTRA_THERMAL_INSULATING_DOOR = 0x03;
    /**
     * 升降平台
     */
    protected static final byte OP_COMMAND_S2_EXTRA_LIFTING_PLATFORM_CONTROL = 0x04;
    /**
     * 传送带
     */
    protected static final byte OP_COMMAND_S2_EXTRA_CONTROL_THE_CONVEYOR_BELT = 0x05;
    /**
     * 出货拆分
     */
    protected static final byte OP_COMMAND_DELIVERY_STEP_EXTRA = (byte) 0xf1;
    /**
     * Equals OP_COMMAND_LEFT_XY_DELIVERY (0x31), and the next two equal the XY confirm and report
     * opcodes, so the opcode byte by itself does not show which of the two families a frame
     * belongs to.
     */
    protected static final byte OP_COMMAND_DELIVERY_STEP_DELIVER = 0x31;
    /**
     * 0x31 + 5, the confirm step shared with the XY family.
     */
    protected static final byte OP_COMMAND_DELIVERY_STEP_CONFIRM_DELIVERY = 0x36;
    /**
     * 0x31 + 3, the report step shared with the XY family.
     */
    protected static final byte OP_COMMAND_DELIVERY_STEP_DELIVERY_REPORT = 0x34;
    /**
     * 加热方式
     * 测试模式
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_TEST = 0x01;
    /**
     * 直接从下格i移动到取货口
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_TAKE_GOODS_TO_OUTSIDE = 0x02;
    /**
     * 从下格移动到上层微波炉
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_TAKE_GOODS_TO_TOP_MICROWAVE = 0x03;
    /**
     * 从下格移动到下层微波炉
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_TAKE_GOODS_TO_BOTTOM_MICROWAVE = 0x04;
    /**
     * 上层微波炉直接取货口
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_FROM_TOP_MICROWAVE_TO_OUTSIDE = 0x05;
    /**
     * 下层微波炉到都货口
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_FROM_BOTTOM_MICROWAVE_TO_OUTSIDE = 0x06;
    /**
     * 加热完成，送出
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_SEND_OUT = 0x07;
    /**
     * 完成其他地区加热送出
     */
    public static final byte DELIVERY_STEP_HEATING_MODE_OTHER_LOCATION_SEND_OUT = 0x08;
    /**
     * 百货模式：送到升降平台
     */
    public static final byte DELIVERY_STEP_DEPARTMENT_MODE_TAKE_TO_PLATFORM = (byte) 0xb1;
    /**
     * 百货模式：从升降平台送到取货口
     */
    public static final byte DELIVERY_STEP_DEPARTMENT_MODE_FROM_PLATFORM_TO_OUTSIDE = (byte) 0xb2;
    /**
     * 体道号控制扩展；
     * 取值范围：0~6
     */
    protected static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA = 0x1f;
    /**
     * 返回数据
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_OPT_QUERY = 0x00;
    /**
     * 更新隔板高度
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_OPT_UPDATE = 0x01;
    /**
     * 最高限制
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_MAX_HEIGHT = 0x01;
    /**
     * 出货口高度
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_DELIVERY_LOCATION = 0x02;
    /**
     * 上层送入加热
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_TOP_MICROWAVE_OVEN = 0x03;
    /**
     * 上层加热完成
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_TOP_MICROWAVE_OVEN = 0x04;
    /**
     * 下层加热位置
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_BOTTOM_MICROWAVE_OVEN = 0x05;
    /**
     * 下层加热完成
     */
    public static final byte OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_BOTTOM_MICROWAVE_OVEN = 0x06;
    /**
     * 升降平台单片机控制扩展
     */
    protected static final byte OP_COMMAND_LIFT_UNITS_EXTRA = (byte) 0xf8;
    /**
     * 传感器信息
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR = 0x00;
    /**
     * 传感器信息 - 红外条
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR_INFRARED = 0x01;
    /**
     * 传感器信息 - 门
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR_DOORS = 0x02;
    /**
     * 取货口
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_PICKUP_DOOR = 0x02;
    /**
     * 取货口：关闭
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_PICKUP_DOOR_CLOSE = 0x00;
    /**
     * 取货口: 打开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_PICKUP_DOOR_OPEN = 0x01;
    /**
     * 保温隔板
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_INSULATION_DOOR = 0x03;
    /**
     * 保温隔板；关闭
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_INSULATION_DOOR_CLOSE = 0x00;
    /**
     * 保温隔板；打开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_INSULATION_DOOR_OPEN = 0x01;
    /**
     * 升降平台位置；
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_LOCATION = 0x04;
    /**
     * 升降平台复位
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_RESET = 0x00;
    /**
     * 升降平台位置； 达到送货位置
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_TO_DELIVER_LOCATION = 0x01;
    /**
     * 传送带控制
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_CONVEYOR_BELT = 0x05;
    /**
     * 传送带控制；顺时针传送
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_CONVEYOR_BELT_TRANSMIT = 0x00;
    /**
     * 传送带控制；逆时针传送
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_CONVEYOR_BELT_REVERSE_TRANSMIT = 0x01;
    /**
     * 下层推手
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_PUTTER = 0x06;
    /**
     * 下层推手；复位
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_PUTTER_RESET = 0x00;
    /**
     * 下层推手；推
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_PUTTER_PUSH = 0x01;
    /**
     * 下层微波炉门
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_SIDE_DOOR = 0x07;
    /**
     * 下层微波炉门；关闭
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_SIDE_DOOR_CLOSE = 0x00;
    /**
     * 下层微波炉门；打开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_SIDE_DOOR_OPEN = 0x01;
    /**
     * 下层微波炉平移
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_MOVE = 0x08;
    /**
     * 下层微波炉平移；打开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_MOVE_OPEN = 0x00;
    /**
     * 下层微波炉平移；关闭
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_MOVE_CLOSE = 0x01;
    /**
     * 上层推手
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_PUTTER = 0x09;
    /**
     * 上层推手；复位
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_PUTTER_RESET = 0x00;
    /**
     * 上层推手；推
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_PUTTER_PUSH = 0x01;
    /**
     * 上层微波炉门
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_SIDE_DOOR = 0x0A;
    /**
     * 上层微波炉门；关闭
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_SIDE_DOOR_CLOSE = 0x00;
    /**
     * 上层微波炉门；打开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_SIDE_DOOR_OPEN = 0x01;
    /**
     * 上层微波炉平移
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_MOVE = 0x0b;
    /**
     * 上层微波炉平移；打开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_MOVE_OPEN = 0x00;
    /**
     * 上层微波炉平移；关闭
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_MOVE_CLOSE = 0x01;
    /**
     * 升降平台推手
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_CAR_PUTTER = 0x0d;
    /**
     * 升降平台推手：复位
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_CAR_PUTTER_RESET = 0x00;
    /**
     * 升降平台推手：推
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_CAR_PUTTER_PUSH = 0x01;
    /**
     * 上层微波炉加热
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_HEATING = 0x10;
    /**
     * 上层微波炉加热: 停止加热
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_HEATING_CLOSE = 0x00;
    /**
     * 上层微波炉加热: 开始加热
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_HEATING_OPEN = 0x01;
    /**
     * 下层微波炉加热
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_HEATING = 0x11;
    /**
     * 下层微波炉加热: 停止加热
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_HEATING_CLOSE = 0x00;
    /**
     * 下层微波炉加热: 开始加热
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_HEATING_OPEN = 0x01;
    /**
     * 升降平台快速复位
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_FAST_RESTORE = 0x12;
    /**
     * 操作：关
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_OPERATION_CLOSE = 0x00;
    /**
     * 操作：开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_OPERATION_OPEN = 0x01;
    /**
     * 推手：复位
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_PUTTER_RESET = 0x00;
    /**
     * 推手操作 ： 推
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_PUTTER_PUSH = 0x01;
    /**
     * 微波炉移动: 打开
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_MICROWAVE_BOX_MOVE_OPEN = 0x00;
    /**
     * 微波炉移动: 关闭
     */
    public static final byte OP_COMMAND_LIFT_UNITS_EXTRA_MICROWAVE_BOX_MOVE_CLOSE = 0x01;
    /**
     * 温控
     */
    protected static final byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL = 0x23;
    /**
     * 温控控制：设置参数
     */
    protected static final byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS = 0x01;
    /**
     * 温控控制：获取参数
     */
    protected static final byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS = 0x00;
    /**
     * 温控控制：读温控地址
     */
    protected static final byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE = 0x02;
    /**
     * 温控控制：打开/关闭制冷
     */
    protected static final byte OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_ON_OFF = 0x03;
    /**
     * 关闭
     */
    public static final byte TEMPERATURE_CONTROL_SHUTDOWN = 0x00;
    /**
     * 开启
     */
    public static final byte TEMPERATURE_CONTROL_STARTING_UP = 0x01;
    /**
     * 查询
     */
    public static final byte TEMPERATURE_CONTROL_QUERY = 0x02;


    /**
     * 补货开始
     */
    protected static final byte OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_START = (byte) (0xb1);
    /**
     * 补货结束
     */
    protected static final byte OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_END = (byte) (0xb2);

    /**
     * 远程升级
     */
    protected static final byte OP_COMMAND_UPGRADE = 0x03;
    /**
     * 弹簧机
     */
    public static final int AISLE_TYPE_SPRING = 1;
    /**
     * 格子机
     */
    public static final int AISLE_TYPE_GRID = 2;
    /**
     * 升降机弹簧
     */
    public static final int AISLE_TYPE_LIFT_SPRING = 3;
    /**
     * 升降机轨道机
     */
    public static final int AISLE_TYPE_LIFT_TRACK = 4;
    /**
     * 轨道机
     */
    public static final int AISLE_TYPE_TRACK = 5;
    /**
     * 轨道机低压实验版
     */
    public static final int AISLE_TYPE_LIFT_NO_PRESSURE_TRACK = 6;
    /**
     * XY轴弹簧
     */
    public static final int AISLE_TYPE_LIFT_XY_SPRING = 7;
    /**
     * XY轴轨道
     */
    public static final int AISLE_TYPE_LIFT_XY_TRACK = 8;
    /**
     * XY轴轨道低压
     */
    public static final int AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK = 9;
    /**
     * 机器类型：商品即饮机：
     */
    public static final int AISLE_TYPE_INSTANT_DRINK = 13;
    /**
     * 百货店：
     * 弹簧机
     */
    public static final int AISLE_TYPE_DEPARTMANT_STORE_SPRING = 14;
    /**
     * 轨道机
     */
    public static final int AISLE_TYPE_DEPARTMANT_STORE_TRACK = 15;
    /**
     * 低压轨道机
     */
    public static final int AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK = 16;
    /**
     * 鲜食设备
     * 鲜食弹簧机
     */
    public static final int AISLE_TYPE_FRESH_EATING_SPRING = 17;
    /**
     * 鲜食轨道机
     */
    public static final int AISLE_TYPE_FRESH_EATING_TRACK = 18;
    /**
     * 鲜食低压轨道机
     */
    public static final int AISLE_TYPE_FRESH_EATING_NO_PRESSURE_TRACK = 19;
    /**
     * 步进
     */
    public static final int AISLE_TYPE_MICRO_STEP_MOTOR = 20;
    /**
     * 升降低压按键控制1
     */
    public static final int AISLE_TYPE_LIFT_SENSITIVITY_NO_PRESSURE_TRACK = 21;
    /**
     * The highest aisle type, 22. Aisle type numbers run 1 to 9 and 13 to 22, leaving 10 to 12
     * unassigned. Types 7, 8, 21 and 22 appear in none of the int arrays below, so a membership
     * test against MACHINE_AISLE_TYPE_ARRAYS returns false for this value.
     */
    public static final int AISLE_TYPE_LIFT_TEST_NO_PRESSURE_TRACK = 22;
    /**
     * 查询机器代码
     */
    public static final int OP_MACHINE_QUERY = 0x01;
    /**
     * 出货
     */
    public static final int OP_DELIVER = 0x02;
    /**
     * 亮度
     */
    public static final int OP_LIGHT_BRIGHTNESS = 0x03;
    /**
     * 开门
     * 升降机打开排门
     */
    public static final int OP_LIFT_OPEN_DOOR = 0x04;
    /**
     * 查看电机状态
     * 升降机查看电机状态
     */
    public static final int OP_QUERY_LIFT_STATE = 0x05;
    /**
     * 电机复位
     * 升降机电机复位
     */
    public static final int OP_LIFT_RESET = 0x06;
    /**
     * 查看仓门
     * 升降机查看仓门状态
     */
    public static final int OP_WAREHOUSE_STATUS = 0x07;
    /**
     * 出货拆分
     */
    public static final int OP_DELIVER_STEP = 0x08;
    /**
     * 查询所有隔板高度
     */
    public static final int OP_LIFT_STORY_HEIGHT_QUERY = 0x28;
    /**
     * 设置所有隔板高度
     */
    public static final int OP_LIFT_STORY_HEIGHT_SETTING_ALL = 0x29;
    /**
     * 设置单个隔板高度
     */
    public static final int OP_LIFT_STORY_HEIGHT_SETTING_SINGLE = 0x2a;
    /**
     * 隔板复位
     */
    public static final int OP_LIFT_STORY_HEIGHT_RESET = 0x2b;
    /**
     * 读取隔板参数
     */
    public static final int OP_LIFT_AUTO_QUEYR_ALL_STORY_HEIGHT = 0x2c;
    /**
     * 读取隔板参数:轨道机：更新参数
     */
    public static final int OP_LIFT_XY_AUTO_QUEYR_ALL_STORY_HEIGHT = 45;
    /**
     * 46 is 0x2e. The decimal literals continue the hex run 0x28 to 0x2c and 45 (0x2d) without a
     * gap; 47 to 49 are unassigned among these operation codes, and the run resumes at 50.
     */
    public static final int OP_LIFT_XY_AUTO_QUEYR_COLUMN = 46;
    /**
     * 50 is 0x32, so the three XY story-height codes are 0x32, 0x33 and 0x34.
     */
    public static final int OP_LIFT_XY_STORY_HEIGHT_QUERY = 50;
    /**
     * Operation codes are ints numbered apart from the wire opcodes: OP_DELIVER is 0x02 while the
     * byte OP_COMMAND_DELIVERY is 0x01, so one cannot stand in for the other.
     */
    public static final int OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_QUERY = 51;
    /**
     * 52 is 0x34, which only coincides with the byte COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT; the
     * two belong to different tables.
     */
    public static final int OP_LIFT_XY_STORY_HEIGHT_AND_COORD_SINGLE_SETTING = 52;
    /**
     * 查看温控
     */
    public static final int OP_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS = 0x65;
    /**
     * 备注：设置参数成功
     */
    public static final int OP_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS = 0x66;
    /**
     * 备注：请求参数
     */
    public static final int OP_EXTRA_TEMPERATURE_CONTROL_REQUEST_SETTING_PARAMS = 0x67;
    /**
     * 查询地址
     */
    public static final int OP_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE = 0x68;
    /**
     * 温控地址上/下电控制
     */
    public static final int OP_EXTRA_TEMPERATURE_CONTROL_ON_OFF = 0x69;

    /**
     * 控制升降平台单片机
     */
    public static final int OP_EXTRA_CONTROL_LIFT_MAX_HEIGHT = 0x96;
    /**
     * 0x97 = 0x95 + OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_DELIVERY_LOCATION (0x02). Each code from
     * 0x96 to 0x9b equals 0x95 plus the lift-move unit byte of the same name, 0x01 to 0x06.
     */
    public static final int OP_EXTRA_CONTROL_LIFT_DELIVERY_LOCATION = 0x97;
    /**
     * 0x98 = 0x95 + 0x03, the SEND_TOP_MICROWAVE_OVEN unit byte.
     */
    public static final int OP_EXTRA_CONTROL_LIFT_SEND_TOP_MICROWAVE_OVEN = 0x98;
    /**
     * 0x99 = 0x95 + 0x04, the TAKE_TOP_MICROWAVE_OVEN unit byte.
     */
    public static final int OP_EXTRA_CONTROL_LIFT_TAKE_TOP_MICROWAVE_OVEN = 0x99;
    /**
     * 0x9a = 0x95 + 0x05, the SEND_BOTTOM_MICROWAVE_OVEN unit byte, 154 in decimal.
     */
    public static final int OP_EXTRA_CONTROL_LIFT_SEND_BOTTOM_MICROWAVE_OVEN = 0x9a;
    /**
     * 0x9b = 0x95 + 0x06, the TAKE_BOTTOM_MICROWAVE_OVEN unit byte and the top of the run at 155.
     */
    public static final int OP_EXTRA_CONTROL_LIFT_TAKE_BOTTOM_MICROWAVE_OVEN = 0x9b;

    /**
     * 升降平台单片机控制扩展: 控制取货隔板
     */
    public static final int OP_EXTRA_CONTROL_PICKUP_PARTITION = 0xc9;
    /**
     * 升降平台单片机控制扩展: 控制取货仓门
     */
    public static final int OP_EXTRA_CONTROL_TAKE_THE_WAREHOUSE_DOOR = 0xca;
    /**
     * 升降平台单片机控制扩展: 控制保温门
     */
    public static final int OP_EXTRA_CONTROL_THERMAL_INSULATING_DOOR = 0xcb;
    /**
     * 升降平台单片机控制扩展: 控制平台
     */
    public static final int OP_EXTRA_CONTROL_LIFTING_PLATFORM = 0xcc;
    /**
     * 升降平台单片机控制扩展: 控制传送带
     */
    public static final int OP_EXTRA_CONTROL_THE_CONVEYOR_BELT = 0xcd;

    /***************************************/
    /**
     * 传感器信息
     */
    public static final int OP_EXTRA_CONTROL_LIFT_SENSOR_INFRARED = 0xc8;
    /**
     * 取货隔板门
     */
    public static final int OP_EXTRA_CONTROL_LIFT_PICKUP_PARTITION_DOOR = 0xc9;
    /**
     * 取货口
     */
    public static final int OP_EXTRA_CONTROL_LIFT_PICKUP_DOOR = 0xca;

    /**
     * 保温隔板
     */
    public static final int OP_EXTRA_CONTROL_LIFT_INSULATION_DOOR = 0xcb;
    /**
     * 升降平台位置； 达到送货位置
     */
    public static final int OP_EXTRA_CONTROL_LIFT_PLATFORM_LOCATION = 0xcc;
    /**
     * 传送带控制
     */
    public static final int OP_EXTRA_CONTROL_LIFT_CONVEYOR_BELT = 0xcd;
    /**
     * 下层推手
     */
    public static final int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_PUTTER = 0xce;
    /**
     * 下层微波炉门
     */
    public static final int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_SIDE_DOOR = 0xcf;
    /**
     * 下层微波炉平移
     */
    public static final int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_MOVE = 0xd0;
    /**
     * 上层推手
     */
    public static final int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_PUTTER = 0xd1;
    /**
     * 上层微波炉门
     */
    public static final int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_SIDE_DOOR = 0xd2;
    /**
     * 上层微波炉平移
     */
    public static final int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_MOVE = 0xd3;
    /**
     * 升降平台推手
     */
    public static final int OP_EXTRA_CONTROL_LIFT_CAR_PUTTER = 0xd5;
    /**
     * 上层微波炉加热
     */
    public static final int OP_EXTRA_CONTROL_LIFT_TOP_MICROWAVE_HEATING = 0xd8;
    /**
     * 下层微波炉加热
     */
    public static final int OP_EXTRA_CONTROL_LIFT_BOTTOM_MICROWAVE_HEATING = 0xd9;
    /**
     * 升降平台快速复位
     */
    public static final int OP_EXTRA_CONTROL_LIFT_PLATFORM_FEST_RESTORE = 0xda;
    /**
     * 错误信息
     */
    public static final int OP_ERROR = 0x64;
    /**
     * 补货
     * 发送物料编码
     */
    public static final int OP_MICRO_STEP_MOTOR_REPLENISH_SEND = 0x3d;
    /**
     * 补货
     * 返回物料编码
     */
    public static final int OP_MICRO_STEP_MOTOR_REPLENISH_FEEDBACK = 0x3e;
    /**
     * 补货已完成
     */
    public static final int OP_MICRO_STEP_MOTOR_REPLENISH_END = 0x3f;
    /**
     * 0x40 is 64 and closes the run 0x3d to 0x40 of replenish codes; it is distinct from OP_ERROR,
     * which is 0x64 or 100.
     */
    public static final int OP_MICRO_STEP_MOTOR_REPLENISH_FINISH = 0x40;
    /**
     * 升降机弹簧
     */
    protected static final byte LIFT_REAL_TYPE_SPRING = 0x01;
    /**
     * 升降机轨道
     */
    protected static final byte LIFT_REAL_TYPE_TRACK = 0x02;
    /**
     * XY弹簧
     */
    protected static final byte LIFT_XY_REAL_TYPE_SPRING = 0x03;
    /**
     * XY轨道
     */
    protected static final byte LIFT_XY_REAL_TYPE_TRACK = 0x11;
    /**
     * XY轨道 低压电
     */
    protected static final byte LIFT_XY_REAL_TYPE_NO_PRESSURE_TRACK = 0x11;
    /**
     * 轨道机低压版本
     */
    protected static final byte LIFT_REALTYPE_NO_PRESSURE_TRACK = 0x06;
    /**
     * 升降低压按键控制1
     */
    protected static final byte LIFT_REALTYPE_SENSITIVITY_NO_PRESSURE_TRACK = 0x08;

    /**
     * 百货即饮机
     */
    protected static final byte REAL_TYPE_INSTANT_DRINK = 0x01;

    /**
     * 默认错误类型
     */
    protected static final byte AISLE_TYPE_ERROR = (byte) 0xFF;

    /**
     * 商品机器类型
     */
    public static final int[] MACHINE_AISLE_TYPE_ARRAYS = new int[]{
            AISLE_TYPE_SPRING, AISLE_TYPE_GRID, AISLE_TYPE_LIFT_SPRING,
            AISLE_TYPE_LIFT_TRACK, AISLE_TYPE_TRACK, AISLE_TYPE_LIFT_NO_PRESSURE_TRACK, AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK,
            AISLE_TYPE_INSTANT_DRINK, AISLE_TYPE_DEPARTMANT_STORE_SPRING, AISLE_TYPE_DEPARTMANT_STORE_TRACK,
            AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK, AISLE_TYPE_FRESH_EATING_SPRING, AISLE_TYPE_FRESH_EATING_TRACK,
            AISLE_TYPE_FRESH_EATING_NO_PRESSURE_TRACK, AISLE_TYPE_MICRO_STEP_MOTOR
    };
    /**
     * 出货成功或者失败返回的数据包长度为0的机器类型
     */
    public static final int[] HAS_DATA_PACKET_OLD = new int[]{
            AISLE_TYPE_LIFT_SPRING, AISLE_TYPE_LIFT_TRACK, AISLE_TYPE_LIFT_NO_PRESSURE_TRACK,
            AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK, AISLE_TYPE_INSTANT_DRINK, AISLE_TYPE_DEPARTMANT_STORE_SPRING,
            AISLE_TYPE_DEPARTMANT_STORE_TRACK, AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK,
            AISLE_TYPE_FRESH_EATING_SPRING, AISLE_TYPE_FRESH_EATING_TRACK, AISLE_TYPE_FRESH_EATING_NO_PRESSURE_TRACK
    };
    /**
     * 出货成功或者失败返回的数据包长度为0的机器类型
     * 回返的数据包长度为1
     * 36位数据
     */
    public static final int[] MACHINE_AISLE_TYPE_LEFT_ARRAYS = new int[]{AISLE_TYPE_LIFT_SPRING, AISLE_TYPE_LIFT_TRACK, AISLE_TYPE_LIFT_NO_PRESSURE_TRACK};

    /**
     * 出货成功或者失败
     * 回返的数据包长度为3
     * 36位数据
     * MCS003 05
     * 其中第一位和第三位是商品的出货状态，第二位是暂时不用
     * 地20个字节是机器的名称，全部是0x00
     */
    protected static final int[] MACHINE_AISLE_TYPE_LEFT_XY_ARRAYS = new int[]{AISLE_TYPE_LIFT_XY_NO_PRESSURE_TRACK};

    /**
     * 机器类型
     */
    public static final int MACHINE_TYPE_GENERAL = 0xE0;
    /**
     * 0xE0 + 1 = 0xE1, or 225. These machine types are offsets from MACHINE_TYPE_GENERAL, so
     * changing GENERAL shifts every derived value, and the compiler folds each sum into a
     * constant.
     */
    public static final int MACHINE_TYPE_LIFT = MACHINE_TYPE_GENERAL + 1;
    /**
     * 0xE0 + 2 = 226 (0xE2).
     */
    public static final int MACHINE_TYPE_GRID = MACHINE_TYPE_GENERAL + 2;
    /**
     * 0xE0 + 3 = 227 (0xE3).
     */
    public static final int MACHINE_TYPE_LIFT_XY = MACHINE_TYPE_GENERAL + 3;
    /**
     * Deprecation makes the compiler warn where the field is used, but the value 228 (0xE4) stays
     * defined and distinct from the other machine types.
     */
    @Deprecated
    public static final int MACHINE_TYPE_INSTANT_DRINKS = MACHINE_TYPE_GENERAL + 4;
    /**
     * 0xE0 + 5 = 229 (0xE5), directly after the deprecated 228.
     */
    public static final int MACHINE_TYPE_DEPARTMANT_STORE = MACHINE_TYPE_GENERAL + 5;
    /**
     * Deprecated like INSTANT_DRINKS; its value is 0xE6, or 230.
     */
    @Deprecated
    public static final int MACHINE_TYPE_FRESH_EATING = MACHINE_TYPE_GENERAL + 6;
    /**
     * 0xE0 + 7 = 231 (0xE7).
     */
    public static final int MACHINE_TYPE_ROBOTIC = MACHINE_TYPE_GENERAL + 7;
    /**
     * 0xE0 + 10 = 234 (0xEA); 232 and 233 are not assigned among these machine types.
     */
    public static final int MACHINE_TYPE_MEDICINE_MACHINE = MACHINE_TYPE_GENERAL + 10;
    /**
     * Written as a decimal literal rather than an offset: 196 is 0xC4, below MACHINE_TYPE_GENERAL,
     * so a test of the form type >= MACHINE_TYPE_GENERAL excludes it.
     */
    public static final int MACHINE_TYPE_MINI_HEATING_MACHINE = 196;
    /**
     * 197 is 0xC5, one above the mini heating type and likewise outside the 0xE0-based run.
     */
    public static final int MACHINE_TYPE_MINI_DEPARTMENT_MACHINE = 197;
    /**
     * 255, above every other machine type (the largest is 234). Every machine type fits an
     * unsigned byte but is negative as a signed byte, for example (byte) 0xE1 is -31, so a byte
     * read from a frame must be masked with 0xFF before it is compared with these ints. The byte
     * AISLE_TYPE_ERROR is -1 unmasked and 255 masked.
     */
    public static final int MACHINE_TYPE_ALL = 0xFF;

    /**
     * mcuid 的长度
     */
    protected static final int MCUID_LENGTH = 12;

    /**
     * 机器原来的查询命令的长度
     */
    public static final int MACHINE_QUERY_COMMAND_ORIGINAL_LENGTH = 14;
    /**
     * 机器变异后的机器的查询命令的长度
     */
    public static final int MACHINE_QUERY_COMMAND_MUTATION_LENGTH = 20;

}
