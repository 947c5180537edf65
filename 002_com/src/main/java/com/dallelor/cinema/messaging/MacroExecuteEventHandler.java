/*
 * Runs named macros on request and reports back through the message pump. A request arrives either
 * directly as a message or as the same JSON stored under a watched registry key. Both paths reach
 * runMacro with this object as the listener. Its macroUpdate and macroResponse callbacks each post
 * a macro.execute.response message.
 */
package com.dallelor.cinema.messaging;

import com.lanlarex.janoslib.messagepump.MessagePumpAppMessageListener;
import com.lanlarex.janoslib.messagepump.MessagePumpEngine;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.RegistryModifiedListener;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.system.JANOS;

import java.util.Json;

public class MacroExecuteEventHandler implements MessagePumpAppMessageListener, RegistryModifiedListener, MacroRequestListener
{
	public MacroExecuteEventHandler()
	{
		
	}

	@Override
	public void applicationMessageReceived(Json commandJson)
	{
		AppLog.info(String.format("%s received %s", getClass().getName(), commandJson.toString())) ;
		
		try
		{
			final String macroName = commandJson.getString("MacroName") ;
			// When MacroName yields null, nothing runs and no response is posted.
			if (null != macroName)
			{
				CinemaMain.MacroFile.runMacro(this, macroName) ;
			}
		}
		catch (Throwable ex)
		{
			AppLog.error("error processing macro execute handler", ex) ;
		}
	}

	@Override
	public void macroResponse(final MacroResult macroResult)
	{
		final MacroExecuteResponseSystemMessage systemMsg = new MacroExecuteResponseSystemMessage()
				.setResult(macroResult.getResult())
				.setReason(macroResult.getReason());
		
		// The macro name is added only for a true result, so a failure carries just Result and
		// Reason.
		if (macroResult.getResult())
		{
			systemMsg.setMacro(macroResult.getMacro().getName());
		}
		
		MessagePumpEngine.postMessage(systemMsg.build()) ;
	}

	@Override
	public void macroUpdate(final Macro macro, final String updateString, final boolean running)
	{
		// Progress updates carry Macro and Status but no Result, and the running flag is not sent.
		final MacroExecuteResponseSystemMessage systemMsg = new MacroExecuteResponseSystemMessage()
				.setMacro(macro.getName())
				.setStatus(updateString)
				.build() ;
		
		MessagePumpEngine.postMessage(systemMsg) ;
	}

	@Override
	public void registryModified(final String key)
	{
		// A null value means the key has nothing to process, and it is ignored.
		final String value = JANOS.getRegistryString(key, null);
		System.out.println(String.format("MacroExecuteEventHandler: %s = %s", key, value));
		if (null != value)
		{
			Json json = null ;
			try
			{
				// A parse failure is logged and leaves json null, which skips the dispatch below.
				json = new Json(value);
			}
			catch (Exception ex)
			{
				AppLog.error("error parsing json object for macro.execute: " + value, ex);
			}
			
			if (null != json)
			{
				final String message = json.getString("Message") ;
				// Only macro.execute payloads are handled, and any other Message leaves the key
				// untouched.
				if ("macro.execute".equals(message))
				{
					applicationMessageReceived(json);
					// The key is cleared after dispatch to mark the request as consumed.
					JANOS.setRegistryString(key, "");
				}
			}
		}
	}
}
