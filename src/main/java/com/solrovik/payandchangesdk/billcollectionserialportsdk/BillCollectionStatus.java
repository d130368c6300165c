/*
 * Names six coarse bill-collector states as a plain enum without fields or behaviour.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

/**
 * 纸币器状态
 *
 */
public enum BillCollectionStatus {
    BUSY, ENABLE, DISABLE, EXCEPTION, STANDBY, NOT_CONNECTED
}
