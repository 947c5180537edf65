/*
 * Callback contract through which an implementer is handed an application message as a Json value.
 */
package com.lanlarex.janoslib.messagepump;

import java.util.Json;

public interface MessagePumpAppMessageListener {
	void applicationMessageReceived(Json json);
}
