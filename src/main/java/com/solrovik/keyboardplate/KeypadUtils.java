/*
 * Validates keypad frames by length and trailing CRC, and reads the operation byte that
 * KeypadManager switches on.
 */
package com.solrovik.keyboardplate;

import com.solrovik.serialportsdk.PacketCheck;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

public class KeypadUtils {

	public static int PACKET_END_DATA_LEGNTH = 3;
	protected static int MIN_PACKAGE_LENGTH = 7;

	/**
	 * 验证result包含的数据长度是否正確
	 *
	 * @param bytes
	 *            数据包数据
	 * @return 返回 -1 表示校验数据的长度失败
	 */
	public static int checkDataLength(byte[] bytes) {
		if (bytes == null || bytes.length < MIN_PACKAGE_LENGTH) {
			return -1;
		}

		// The length byte at index 2 counts payload bytes. The frame is 3 header bytes plus the
		// payload plus 3 trailing bytes, so a length of 4 gives 10.
		int dataLen = ByteUtils.byteToPositive(bytes[2]);
		// 这个包的长度等于数据包总字节长度
		int packageLen = 3 + dataLen + PACKET_END_DATA_LEGNTH;
		if (dataLen == 0 && packageLen > bytes.length) {
			return -1;
		}
		// 返回包的长度
		return packageLen;
	}

	/**
	 * 验证数据包的完整性
	 *
	 * @param bytes
	 *            原始的数据
	 * @return 返回true 为正确的数据包 ，false 为错误的数据包
	 */
	public static boolean checkPacket(byte[] bytes) {
		int packageLen = checkDataLength(bytes);
		if (packageLen == -1 || packageLen > bytes.length) {
			return false;
		}

		// The CRC covers every byte before the last byte of the frame: for a 10-byte frame, bytes
		// 0 to 8 are checked against byte 9. Bytes past packageLen are ignored.
		byte[] temp = new byte[packageLen - 1];

		System.arraycopy(bytes, 0, temp, 0, temp.length);

		int crc = PacketCheck.getPacketCrc(temp);
		if (crc != ByteUtils.byteToPositive(bytes[packageLen - 1])) {
			return false;
		}
		return true;
	}

	public static int getOperation(byte[] data) {
		// Read as unsigned, so 0xF0 gives 240 rather than -16.
		return ByteUtils.byteToPositive(data[3]);
	}

	public static int getOperation(BasePacket packet) {
		return getOperation(packet.data);
	}
}
