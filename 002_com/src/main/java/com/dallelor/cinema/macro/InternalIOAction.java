/*
 * Sets or pulses digital outputs from a short text command and caches the result so that later
 * runs skip parsing. The first run calls parseCommand, which applies the change at once and
 * returns an encoding of it; later runs decode that encoding and call CinemaIO again. An empty
 * encoding is never replayed, so commands that produce one are parsed again on each run. Comma
 * lists, toggles and commands that touch no channel produce one. A null result marks a rejected
 * command.
 */
package com.dallelor.cinema.macro;

import com.dallelor.cinema.CinemaIO;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.system.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InternalIOAction extends MacroAction
{
	/**
	 * Layout: one type byte (1 pulse, 2 set), an int channel mask, an int states value, and for a
	 * pulse an int duration in milliseconds, all big-endian as DataOutputStream writes them.
	 */
	byte[] _cachedAction = null;
	
	public InternalIOAction(final String action, final int delay)
	{
		super(action, delay);
	}
	
	public void run()
	{
		try
		{
			if(_cachedAction != null && _cachedAction.length > 0)
			{
				int index = 0;
				int action = _cachedAction[index++];
				// Masked to 32 unsigned bits so that a set top bit does not sign-extend into the
				// long.
				long channelMask = 0xFFFFFFFFL & ArrayUtils.getInt(_cachedAction, index);
				index += 4;
				long statesMask = 0xFFFFFFFFL & ArrayUtils.getInt(_cachedAction, index);
				index += 4;
				switch(action)
				{
					case 1: //Pulse
						int duration = ArrayUtils.getInt(_cachedAction, index);
						index += 4;
						CinemaMain.INSTANCE.cinemaio.setOutputPulsed(statesMask, channelMask, duration);
						break;
					case 2: //Set
						CinemaMain.INSTANCE.cinemaio.setOutputStates(statesMask, channelMask);
						break;
				}
				_success = true;
			}
			else
			{
				// Parsing also performs the command, so the first run acts without the cache.
				_cachedAction = parseCommand(_action.toLowerCase());
				// A null result leaves the cache empty, so the next run parses again.
				_success = _cachedAction != null;
			}
		}
		catch(IOException | RuntimeException ex)
		{
			ExceptionHandler.logException(0, ex);
		}
		_completed = true;
	}

    public static byte[] parseCommand(final String lowerCommand) throws IOException
    {
        //Handle command with , separating multiple input/output control. Recursive call for each.
        if(lowerCommand.indexOf(",") >= 0)
        {
            // Each comma-separated part is parsed and applied on its own, and the empty array
            // returned ignores what each part returned. Example c1,o2: begin 0 and end 2 give c1;
            // begin 3 and end -1 give o2 up to the end; begin then becomes -1 and the loop stops.
            int begin = 0;
            while(begin >= 0)
            {
                int end = lowerCommand.indexOf(",",(begin+1));
                parseCommand(lowerCommand, begin, end);
                begin = end >= 0 ? end+1 : end;
            }
            return new byte[0]; // done, and not cached: each run parses the list again
        }
        else
        {
            return parseCommand(lowerCommand, 0, lowerCommand.length());
        }
	}

	
    /**
     * Reads the command one character at a time. c, o and t choose close, open or toggle for the
     * channels that follow, and s chooses counter setting. p asks for a pulse, and =digits gives
     * the pulse time or counter value (default 1000 ms). 1 to 8 select a channel, + moves the next
     * channel up one 8-bit module, and * selects all 32. Returns the encoding, an empty array when
     * nothing is to be cached, or null for an invalid command.
     */
    public static byte[] parseCommand(String lowerCommand, int beginIndex, int endIndex) throws IOException
    {
    	CinemaIO cinemaio = CinemaMain.INSTANCE.cinemaio;
        long states = 0, mask = 0;    //States and mask bit maps
        int parameter = 1000;		//Parameter for pulse, default to 1 second
        boolean close = false;		//close command active
        boolean open = false;		//open command active
        boolean toggle = false;		//toggle command active
        boolean reset = false;		//reset command active
        boolean setcounters = false;	//set counter total, base, value command active
        boolean dosetcounters = false;	//set is active (e.g. s), used for verification of command
        boolean pulse = false;		//pulse command active
        boolean value = false;		//Parameter provided 
        boolean stop = false;			//no more commands, stop parsing
        int shift = 0; 				//Used for shifting into HW 2 IO
        int currentStates;
        // An end of -1, as the comma loop passes for the last part, means the end of the string.
        if(endIndex == -1)
        	endIndex = lowerCommand.length();
        lowerCommand = lowerCommand.substring(beginIndex, endIndex).toLowerCase();
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int len = lowerCommand.length();
        char[] chars = new char[len];
        lowerCommand.getChars(0, len, chars, 0);

        // States start from the current outputs, so bits outside the mask keep their levels and a
        // toggle flips the real level.
        currentStates = (int) cinemaio.getOutputStates();
        states = currentStates;
        for(int i = 0; (i < len) && (!stop); i++)
        {
            switch(chars[i])
            {
                case 'c':
                    close = true;
                    open = false;
                    toggle = false;
                    reset = false;
                    setcounters = false;
                    break;
                case 's':
                    dosetcounters = true;
                    setcounters = true;
                    open = false;
                    close = false;
                    toggle = false;
                    reset = false;
                    break;
                case 'o':
                    open = true;
                    close = false;
                    toggle = false;
                    reset = false;
                    setcounters = false;
                    break;
                case 't':
                    open = false;
                    close = false;
                    toggle = true;
                    reset = false;
                    setcounters = false;
                    break;
                case 'p':
                    pulse = true;
                    break;
                case '=':
                    StringBuffer sb = new StringBuffer();
                    // Consumes the digits after '=' by advancing i. With no digits,
                    // Integer.valueOf receives an empty string and throws NumberFormatException,
                    // which run catches and logs.
                    for(int n=i+1; n < lowerCommand.length(); n++)
                    {
                        char c = lowerCommand.charAt(n);
                        if( Character.isDigit(c))
                        {
                        	sb.append(c);
                        	i++;
                        }
                        else
                            break;
                    }
                    String cmd = sb.toString();
                    for(int n=0; n < cmd.length(); n++)
                    {
                        char c = cmd.charAt(n);
                        if(!Character.isDigit(c))
                            return null;
                    }
                    parameter = (Integer.valueOf(cmd));
                    value = true;
                    break;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                    // A channel that appears before any c, o, t or s rejects the whole command.
                    if(!open && !close && !toggle && !reset && !setcounters)
                        return null;
                    int n = lowerCommand.charAt(i) - '1';	//Get the offset
                    if(shift == 0)	//Handle first 8 IO
                    {
                        mask |= (1 << n);
                        if(close)
                            states |= (1 << n);
                        else if(open)
                            states &= ~(1 << n);
                        else if(toggle)
                            states ^= (1 << n);
                    }
                    else	//Handle 2nd HW IO module
                    {
                        // Example +2: shift is 1 and n is 1, so the bit is 1 << 8 = 0x200, output
                        // 10; ++1 gives bit 16.
                        mask |= (1 << n) << (8 * shift);
                        if(close)
                            states |= (1 << n) << (8 * shift);
                        else if(open)
                            states &= ~((1 << n) << (8 * shift));
                        else if(toggle)
                            states ^= (1 << n) << (8 * shift);
                    }
                    // A shift applies to one channel only.
                    shift = 0;
                    break;
                case '+': //Simple shift to act on multiple(2+) HW IO modules
                	shift++;
                    break;
                case '*': //Handle *, all IO
                    // Toggle is not accepted with '*'.
                    if(!open && !close && !reset && !setcounters)
                        return null;
                    mask |= 0xFFFFFFFFL;
                    if(close)
                        states = 0xFFFFFFFFL;
                    else if(open)
                        states = 0x00000000;
                    break;
            }
        }

        //Invalid combination of parameters
        if(value && !pulse && !dosetcounters)
            return null;
        else if(value && pulse && dosetcounters)
            return null;
        else if(dosetcounters && !value)
            return null;

        //Send command
        if(mask != 0)
        {
        	// By this point the value rules have held: '=' needs p or s but not both, and s needs
        	// '='. Pulse takes precedence, so p with t still pulses, using the toggled bits as
        	// states. Example cp1=500 writes 01, mask 1, the states and 500, then pulses output 1
        	// for 500 ms.
        	if(pulse)
        	{
        		if(dos != null)
	        	{
        			dos.writeByte(0x01);
        			dos.writeInt((int)mask);
        			dos.writeInt((int)states);
        			dos.writeInt(parameter);
	        		cinemaio.setOutputPulsed(states, mask, parameter);
	        	}
        	}
            else if(!toggle)
        	{
        		if(dos != null)
	        	{
	        		dos.writeByte(0x02);
	        		dos.writeInt((int)mask);
	        		dos.writeInt((int)states);
	        	}
	        	cinemaio.setOutputStates(states, mask);
        	}
	        else if(toggle)
	        {
	        	// A fresh empty buffer keeps a toggle out of the cache, because replaying fixed
	        	// states would not toggle again.
	        	baos = new ByteArrayOutputStream();
        		dos = new DataOutputStream(baos);
        		cinemaio.setOutputStates(states, mask); 
	        }
        }

        // With mask 0 nothing is applied, and the empty array returned still counts as success in
        // run.
        if(baos != null)
        	return baos.toByteArray();
        else
        	return null;
    }
}
