/*
 * Callbacks for connection events, decoded JSON messages and errors, invoked on background
 * threads.
 */
package com.dallelor.xchange;

import java.util.Json;

public interface XChangeListener
{
    public void clientConnected() throws Exception;
    public void clientDisconnected() throws Exception;
    public void clientMessageReceived( Json json ) throws Exception;
    public void exceptionThrown( Exception ex );
}
