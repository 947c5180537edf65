package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

/**
 * Identity of the unit this application runs on.
 */
public class UnitConfig {

    public static final int SERIAL_NUMBER = JANOS.getSerialNumber();
    public static final String MODEL = JANOS.getRegistryString("$Model", "");
    public static final String VERSION = JANOS.getVersion();

    /**
     * Model 410 has 8 inputs and 8 relay outputs, 412 4 and 12, 414 12 and 4; a unit of another model the 16 of each
     * that the runtime serves.
     */
    public static int getInputCount() {
        return MODEL.contains("410") ? 8 : MODEL.contains("412") ? 4 : MODEL.contains("414") ? 12 : 16;
    }

    public static int getOutputCount() {
        return MODEL.contains("410") ? 8 : MODEL.contains("412") ? 12 : MODEL.contains("414") ? 4 : 16;
    }

    public static String getHostname() {
        return JANOS.getRegistryString("IpConfig/Hostname", "");
    }

    public static String getIpAddress() {
        return JANOS.getRegistryString("IpConfig/IpAddress", "");
    }
}
