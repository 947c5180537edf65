/*
 * Stand-in for the device runtime (JANOS): big-endian access to values in byte arrays.
 */
package com.dallelor.system;

import java.nio.ByteBuffer;

public class ArrayUtils {

	public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/** Fills from index up to (not including) end. */
	public static void arrayFill(byte[] b, int from, int end, byte value) {
		java.util.Arrays.fill(b, from, end, value);
	}

	/** True when the ranges are equal. */
	public static boolean arrayComp(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		return java.util.Arrays.equals(a, aOffset, aOffset + length, b, bOffset, bOffset + length);
	}

	public static short getShort(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getShort(offset);
	}

	public static void setShort(byte[] b, int offset, short value) {
		ByteBuffer.wrap(b).putShort(offset, value);
	}

	public static int getInt(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getInt(offset);
	}

	public static long getLong(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getLong(offset);
	}

	public static void setLong(byte[] b, int offset, long value) {
		ByteBuffer.wrap(b).putLong(offset, value);
	}

	public static void setInt(byte[] b, int offset, int value) {
		ByteBuffer.wrap(b).putInt(offset, value);
	}

	public static short swapEndian(short value) {
		return Short.reverseBytes(value);
	}
}
