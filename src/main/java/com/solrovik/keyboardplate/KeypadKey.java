/*
 * Integer constants for the keypad protocol: board state codes, opcodes carried in the frame's
 * operation byte, frame head bytes, local result states, key codes and page indexes.
 * ControlKeypadManager compares decoded opcodes with these values and writes them into outgoing
 * frames, so changing a value here changes what goes over the serial line.
 */
package com.solrovik.keyboardplate;

public class KeypadKey {
	public static int STATE_INITING = 1;//正在初始化
	public static int STATE_INIT_FINISH = 2;//初始化结束
	public static int STATE_INIT_FAIL = 3;//初始化失败

	public static int STATE_RECEIVER_FINISH = 0x11;
	public static int STATE_RECEIVER_FAIL_UNABLE_TO_CHANGE = 0x12;
	public static int STATE_RECEIVER_STOP = 0x13;

	public static int STATE_DELIVING = 0x21;
	public static int STATE_DELIVER_SUCCESS = 0x22;
	public static int STATE_DELIVER_FAIL = 0x23;

	public static int STATE_REFUNING = 0x31;
	public static int STATE_REFUND_FAIL = 0x32;
	public static int STATE_REFUND_FINISH = 0x33;


	public static int STATE_AISLE_NORMAL = 0x01;
	public static int STATE_AISLE_NONENTITY = 0x02;
	public static int STATE_AISLE_NOFOUND_GOODS = 0x03;

    public static int OP_ANDROID_INIT_STATE = 0x80;//初始化控制板并发送系统状态
    public static int OP_AISLE_NUMBER = 0x81;//应用程序向控制板提交货道编号
    public static int OP_QUEYR_ANDROID_NUMBER = 0x82;//控制板向应用程序索取售货机编号
    public static int OP_SEND_RECEIVER_MONEY = 0x83;//应用程序向控制板提交纸币、硬币、温度
    public static int OP_SEND_STATE = 0x84;//应用程序向控制板控制内容
    public static int OP_REFUND = 0x85;//应用程序向控制板提交退款结果
    public static int OP_REFUND_FAIL = 0x86;//应用程序向控制板提交退钞结果
    public static int OP_QUERY_MACHINE_INFO = 0x07;
    public static int OP_REPLY_QUERY_MACHINE_INFO = 0x02;
    public static int UPGRADE = 0x03;

    public static int OP_SHOW_PAGE = 0x86;
    public static int OP_SEND_GOODS_DOUBLE_PRICE = 0x87;
    public static int OP_SEND_RECEIVER_DOUBLE_MONEY = 0x88;
    public static int OP_KEY_INFO = 0xA1;

    /**
     * Not a wire opcode in ControlKeypadManager, which uses it only as a posted message type for
     * the delayed connection check; it lies outside the byte range of the real opcodes.
     */
    public static int OP_CHECK_UPGRADE_CONNECT = 10001;

    /**
     * Every outgoing frame starts with these two bytes; replies start with the REPLY pair, which
     * BaseKeypad searches for.
     */
    public final static byte SEND_HEAD_FIRST = (byte) 0xFF; //发送包的头
    public final static byte SEND_HEAD_SECOND = (byte) 0xAA; //发送包的头
    protected final static byte REPLY_HEAD0_FIRST = (byte) 0xFF;
    protected final static byte REPLY_HEAD_SECOND_ONE = (byte) 0xEE;    //正常回包的头
    /**
     * Result states used in Result objects and listener calls, kept apart from the small board
     * state codes above.
     */
    public final static int STATE_SUCCESS = 1001;
    public final static int STATE_FAIL = 1002;
    public final static int KEY_CODE_BACK = 0xF1;//键码返回
    public final static int KEY_CODE_CONFIRM = 0xF2;//键码确定

    public final static int REPLY_REFUND_EXE = 1;//执行退款
    public final static int REPLY_REFUND_NOT_EXE = 2;//不执行退款
    /**
     * Page indexes passed to sendShowView; the connection test shows VIEW_NUMBER_WAITING.
     */
    public final static int VIEW_NUMBER_WAITING = 0;                   //欢迎使用
    public final static int VIEW_NUMBER_AILSE_INPUT = 1;                  //请输入货道编号
    public final static int VIEW_NUMBER_GOODS_BUY = 2;                    //是否购买XX货物
    public final static int VIEW_NUMBER_DELIVING = 3;                     //出货中
    public final static int VIEW_NUMBER_DELIVED_SUCCESS = 4;              //出货成功
    public final static int VIEW_NUMBER_REFUNDING = 5;                    //退币中
    public final static int VIEW_NUMBER_MACHINE_FAULT = 6;                //机器故障
    public final static int VIEW_NUMBER_DELIVED_FAIL = 7;                 //出货失败
    public final static int VIEW_NUMBER_NO_GOODS = 8;                     //该货道没有货
    public final static int VIEW_NUMBER_REJECTION_LACK_OF_CHANGE = 9;     //拒收请投入最小面值
    public final static int VIEW_NUMBER_REFUND_LACK_OF_CHANGE = 10;       //退币不足，请联系客服
    public final static int VIEW_NUMBER_CONTINUE_SHOPPING = 11;           //是否继续购物
    public final static int VIEW_NUMBER_AILSE_INPUT_SHOW_MONEY = 12;      //请输入货道编号 XXX（只显示货道比较小的金额）
    public final static int VIEW_NUMBER_CONTACT_CUSTOMER_SERVICE = 13;    //请联系客服
    public final static int VIEW_NUMBER_AISLE_TEST = 1;    //货道测试
    public final static int VIEW_NUMBER_AISLE_TEST_RESULT = 1;    //测试结果
}
