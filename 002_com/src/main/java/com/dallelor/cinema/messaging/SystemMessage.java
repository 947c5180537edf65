/*
 * Wraps a JSON object as a SystemMsg. Subclasses add fields with put, and build serializes the
 * JSON into msg once a global type has been set through setType.
 */
package com.dallelor.cinema.messaging;

import com.dallelor.system.SystemMsg;

import java.util.Json;

public class SystemMessage extends SystemMsg
{
	/**
	 * Shared by all messages, with -1 meaning unset. Each constructor copies the value current at
	 * that moment into type.
	 */
	private static int TYPE = -1 ;
	
	protected final Json _json;
	
	public SystemMessage(String commandString)
	{
		type = TYPE;
		_json = new Json();
		_json.put("Message", commandString);
	}

	public static void setType(int type)
	{
		TYPE = type ;
	}

	public SystemMessage put(String name, Object value)
	{
		_json.put(name, value);
		return this;
	}
	
	public SystemMessage build()
	{
		if (-1 == TYPE)
		{
			throw new IllegalArgumentException(getClass().getName() + ".TYPE has not been set");
		}

		// Serialized with the platform default charset.
		msg = _json.toString().getBytes();
		System.out.println("this.toString(): " + this.toString());
		return this;
	}	
}
