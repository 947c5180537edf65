/*
 * A single request whose method can be switched among power states. It starts as "system.poweron",
 * and each method below replaces the method name while keeping the same id.
 */
package com.ralletor.pulse.api;

public class SystemPowerCommand extends JsonRpcCommand {

    public SystemPowerCommand() {
        super("system.poweron");
    }

    public SystemPowerCommand powerOn() {
        super.setMethod("system.poweron");
        return this;
    }
    /**
     * Sends the same "system.poweroff" method that powerOff sends.
     */
    public SystemPowerCommand powerReady() {
        super.setMethod("system.poweroff");
        return this;
    }

    public SystemPowerCommand powerEco() {
        super.setMethod("system.gotoeco");
        return this;
    }


    public SystemPowerCommand powerOff() {
        super.setMethod("system.poweroff");
        return this;
    }



}
