/*
 * Builds a "property.set" request that targets the optics.shutter.target property, taking the
 * shutter state as a boolean.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class DowserCommand extends JsonRpcCommand {
    public static final boolean OPEN = true;
    public static final boolean CLOSED = false;
    public DowserCommand(boolean state) {
        super("property.set");

        Json params = new Json();
        params.put("property","optics.shutter.target");
        // OPEN (true) sends "Open" and CLOSED (false) sends "Closed".
        params.put("value",state ? "Open" : "Closed");
        super.put("params", params);
    }
}
