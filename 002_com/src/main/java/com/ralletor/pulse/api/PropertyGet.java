/*
 * Builds a "property.get" request whose params name the one property to read.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class PropertyGet extends JsonRpcCommand {
    public PropertyGet(String property) {
        super("property.get");
        Json params = new Json();
        params.put("property",property);
        super.put("params",params);
    }
}
