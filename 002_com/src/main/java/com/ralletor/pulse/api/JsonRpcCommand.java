/*
 * Base for the request classes. Each instance takes its id from a shared counter and gets a Json
 * body holding jsonrpc "2.0", that id and the method name. Subclasses add "params", and toString
 * returns the body's text.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class JsonRpcCommand {

    /**
     * The counter is shared by every instance. The first command created gets id 1, the second
     * gets 2, and so on.
     */
    private static int ID = 1;
    private final int _id = ID++;
    private final Json _json = new Json();

    protected JsonRpcCommand(String methodString) {
        _json.put("jsonrpc", "2.0");
        _json.put("id", _id);
        _json.put("method", methodString);
    }

    /**
     * Changes only the method; the id set at construction stays the same.
     */
    public void setMethod(String methodString){
        _json.put("method",methodString);
    }


    public int getId() {
        return _id;
    }

    public Json getJson() {
        return _json;
    }

    public void setParams(Json params) {
        _json.put("params", params);
    }

    @Override
    public String toString() {
        return getJson().toString();
    }

    public void put(String name, Object obj) {
        _json.put(name, obj);
    }

}
