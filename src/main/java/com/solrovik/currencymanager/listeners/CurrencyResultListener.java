/*
 * Callbacks for payment progress, change and refund outcomes and partial-payout failures;
 * AccountantManager delivers them on the main thread.
 */
package com.solrovik.currencymanager.listeners;

import com.solrovik.currencymanager.roles.Action;

public interface CurrencyResultListener {

    void onReceiptResult(boolean isFinish, int currentMoney);

    void onDispenserResult(Action action, boolean outAll, int money, boolean drained);

    void onCoinDispenserFail(int amount, int actual, int unsupported);

    void onRefundResult(Action action, boolean outAll, int money, boolean drained);

    void onBillRefundFail(int amount, int actual, int unsupported);
}
