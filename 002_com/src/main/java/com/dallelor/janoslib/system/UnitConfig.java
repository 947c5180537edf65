package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * Identity of the unit this application runs on.
 */
public class UnitConfig {

    public static final int SERIAL_NUMBER = JANOS.getSerialNumber();
    public static final String MODEL = JANOS.getRegistryString("$Model", "");
    public static final String VERSION = JANOS.getVersion();

    /** Model 412 has 4 inputs and 12 relay outputs, model 414 12 inputs and 4 relays, the others 8 of each. */
    public static int getInputCount() {
        return MODEL.contains("412") ? 4 : MODEL.contains("414") ? 12 : 8;
    }

    public static int getOutputCount() {
        return MODEL.contains("412") ? 12 : MODEL.contains("414") ? 4 : 8;
    }

    public static String getHostname() {
        return JANOS.getRegistryString("IpConfig/Hostname", "");
    }

    public static String getIpAddress() {
        return JANOS.getRegistryString("IpConfig/IpAddress", "");
    }
}
