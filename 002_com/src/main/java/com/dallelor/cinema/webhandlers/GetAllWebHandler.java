/*
 * Answers a JSON object with Inputs and Outputs arrays. Each array comes from unpacking the
 * runtime's state bit mask into a 1 or 0 per channel, for as many channels as the unit's model
 * has.
 */
package com.dallelor.cinema.webhandlers;

import com.dallelor.janoslib.http.server.HttpContext;
import com.dallelor.janoslib.http.server.WebHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.JANOS;

import java.util.Json;

/**
 * Answers the states of all internal inputs and relay outputs, 1 or 0 each, from the first channel on.
 */
public class GetAllWebHandler implements WebHandler
{
	@Override
	public void processRequest(HttpContext httpContext)
	{
		Json json = new Json();
		json.put("Inputs", getStates(JANOS.getInputStates(), UnitConfig.getInputCount()));
		json.put("Outputs", getStates(JANOS.getOutputStates(), UnitConfig.getOutputCount()));
		httpContext.getResponse().getWriter().println(json.toString());
	}

	private static int[] getStates(int states, int count)
	{
		int[] channels = new int[count];
		for (int i = 0; i < count; i++)
		{
			// Bit i is channel i+1: states 5 with count 4 gives [1, 0, 1, 0].
			channels[i] = (states >> i) & 1;
		}
		return channels;
	}
}
