package com.solrovik.pmod.mdb;

/**
 * Set through changeMDBStatus: INIT during setup, then IDLE once every handler has finished
 * initialising.
 */
public enum MDBStatus {
    UNINITIALIZED,  //未初始化
    INIT, //初始化中
    IDLE, //空闲
    RECEIPT, //收款
    REFUND, //退款
    ERROR
}
