/*
 * Reads the cinema macro settings through RegistryUtils, each getter returning a default when its
 * key has no value: "none" for the three power macros and true for the multiple-instance flag.
 * init reads the three power macro keys and discards the values.
 */
package com.dallelor.cinema;

import com.dallelor.janoslib.utils.RegistryUtils;

public class MacroConfiguration
{
	private static final String REG_ROOT = "AppData/Cinema/Macros/";

	/**
	 * Default returned by the three power macro getters when no macro is stored under the key.
	 */
	static final private String NONE_DEFINED_STRING = "none";

	public static void init()
	{
		getPowerLostMacro();
		getPowerRestoredMacro();
		getPowerReadyMacro();
	}

	public static boolean shouldPreventMultipleInstances()
	{
		return RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreventMultipleInstances", true);
	}

	public static String getPowerLostMacro()
	{
		return RegistryUtils.getRegistryKey(REG_ROOT + "PowerLostMacro", NONE_DEFINED_STRING);
	}

	static String getPowerRestoredMacro()
	{
		return RegistryUtils.getRegistryKey(REG_ROOT + "PowerRestoredMacro", NONE_DEFINED_STRING);
	}

	static String getPowerReadyMacro()
	{
		return RegistryUtils.getRegistryKey(REG_ROOT + "PowerReadyMacro", NONE_DEFINED_STRING);
	}
}
