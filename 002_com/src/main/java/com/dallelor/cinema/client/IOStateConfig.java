/*
 * Parses "channel" or "channel:state", where state "on" in any case gives 1 and anything else 0;
 * without a colon the state stays 1.
 */
package com.dallelor.cinema.client;

public class IOStateConfig
{
	private int _channel = -1;
	private int _state = 1;

	public IOStateConfig(String ioConfigString)
	{
		int colonPos = ioConfigString.indexOf(':');
		if (0 < colonPos)
		{
			_channel = Integer.parseInt(ioConfigString.substring(0, colonPos));
			_state = ioConfigString.substring(colonPos + 1).equalsIgnoreCase("on") ? 1 : 0;
		} else
		{
			_channel = Integer.parseInt(ioConfigString);
		}
	}

	public int getChannel()
	{
		return _channel;
	}

	public int getState()
	{
		return _state;
	}
}
