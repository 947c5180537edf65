package com.dallelor.janoslib.utils;

/**
 * Static Utility methods
 *
 */
public final class ApplicationUtils {

	/**
	 * @return true when the application runs in the background, with no console attached
	 */
	public static boolean isBackground() {
		return null == System.console();
	}
}
