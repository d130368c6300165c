/*
 * Hands out packet sequence numbers from a process-wide singleton backed by a SequenceStore; init
 * must run once with a Context before either getter, otherwise the getters throw. getSeqNormal
 * keeps a single counter that wraps to 1 after 255, and getSeqDeliver keeps one counter per
 * machine number that wraps to 1 after SEQ_MAX_NUMBER (250).
 */
package com.solrovik.serialportsdk;

import android.content.Context;

public class LCSeqGenerate {
    public final static int SEQ_MAX_NUMBER = 250;
    private static LCSeqGenerate instance;
    private SequenceStore store;
    private LCSeqGenerate () {}
    public static LCSeqGenerate getInstance() {

        if(instance == null) {
            synchronized (LCSeqGenerate.class) {
                if(instance == null){
                    instance = new LCSeqGenerate();

                }
            }
        }
        return instance;
    }
    public synchronized  void init(Context context) {
        init(context, "");
    }
    public synchronized void init(Context context, String id) {
        // Only the first init creates the store; later calls are ignored, even with a different
        // id.
        if (store == null) {
            store = new SequenceStore(context, id);
        }
    }
    protected synchronized int getSeqNormal() {
        if (instance.store == null) {
            throw new RuntimeException("SeqGenerate is UNINITIALIZED ");
        }
        int seq = instance.store.getSeqNormal();
        seq++;
        // A stored value of 255 comes back as 1, so once wrapped the counter skips 0.
        if (seq > 255) {
            seq = 1;
        }
        instance.store.setSeqNormal(seq);
        return seq;

    }
    protected synchronized int getSeqDeliver(String machineNumber) {

        if (instance.store == null) {
            throw new RuntimeException("SeqGenerate is UNINITIALIZED ");
        }

        int seq = instance.store.getSeqDeliver(machineNumber);
        seq++;
        // Per-machine counters stop at 250, lower than the 255 limit of the normal counter.
        if (seq > SEQ_MAX_NUMBER) {
            seq = 1;
        }

        instance.store.setSeqDeliver(machineNumber, seq);
        return seq;

    }

}
