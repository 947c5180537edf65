package com.dallelor.janoslib.utils;

import com.dallelor.system.JANOS;

/**
 * Static Utility methods. Each getRegistryKey writes the default into the registry when the key is absent, so
 * that every setting can be seen and edited there.
 *
 */
public final class RegistryUtils {

	public static String getRegistryKey(String key, String defaultValue) {
		String value = JANOS.getRegistryString(key, null);
		if (null == value) {
			JANOS.setRegistryString(key, defaultValue);
			return defaultValue;
		}
		return value;
	}

	public static int getRegistryKey(String key, int defaultValue) {
		try {
			return Integer.parseInt(getRegistryKey(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public static boolean getRegistryKey(String key, boolean defaultValue) {
		getRegistryKey(key, String.valueOf(defaultValue));
		return JANOS.getRegistryBoolean(key, defaultValue);
	}

	/**
	 * @return the value's parts between commas, as they stand
	 */
	public static String[] getRegistryKeys(String key, String defaultValue) {
		return StringUtils.split(getRegistryKey(key, defaultValue), ",");
	}

	/**
	 * Moves every key of a folder, and of its sub folders, into another folder. A key already present in the
	 * new folder keeps its value.
	 */
	public static void moveFolder(String from, String to) {
		for (String name : JANOS.getRegistryList(from)) {
			String value = JANOS.getRegistryString(from + "/" + name, null);
			if (null == value) {
				moveFolder(from + "/" + name, to + "/" + name);
			} else {
				if (null == JANOS.getRegistryString(to + "/" + name, null)) {
					JANOS.setRegistryString(to + "/" + name, value);
				}
				JANOS.setRegistryString(from + "/" + name, "");
			}
		}
	}
}
