package com.lanlarex.janoslib.externalmodules;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * A temperature probe (family 0x28 or 0x10): its block holds the temperature in °C as an 8-byte double.
 */
public class TempProbe extends DeviceInfo {

    public double Celsius = Double.NaN;

    TempProbe(long address) {
        super(address);
    }

    @Override
    public void update() throws IOException {
        Celsius = Double.longBitsToDouble(ArrayUtils.getLong(JANOS.readDeviceBlock(DeviceAddress), 0));
    }
}
