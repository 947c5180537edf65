package com.ralletor.pulse.api;

/**
 * Thrown when attempting to communicate to Pulse before connected
 */
public class NotConnectedException extends RuntimeException {

    public NotConnectedException() {
        super("Not Yet Connected");
    }

}
