package com.solrovik.payandchangesdk.coinserialportsdk;

/**
 * 硬币器的状态
 */
public enum CoinCountStatus {
    /**
     * 空闲状态
     */
    IDLE,
    /**
     * 异常状态
     */
    EXCEPTION,
    /**
     * 忙状态
     */
    BUSY
}
