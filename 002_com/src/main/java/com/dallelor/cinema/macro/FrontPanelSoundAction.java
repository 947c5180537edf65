/*
 * Reads a macro command string and turns it into sound operations on the shared CinemaMain front
 * panel. The first token is the command name and is skipped. The second token chooses one of three
 * actions: play an indexed sound, sound an alarm at a preset or custom level, or silence the
 * alarm. _success is set only when a branch reaches its panel call, but _completed is set after
 * every run.
 */
package com.dallelor.cinema.macro;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.janoslib.system.ExceptionHandler;

import java.util.StringTokenizer;

public class FrontPanelSoundAction extends MacroAction
{
	public FrontPanelSoundAction(final String action, final int delay)
	{
		super(action, delay);
	}
	
	public void run()
	{
		try
		{
	        StringTokenizer st = new StringTokenizer(_action);
	        if(st.hasMoreTokens())
	        {
	            //Skip the command name
	            st.nextToken();
	        }
	        if(st.hasMoreTokens())
	        {
	            String action = st.nextToken();
	            if(action.equalsIgnoreCase("ply"))
	            {
	            	// A missing or non-numeric index throws to the outer catch, so _success stays
	            	// false.
	            	int soundIndex = Integer.parseInt(st.nextToken());
	            	CinemaMain.INSTANCE._frontPanel.playSound((byte)soundIndex);
	                _success = true;
	            }
	            else if(action.equalsIgnoreCase("soft_alrm") || action.equalsIgnoreCase("med_alrm") || action.equalsIgnoreCase("loud_alrm") || action.equalsIgnoreCase("cust_alrm"))
	            {
	            	// These defaults apply when the optional period, duration and volume tokens
	            	// are absent; cust_alrm defaults to volume 100.
	            	int period = 500;
	            	int duration = 3;
	                int volume = (action.equalsIgnoreCase("soft_alrm") ? 25 : (action.equalsIgnoreCase("med_alrm") ? 50 : 100));
	                try
	                {
	                	// Parsing stops at the first bad or missing token, so values parsed before
	                	// it are kept and the rest stay at their defaults.
	                	period = Integer.parseInt(st.nextToken());
	                	duration = Integer.parseInt(st.nextToken());
	                	volume = Integer.parseInt(st.nextToken());
	                }
	                catch(Exception ex)
	                {
	                	ExceptionHandler.logException(0, ex);
	                }
	            	// Half the period is passed first, and volume is scaled by 2.5, so a volume of
	            	// 50 becomes 125.
	            	CinemaMain.INSTANCE._frontPanel.soundAlarm((byte)0x52, (byte)0, (short) (period/2), (short) period, (short) duration, (byte) (volume*2.5));
	                _success = true;
	            }
	            else if(action.equalsIgnoreCase("silence_alrm"))
	            {
	            	CinemaMain.INSTANCE._frontPanel.silenceAlarm();
	                _success = true;
	            }
	        }
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(0, "Unable to control User Panel Sound", ex);
        }
        // This is set after the try/catch, so callers see completion even when a failure was
        // logged.
        _completed = true;
	}
}
