package com.lanlarex.janoslib.externalmodules;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The modules on the 1-Wire bus, found by type: "temp" for temperature probes, "environ" for environmental
 * sensors.
 */
public class ExternalDeviceMap {

    private static final ArrayList<DeviceInfo> DEVICES = new ArrayList<>();

    /** Lists the modules on the bus again. */
    public static synchronized void update() throws IOException {
        DEVICES.clear();
        for (long address : JANOS.getExternalDeviceList()) {
            int family = (int) (address & 0xFF);
            if (0x28 == family || 0x10 == family) {
                DEVICES.add(new TempProbe(address));
            } else if (0x7E == family) {
                DEVICES.add(new EnvironSensor(address));
            }
        }
    }

    /** @return the first module of the type, null when there is none */
    public static synchronized DeviceInfo getByType(String type) {
        for (DeviceInfo device : DEVICES) {
            if ("temp".equalsIgnoreCase(type) ? device instanceof TempProbe
                    : "environ".equalsIgnoreCase(type) && device instanceof EnvironSensor) {
                return device;
            }
        }
        return null;
    }
}
