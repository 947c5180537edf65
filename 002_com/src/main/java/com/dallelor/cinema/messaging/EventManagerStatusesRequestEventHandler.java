/*
 * Answers a statuses request that arrives from the message pump. It logs the incoming command,
 * builds a full statuses response from the device's current table and posts it back through the
 * pump. The command's content is only logged, so every message routed here gets the same reply.
 */
package com.dallelor.cinema.messaging;

import com.lanlarex.janoslib.messagepump.MessagePumpAppMessageListener;
import com.lanlarex.janoslib.messagepump.MessagePumpEngine;
import com.dallelor.logger.FileLogger;

import java.util.Json;

public class EventManagerStatusesRequestEventHandler implements MessagePumpAppMessageListener
{
    public void applicationMessageReceived(Json commandJson)
    {
        FileLogger.info(String.format("%s received %s", this.getClass().getName(), commandJson.toString()));
        
        try
        {
                EventManagerStatusesResponseSystemMessage systemMsg = new EventManagerStatusesResponseSystemMessage();
                MessagePumpEngine.postMessage(systemMsg.build());
        }
        catch (Throwable ex)
        {
            FileLogger.error("error processing event manager statuses get handler");
        }
    }
    
}
