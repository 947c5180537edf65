/*
 * Stand-in for the device runtime (JANOS): big-endian access to values in byte arrays.
 */
package com.dallelor.system;

import java.nio.ByteBuffer;

public class ArrayUtils {

	public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static short getShort(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getShort(offset);
	}

	public static void setShort(byte[] b, int offset, short value) {
		ByteBuffer.wrap(b).putShort(offset, value);
	}

	public static void setInt(byte[] b, int offset, int value) {
		ByteBuffer.wrap(b).putInt(offset, value);
	}

	public static short swapEndian(short value) {
		return Short.reverseBytes(value);
	}
}
