/*
 * Callbacks a receiver raises for one payment: receivingMoney when money arrives, then success,
 * rejection or failure as the outcome.
 */
package com.solrovik.pmod.cash;

public interface ReceiveEvenListener {
    //接收金额
    void receivingMoney(IReceiverDevice device, double money);
    //成功接受
    void receivedMoneySuccess(IReceiverDevice device, int moneyType, double payedMoney);
    //拒收了金额
    void rejectionMoney(IReceiverDevice device, int reason, double money);
    //接收失败
    void receivedMoneyFail(IReceiverDevice device, double failMoney);

}
