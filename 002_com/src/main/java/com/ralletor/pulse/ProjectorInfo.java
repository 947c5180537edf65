/*
 * Collects projector details as key/value pairs in one Json object. Each named setter stores its
 * value under a fixed "system." key and returns this, so calls can be chained. getJson returns the
 * same object the setters write to.
 */
package com.ralletor.pulse;

import java.util.Json;

public class ProjectorInfo {
    private final Json _json = new Json();

    public Json getJson() {
        return _json;
    }

    public ProjectorInfo setState(String state) {
        _json.put("system.state",state);
        return this;
    }

    public ProjectorInfo setName(String name) {
        _json.put("system.name",name);
        return this;
    }

    public ProjectorInfo setSerialNumber(String serialNumber) {
        _json.put("system.serialnumber",serialNumber);
        return this;
    }

    public ProjectorInfo setFirmwareVersion(String firmwareVersion) {
        _json.put("system.firmwareversion",firmwareVersion);
        return this;
    }

    public ProjectorInfo setModelName(String modelName) {
        _json.put("system.modelname",modelName);
        return this;
    }

    /**
     * Generic setter for any key. The key is used as given, so passing "system.name" targets the
     * same key that setName uses.
     */
    public ProjectorInfo put(String name,Object obj) {
        _json.put(name,obj);
        return this;
    }

}
