/*
 * Stand-in for the device runtime (JANOS): the message pump. As on the device, a message posted by an application
 * reaches every open pump, and an application passes on what it took by posting it again; here all applications
 * are in this process, so a message that every open pump has had is not handed out again.
 */
package com.dallelor.system;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePump {

	private static final ArrayList<MessagePump> OPEN_PUMPS = new ArrayList<>();
	private static final WeakHashMap<SystemMsg, Set<MessagePump>> HANDED_TO = new WeakHashMap<>();

	private final LinkedBlockingQueue<SystemMsg> _messages = new LinkedBlockingQueue<>();

	public void open() {
		synchronized (OPEN_PUMPS) {
			OPEN_PUMPS.add(this);
		}
	}

	/** Waits for the next message. */
	public SystemMsg getMessage() {
		while (true) {
			try {
				return _messages.take();
			} catch (InterruptedException ex) {
				// keep waiting, as the device's call does
			}
		}
	}

	public void postMessage(SystemMsg message) {
		synchronized (OPEN_PUMPS) {
			Set<MessagePump> handedTo = HANDED_TO.get(message);
			if (null == handedTo || !handedTo.contains(this)) {
				// a new post, not one passed on
				handedTo = new HashSet<>();
				HANDED_TO.put(message, handedTo);
			}
			for (MessagePump pump : OPEN_PUMPS) {
				if (handedTo.add(pump)) {
					pump._messages.add(message);
				}
			}
		}
	}
}
