/*
 * Callback contract for being told when a fire alarm turns active and when it clears.
 */
package com.dallelor.cinema.firealarm;

import java.util.EventObject;

public interface FireAlarmListener 
{
	public void fireAlarmActive(EventObject evt);
    public void fireAlarmClear(EventObject evt);
}
