/*
 * Event carrying a received text message along with the object that raised it.
 */
package com.dallelor.janoslib.net;

import java.util.EventObject;

public class MessageReceivedEvent extends EventObject {

	private final String _message;

	public MessageReceivedEvent(Object source, String message) {
		super(source);

		_message = message;
	}

	public String getMessage() {
		return _message;
	}
}
