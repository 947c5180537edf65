/*
 * Copies every status entry held by the device singleton into one JSON object and sends it as a
 * full snapshot under "statuses". The table is read in build, not in the constructor, so the
 * snapshot reflects state at build time.
 */
package com.dallelor.cinema.messaging;

import com.dallelor.cinema.devices.XChangeDevice;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Json;

public class EventManagerStatusesResponseSystemMessage extends CinemaSystemMessage
{
    public EventManagerStatusesResponseSystemMessage()
    {
        super("eventmanager.statuses.update");
    }
    
    @Override
    public EventManagerStatusesResponseSystemMessage build()
    {
        Json dictJson = new Json();
        
        Hashtable<String, String> statuses = XChangeDevice.getInstance().getStatuses();
        
        // Hashtable enumeration order is unspecified, so entries are copied in no fixed order. An
        // empty table still yields an empty "statuses" object.
        Enumeration<String> keys = statuses.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            System.out.println("key = " + key);
            String value = statuses.get(key);
            dictJson.put(key,value);
        }
        
        super.put("statuses", dictJson);
        
        super.build();
        
        return this;
    }
}
