package com.solrovik.currencymanager.listeners;

/**
 * 处理
 *
 * CL168AFInsertCoinsMachine
 * MH245GADispenserMachine
 * BR2300BillValidatorMachine
 *
 * 业务逻辑监听
 */
public interface MoneyListener {

    /**
     * Money currently held for the deal. Payouts and coin-dispenser shortfalls reduce it.
     */
    int getReceiverMoney();

    int getPrice();

}
