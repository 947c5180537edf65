package com.lanlarex.modbusserver;

import com.dallelor.janoslib.utils.RegistryUtils;

/**
 * Where the expansion modules' blocks sit in the register space.
 */
public class ExternalModuleConfig {

	/**
	 * @param moduleAddress the module's 1-Wire address, 16 hex digits
	 * @return the register the module's block starts at: the key AppData/ModbusServer/<address>; -1 when not set
	 */
	public static int getModbusAddressForModule(String moduleAddress) {
		return RegistryUtils.getRegistryKey("AppData/ModbusServer/" + moduleAddress, -1);
	}
}
