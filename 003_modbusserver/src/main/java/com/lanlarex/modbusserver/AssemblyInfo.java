package com.lanlarex.modbusserver;

import com.dallelor.janoslib.system.AssemblyInfoBase;

public class AssemblyInfo extends AssemblyInfoBase {
    static {
        NAME = "ModbusServer"; // application name to display in launcher; also the root of its AppData keys
        UUID = "MODBUSSV"; // must be exactly 8 characters (capitals, letters, and numbers only)
        VERSION = "1.0./*//*/1";
        BUILD_TIME = "build-time:12/10/26 12:00 EST"; // Set BUILD_TIME manually with format "build-time:" + date
    }
}
