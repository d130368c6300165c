package com.solrovik.pmod.mdb.listener;

public interface MDBRefundEvenListener {
    void refundSuccess(int id, double refoundSuccess);

    void refundError(int refunderId, int errorCode, double refoundSuccess, double refoundUnSuccess);
}
