package com.lanlarex.modbusserver;

import com.dallelor.system.JANOS;

import java.util.Base64;

public class Utils {

	public static String decode64(String text) {
		try {
			return new String(Base64.getDecoder().decode(text.trim()));
		} catch (IllegalArgumentException ex) {
			return "";	// not base64
		}
	}

	/**
	 * @param token base64 of "user:password"
	 * @return the login ID of the device account it names, 255 when none matches
	 */
	public static int decodeAuthorization(String token) {
		String credentials = decode64(token);
		int colon = credentials.indexOf(':');
		if (0 < colon) {
			return JANOS.getUserID(credentials.substring(0, colon), credentials.substring(colon + 1));
		}
		return 255;
	}
}
