package com.dallelor.cinema.client;

import com.dallelor.janoslib.net.MessageReceivedEvent;

/**
 * A message text to (re)send to the clients.
 */
public class MessageEvent extends MessageReceivedEvent {

	public MessageEvent(Object source, String message) {
		super(source, message);
	}
}
