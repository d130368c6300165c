/*
 * Contract for a device that pays money back; the manager sizes each share with calcRefundAmount
 * before calling refundMoney.
 */
package com.solrovik.pmod.cash;

import com.solrovik.pmod.IDevices;

/**
 * 退款设备
 */
public interface IRefunderDevice extends IDevices{

    //退款
    void refundMoney(double refundMoney);

    //查询设备实时金额
    double getBalance();

    //计算应该退款金额
    double calcRefundAmount(double moneyChangeAmount);

    void setRefundEvenListener(RefundEvenListener refundEvenListener);

    double getChangeTheAmount();

}
