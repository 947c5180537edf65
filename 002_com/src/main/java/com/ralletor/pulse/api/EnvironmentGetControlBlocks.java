/*
 * Builds an "environment.getcontrolblocks" request. The type is always "Sensor", and only the
 * value type comes from the caller.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class EnvironmentGetControlBlocks extends JsonRpcCommand {

    public EnvironmentGetControlBlocks(String valueType) {
        super("environment.getcontrolblocks");
        Json params = new Json();
        params.put("type","Sensor");
        params.put("valuetype", valueType);

        super.put("params", params);

    }
}
