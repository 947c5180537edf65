package com.dallelor.cinema.webhandlers;

import com.dallelor.cinema.CinemaIO;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.janoslib.http.server.HttpContext;
import com.dallelor.janoslib.http.server.WebHandler;

import java.util.Json;

/**
 * Answers the cinema's status values, those the SNMP status OIDs carry: fire alarm, movie status and preshow
 * lamp, each 1 or 0.
 */
public class GetStatusWebHandler implements WebHandler
{
	@Override
	public void processRequest(HttpContext httpContext)
	{
		Json json = new Json();
		json.put("FireAlarm", CinemaMain.INSTANCE.fireAlarm.getFireAlarmStatus());
		json.put("MovieStatus", CinemaIO.getMovieStatus());
		json.put("PreshowLamp", CinemaIO.getPreshowLamp());
		httpContext.getResponse().getWriter().println(json.toString());
	}
}
