/*
 * Callback interface through which listeners receive a MessageEvent whenever a message send is
 * requested.
 */
package com.dallelor.cinema.client;

import java.util.EventListener;

public interface MessageRepeaterListener extends EventListener {
    
    public void messageSendRequest(MessageEvent evt);
    
}
