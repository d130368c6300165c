/*
 * Refund outcome callbacks by device id; refundError also carries an error code and a second
 * amount.
 */
package com.solrovik.pmod.mdb.listener;

public interface MDBRefundEvenListener {
    void refundSuccess(int id, double refundMoney);

    void refundError(int refunderId, int errorCode, double refundMoney, double actualRefundAmount);
}
