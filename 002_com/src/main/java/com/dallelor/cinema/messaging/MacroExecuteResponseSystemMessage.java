/*
 * Builds macro.execute.response messages through chained setters that each add one field and
 * return this, so a whole message can be written as one expression ending in build.
 */
package com.dallelor.cinema.messaging;

public class MacroExecuteResponseSystemMessage extends CinemaSystemMessage
{
	public MacroExecuteResponseSystemMessage()
	{
		super("macro.execute.response") ;
	}
	
	public MacroExecuteResponseSystemMessage setMacro(final String macro)
	{
		put("Macro", macro) ;
		return this ;
	}
	
	public MacroExecuteResponseSystemMessage setStatus(final String status)
	{
		put("Status", status) ;
		return this ;
	}
	
	public MacroExecuteResponseSystemMessage setResult(final boolean result)
	{
		put("Result", result) ;
		return this ;
	}
	
	public MacroExecuteResponseSystemMessage setReason(final String reason)
	{
		put("Reason", reason) ;
		return this ;
	}
	
	/**
	 * Overridden only to keep this class as the return type, while the TYPE check and
	 * serialization stay in SystemMessage.build.
	 */
	public MacroExecuteResponseSystemMessage build()
	{
		super.build() ;
		return this ;
	}
}
