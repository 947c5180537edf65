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
}
