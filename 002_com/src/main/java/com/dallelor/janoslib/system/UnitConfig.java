package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * Identity of the unit this application runs on.
 */
public class UnitConfig {

    public static final int SERIAL_NUMBER = JANOS.getSerialNumber();
    public static final String MODEL = JANOS.getRegistryString("$Model", "");
}
