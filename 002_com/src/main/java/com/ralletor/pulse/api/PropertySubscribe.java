/*
 * Builds a "property.subscribe" request. The whole array of property names goes under a single
 * "property" param.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class PropertySubscribe extends JsonRpcCommand {

    public PropertySubscribe(String[] properties) {
        super("property.subscribe");

        Json params = new Json();
        params.put("property",properties);
        super.put("params", params);
    }
}
