/*
 * Package-private protocol constants. HEAD_C and HEAD_L are ASCII 'C' and 'L' of the packet
 * header, and the INT values serve as digit weights and the packet length.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

class ProtocolConstants {

    static final byte HEAD_C = 0x43;
    static final byte HEAD_L = 0x4c;
    static final byte VALUE_ZERO = 0x00;
    static final byte VALUE_ONE = 0x01;
    static final byte VALUE_TWO = 0x02;
    static final byte VALUE_FIVE = 0x05;

    static final int INT_ONE = 1;
    static final int INT_TWO = 2;
    static final int INT_FIVE = 5;
    static final int INT_TEN = 10;
}
