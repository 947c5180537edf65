/*
 * Runs a macro on a named theatre device, either on the calling thread or on a new thread when the
 * registry key ExternalMacroInSeparateThread is true. The device name is taken from the action
 * text. A device with neither a host nor a baud rate is resolved to its A or B variant, chosen by
 * the load-balance output or, when there is none, by the day of the month. Success and completion
 * are recorded in the inherited flags.
 */
package com.dallelor.cinema.macro;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Config;
import com.dallelor.cinema.devices.TheatreDevice;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.util.Calendar;

public class ExternalDeviceAction extends MacroAction
{
	private String _deviceName;
	private TheatreDevice _device;
	
	public ExternalDeviceAction(final String action, final int delay)
	{
		super(action, delay);
	}

	public void run()
	{
		boolean separateThread = RegistryUtils.getRegistryKey("AppData/Cinema/ExternalMacroInSeparateThread", false);
		if(separateThread)
		{
			Thread thd = new Thread(new Runnable()
			{
				public void run()
				{
					exectureMacroAction();
				}
			}, "External Device Action - " + _originalAction);
			thd.start();
		}
		else
		{
			exectureMacroAction();
		}

	}
	
	private void exectureMacroAction()
	{
		System.out.println(Thread.currentThread().getName() + " - Execute Macro Action (" + _action + ")");

		final String lowerAction = _action.toLowerCase();
		try
		{
			int firstSpace = _action.indexOf(" ");
			// The name runs from index 7 to the first space and is lowercased; with no space,
			// substring throws and the catch marks failure. A leading '!' is kept here and
			// stripped only for lookup.
			_deviceName = lowerAction.substring(7, firstSpace).trim();
			//Find the network device
			TheatreDevice device = (TheatreDevice) CinemaMain.INSTANCE.theatreDevices.get(_deviceName.startsWith("!") ? _deviceName.substring(1) : _deviceName);
			if(device != null && device.getHost() == null && device.getBaud() == 0)
			{
				if(Config.LOAD_BALANCE_OUTPUT != -1)
				{
					int outputStates = JANOS.getOutputStates();
					int loadBalanceState = (outputStates >> (Config.LOAD_BALANCE_OUTPUT-1)) & 0x00000001;
					// Load-balance output off picks A and on picks B, and a leading '!' swaps
					// them. Example: with the output on, proj becomes projb and !proj becomes
					// proja.
					if(_deviceName.charAt(0) != '!')
					{
						_deviceName += (loadBalanceState == 0 ? "A" : "B");
					}
					else
					{
						_deviceName = _deviceName.substring(1) + (loadBalanceState != 0 ? "A" : "B");
					}
				}
				else
				{
					Calendar cal = Calendar.getInstance();
					int dayOfMonth = cal.get(Calendar.DATE);
					if(_deviceName.charAt(0) != '!')
					{
						// An even day gives A and an odd day gives B, swapped by '!'. On the 14th,
						// proj becomes proja and !proj becomes projb.
						_deviceName += (dayOfMonth % 2 == 0 ? "A" : "B");
					}
					else
					{
						_deviceName = _deviceName.substring(1) + (dayOfMonth % 2 == 0 ? "B" : "A");
					}
				}
				
				_deviceName = _deviceName.toLowerCase();
				device = (TheatreDevice) CinemaMain.INSTANCE.theatreDevices.get(_deviceName);
			}
			if(device != null)
			{
				_device = device;
				// The macro name is everything after the first space, taken from the original text
				// so its case is kept.
				String macroName = _action.substring(firstSpace+1);
				_success = device.macroExecute(macroName);
			}
			else
			{
				System.out.println(_deviceName + " not found");
				_success = false;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			FileLogger.warn("External Device Macro Failed");
			_success = false;
		}
		// Set on every path, including exceptions and a missing device.
		_completed = true;
	}

	public String getDeviceName()
	{
		return _deviceName;
	}
}
