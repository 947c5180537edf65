/*
 * Parses a front-panel LED macro made of a command word, a channel, a state and an optional flash
 * count, then asks the front panel to set one LED or all of them. Tokens are split on whitespace
 * and the first one is skipped. With fewer than three tokens nothing is sent and success is not
 * set, but completion always is.
 */
package com.dallelor.cinema.macro;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.frontpanel.FrontPanel;
import com.dallelor.janoslib.system.ExceptionHandler;

import java.util.StringTokenizer;

public class FrontPanelLEDAction extends MacroAction
{
	public FrontPanelLEDAction(final String action, final int delay)
	{
		super(action, delay);
	}
	
	public void run()
	{
		System.out.println(Thread.currentThread().getName() + " - Execute Macro Action (" + _action + ")");
		try
		{
	        StringTokenizer st = new StringTokenizer(_action);
	        if(st.hasMoreTokens())
	        {
	            //Skip the command name
	            st.nextToken();
	        }
	        
	        int flashRate;
	        if(st.hasMoreTokens())
	        {
	            //Get the channel either number 1-12 or 'all'
	        	String channelString = st.nextToken();
	            System.out.println("Front Panel Channel " + channelString);
	            if(st.hasMoreTokens())
	            {
	                //Get the requested state on,off,fs,fm,ff
	                flashRate = FrontPanel.LED_ON; //Solid on
	                String action = st.nextToken();
	                System.out.println("Front Panel Action " + action);
	                if(action.equalsIgnoreCase("on"))
	                    flashRate = FrontPanel.LED_ON;
	                else if(action.equalsIgnoreCase("off"))
	                    flashRate = FrontPanel.LED_OFF;
	                else if(action.equalsIgnoreCase("fs"))
	                    flashRate = FrontPanel.FLASH_SLOW;
	                else if(action.equalsIgnoreCase("fm"))
	                    flashRate = FrontPanel.FLASH_MEDIUM;
	                else if(action.equalsIgnoreCase("ff"))
	                    flashRate = FrontPanel.FLASH_FAST;

	                System.out.println("Front Panel Flash Rate " + flashRate);
	                
	                // A missing or non-numeric count leaves the count at 0.
	                int flashCount = 0;
	                //Get the flash count
	                if(st.hasMoreTokens())
	                {
	                    try
	                    {
	                        String flashCountString = st.nextToken();
	                        System.out.println("Front Panel Flash Count " + flashCountString);
	                        flashCount = Integer.parseInt(flashCountString);
	                    }
	                    catch(NumberFormatException ex)
	                    {
	                        //No one cares, go with the defaults
	                    }
	                }
	                
	                // "all" uses the mask 0xFFF, the low 12 bits, one bit for each channel 1 to
	                // 12.
	                if(channelString.equalsIgnoreCase("all"))
	                {
	                    //Request LED state to flash all LEDs simultaneously
						CinemaMain.INSTANCE._frontPanel.flashLEDs(0x00000FFF, flashRate, flashCount);
	                }
	                else
	                {
	                    //Request LED state to flash the specified LED
	                	int channel = Integer.parseInt(channelString);
						// A non-numeric channel makes parseInt throw before this call; the outer
						// catch logs it and success is not set.
						CinemaMain.INSTANCE._frontPanel.flashLED(channel, flashRate, flashCount);
	                }
	                _success = true;
	            }
	        }
        }
        catch(Exception ex)
        {
            // Any failure is logged rather than rethrown, and the action still completes below.
            ExceptionHandler.logException(0, "Unable to control User Panel LEDs", ex);
        }
        _completed = true;
	}
}
