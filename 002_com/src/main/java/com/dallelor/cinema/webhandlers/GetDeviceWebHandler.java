/*
 * Answers an HTTP request for one external device's live readings. The "device" query parameter
 * selects a device by type from ExternalDeviceMap once the map has been refreshed, and that device
 * is then refreshed itself. Its address, plus temperature (and humidity for EnvironSensor), is
 * written out as JSON text. Lookup errors become an HTML-escaped "error:" line in the body;
 * failures outside that block, such as getting the writer, are printed and the request is closed.
 */
package com.dallelor.cinema.webhandlers;

import com.lanlarex.janoslib.externalmodules.DeviceInfo;
import com.lanlarex.janoslib.externalmodules.EnvironSensor;
import com.lanlarex.janoslib.externalmodules.ExternalDeviceMap;
import com.lanlarex.janoslib.externalmodules.TempProbe;
import com.dallelor.janoslib.http.server.HttpContext;
import com.dallelor.janoslib.http.server.HttpResponse;
import com.dallelor.janoslib.http.server.WebHandler;
import com.dallelor.janoslib.logging.AppLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Json;

public class GetDeviceWebHandler implements WebHandler
{
	/**
	 * Set from the response at the start of each processRequest call and written to by the rest of
	 * that call.
	 */
	private PrintWriter _out;

	@Override
	public void processRequest(HttpContext httpContext)
	{
		try
		{
			System.out.println(String.format("%d GetDeviceWebHandler request received", System.currentTimeMillis()));
			AppLog.info(String.format("Processing %s", httpContext.getRequest().getRequestedURI()));
		
			HttpResponse response = httpContext.getResponse();
			response.setContentType("text/html");
			_out = response.getWriter();

			Hashtable<String,String> queryParams = httpContext.getRequest().getQueryParams();
        
			try
			{
				String deviceType = queryParams.get("device");
            
				// A missing parameter is turned into an exception so the inner catch reports it in
				// the response body.
				if (null == deviceType)
				{
					throw new Exception("Device Name expected");
				}

				// update our devices to get the latest list of external devices
				ExternalDeviceMap.update();

				// Look up the device by its type
				DeviceInfo deviceInfo = ExternalDeviceMap.getByType(deviceType);

				if (null == deviceInfo)
				{
					throw new Exception("Device Info is null");
				}

				// Get it "LIVE" cuz it's fresh...
				deviceInfo.update();

				Json json = new Json();
				json.put("Address", deviceInfo.DeviceAddressString);											
            
				// A device that is neither TempProbe nor EnvironSensor gets only the Address field
				// in its JSON.
				if (deviceInfo instanceof TempProbe)
				{
					TempProbe tempProbe = (TempProbe)deviceInfo;
					json.put("Celsius", tempProbe.Celsius);
					json.put("Fahrenheit", tempProbe.getFahrenheit(tempProbe.Celsius));
				}
				else if (deviceInfo instanceof EnvironSensor)
				{
					EnvironSensor environSensor = (EnvironSensor)deviceInfo;
					json.put("Celsius", environSensor.Celsius);
					json.put("Fahrenheit", environSensor.getFahrenheit(environSensor.Celsius));
					json.put("Humidity", environSensor.Humidity);
				}

				_out.println(json.toString());
            
			}
			catch (Exception ex)
			{
				// The message is escaped before going into the text/html body; a null message
				// prints as "error: null".
				_out.println("error: " + htmlEncode(ex.getMessage()));
				ex.printStackTrace();
			}

			System.out.println(String.format("%d GetDeviceWebHandler request done", System.currentTimeMillis()));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			// Closing the request releases the connection when no response could be produced.
			try
			{
				httpContext.getRequest().close();
			}
			catch (IOException ex1)
			{
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null input
	 * returns null.
	 */
	private static String htmlEncode(String s)
	{
		if (null == s)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
