/*
 * Runs a named macro from an HTTP request and streams its progress into the HTML response. Every
 * query parameter is first echoed as an escaped "key = value" line. The "name" parameter is then
 * passed to CinemaMain.MacroFile.runMacro with this handler as the listener, so macroUpdate and
 * macroResponse append timestamped lines to the same writer.
 */
package com.dallelor.cinema.webhandlers;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.http.server.HttpContext;
import com.dallelor.janoslib.http.server.HttpResponse;
import com.dallelor.janoslib.http.server.WebHandler;
import com.dallelor.janoslib.logging.AppLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class MacroExecuteWebHandler implements WebHandler, MacroRequestListener
{
	/**
	 * processRequest sets this before runMacro is called because the listener callbacks write
	 * through it; a callback arriving before any request would find it null.
	 */
	private PrintWriter _out;

	@Override
	public void processRequest(HttpContext httpContext)
	{
		try
		{
			System.out.println(String.format("%d MacroExecuteWebHandler request received", System.currentTimeMillis()));
			AppLog.info(String.format("Processing %s", httpContext.getRequest().getRequestedURI()));
		
			HttpResponse response = httpContext.getResponse();
			response.setContentType("text/html");
			_out = response.getWriter();

			Hashtable<String,String> queryParams = httpContext.getRequest().getQueryParams();
			// Parameters are echoed in the Hashtable's enumeration order, which need not match
			// their order in the URL.
			Enumeration e = queryParams.keys();

			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				String value = queryParams.get(key);

				_out.println(String.format("%s = %s", htmlEncode(key), htmlEncode(value)));
				_out.println("<br>");
			}

			_out.println("<br>");
        
			try
			{
				String macroName = queryParams.get("name");
            
				if (null == macroName)
				{
					// With no name, no macro runs and the error line follows the echoed
					// parameters.
					throw new Exception("Script Name expected");
				}

				CinemaMain.MacroFile.runMacro(this, macroName);
			}
			catch (Exception ex)
			{
				_out.println("error: " + htmlEncode(ex.getMessage()));
				ex.printStackTrace();
			}

			System.out.println(String.format("%d MacroExecuteWebHandler request done", System.currentTimeMillis()));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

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

	@Override
	public void macroResponse(MacroResult macroResult)
	{
		// String.valueOf lets a null or non-string result still print before it is escaped.
		_out.println(new Date() + " - " + htmlEncode(String.valueOf(macroResult.getResult())) + ": " + htmlEncode(macroResult.getReason()));
		_out.println("<br>");
	}

	@Override
	public void macroUpdate(Macro macro, String updateString, boolean running)
	{
		_out.println(new Date() + " - " + htmlEncode(updateString));
		_out.println("<br>");
	}

	/**
	 * Same escaping as in GetDeviceWebHandler: five characters become entities, and null stays
	 * null.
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
