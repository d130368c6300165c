/*
 * Results a refunder reports after refundMoney: the amount paid, or an error with requested and
 * actually paid amounts.
 */
package com.solrovik.pmod.cash;

public interface RefundEvenListener {
    void refundSuccess(IRefunderDevice device, double realRefundAmount);
    void refundError(IRefunderDevice device, int errorCode, double needRefundAmount,double actualRefundAmount);
}
