/*
 * Notifications the manager sends about balance changes, accepted or rejected money, payment
 * completion and refund outcome.
 */
package com.solrovik.pmod.cash;

public interface TransactionListener {

    void receivedMoneyFinish();
    void refuseToAcceptTheMoney(int rejectionType, double rejectionMoney);
    void acceptTheMoneySuccess(int type, double money);
    void userMoneyChange(double userMoenyAmount);
    void executeRefundFail();
    void executeRefundSuccess();
    void clearMoneyEven(double usedMoney);
}
