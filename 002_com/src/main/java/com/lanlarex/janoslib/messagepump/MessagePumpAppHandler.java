package com.lanlarex.janoslib.messagepump;

import com.dallelor.system.SystemMsg;

import java.util.Hashtable;
import java.util.Json;

/**
 * Takes the application messages of one type: JSON objects whose "Message" names the command. Each goes to the
 * listener registered for its command; messages of other commands, and text that is no JSON, are let pass.
 */
public class MessagePumpAppHandler implements MessagePumpListener {

    private final int _appMessageType;
    private final Hashtable<String, MessagePumpAppMessageListener> _listeners = new Hashtable<>();

    public MessagePumpAppHandler(int appMessageType) {
        _appMessageType = appMessageType;
    }

    public MessagePumpAppHandler addCommandListener(String command, MessagePumpAppMessageListener listener) {
        _listeners.put(command, listener);
        return this;
    }

    @Override
    public void messageReceived(SystemMsg systemMsg) {
        if (_appMessageType != systemMsg.type) {
            return;
        }

        Json json;
        try {
            json = new Json(new String(systemMsg.msg).trim());
        } catch (IllegalArgumentException ex) {
            return;
        }

        MessagePumpAppMessageListener listener = _listeners.get(String.valueOf(json.getString("Message")));
        if (null != listener) {
            listener.applicationMessageReceived(json);
        }
    }
}
