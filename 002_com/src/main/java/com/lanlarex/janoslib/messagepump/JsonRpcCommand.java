/*
 * Holds one JSON-RPC 2.0 request object whose "jsonrpc", "id" and "method" fields are set at
 * construction; params and other fields are added later through setParams or put, and toString
 * returns the JSON text.
 */
package com.lanlarex.janoslib.messagepump;

import java.util.Json;

/** Message able to be enqueued on RPC Message Pump */
public class JsonRpcCommand 
{
	private final int _id;
	private final Json _json;
	/**
	 * Shared counter, so the first command gets id 1, the next 2, and so on.
	 */
	private static int ID = 1;

	protected JsonRpcCommand(String methodString) {
		
		_id = ID++;
		_json = new Json();
		
		_json.put("jsonrpc", "2.0");
		_json.put("id", _id); 
		_json.put("method", methodString);
	}

	public void setMethod(String methodString) {
		_json.put("method", methodString);
	}

	public int getId() {		
		return _id;
	}

	public Json getJson() {		
		return _json;
	}

    public void setParams(Json paramsJson) {       
        _json.put("params", paramsJson);
    }

	@Override
	public String toString() {		
		return getJson().toString();
	}

	public void put(String name, Object object) {
		_json.put(name, object);
	}

}
