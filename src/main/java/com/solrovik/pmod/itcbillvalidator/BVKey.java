/*
 * Protocol constants for the bill recycler serial link, used by BVPacketFactory to build outgoing
 * packets and by BVPacketUtils to parse replies. A packet is five header bytes, then the data,
 * then a trailing XOR check byte. In the header, address bytes sit at positions 0 and 2, the data
 * length at 1, the sequence at 3 and the command at 4. So MIN_PACKET_LENGTH 6 is a packet with no
 * data, and n data bytes give 6 + n. Outgoing packets carry BILL_RECYCLER_ADDRESS at byte 0 and
 * CONTROLLER_ADDRESS at byte 2, and replies are recognised by the reverse order.
 */
package com.solrovik.pmod.itcbillvalidator;

/**
 * 常量接口
 */
public interface BVKey {
    /**
     * 数据包的最小长度
     */
    int MIN_PACKET_LENGTH = 6;

    /**
     * 纸币循环器的地址
     */
    public static final byte BILL_RECYCLER_ADDRESS = 0x03;
    /**
     * 控制器（主机）的地址
     */
    public static final byte CONTROLLER_ADDRESS = 0x01;
    /*
     * Reply Command Codes
     */
    public static final byte REPLY_COMMAND = 0x00;                     // 默认的数据
    /**
     * isACK and isACKOrNAK compare this with byte 4 of a reply. It has the same value 0x01 as
     * CONTROLLER_ADDRESS, but the two are only ever compared at different byte positions.
     */
    public static final byte ACK_MESSAGE = 0x01;                       // 设备以ACK消息回应包,表示正常
    /**
     * Only isACKOrNAK tests this value, so for a NAK reply isACK returns false while isACKOrNAK
     * returns true.
     */
    public static final byte NAK_MESSAGE = 0x02;                       // 设备以NAK消息回应包,表示异常

    /**
     * itc协议对应常量
     */
    // 重置命令
    public static final byte RESET = (byte) 0x0A;
    // 请求制造商名称
    public static final byte REQUEST_MANUFACTURER_CODE = (byte) 0x0B;
    // 请求序列号
    public static final byte REQUEST_SERIAL_NUMBER = (byte) 0x0C;
    // 请求产品编号
    public static final byte REQUEST_PRODUCT_CODE = (byte) 0x0D;
    // 请求国家代码
    public static final byte REQUEST_COUNTRY_CODE = (byte) 0x0E;
    // 请求固件信息
    public static final byte REQUEST_FIRMWARE_INFORMATION = (byte) 0x0F;
    // 请求固件修改日期
    public static final byte REQUEST_MODIFICATION_DATE = (byte) 0x10;

    // ========================================================================================= //
    /**
     * 设置上锁参数 2个字节组成（目前用1个字节）  0 ：关闭  -1：打开
     */
    public static final byte SET_ESCROW_PARAMETER = (byte) 0x11;
    /**
     * 读取 锁定参数
     */
    public static final byte GET_ESCROW_PARAMETER = (byte) 0x12;
    /**
     * 获取小数位数
     */
    public static final byte GET_DECIMAL_PLACES = (byte) 0x13;
    /**
     * 读取钞票类型额度
     */
    public static final byte GET_BILL_TYPE_CREDIT = (byte) 0x14;
    /**
     * 定义接受钞票类型
     */
    public static final byte SET_BILL_TYPE_ENABLE_PARAMETER = (byte) 0x15;
    /**
     * 读取接受钞票类型
     */
    public static final byte GET_BILL_TYPE_ENABLE_PARAMETER = (byte) 0x16;
    /**
     * 定义回收钞票的类型
     */
    public static final byte SET_RECYCLING_BILL_TYPE = (byte) 0x17;
    /**
     * 读取回收钞票的类型
     */
    public static final byte GET_RECYCLING_BILL_TYPE = (byte) 0x18;

    // ========================================================================================= //

    /**
     * 轮询模式
     */
    public static final byte POLL_STATUS = (byte) 0x19;
    /**
     * 执行托住钞票设备处于释放时的操作（后面需要跟状态）
     */
    public static final byte DECISION_OF_ESCROW_ACTION = (byte) 0x1A;
    /**
     * 获取回收模块的钞票数量
     */
    public static final byte GET_THE_NUMBER_OF_RECYCLING_BILL = (byte) 0x1B;
    /**
     * 从回收模块出钞找零
     */
    public static final byte DISPENSE_THE_NUMBER_OF_BILLS = (byte) 0x1C;
    /**
     * 查看出钞的状态
     */
    public static final byte DISPENSE_MONITOR_STATUS = (byte) 0x1D;
    /**
     * 把一部分钞票从回收模块移到储藏钱箱
     */
    public static final byte TRANSFER_THE_NUMBER_OF_BILLS = (byte) 0x1E;
    /**
     * 把所有钞票从回收模块移到储藏钱箱
     */
    public static final byte TRANSFER_ALL_OF_BILLS = (byte) 0x1F;
    /**
     * 查看钞票传输模块移动的状态
     */
    public static final byte TRANSFER_MONITOR_STATUS = (byte) 0x20;
    /**
     * 设定回收模块的容量
     */
    public static final byte SET_RECYCLING_MODULE_CAPACITY = (byte) 0x21;
    /**
     * 获取回收模块的容量
     */
    public static final byte GET_RECYCLING_MODULE_CAPACITY = (byte) 0x22;
    /**
     * 定义面额数
     */
    public static final byte SET_THE_NUMBER_OF_RECYCLING_BILL = (byte) 0x23;


    /**
     * 上膛参数打开
     */
    public static final byte ESCROW_PARAMETER_ON = (byte) 0xFF;
    /**
     * 上膛参数关闭
     */
    public static final byte ESCROW_PARAMETER_OFF = (byte) 0x00;

    /**
     * 回收模块的容量最大值
     */
    public static final int MAX_RECYCLING_MODULE_CAPACITY = 30;
    /**
     * 退款步骤为空的标记
     */
    public static final int REFUNT_STEP_IS_NULL = 5001;
    // ========================================================================================= //

    //------货币码--------//

    // 马来西亚
    public static final String COUNTRY_CODE_MTY = "MYR";
}
