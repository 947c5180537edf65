/*
 * Sets a digital input's registry Inversion key to true, sleeps, then sets it back to false.
 * Success and completion are recorded on the inherited flags.
 */
package com.dallelor.cinema.macro;

import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

// pulses an input by inverting it for three seconds through the registry
public class SoftPulseAction extends MacroAction
{
    public SoftPulseAction(String action, int delay)
    {
	super(action, delay);
    }

    @Override
    public void run()
    {
	int inputChannel = -1;
	try
	{
	    // The first two characters of the action are skipped, and anything after '=' is left for
	    // the wait time.
	    String channel = _action.substring(2).split("=")[0].trim(); // "4", or "+2" for input 10
	    // Each '+' adds 8 to the parsed number, so "+2" gives 2 + 8 = 10 and "4" stays 4.
	    inputChannel = Integer.parseInt(channel.replace("+", "")) + 8 * (channel.length() - channel.replace("+", "").length());

	    FileLogger.info("Soft Pulse " + inputChannel);

	    String inversionRegistryKey = "IO/Inputs/din" + inputChannel + "/Inversion";

	    if(!JANOS.setRegistryString(inversionRegistryKey, "true"))
		throw new Exception();

	    // A number after '=' sets the wait in milliseconds; "=500" waits half a second, and with
	    // no '=' the wait is 3000.
	    Thread.sleep(_action.contains("=") ? Integer.parseInt(_action.substring(_action.indexOf('=') + 1).trim()) : 3000);

	    if(!JANOS.setRegistryString(inversionRegistryKey, "false"))
		throw new Exception();

	    _success = true;
	}
	catch(Exception ex)
	{
	    ExceptionHandler.logException(0, "Unable to Soft Pulse Input " + inputChannel, ex);
	}

	// Set after the catch as well, so callers see the action as finished even when it failed.
	_completed = true;
    }
}
