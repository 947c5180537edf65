package com.dallelor.janoslib.utils;

import java.util.HexFormat;

/**
 * Static Utility methods
 *
 */
public final class HexUtils {

	/**
	 * @return the bytes as upper case hex digits, two per byte
	 */
	public static String bytesToHex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/**
	 * @return the bytes as upper case hex pairs separated by spaces
	 */
	public static String hexDump(byte[] bytes) {
		return hexDump(bytes, 0, bytes.length);
	}

	public static String hexDump(byte[] bytes, int offset, int length) {
		return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes, offset, offset + length);
	}

	/**
	 * @return the value of up to 16 hex digits, such as a 1-Wire address
	 */
	public static long parseHexAsLong(String hex) {
		return Long.parseUnsignedLong(hex.trim(), 16);
	}
}
