package com.lanlarex.serialtoethernet;

import com.dallelor.janoslib.system.AssemblyInfoBase;

public class AssemblyInfo extends AssemblyInfoBase {
    static {
        NAME = "SerialToEthernet"; // application name to display in launcher
        UUID = "SERETH23"; // must be exactly 8 characters (capitals, letters, and numbers only)
        VERSION = "6.4./*//*/80";
        BUILD_TIME = "build-time:11/14/24 08:43 EST"; // Set BUILD_TIME manually with format "build-time:" + date
    }
}
