/*
 * Payment strategy that CashDevicesManager drives after setAccountant has stored it. Bills are
 * always accepted, and completion is signalled once the user amount reaches the price. Change is
 * paid only after the manager confirms it can be made; otherwise the refund is reported as failed.
 * The amount is cleared when the transaction finishes.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;

/**
 * 收款策略【全额退款】
 */
public class FullRefundSellingStrategy implements ISellingStrategy {

    private CashDevicesManager accountant;

    @Override
    public void setAccountant(CashDevicesManager accountant) {
        this.accountant = accountant;
    }

    @Override
    public void receivingMoney(IReceiverDevice device, double money) {
        device.receiveMoney();
    }

    public void receivedMoney(double totalChine) {
        if (accountant.getPrice() == 0.0) {
            return;
        }
        if (accountant.getUserAmount() >= accountant.getPrice()) {
            accountant.receivedMoneyFinish();
        }
    }

    @Override
    public void executionOfRefund(double changyeMoney) {
        //判断退款面额是否足够给零
        boolean enoughForRefund = accountant.isCanRefundFinish(changyeMoney);
        // The check comes before refundMoney, so a change amount the devices cannot make goes to
        // executeRefundFail instead of starting refundMoney.
        if (enoughForRefund) {
            accountant.refundMoney();
        } else {
            //找零失败
            accountant.executeRefundFail();
        }
    }

    @Override
    public void refundMoneyFinish(double balance) {
    }

    @Override
    public void transactionFinish() {
        accountant.clearAmount();
    }

    @Override
    public boolean isCanOpenReceived() {
        return true;
    }
}
