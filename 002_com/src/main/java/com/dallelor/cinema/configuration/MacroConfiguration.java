/*
 * Exposes registry-backed macro settings. Three power-event macro names come from keys under
 * AppData/Cinema/Macros/, each with "none" as the fallback. A separate flag for preventing
 * multiple instances falls back to true. Every getter reads its key again on each call, and init
 * calls the three macro getters once and drops their results.
 */
package com.dallelor.cinema.configuration;

import com.dallelor.janoslib.utils.RegistryUtils;

public class MacroConfiguration {
    static private final String REG_ROOT = "AppData/Cinema/Macros/";
    static private final String NONE_DEFINED_STRING = "none";
    
    public static void init(){
        getPowerLostMacro();
        getPowerRestoredMacro();
        getPowerReadyMacro();
    }
    
    public static boolean shouldPreventMultipleInstances() {
        // The key path is its own literal with an uppercase MACROS segment rather than REG_ROOT,
        // and the fallback is true.
        return RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreventMultipleInstances", true);
    }
    public static String getPowerLostMacro(){
        return RegistryUtils.getRegistryKey(REG_ROOT + "PowerLostMacro", NONE_DEFINED_STRING);
    }
    
    public static String getPowerRestoredMacro(){
        return RegistryUtils.getRegistryKey(REG_ROOT + "PowerRestoredMacro", NONE_DEFINED_STRING);
    }
    
    public static String getPowerReadyMacro(){
        return RegistryUtils.getRegistryKey(REG_ROOT + "PowerReadyMacro", NONE_DEFINED_STRING);
    }
}
