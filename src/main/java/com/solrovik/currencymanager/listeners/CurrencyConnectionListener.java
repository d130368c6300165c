/*
 * Receives each machine's connection result, reported by model name.
 */
package com.solrovik.currencymanager.listeners;

public interface CurrencyConnectionListener {
    void onMachinesConnectResult(String machineModel, boolean connected);
}
