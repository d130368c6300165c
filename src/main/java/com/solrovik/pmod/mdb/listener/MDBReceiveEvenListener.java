/*
 * Money-acceptance callbacks keyed by device id; RVM920MDevicesManager reports accepted and failed
 * bills through receivedMoneySuccess and receivedMoneyFail.
 */
package com.solrovik.pmod.mdb.listener;

public interface MDBReceiveEvenListener {
    void receivingMoney(byte devicesId, double money);

    void receivedMoneySuccess(byte devicesId, double money);

    void rejectionMoney(byte devicesId, int rejectedMoney, double totalReceivedMoney);

    void receivedMoneyFail(byte devicesId, double totalReceivedMoney);
}
