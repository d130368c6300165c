/*
 * Holds a raw packet's bytes and formats them through ByteUtils in toString.
 */
package com.solrovik.serialportsdk.base;

import com.solrovik.serialportsdk.utils.ByteUtils;

public class BasePacket {

	public byte[] data;

	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	public BasePacket(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "BasePacket{" +
				       "data=" + ByteUtils.byteArrayToHexStrLabel(data) +
				       '}';
	}
}
