/*
 * Builds a status-update message that carries a single key/value pair under "statuses". It uses
 * the same "eventmanager.statuses.update" topic as the full statuses response.
 */
package com.dallelor.cinema.messaging;

import java.util.Json;

public class EventManagerStatusUpdateSystemMessage extends CinemaSystemMessage
{
    public EventManagerStatusUpdateSystemMessage(String key, String value)
    {
        super("eventmanager.statuses.update");
        
        Json dictJson = new Json();
        
        dictJson.put(key, value);
        
        super.put("statuses", dictJson);
    }
    
    /**
     * Overridden only to narrow the return type, so callers get this subtype back.
     */
    @Override
    public EventManagerStatusUpdateSystemMessage build()
    {
        super.build();
        
        return this;
    }
}
