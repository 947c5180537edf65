/*
 * Builds the "summary.response" message by gathering unit identity, versions, uptime and the ports
 * of two client connections from the running CinemaMain instance into one JSON object under
 * "Summary".
 */
package com.dallelor.cinema.messaging;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.JANOS;

import java.util.Json;

public class SummaryResponseSystemMessage extends CinemaSystemMessage
{
	private final Json Json = new Json() ;
	
	{
		// This initializer runs after the superclass constructor and before the constructor body,
		// so these identity entries exist before the uptime and port entries are added.
		Json.put("Hostname", UnitConfig.getHostname()) ;
		Json.put("IpAddress", UnitConfig.getIpAddress()) ;
		Json.put("Model", UnitConfig.MODEL) ;
		Json.put("SerialNumber", UnitConfig.SERIAL_NUMBER) ;
		Json.put("JANOSVersion", UnitConfig.VERSION) ;
		Json.put("CinemaVersion", Application.getAppVersion()) ;
	}
	
	public SummaryResponseSystemMessage()
	{
		super("summary.response") ;
		
		final long uptimeSeconds = JANOS.uptimeMillis() / 1000 ;
		
		Json.put("UptimeSeconds", uptimeSeconds) ;
		
		// Example: 90061 seconds gives days 1, hours 3661 / 3600 = 1, minutes 61 / 60 = 1 and
		// seconds 1, shown as "1 days 01:01:01".
		final long days = uptimeSeconds / 86400 ;
		final long hours = (uptimeSeconds % 86400) / 3600 ;
		final long minutes = (uptimeSeconds % 3600) / 60 ;
		final long seconds = uptimeSeconds % 60 ;
		// Weeks appear only from 8 days up, so exactly 7 days still prints "7 days ..." while 8
		// days prints "1 weeks, 1 days ...".
		if (7 < days)
		{
			final long weeks = days / 7 ;
			final long remainderDays = days % 7 ;
			Json.put("UptimeString", String.format("%d weeks, %d days %02d:%02d:%02d", weeks, remainderDays, hours, minutes, seconds)) ;
		}
		else
		{
			Json.put("UptimeString", String.format("%d days %02d:%02d:%02d", days, hours, minutes, seconds)) ;
		}
		
		final Json cinemaServerClientJson = new Json() ;
		cinemaServerClientJson.put("Port", CinemaMain.INSTANCE.cinemaServerClientComm.getServerPort()) ;
		cinemaServerClientJson.put("SerialPort", CinemaMain.INSTANCE.cinemaServerClientComm.getSerialPort()) ;
		Json.put("CinemaServerClient", cinemaServerClientJson) ;
		
		final Json preshowClientJson = new Json() ;
		preshowClientJson.put("TcpPort", CinemaMain.INSTANCE.clientComm.getServerPort()) ;
		preshowClientJson.put("SerialPort", CinemaMain.INSTANCE.clientComm.getSerialPort()) ;
		Json.put("PreshowClient", preshowClientJson) ;
		
		put("Summary", Json) ;
	}
	
	/**
	 * Returns the subclass type so callers can post the result directly.
	 */
	public SummaryResponseSystemMessage build()
	{
		super.build() ;
		return this ;
	}
}
