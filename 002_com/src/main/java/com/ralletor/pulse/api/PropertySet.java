/*
 * Builds a "property.set" request that pairs a property name with its new value, both passed as
 * strings.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class PropertySet extends JsonRpcCommand {
    public PropertySet(String property, String value) {
        super("property.set");

        Json params = new Json();
        params.put("property",property);
        params.put("value",value);
        super.put("params", params);
    }
}
