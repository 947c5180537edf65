/*
 * Watches the fire alarm input and a release input, both reported through ioStateChange, and keeps
 * the alarm flag in m_fireAlarm. A rising edge on the alarm input raises the alarm: it sends an
 * SNMP trap, sets the status value to 1, logs, runs the alarm macros and notifies listeners. When
 * a separate release input is configured, a timer task also flips the alarm input's registry
 * inversion every 15 seconds while the alarm stays active. A matching edge on the release input
 * clears all of this, runs a clear macro chosen by the preshow lock, and notifies listeners again.
 */
package com.dallelor.cinema.firealarm;

import com.dallelor.cinema.CinemaIO;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Config;
import com.dallelor.cinema.Monitor.IOStateListener;
import com.dallelor.cinema.Monitor.IOStateMonitor;
import com.dallelor.cinema.client.PreshowClientHandler;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.util.EventObject;
import java.util.TimerTask;
import java.util.Vector;

public class FireAlarm extends TimerTask implements IOStateListener, MacroRequestListener
{
	/**
	 * Static, so every instance shares it: 1 while the alarm is active, 0 otherwise; ioStateChange
	 * uses it to choose between the raise branch and the clear branch.
	 */
	public static int 				m_fireAlarm = 0;
	private Thread 					thd = null;
	/**
	 * Last level seen on the alarm input (0 or 1); raising needs it to be 0, so the input must
	 * drop before it can raise the alarm again.
	 */
	private int 					m_fireAlarmInputState = 0;
	/**
	 * Uptime in milliseconds of the last clear; a new alarm is refused within 10 seconds of it.
	 */
	private long 					m_fireAlarmClearTime = 0;
	private Vector 					_listeners = new Vector();
	private TimerTask 				_inversionFlip = null;	// the pending flip of the input's inversion
	
	public FireAlarm()
	{
		// Channels are 1-based, so input 3 is read from bit 2 of the input state word.
		m_fireAlarmInputState = (JANOS.getInputStates() >> (Config.FIRE_ALARM_INPUT-1)) & 0x00000001;
	}

	public int getFireAlarmStatus()
	{
		return m_fireAlarm;
	}
	
	private void fireAlarmEvent()
	{
		CinemaMain.INSTANCE.sendTrap(CinemaMain.FIRE_ALARM_TRAP_OID, Config.FIRE_ALARM_ACTIVE_TEXT);
		CinemaMain.INSTANCE.setSnmpOidValue(CinemaMain.FIRE_ALARM_STATUS_OID, 1, Config.COMMUNITY_NAME);
		FileLogger.info(Config.FIRE_ALARM_ACTIVE_TEXT);
		CinemaMain.MacroFile.runMacros(this, Config.FIRE_ALARM_MACRO);
		// The flipping starts only when two distinct inputs are both configured; with one shared
		// input, the same channel raises and clears the alarm.
		if(Config.FIRE_ALARM_INPUT != Config.FIRE_ALARM_RELEASE_INPUT && Config.FIRE_ALARM_INPUT != -1 && Config.FIRE_ALARM_RELEASE_INPUT != -1)
		{
			if(thd != null)
			{
				thd.interrupt();
				thd = null;
			}

			scheduleInversionFlip();
		}
		
        for(int i = 0; i < _listeners.size(); i++)
            ((FireAlarmListener)_listeners.elementAt(i)).fireAlarmActive(new EventObject(this));
	}
	
	public void ioStateChange(int io, byte channel, byte state, long inputStateMask, long outputStateMask) 
	{
		System.out.println(io + " " + channel + ":" + state + " " + Config.FIRE_ALARM_INPUT + " " + Config.FIRE_ALARM_RELEASE_INPUT);
		// The alarm branch runs only while the alarm is inactive and the release branch only while
		// it is active, so each input acts on one side of the state.
		if(io == IOStateMonitor.INPUT && channel == Config.FIRE_ALARM_INPUT && m_fireAlarm == 0)
		{
			System.out.println(state + " " + m_fireAlarm + " " + m_fireAlarmInputState);

			// Example: after a clear at uptime 50000, a rise at 58000 is ignored because 48000 is
			// not above 50000. Its level is still stored, so the input must fall to 0 before
			// another rise; a fresh rise at 61000 raises the alarm.
			if(JANOS.uptimeMillis()-10000 > m_fireAlarmClearTime && state == 1 && m_fireAlarm == 0 && m_fireAlarmInputState == 0)
			{
				m_fireAlarm = 1;
				fireAlarmEvent();
			}
			m_fireAlarmInputState = state;
		}
		else if(io == IOStateMonitor.INPUT && channel == Config.FIRE_ALARM_RELEASE_INPUT && m_fireAlarm == 1)
		{
			System.out.println(state + " " + m_fireAlarm + " " + m_fireAlarmInputState);

			// With one shared input the alarm clears when that input falls to 0; with a separate
			// release input it clears when the release input rises to 1.
			if((Config.FIRE_ALARM_INPUT == Config.FIRE_ALARM_RELEASE_INPUT && state == 0) ||
				(Config.FIRE_ALARM_INPUT != Config.FIRE_ALARM_RELEASE_INPUT && state == 1))
			{
				System.out.println("Clear Fire Alarm");
				// Cancelled first so that no flip runs after the clear; run also checks
				// m_fireAlarm in case a flip has already started.
				if(_inversionFlip != null)
					_inversionFlip.cancel();
				m_fireAlarmClearTime = JANOS.uptimeMillis();
				// Sets the alarm input's conditioning to 0 (the channel made 0-based) and marks
				// its level as 0, so the next rise can raise the alarm.
				JANOS.setInputConditioning(Config.FIRE_ALARM_INPUT-1, 0);
				m_fireAlarmInputState = 0;
				m_fireAlarm = 0;
				if(thd != null)
					thd.interrupt();
				System.out.println(Config.FIRE_ALARM_CLEAR_TEXT);
				CinemaMain.INSTANCE.sendTrap(CinemaMain.FIRE_ALARM_TRAP_OID, Config.FIRE_ALARM_CLEAR_TEXT);
				CinemaMain.INSTANCE.setSnmpOidValue(CinemaMain.FIRE_ALARM_STATUS_OID, 0, Config.COMMUNITY_NAME);
				FileLogger.info(Config.FIRE_ALARM_CLEAR_TEXT);
				// A preshow lock of 1 selects the movie clear macro; any other value selects the
				// preshow clear macro.
				if(CinemaIO.getPreshowLock() == 1)
				{
					CinemaMain.MacroFile.runMacro(this, Config.FIRE_ALARM_MOVIE_CLEAR_MACRO);
				}
				else
				{
					CinemaMain.MacroFile.runMacro(this, Config.FIRE_ALARM_PRESHOW_CLEAR_MACRO);
				}
                for(int i = 0; i < _listeners.size(); i++)
                    ((FireAlarmListener)_listeners.elementAt(i)).fireAlarmClear(new EventObject(this));
			}
		}
	}
	
	/**
	 * While the fire alarm is active, flips the inversion setting of the
	 * fire alarm input in the registry and schedules itself again.
	 */
	public void run()
	{
		if(m_fireAlarm == 1)
		{
			System.out.println("Do fire alarm inversion");
			boolean inversion = JANOS.getRegistryBoolean("IO/Inputs/din" + Config.FIRE_ALARM_INPUT + "/Inversion", false);
			JANOS.setRegistryString("IO/Inputs/din" + Config.FIRE_ALARM_INPUT + "/Inversion", String.valueOf(!inversion));
			// Reschedules only while the alarm is active, so the cycle stops on its own once the
			// alarm is cleared.
			scheduleInversionFlip();
		}
		else
			System.out.println("Fire alarm must have been cleared");
	}
    
    /** A TimerTask runs once: each flip is a task of its own that runs this one. */
    private void scheduleInversionFlip()
    {
        // Cancelling the previous task keeps at most one flip pending.
        if(_inversionFlip != null)
            _inversionFlip.cancel();
        _inversionFlip = new TimerTask() {
            public void run()
            {
                FireAlarm.this.run();
            }
        };
        // The first flip and each later one run 15000 ms apart.
        CinemaMain.TIMER.schedule(_inversionFlip, 15000);
    }

    /**
     * Elements are cast to FireAlarmListener when events fire, so each added handler must
     * implement it or that loop throws ClassCastException.
     */
    public void addListener(PreshowClientHandler listener)
    {
        _listeners.addElement(listener);
    }

    /**
     * Only the reason of a macro result is logged; updates are ignored.
     */
    public void macroResponse(MacroResult macroResult)
    {
    	FileLogger.info(macroResult.getReason());
    }
    
	public void macroUpdate(Macro macro, String updateString, boolean running)
	{

	}

}
