/*
 * Answers a macro list request by posting a macro.list.response message. The response's contents
 * are gathered when that message is constructed. A failure is logged and no response is sent.
 */
package com.dallelor.cinema.messaging;

import com.lanlarex.janoslib.messagepump.MessagePumpAppMessageListener;
import com.lanlarex.janoslib.messagepump.MessagePumpEngine;
import com.dallelor.janoslib.logging.AppLog;

import java.util.Json;

public class MacroListEventHandler implements MessagePumpAppMessageListener
{
	public MacroListEventHandler()
	{
		super() ;
	}
	
	@Override
	public void applicationMessageReceived(Json commandJson)
	{
		AppLog.info(String.format("%s received %s", getClass().getName(), commandJson.toString())) ;
		
		try
		{
			// The constructor does the macro name lookup, and build then serializes the result.
			MacroListResponseSystemMessage systemMsg = new MacroListResponseSystemMessage() ;
			MessagePumpEngine.postMessage(systemMsg.build()) ;
		}
		catch (Throwable ex)
		{
			AppLog.error("error processing macro list handler") ;
		}
	}
}
