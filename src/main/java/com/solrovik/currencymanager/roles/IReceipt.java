package com.solrovik.currencymanager.roles;

/**
 * 拥有收款功能的硬件需要实现此接口
 */
public interface IReceipt extends BaseMachineRole{

    /**
     * 接收纸币
     * @param value 纸币面值
     */
    void toReceiptMoney(int value);

    /**
     * 纸币收款失败的后续处理
     */
    void receiptMoneyFail();
}
