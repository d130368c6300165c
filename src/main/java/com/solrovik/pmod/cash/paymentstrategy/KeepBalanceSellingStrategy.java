/*
 * Payment strategy that CashDevicesManager drives after setAccountant has stored it. Every bill is
 * accepted, completion is signalled once the user amount reaches the price, and change is refunded
 * without a check.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;

/**
 * 收款策略【保留余款】
 */
public class KeepBalanceSellingStrategy implements ISellingStrategy {

    private CashDevicesManager accountant;

    @Override
    public void setAccountant(CashDevicesManager accountant) {
        this.accountant = accountant;
    }

    @Override
    public void receivingMoney(IReceiverDevice device, double money) {
        device.receiveMoney();
    }

    public void receivedMoney(double maxCanReceivedMoney) {
        if (accountant.getPrice() == 0.0) {
            return;
        }
        if (accountant.getUserAmount() >= accountant.getPrice()) {
            accountant.receivedMoneyFinish();
        }
    }

    @Override
    public void executionOfRefund(double changeMoney) {
        accountant.refundMoney();
    }

    @Override
    public void refundMoneyFinish(double balance) {
    }

    /**
     * Unlike the other strategies, this one does not call clearAmount, so the manager's amounts
     * are left as they are when a transaction finishes.
     */
    @Override
    public void transactionFinish() {
    }

    @Override
    public boolean isCanOpenReceived() {
        return true;
    }
}
