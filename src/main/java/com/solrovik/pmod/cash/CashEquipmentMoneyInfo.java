/*
 * Holds a device's refunder change amount and receiver cash amount.
 */
package com.solrovik.pmod.cash;

public class CashEquipmentMoneyInfo {

    public double changeTheAmount;
    public double cashTheAmount;

}
