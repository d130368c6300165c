/*
 * Enumerates the reader states: uninitialized, device setup, idle, selling, awaiting card payment
 * and awaiting delivery.
 */
package com.solrovik.pmod.nayax;

public enum NayaxVposState {
    UNINITIALIZED,
    INIT_DEVICES,
    IDLE,
    START_SELLING,
    WAIT_FOR_CASHLESS_PAYMENT,
    WAIT_FOR_DELIVER
}
