/*
 * Soft-pulses a digital input by setting its Inversion registry key to true for three seconds and
 * then back to false; success is marked only when both writes succeed.
 */
package com.dallelor.cinema.macro;

import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

public class ReplaceStringAction extends MacroAction
{
    public ReplaceStringAction(String action, int delay)
    {
	super(action, delay);
    }

    @Override
    public void run()
    {
	int inputChannel = -1;
	try
	{
	    // The channel is the single character at index 2, so "sp5" selects din5.
	    inputChannel = Integer.parseInt(_action.substring(2 ,3 ));

	    FileLogger.info("Soft Pulse " + inputChannel);

	    String inversionRegistryKey = "IO/Inputs/din" + inputChannel + "/Inversion";

	    if(!JANOS.setRegistryString(inversionRegistryKey, "true"))
		throw new Exception();

	    Thread.sleep(3000);

	    if(!JANOS.setRegistryString(inversionRegistryKey, "false"))
		throw new Exception();

	    _success = true;
	}
	catch(Exception ex)
	{
	    ExceptionHandler.logException(0, "Unable to Soft Pulse Input " + inputChannel, ex);
	}

	_completed = true;
    }
}
