package com.dallelor.janoslib.utils;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

/**
 * Static Utility methods
 *
 */
public final class StringUtils {

	/**
	 * @return the parts of the text between the separators, empty ones included
	 */
	public static String[] split(String text, String separator) {
		return text.split(Pattern.quote(separator), -1);
	}

	/**
	 * @return the text without the character at its start and end
	 */
	public static String trim(String text, char c) {
		int start = 0;
		int end = text.length();
		while (start < end && text.charAt(start) == c) {
			start++;
		}
		while (end > start && text.charAt(end - 1) == c) {
			end--;
		}
		return text.substring(start, end);
	}

	/**
	 * @return the bytes of the text, with the escapes \r, \n, \t, \0, \\ and \xHH replaced by the bytes they stand for
	 */
	public static byte[] getEscapedBytes(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ('\\' == c && i + 1 < text.length()) {
				char escape = text.charAt(++i);
				if ('x' == escape && i + 2 < text.length()) {
					c = (char) Integer.parseInt(text.substring(i + 1, i + 3), 16);
					i += 2;
				} else {
					c = "rnt0".indexOf(escape) < 0 ? escape : "\r\n\t\0".charAt("rnt0".indexOf(escape));
				}
			}
			bytes.write(c);
		}
		return bytes.toByteArray();
	}
}
