/*
 * Hands out persistent, wrapping packet sequence numbers from one shared instance. init must run
 * first to attach the store backed by SharedPreferences. Both getters then read the last stored
 * value, increment it, wrap it and write it back before returning, all under the instance lock, so
 * concurrent callers never receive the same number.
 */
package com.solrovik.keyboardplate;

import android.content.Context;

public class KeypadSeqGenerate {

    private SeqPreferences seqStore;

    private static KeypadSeqGenerate instance;

    /**
     * Wrap limit for deliver numbers only; normal numbers wrap at 255.
     */
    public static final int SEQ_MAX_NUMBER = 250;

    private KeypadSeqGenerate() {
    }

    public static KeypadSeqGenerate getInstance() {
        if (instance == null) {
            synchronized (KeypadSeqGenerate.class) {
                if (instance == null) {
                    instance = new KeypadSeqGenerate();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call creates the store; later calls, even with another Context, change
     * nothing.
     */
    public synchronized void init(Context context) {
        if (seqStore == null) {
            seqStore = new SeqPreferences(context);
        }
    }

    /**
     * 获得下一个序列号 获得的序列号为常用的序列号
     *
     * @return 序列号
     */
    public synchronized int getSeqNormal() {
        // 没有进行初始化
        if (instance.seqStore == null) {
            throw new RuntimeException("SeqGenerate is UNINITIALIZED ");
        }
        int seqNow = instance.seqStore.getSeqNormal();
        seqNow++;
        // The range is 1 to 255: a stored 255 becomes 256 and wraps to 1. On a fresh store the
        // default of 1 makes the first number 2.
        if (seqNow > 255) {
            seqNow = 1;
        }

        instance.seqStore.setSeqNormal(seqNow);
        return seqNow;
    }

    /**
     * 获得一个下一个序列号，此时获得的序列号为分段购物车结算的序列号
     *
     * @param deviceIMEI 设备的IMEI 号
     * @return 接下来的购物车结算的序列号
     */
    public synchronized int getSeqDeliver(String deviceIMEI) {
        // 没有进行初始化
        if (instance.seqStore == null) {
            throw new RuntimeException("SeqGenerate is UNINITIALIZED ");
        }
        int seq = instance.seqStore.getSeqDeliver(deviceIMEI);
        seq++;
        // Deliver numbers wrap at SEQ_MAX_NUMBER, so 250 becomes 251 and then 1, and each device
        // identifier keeps its own counter.
        if (seq > SEQ_MAX_NUMBER) {
            seq = 1;
        }
        instance.seqStore.setSeqDeliver(deviceIMEI, seq);
        return seq;
    }
}
