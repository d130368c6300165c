/*
 * Refund result callbacks carrying the refunding device and amounts; refundError also gets an
 * error code.
 */
package com.solrovik.pmod.mdb.listener;

import com.solrovik.pmod.cash.IRefunderDevice;

public interface MDBMoneyListner {
    void refundSuccess(IRefunderDevice refunderDevice, double thisRefund);

    void refundError(IRefunderDevice refunderDevice, int errorCode, double thisRefund, double thisUnRefund);
}
