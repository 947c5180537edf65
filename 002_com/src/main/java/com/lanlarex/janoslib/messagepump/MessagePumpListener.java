/*
 * Callback contract that hands a SystemMsg to its implementer, which may throw any Throwable.
 */
package com.lanlarex.janoslib.messagepump;

import com.dallelor.system.SystemMsg;

public interface MessagePumpListener {
	void messageReceived(SystemMsg message) throws Throwable;
}
