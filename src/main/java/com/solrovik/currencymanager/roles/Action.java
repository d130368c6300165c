/*
 * Kinds of money movement that machines report to the accountant, each with a label.
 */
package com.solrovik.currencymanager.roles;

public enum Action {
    BILL_RECEIPT("纸币收款"),
    BILL_DISPENSER("纸币找零"),
    COIN_RECEIPT("硬币收款"),
    COIN_DISPENSER("硬币找零"),
    COIN_DISPENSER_FAIL("没有硬币找零");

    private String label;

    Action(String s) {
        label = s;
    }
}
