package com.lanlarex.serialtoethernet;

import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.system.JANOS;

public class Config {

    private static final String APPDATA_ROOT = "AppData/" + AssemblyInfo.getName();

    static void init() {

        /**
         * Move appdata over from tcp_to_serial.
         */
        RegistryUtils.moveFolder("AppData/TCP_to_Serial", APPDATA_ROOT);

        // These four keys are reset to an empty string on every start, whatever they held before.
        JANOS.setRegistryString(String.format("%s/Baudrate", APPDATA_ROOT), "");
        JANOS.setRegistryString(String.format("%s/Databits", APPDATA_ROOT), "");
        JANOS.setRegistryString(String.format("%s/Stopbits", APPDATA_ROOT), "");
        JANOS.setRegistryString(String.format("%s/Parity", APPDATA_ROOT), "");

        // read each setting once so that its key is present in the registry
        Config.getSerialPortName();
        Config.getTcpServerPort();
        Config.shouldMaintainConnection();
        Config.useRTSLine();
    }

    public static String getSerialPortName() {
        // Define what serial port we need to use
        String serialPortName = RegistryUtils.getRegistryKey(String.format("%s/SerialPort", APPDATA_ROOT), "AUX");
        // "rs232" is accepted as another name for COM; any other value is returned as is, and the
        // serial loop rejects anything but AUX or COM.
        if ("rs232".equalsIgnoreCase(serialPortName)) {
            serialPortName = "COM";
        }
        return serialPortName;
    }

    public static int getTcpServerPort() {

        // check for a value stored under key Port (old key name)
        // if found, move it to TcpPort
        // then read the value, defaulting to 9201;
        String oldKey = String.format("%s/Port", APPDATA_ROOT);
        String oldKeyValue = JANOS.getRegistryString(oldKey, "");

        // An empty Port means there is nothing to move. Clearing the old key after copying stops a
        // later call from overwriting a changed TcpPort value.
        if (!"".equals(oldKeyValue)) {
            String newKey = String.format("%s/TcpPort", APPDATA_ROOT);
            JANOS.setRegistryString(newKey, oldKeyValue);
            JANOS.setRegistryString(oldKey, "");
        }

        return RegistryUtils.getRegistryKey(String.format("%s/TcpPort", APPDATA_ROOT), 9201);
    }

    public static String getHostAddress() {
        return RegistryUtils.getRegistryKey(String.format("%s/HostAddress", APPDATA_ROOT), "none");
    }

    public static boolean shouldMaintainConnection() {
        return RegistryUtils.getRegistryKey(String.format("%s/MaintainConnection", APPDATA_ROOT), true);
    }

    public static boolean useActiveConnection() {
        String hostAddress = getHostAddress();
        // "none" (any case) is the default and means passive mode; any other value makes the app
        // dial out to that host.
        return !"none".equalsIgnoreCase(hostAddress);
    }

    public static boolean useRTSLine() {
        return RegistryUtils.getRegistryKey(String.format("%s/UseRTSLine", APPDATA_ROOT), false);
    }

}
