/*
 * Reads the JSON TCP port from the registry key AppData/Cinema/JsonTcpPort, with -1 as the
 * fallback value. init calls it once.
 */
package com.dallelor.cinema.configuration;

import com.dallelor.janoslib.utils.RegistryUtils;

public class CinemaConfiguration {
    public static void init(){
        getJsonTcpPort();
    }
    
    public static int getJsonTcpPort() {
        return RegistryUtils.getRegistryKey("AppData/Cinema/JsonTcpPort", -1);
    }
}
