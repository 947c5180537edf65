/*
 * Handles a device test request by reading IP, Port and Command from the incoming JSON, turning
 * the command into bytes and writing them once over a new TCP connection that is closed
 * afterwards. Any error is logged rather than thrown.
 */
package com.dallelor.cinema.messaging;

import com.lanlarex.janoslib.messagepump.MessagePumpAppMessageListener;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Json;

public class DeviceTestEventHandler implements MessagePumpAppMessageListener
{
	/**
	 * Static, so every instance shares the most recent connection.
	 */
	private static Socket Socket = null ;
	
	public DeviceTestEventHandler()
	{
		
	}

	@Override
	public void applicationMessageReceived(Json commandJson)
	{
		AppLog.info(String.format("%s received %s", getClass().getName(), commandJson.toString())) ;
		
		try
		{
			final String ipAddress = commandJson.getString("IP");
			System.out.println("ipAddress = " + ipAddress);
			final int port = commandJson.getInt("Port");
			System.out.println("port = " + port);
			final String commandString = commandJson.getString("Command");
			System.out.println("commandString = " + commandString);
			// The command text is converted by StringUtils.getEscapedBytes, and the hex dump below
			// shows the exact bytes that are written.
			final byte[] commandBytes = StringUtils.getEscapedBytes(commandString) ;
			System.out.println(HexUtils.bytesToHex(commandBytes));
		
			// A fresh connection is opened for each message, and nothing is read back from the
			// device.
			Socket = new Socket(ipAddress, port);
			
			Socket.getOutputStream().write(commandBytes);
			Socket.getOutputStream().flush();
		}
		catch (Throwable ex)
		{
			AppLog.error("error processing device test event handler", ex) ;
		}
		finally
		{
			// Errors raised while closing are ignored, so they can't replace an error already
			// logged.
			if (null != Socket)
			{
				try
				{
					Socket.close() ;
				}
				catch (final IOException e) {} // ignore
			}
		}
	}
}
