/*
 * Ways of returning money, change or refund, each with a label.
 */
package com.solrovik.currencymanager.roles;

public enum Operation {
    CHANGE("找零"),
    REFUND("退款");

    private String label;
    Operation(String s) {
        label = s;
    }
}
