/*
 * Event that carries a received Json message with its source, and is delivered through
 * PulseApiConnectionListener.authenticationReceived.
 */
package com.ralletor.pulse.api;

import java.util.EventObject;
import java.util.Json;

public class AuthenticationReceivedEvent extends EventObject {
    private Json _json;
    public AuthenticationReceivedEvent(Object source, Json json) {
        super(source);
        _json = json;
    }

    public Json getMessage() {
        return _json;
    }
}
