package com.dallelor.janoslib.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Static Utility methods
 *
 */
public final class ExceptionUtils {

	/**
	 * Gets the stack trace as a string from an exception.
	 *
	 * @param ex the exception.
	 * @return the exception's stack trace as a string
	 */
	public static String getStackTrace(Throwable ex) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(byteArrayOutputStream);

		ex.printStackTrace(printStream);

		return new String(byteArrayOutputStream.toByteArray());
	}
}
