/*
 * Reads the client TCP port, with -1 as the fallback, and in init also runs the manual masking
 * configuration's init.
 */
package com.dallelor.cinema.configuration;

import com.dallelor.janoslib.utils.RegistryUtils;

public class PreshowClientConfiguration {
    public static void init(){
        getTcpPort();
        PreshowClientManualMaskingConfiguration.init();
    }
    
    public static int getTcpPort() {
        return RegistryUtils.getRegistryKey("AppData/Cinema/Client/TcpPort", -1);
    }
}
