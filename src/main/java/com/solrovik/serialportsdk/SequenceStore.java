/*
 * Persists board sequence counters in the private SharedPreferences file VMSerialPort: one normal
 * counter plus one counter per door code. Each key is prefixed by keyPrefix, so several stores can
 * share the file. Reads return 1 when nothing is stored.
 */
package com.solrovik.serialportsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 控制板序列号
 */
class SequenceStore {

    private static final String PREF_NAME = "VMSerialPort";
    private static final String KEY_SEQ_NORMAL = "seqNormal";
    private static final String KEY_SEQ_DELIVER = "seqDeliver";

    private SharedPreferences prefs;
    private String keyPrefix;

    /**
     * Uses an empty prefix, so keys are the bare names.
     */
    public SequenceStore(Context context) {
        this(context, "");
    }

    public SequenceStore(Context context, String keyPrefix) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.keyPrefix = keyPrefix;
    }

    public synchronized int getSeqNormal() {
        return prefs.getInt(keyPrefix + KEY_SEQ_NORMAL, 1);
    }

    public synchronized void setSeqNormal(int seq) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(keyPrefix + KEY_SEQ_NORMAL, seq);
        edit.commit();
    }

    /**
     * The door code itself is the key suffix, so a door code of seqNormal would share the normal
     * counter's key.
     */
    public synchronized int getSeqDeliver(String doorCode) {
        return prefs.getInt(keyPrefix + doorCode, 1);
    }

    /**
     * commit writes synchronously before returning; synchronized only orders calls on this one
     * instance.
     */
    public synchronized void setSeqDeliver(String doorCode, int seq) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(keyPrefix + doorCode, seq);
        edit.commit();
    }
}
