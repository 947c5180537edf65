/*
 * Passes the action's last space-separated word to WakeOnLan.SendTo as a MAC address, then marks
 * the action successful and complete.
 */
package com.dallelor.cinema.macro;

import com.dallelor.cinema.devices.WakeOnLan;

public class WakeOnLanAction extends MacroAction
{
    public WakeOnLanAction(String action, int delay)
    {
	super(action, delay);
    }

    @Override
    public void run()
    {
	String macAddress = _action.substring(_action.lastIndexOf(" ") + 1);
	WakeOnLan.SendTo(macAddress);
	_success = true;
	_completed = true;
    }
}
