/*
 * Builds a fixed "system.poweron" request with no params.
 */
package com.ralletor.pulse.api;

public class SystemPowerOn extends JsonRpcCommand {

    public SystemPowerOn() {
        super("system.poweron");
    }
}
