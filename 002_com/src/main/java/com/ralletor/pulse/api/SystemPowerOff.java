/*
 * Builds a fixed "system.poweroff" request with no params.
 */
package com.ralletor.pulse.api;

public class SystemPowerOff extends JsonRpcCommand {

    public SystemPowerOff() {
        super("system.poweroff");
    }
}
