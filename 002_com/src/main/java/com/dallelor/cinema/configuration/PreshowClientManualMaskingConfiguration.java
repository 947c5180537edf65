/*
 * Reads the manual masking settings. Each IO getter fetches a string from a key under
 * AppData/Cinema/IO, passing "-1" as the fallback, and wraps it in a new IOStateConfig. The two
 * preshow macro getters return a key under AppData/Cinema/Macros with "none" as the fallback.
 * Nothing is cached, so every call reads the registry again and builds a fresh object.
 * PreshowClientConfiguration.init calls this class's init, which invokes the getters in turn and
 * discards what they return.
 */
package com.dallelor.cinema.configuration;

import com.dallelor.cinema.client.IOStateConfig;
import com.dallelor.janoslib.utils.RegistryUtils;

public class PreshowClientManualMaskingConfiguration {
    /**
     * Return values are dropped, so these calls only exercise the registry reads and the
     * IOStateConfig construction.
     */
    public static void init(){
        getFlatMaskingInput();
        getScopeMaskingInput();
        getFlatMaskingOutput();
        getScopeMaskingOutput();
        getResetMaskingOutput();
        getResetMaskingOutput();
        getPreshowStartFlatMacro();
        getPreshowStartScopeMacro();
    }
    
    public static IOStateConfig getFlatMaskingInput() {
        String flatMaskingInputString = RegistryUtils.getRegistryKey("AppData/Cinema/IO/FlatMaskingInput", "-1");
        // The "-1" fallback goes through the same constructor as a configured value, so an unset
        // key still yields an object rather than null.
        return new IOStateConfig(flatMaskingInputString);
    }
    
    public static IOStateConfig getScopeMaskingInput() {
        String scopeMaskingInputString = RegistryUtils.getRegistryKey("AppData/Cinema/IO/ScopeMaskingInput", "-1");
        return new IOStateConfig(scopeMaskingInputString);
    }
    
    public static IOStateConfig getFlatMaskingOutput() {
        String flatMaskingOutputString = RegistryUtils.getRegistryKey("AppData/Cinema/IO/FlatMaskingOutput", "-1");
        return new IOStateConfig(flatMaskingOutputString);
    }
    
    public static IOStateConfig getResetMaskingInput() {
        String resetMaskingInputString = RegistryUtils.getRegistryKey("AppData/Cinema/IO/ResetMaskingInput", "-1");
        return new IOStateConfig(resetMaskingInputString);
    }
    
    public static IOStateConfig getResetMaskingOutput() {
        String resetMaskingOutputString = RegistryUtils.getRegistryKey("AppData/Cinema/IO/ResetMaskingOutput", "-1");
        return new IOStateConfig(resetMaskingOutputString);
    }
    
    public static IOStateConfig getScopeMaskingOutput() {
        String scopeMaskingOutputString = RegistryUtils.getRegistryKey("AppData/Cinema/IO/ScopeMaskingOutput", "-1");
        return new IOStateConfig(scopeMaskingOutputString);
    }
    
    /**
     * Same root path and fallback as in MacroConfiguration, but kept as separate private copies,
     * so changing one does not change the other.
     */
    static private final String REG_ROOT = "AppData/Cinema/Macros/";
    static private final String NONE_DEFINED_STRING = "none";
    
    /**
     * Returns the configured macro name, with "none" passed as the fallback value.
     */
    public static String getPreshowStartFlatMacro(){
        return RegistryUtils.getRegistryKey(REG_ROOT + "PreshowStartFlatMacro", NONE_DEFINED_STRING);
    }
    
    public static String getPreshowStartScopeMacro(){
        return RegistryUtils.getRegistryKey(REG_ROOT + "PreshowStartScopeMacro", NONE_DEFINED_STRING);
    }
}
