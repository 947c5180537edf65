package com.lanlarex.modbusserver;

import com.dallelor.system.JANOS;

import java.util.Base64;

public class Utils {

	public static String decode64(String text) {
		return new String(Base64.getDecoder().decode(text.trim()));
	}

	/**
	 * @param token base64 of "user:password"
	 * @return the login ID of the device account it names, 255 when none matches
	 */
	public static int decodeAuthorization(String token) {
		try {
			String credentials = decode64(token);
			int colon = credentials.indexOf(':');
			if (0 < colon) {
				return JANOS.getUserID(credentials.substring(0, colon), credentials.substring(colon + 1));
			}
		} catch (IllegalArgumentException ex) {
			// not base64
		}
		return 255;
	}
}
