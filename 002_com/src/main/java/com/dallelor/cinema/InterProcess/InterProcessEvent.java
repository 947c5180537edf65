package com.dallelor.cinema.InterProcess;

import java.util.EventObject;

public interface InterProcessEvent {
	/**
	 *  Event fired for an inter process message.
	 *
	 * @param eventObject the event object
	 * @param cmd the command bytes
	 * @param replyTo where a reply should go
	 * @param args arguments to the command
	 */
	public void onInterProcessEvent(EventObject eventObject,
			byte[] cmd,
			String replyTo,
			InterProcessArgument[] args);
}
