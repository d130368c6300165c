/*
 * Declares the contract for an MDB cash device: open and release a serial port, choose accepted
 * denominations, start or stop accepting money, refund, and report money through a listener.
 */
package com.solrovik.pmod.mdb;

import com.solrovik.pmod.mdb.listener.MDBMoneyListner;

public interface IMDBDevices {
    void initDevice(String path, int baud);
    void release();

    void setReceivedType(byte deviceId, byte[] amount); //设置接收钞币类型

    void startAcceptTheAmount(); //开始接受金额

    void stopReceiving(); //停止接受金额

    void startRefund(int amount); //开始退款

    void setMoneyListener(MDBMoneyListner moneyListener);
}
