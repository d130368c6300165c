/*
 * Policy the manager consults for incoming money, refunds and whether to open intake;
 * setAccountant links it back to the manager.
 */
package com.solrovik.pmod.cash;

/**
 * 销售策略
 * 提供收款策略及退款策略
 */
public interface ISellingStrategy {
    void receivingMoney(IReceiverDevice currentDevice, double money);
    void executionOfRefund(double amount);
    void refundMoneyFinish(double amount);
    void transactionFinish(); //本次交易完成

    boolean isCanOpenReceived(); //是否可以开启收款模式

    void setAccountant(CashDevicesManager accountant);
}
