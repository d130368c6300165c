/*
 * Payment strategy that CashDevicesManager drives, and setAccountant must run first because every
 * method except isCanOpenReceived reads the stored manager. It accepts every bill, signals
 * completion once the user amount reaches the price, refunds change without a check, and clears
 * the amount when the transaction finishes.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;

/**
 * 收款策略【清完找零】
 */
public class ClearBalanceSellingStrategy implements ISellingStrategy {

    private CashDevicesManager accountant;

    @Override
    public void setAccountant(CashDevicesManager accountant) {
        this.accountant = accountant;
    }

    @Override
    public void receivingMoney(IReceiverDevice device, double money) {
        device.receiveMoney();
    }

    public void receivedMoney(int maxCanReceivedMoney) {
        // With a price of 0 no completion is signalled, and the int parameter is never read.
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

    @Override
    public void transactionFinish() {
        accountant.clearAmount();
    }

    @Override
    public boolean isCanOpenReceived() {
        return true;
    }
}
