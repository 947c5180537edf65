package com.lanlarex.janoslib.externalmodules;

import java.io.IOException;

/**
 * A module on the 1-Wire bus.
 */
public abstract class DeviceInfo {

    public final long DeviceAddress;
    public final String DeviceAddressString;

    protected DeviceInfo(long address) {
        DeviceAddress = address;
        DeviceAddressString = String.format("%016X", address);
    }

    /** Reads the module's values now. */
    public abstract void update() throws IOException;

    public double getFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }
}
