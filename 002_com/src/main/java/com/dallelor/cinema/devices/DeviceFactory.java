/*
 * Builds the TheatreDevice that matches a configured device type, named after deviceName, with the
 * port deciding between the two Barco variants. getDevice tests the type against a fixed chain of
 * labels and returns a new instance for the first match. An unknown type logs a warning and
 * returns null, so callers must check for null.
 */
package com.dallelor.cinema.devices;

import com.dallelor.logger.FileLogger;

public class DeviceFactory {

    /**
     * deviceType must be non-null because equals is called on it. portString may be null because
     * it is compared from the literal's side.
     */
    public static TheatreDevice getDevice(String deviceName, String deviceType, String portString) {
        if (deviceType.equals("BARCO")) {
            // Port "43731" selects BarcoSeries4; any other port, including null, falls back to
            // Barco.
            if ("43731".equals(portString)) {
               return new BarcoSeries4(deviceName);
            } else {
               return new Barco(deviceName);
            }
        } else if (deviceType.equals("CHRISTIE")) {
            return new Christie(deviceName);
        } else if (deviceType.equals("NEC")) {
            return new NEC(deviceName);
        } else if (deviceType.equals("NEC SERIES 2")) {
            // "NEC SERIES 2" gets the same NEC class as plain "NEC".
            return new NEC(deviceName);
        } else if (deviceType.equalsIgnoreCase("NEC VT700 SERIAL")) {
            return new NEC_VT700(deviceName);
        } else if (deviceType.equalsIgnoreCase("USL JSD100 ETHERNET")) {
            return new Jsd100Ethernet(deviceName);
        } else if (deviceType.equalsIgnoreCase("DOLBY CP650 SERIAL")) {
            return new DolbyCP650Serial(deviceName);
        } else if (deviceType.equalsIgnoreCase("DOLBY CP650 ETHERNET")) {
            return new DolbyCP650Ethernet(deviceName);
        } else if (deviceType.equalsIgnoreCase("DOLBY CP750 SERIAL")) {
            return new DolbyCP750Serial(deviceName);
        } else if (deviceType.equalsIgnoreCase("DOLBY CP750 ETHERNET")) {
            return new DolbyCP750Ethernet(deviceName);
        } else if (deviceType.equalsIgnoreCase("DOLBY CP850") ||
                deviceType.equalsIgnoreCase("DOLBY CP850 SERIAL")) {
            return new DolbyCP850Serial(deviceName);
        } else if (deviceType.equalsIgnoreCase("DOLBY CP850 ETHERNET")) {
            return new DolbyCP850Ethernet(deviceName);
        } else if (deviceType.equalsIgnoreCase("QSC DCP300 ETHERNET")) {
            return new QSCDCP300Ethernet(deviceName);
        } else if (deviceType.equals("RAW SERIAL")) {
            return new RawSerial(deviceName);
        } else if (deviceType.equals("RAW ETHERNET")) {
            return new RawEthernet(deviceName);
        } else if (deviceType.equals("RAW UDP")) {
            return new RawUdp(deviceName);
        } else if (deviceType.equals("HTTP Request")) {
            return new HttpRequest(deviceName);
        } else {
            FileLogger.warn(String.format("%s device not found", deviceType));
            return null;
        }
    }
}
