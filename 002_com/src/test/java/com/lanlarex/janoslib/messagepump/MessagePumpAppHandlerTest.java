/*
 * Checks that MessagePumpAppHandler parses messages of its own type as JSON and hands each to the
 * listener registered for its Message value, dropping the rest.
 */
package com.lanlarex.janoslib.messagepump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallelor.system.SystemMsg;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class MessagePumpAppHandlerTest {

	/**
	 * Builds a system message of the given type carrying the text's bytes.
	 */
	static SystemMsg message(int type, String text) {
		SystemMsg message = new SystemMsg();
		message.type = type;
		message.msg = text.getBytes();
		return message;
	}

	@Test
	void handsEachMessageToTheListenerOfItsCommand() {
		ArrayList<String> heard = new ArrayList<>();
		// no lambdas: a method of this class that names Json would fail the test discovery, which runs without
		// the java.base patch
		MessagePumpAppHandler handler = new MessagePumpAppHandler(2000)
				.addCommandListener("macro.list", new MessagePumpAppMessageListener() {
					@Override
					public void applicationMessageReceived(java.util.Json json) {
						heard.add("list " + json.getString("Message"));
					}
				})
				.addCommandListener("macro.execute", new MessagePumpAppMessageListener() {
					@Override
					public void applicationMessageReceived(java.util.Json json) {
						heard.add("execute " + json.getString("MacroName"));
					}
				});

		// Only the first and last reach a listener: 2001 is not the handler's type,
		// macro.list.response does not match macro.list, and text that isn't JSON is dropped
		// without an exception failing the test.
		handler.messageReceived(message(2000, "{\"Message\":\"macro.execute\",\"MacroName\":\"show\"}"));
		handler.messageReceived(message(2001, "{\"Message\":\"macro.list\"}"));
		handler.messageReceived(message(2000, "{\"Message\":\"macro.list.response\"}"));
		handler.messageReceived(message(2000, "not json"));
		handler.messageReceived(message(2000, "{\"Message\":\"macro.list\"}"));

		assertEquals(java.util.List.of("execute show", "list macro.list"), heard);
	}
}
