/*
 * Contract for a device that takes money: the manager opens and closes intake with startReceive
 * and stopReceive, and the device reports each payment through its ReceiveEvenListener.
 */
package com.solrovik.pmod.cash;

import com.solrovik.pmod.IDevices;

/**
 * 收款设备
 */
public interface IReceiverDevice extends IDevices {

    public static int REJECTION_TYPE_NON_ACCEPTANCE_TYPE=1; //不被接受的类型
    public static int REJECTION_TYPE_UNABLE_TO_CHANGE=2; //无法找零
    public static int REJECTION_TYPE_NOT_REICEVE_MONEY=3; //不接受金额

    //打开继续接收模式
    void startReceive();

    //进入禁止接收模式
    void stopReceive();

    //拒收金额
    void rejectionMoney(int rejectionType, double amount);

    //手动接收金额
    void receiveMoney();

    //设置收款设备回调
    void setReceiveEvenListener(ReceiveEvenListener listener);

    //获取收款金额
    double getCashTheAmount();
}
