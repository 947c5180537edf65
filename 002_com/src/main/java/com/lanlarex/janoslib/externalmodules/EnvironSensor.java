package com.lanlarex.janoslib.externalmodules;

import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * An environmental sensor (family 0x7E): at 0x22 of its memory the temperature and then the humidity, each a
 * little-endian 16-bit count of sixteenths.
 */
public class EnvironSensor extends DeviceInfo {

    public double Celsius = Double.NaN;
    public double Humidity = Double.NaN;

    EnvironSensor(long address) {
        super(address);
    }

    @Override
    public void update() throws IOException {
        byte[] memory = JANOS.readDeviceBlock(DeviceAddress);
        Celsius = (short) ((memory[0x23] & 0xFF) << 8 | memory[0x22] & 0xFF) / 16.0;
        Humidity = (short) ((memory[0x25] & 0xFF) << 8 | memory[0x24] & 0xFF) / 16.0;
    }
}
