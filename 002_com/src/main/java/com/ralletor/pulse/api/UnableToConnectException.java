package com.ralletor.pulse.api;

/**
 * Thrown when attempting to connect / open a socket and fails
 */
public class UnableToConnectException extends RuntimeException {

    public UnableToConnectException(String host, int port) {
        super(String.format("Unable to Connect to %s:%d", host, port));
    }

}
