/*
 * Persists the two sequence counters in the private SharedPreferences file VMKeypad. The normal
 * counter is kept under a fixed key, and each deliver counter under the device identifier string
 * itself. Missing entries read as 1.
 */
package com.solrovik.keyboardplate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 包的编号属性和获取属性管理
 */
class SeqPreferences {

	private static final String KEY_SEQ_NORMAL = "seqNormal";
	private static final String KEY_SEQ_DELIVER = "seqDeliver";
	private static final String PREFS_NAME = "VMKeypad";

	private SharedPreferences prefs;

	public SeqPreferences(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 获取常用的序列号
	 * 
	 * @return 常用的序列号
	 */
	public synchronized int getSeqNormal() {
		return prefs.getInt(KEY_SEQ_NORMAL, 1);
	}

	public synchronized void setSeqNormal(int seqNormal) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_SEQ_NORMAL, seqNormal);
		// commit blocks until the value is written, so a number already handed out stays persisted
		// if the process dies.
		editor.commit();
	}

	/**
	 * 获取分段结算的序列号
	 * 
	 * @param deviceIMEI 设备标识
	 * @return 分段结算的序列号
	 */
	public synchronized int getSeqDeliver(String deviceIMEI) {
		// The device identifier is itself the preference key, so each device has an independent
		// counter.
		return prefs.getInt(deviceIMEI, 1);
	}

	/**
	 * 根据设备的IMEI来保存对应的序列号
	 * 
	 * @param deviceIMEI 设备标识
	 * @param seqDeliver 序列号
	 */
	public synchronized void setSeqDeliver(String deviceIMEI, int seqDeliver) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(deviceIMEI, seqDeliver);
		editor.commit();
	}

}
