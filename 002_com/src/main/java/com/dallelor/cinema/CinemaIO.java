package com.dallelor.cinema;

import com.dallelor.cinema.Monitor.IOStateListener;
import com.dallelor.cinema.Monitor.IOStateMonitor;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.externalio.TypeFB;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Vector;

/**
 * This class manages the input and output state of the JANOS board.
 */

public class CinemaIO implements IOStateListener, MacroRequestListener
{
	/**
	 * Current preshow lock state, -1 until it is known.
	 */
	private static int m_preshowLock = -1;
	
	/**
	 * Current preshow lamp state, -1 until it is known.
	 */
	private static int m_preshowLamp = -1;
	
	//	Last Composite Input Update Value
	/**
	 * This variable stores the last input state returned from getInputStates.
	 */
	private int m_lastInputStates = 0;

	/**
	 * This variable stores the last output state returned from getOutputStates.
	 */
	private int m_lastOutputStates = 0;

	/**
	 * This thread is started only if a PRESHOW_LOCK_OUTPUT is specified.
	 * It runs constantly querying the JANOS board for its output states and
	 * updating this class's control structures so that it can report whether
	 * or not the preshow lock is engaged.
	 */
	private Thread m_preshowLockThread = null;

	/**
	 * This boolean should be set to TRUE when the thread should exit.
	 */
	private volatile boolean m_quit = false;

	private Vector[] _inputLogicRules = new Vector[UnitConfig.getInputCount()];
	private Vector[] _outputLogicRules = new Vector[16];

	
	public CinemaIO()
	{
		try
		{
			// Mask 65535 covers all 16 onboard outputs at once.
			m_lastInputStates = assignInputStates(JANOS.getInputStates());
			//	Set all input states and output states in one shot
			//	so we don't flicker the outputs to their last values
			m_lastOutputStates = assignOutputStates(JANOS.getOutputStates(), 65535);
			
			//	Apply input slaving to outputs
			for (int slavedChannel = 1; slavedChannel <= 8;
				 slavedChannel++)
			{
				// Input channel N is bit N-1 of the input states. Only inputs 1 to 8 are slaved at
				// startup.
				int inputValue = (m_lastInputStates >> (slavedChannel - 1)) & 1;
				doSlavingForInput(slavedChannel, inputValue);
			}
			
			//	Refresh the stored input and output states.
			getInputStates();
			getOutputStates();
			
		}
		catch (IOException ex)
		{
			ExceptionHandler.logException(0, ex);
		}
	}
	
	/**
	 * This function starts a thread that monitors the preshow lock output.
	 * Since this output can be controlled last by the CIMS, we need to
	 * see if the output changes.  The function will call getOutputStates
	 * to inform this classes control structure of any changes to the output
	 * state of the board.
	 */
	public void monitorPreshowLock()
	{
		if (Config.PRESHOW_LOCK_OUTPUT != -1)
		{
			m_preshowLockThread = new Thread(new Runnable()
			{
				public void run()
				{
					// After each 5 s sleep, cnt counts down 5 to 1 and skips. On the sixth pass
					// (cnt 0) it refreshes and resets, so the outputs are read about every 30 s.
					int cnt = 5;
					
					while (!m_quit)
					{
						try
						{
							Thread.sleep(5000);
							//	Only refresh the outputs on every sixth pass
							if (cnt-- != 0)
								continue;
							cnt = 5;
						}
						catch (InterruptedException ex)
						{
							// An interrupt does not skip the refresh. The code falls through and
							// reads the outputs right away, without resetting cnt.
							ExceptionHandler.logException(0, ex);
						}
						
						try
						{
							getOutputStates();
						}
						catch (IOException ex)
						{
							ExceptionHandler.logException(0, ex);
						}
					}
				}
				
			}, "Monitor Preshow Lock");
			
			// Daemon thread, so it never keeps the JVM alive. stop() takes effect only after the
			// current sleep ends.
			m_preshowLockThread.setDaemon(true);
			m_preshowLockThread.start();
		}
		
	}
	
	public void stop()
	{
		// Checked by the monitor loop between sleeps. This does not interrupt the thread.
		m_quit = true;
	}
	
	/**
	 * Sets output states and ALSO transforms the 4-Relay Module I/O into
	 * logical outputs in the system.
	 * 
	 * @param outputStates The contiguous bits representing the outputs.
	 * @param outputMask The mask of outputs to change.
	 * @throws java.io.IOException
	 */
	public void setOutputStates(long outputStates, long outputMask) 
		throws IOException
	{
		// The (int) casts keep the low 32 bits of each long.
		assignOutputStates((int)outputStates, (int)outputMask);
		
		//	Only set the onboard relays, not the 4-Relay Modules
		//	because they don't exist!
		if (0 != (outputMask & 0xFFFF))
			JANOS.setOutputStates((int)outputStates, (int)outputMask);
		
		// The low 16 bits were handled as onboard relays above. The upper 16 are shifted down so
		// each 4-bit group can be sent to one 4-Relay Module.
		outputMask &= 0xFFFF0000L;
		outputStates &= 0xFFFF0000L;
		
		outputMask >>= 16;
		outputStates >>= 16;
		
		//	The firmware that is returning the output states never even
		//	considers the 4-Relay Module relays.  So this
		//	code needs to identify how many onboard relays there are
		//	to figure out which the first 4-Relay Module is.
		if (0 != outputMask)
		{
			TypeFB[] relayOutputModules = TypeFB.getDeviceArray();
			int internalOutputCount = UnitConfig.getOutputCount();
			
			//	Start off by counting the number of 4R modules removing the
			//	multiplier effect.  Subtracting from 4 allows the math to end
			//	up being 1-based for identifying the potential 4R modules.
			int moduleIndex = 4 - (internalOutputCount / 4);
			
			System.out.println(
				String.format("relayOutputModules.length: %d, internalOutputCount: %d, moduleIndex: %d", 
					relayOutputModules.length,
					internalOutputCount,
					moduleIndex));
			
			// Stops when no masked bits remain or the device array runs out. Any masked bits
			// beyond the last module are dropped without an error.
			while (0 != outputMask && moduleIndex < relayOutputModules.length)
			{
				System.out.println(
					String.format("4rout_%d setOutputStates(%s, %s)", 
						moduleIndex,
						Long.toHexString(outputStates & 0x0F),
						Long.toHexString(outputMask & 0x0F)));
				
				relayOutputModules[moduleIndex].setOutputs((int)outputStates & 0x0F, (int)outputMask & 0x0F);
				outputMask >>= 4;
				outputStates >>= 4;
				
				moduleIndex++;
			}
		}
	}
	
	public void setOutputPulsed(long outputStates, long outputMask, int milliseconds)
		throws IOException
	{	
		System.out.println("debug: cinemaio.setoutputpulsed "+outputStates+" "+outputMask);
		assignOutputStates((int)outputStates, (int)outputMask);
		
		//	Only set the onboard relays, not the 4-Relay Modules
		//	because they don't exist!
		if (0 != (outputMask & 0xFFFF))
			JANOS.setOutputPulsed((int)outputStates, (int)outputMask, milliseconds);
		
		outputMask &= 0xFFFF0000L;
		outputStates &= 0xFFFF0000L;
		
		outputMask >>= 16;
		outputStates >>= 16;
		
		System.out.println("debug: cinemaio.setoutputpulsed "+outputStates+" "+outputMask);
		//	The firmware that is returning the output states never even
		//	considers the 4-Relay Module relays.  So this
		//	code needs to identify how many onboard relays there are
		//	to figure out which the first 4-Relay Module is.
		if (0 != outputMask)
		{
			TypeFB[] relayOutputModules = TypeFB.getDeviceArray();
			int internalOutputCount = UnitConfig.getOutputCount();
			
			//	Start off by counting the number of 4R modules removing the
			//	multiplier effect.  Subtracting from 4 allows the math to end
			//	up being 1-based for identifying the potential 4R modules.
			int moduleIndex = 4 - (internalOutputCount / 4);
			
			System.out.println(
				String.format("relayOutputModules.length: %d, internalOutputCount: %d, moduleIndex: %d", 
					relayOutputModules.length,
					internalOutputCount,
					moduleIndex));
			
			while (0 != outputMask && moduleIndex < relayOutputModules.length)
			{
				System.out.println(Long.toHexString(outputMask));
				System.out.println(
					String.format("4rout_%d setOutputStates(%s, %s)", 
						moduleIndex,
						Long.toHexString(outputStates & 0x0F),
						Long.toHexString(outputMask & 0x0F)));
				
				relayOutputModules[moduleIndex].pulseOutputs((int)outputStates & 0x0F, (int)outputMask & 0x0F, milliseconds);
				outputMask >>= 4;
				outputStates >>= 4;
				
				moduleIndex++;
			}
		}
	}
	
	public long getInputStates() throws IOException
	{
		return assignInputStates(JANOS.getInputStates());
	}
	
	public long getOutputStates() throws IOException
	{
		return assignOutputStates(JANOS.getOutputStates(), 65535);
	}
	
	/**
	 * Stores the given input states as the last known input states.
	 * 
	 * @param newStates The bit-mapped input states.
	 * @return The stored input states.
	 */
	private synchronized int assignInputStates(int newStates)
	{
		m_lastInputStates = newStates;
		return newStates;
	}
	
	private int assignOutputStates(int newStates, int mask)
	{
		int states = newStates;
		int storedMask = mask;
		// Only shifted in the loop and never read.
		int changeMask = (newStates ^ m_lastOutputStates) & mask;
		int newState = 0;
		
		//	Update each output state bit
		for (int masterIO = 1; masterIO <= 16; masterIO++)
		{
			//	if bit is in mask of states to report
			if (0 != (mask & 1))
			{
				newState = (newStates & 1);
				
				//	If preshowlockoutput is NOT turned off AND
				//	we are at that particular output, then we have
				//	have special handling.
				if (Config.PRESHOW_LOCK_OUTPUT != -1 && 
					masterIO == Config.PRESHOW_LOCK_OUTPUT)
				{
					setPreshowLock(newState);
				}
				//	If this output does not hold the MOVIE_STATUS_OUTPUT
				//	then we remove it and instead save it to the m_preshowLamp
				//	variable.
				else if (masterIO != Config.MOVIE_STATUS_OUTPUT && 
					masterIO == Config.PRESHOW_LAMP_OUTPUT && 
					newState != m_preshowLamp)
				{
					m_preshowLamp = newState;
				}
			}
			
			changeMask >>= 1;
			mask >>= 1;
			newStates >>= 1;
		}
		
		// Only bits inside the mask are replaced. For example, last 0x0005, new 0x0002, mask
		// 0x0003 gives 0x0006.
		m_lastOutputStates = (m_lastOutputStates & ~storedMask) | (states & storedMask);
		
		return states;
	}
	
	/**
	 * Expects 0 or 1. When inverted, (p_lock + 1) % 2 maps 0 to 1 and 1 to 0.
	 */
	public static void setPreshowLock(int p_lock)
	{
		//	If we are running the preshow in inverted state
		if (Config.PRESHOW_LOCK_INVERT)
		{
			//	Flip the value
			p_lock = (p_lock + 1) % 2;
		}
		
		//	If there is a change, store it and send to movie status output
		if (p_lock != m_preshowLock)
		{
			m_preshowLock = p_lock;
			
			//	If we have a movie status output, set it here
			if (Config.MOVIE_STATUS_OUTPUT != -1)
			{
				try
				{
					// ~m_preshowLock is all ones when the lock is 0 and ends in a 0 bit when it is
					// 1, and the mask keeps only one bit. So the movie status output always shows
					// the inverse of the lock; with output 3 and lock 1, bit 2 is cleared.
					JANOS.setOutputStates(
						~m_preshowLock << (Config.MOVIE_STATUS_OUTPUT - 1),
						(1 << (Config.MOVIE_STATUS_OUTPUT - 1))
					);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		
		
	}
	
	public static int getPreshowLock()
	{
		return m_preshowLock;
	}
	
	
	public static int getMovieStatus()
	{
		// Returns the same stored value as getPreshowLock().
		return m_preshowLock;
	}
	
	public static void setPreshowLamp(int p_lamp)
	{
		m_preshowLamp = p_lamp;
	}
	
	public static int getPreshowLamp()
	{
		return m_preshowLamp;
	}
	
	public void doSlavingForInput(int p_inputIndex, int p_newValue)
	{
		//	Apply input slaving to outputs
		for (int ii = 0; ii < 16; ii++)
		{
			try
			{
				// A positive SLAVED_IO entry makes the output follow the input. A negative entry
				// makes it follow the inverted input. Each output is written on its own.
				if (Config.SLAVED_IO[ii] == p_inputIndex)
				{
					//	Set only this output's bit to the new value
					setOutputStates(p_newValue << ii, 1 << ii);
				}
				else if (Config.SLAVED_IO[ii] == -(p_inputIndex))
				{
					//	Bit flipping is easy with a mod 2
					setOutputStates(((p_newValue + 1) % 2) << ii, 1 << ii);
				}
				
			}
			catch (IOException ex)
			{
				// A failure on one output is logged and the remaining outputs are still processed.
				ExceptionHandler.logException(0, "Error performing slaving on output " + (ii + 1), ex);
			}
			
		}
		
	}

	
	//	--------------
	//
	//	MACROS
	//
	//	--------------
	
	private Thread[] _delayedInputTriggerThreads = new Thread[UnitConfig.getInputCount()];
	
	private void checkForDelayedTrigger(int channel)
	{
		try
		{
			System.out.println("Start timer to check for delayed trigger?");
			// The channel here is 0-based. The input is read again after the delay, and the macro
			// runs only if the input is still high.
			Thread.sleep(Config.INPUT_TRIGGER_DELAY_TIMES[channel]);
			int timeState = (JANOS.getInputStates() >> channel) & 1;
			System.out.println("Is delayed trigger input still high? " + timeState);
			if (timeState == 1)
			{
				CinemaMain.MacroFile.runMacros(this, Config.INPUT_TRIGGER_MACROS[channel]);
			}
		}
		catch (Exception ex)
		{
			System.out.println("Delayed trigger trimer interrupted");
		}
		
		// Frees the slot in every case, whether the macro ran, the input dropped, or the wait was
		// interrupted, so the next rising edge can start a new timer.
		_delayedInputTriggerThreads[channel] = null;
		
	}		
	private void checkInputTriggerMacros(int channel, int state)
	{
		try
		{
			// Here channel is 1-based. A null or "none" entry means this channel has no trigger
			// macro.
			if (channel <= Config.INPUT_TRIGGER_MACROS.length &&
				Config.INPUT_TRIGGER_MACROS[channel - 1] != null &&
				!Config.INPUT_TRIGGER_MACROS[channel - 1].equals("none"))
			{
			
				if (state == 1)
				{
					if (Config.INPUT_TRIGGER_DELAY_TIMES[channel - 1] > 0) 
					{
						// Only one waiting thread per channel. Further rising edges during the
						// delay do not restart the timer.
						if (_delayedInputTriggerThreads[channel - 1] == null)
						{			
							_delayedInputTriggerThreads[channel - 1] = new Thread(
								new Runnable()
								{
									public void run()
									{
										checkForDelayedTrigger(channel - 1);
									}
								}
							);
			
							_delayedInputTriggerThreads[channel - 1].setDaemon(true);
							_delayedInputTriggerThreads[channel - 1].start();
						}
						
					}
					else
					{
						CinemaMain.MacroFile.runMacros(this, Config.INPUT_TRIGGER_MACROS[channel - 1]);
					}
					
				}
				else 
				{
					// A falling edge during the delay interrupts the waiting thread, which cancels
					// the delayed macro.
					if (_delayedInputTriggerThreads[channel - 1] != null)
					{
						_delayedInputTriggerThreads[channel - 1].interrupt();
					}
					
				}
				
			}
		}
		catch (Exception ex)
		{
			FileLogger.error("error checking output triggers", ex);
		}
	}
	
	private void checkOutputTriggerMacros(int channel, int state)
	{
		try
		{
			if (channel <= Config.OUTPUT_TRIGGER_MACROS.length &&
					Config.OUTPUT_TRIGGER_MACROS[channel - 1] != null &&
					!Config.OUTPUT_TRIGGER_MACROS[channel - 1].equals("none"))
				{
					switch (state)
					{
						// Output trigger macros run only on a rising edge (state 1).
						case 1:
							CinemaMain.MacroFile.runMacros(this, Config.OUTPUT_TRIGGER_MACROS[channel - 1]);
					}
				}
		}
		catch (Exception ex)
		{
			FileLogger.error("error checking output triggers", ex);
		}
	}	
	
	public void macroResponse(String response, boolean success)
	{
		FileLogger.info("Input Trigger " + response);
	}
	

	/**
	 * This callback is fired from the State Monitor function when it detects
	 * a change in the input or output states.
	 * 
	 * @param ioType 0 if input, 1 if output.
	 * @param channel The channel that changed, starting from 1.
	 * @param state The state of the channel, 0 or 1.
	 * @param inputStateMask
	 * @param outputStateMask
	 */
	public void ioStateChange(int ioType, byte channel, byte state, 
		long inputStateMask, long outputStateMask)
	{
		System.out.println((IOStateMonitor.INPUT == ioType ? "Input" : "Output") + 
			" Trigger IO Change on channel " + channel + ":" + state);
		
		switch (ioType)
		{
		case IOStateMonitor.INPUT: 
			//	Input check evaluation
			if (_inputLogicRules[channel-1] != null)
			{
				int logicRuleCount = _inputLogicRules[channel-1].size();
				
				for (int ii = 0; ii < logicRuleCount; ii++)
				{
					Logic logic = (Logic)_inputLogicRules[channel-1].elementAt(ii);
					
					int result = logic.evaluate(inputStateMask, outputStateMask);
					
					if (result == 1)
						logic.execute();
				}
				
			}
			break;
			
		case IOStateMonitor.OUTPUT:
			//	Output check evaluation
			if (_outputLogicRules[channel-1] != null)
			{
				int logicRuleCount = _outputLogicRules[channel-1].size();
				
				for (int ii=0; ii<logicRuleCount; ii++) {
					Logic logic = (Logic)_outputLogicRules[channel-1].elementAt(ii);
					
					int result = logic.evaluate(inputStateMask, outputStateMask);
					
					if (result == 1)
						logic.execute();
				}
				
			}
			break;
		}
		
		//	Send Client messages if specified
		if (Config.CLIENT_UNSOLICITED_IO)
		{
			if (CinemaMain.INSTANCE.clientComm != null)
			{
				if (ioType == IOStateMonitor.INPUT)
				{
					try
					{
						if (Config.CLIENT_SEND_COUNTS)
						{
							// Sends messages in the form "IN3=1,42", where the counter follows the
							// state.
							int counter = JANOS.getInputCounter(channel - 1);
							
							CinemaMain.INSTANCE.clientComm.send(
									"IN" + channel + "=" + state + "," + counter
							);
						}
						else
						{
							CinemaMain.INSTANCE.clientComm.send(
								"IN" + channel + "=" + state
							);
						}
					}
					catch (IOException ex)
					{
						ExceptionHandler.logException(0, ex);
					}
					
				}
				else
				{
					if (Config.CLIENT_UNSOLICITED_IO) 
					{
						if (CinemaMain.INSTANCE.clientComm != null)
						{
							try
							{
								CinemaMain.INSTANCE.clientComm.send(
									"OUT" + channel + "=" + state
								);
							}
							catch (IOException ex)
							{
								ExceptionHandler.logException(0, ex);
							}
						}
						
					}
				}
				
			}
			
		}
		
		if (ioType == IOStateMonitor.INPUT)
		{
			doSlavingForInput(channel, state);
			
			checkInputTriggerMacros(channel, state);
		}
		else if (ioType == IOStateMonitor.OUTPUT)
		{
			if (state == 0)
			{
				// XOR with 0xFFFF clears this channel's bit and also clears any bits above 15. For
				// channel 3 the mask is 0xFFFB.
				m_lastOutputStates &= 0xFFFF ^ (1 << (channel - 1));
			}
			else 
			{
				m_lastOutputStates |= (1 << (channel - 1));
			}
			
			checkOutputTriggerMacros(channel, state);
		}
		
	}
	
	void addLogic(Logic logic) {
		int thisInput = 0;
		int logicInputsUsedMask = logic.getInputsUsedMask();
		
		//	Iterate through the required inputs mask and wholesale
		//	add the logic to the _inputLogicRules for each input that
		//	we find.
		while (0 != logicInputsUsedMask) 
		{
			// Bit 0 of the mask is input 1, which is index 0 of _inputLogicRules.
			if (0 != (logicInputsUsedMask & 1)) 
			{
				if (_inputLogicRules[thisInput] == null) 
				{
					_inputLogicRules[thisInput] = new Vector();
				}
				_inputLogicRules[thisInput].addElement(logic);
			}
			
			logicInputsUsedMask >>= 1;
			thisInput++;
		}
		
		//	Iterate through the required outputs mask and wholesale
		//	add the logic to the _outputLogicRules for each output that
		//	we find.
		thisInput = 0;
		int logicOutputsUsedMask = logic.getOutputsUsedMask();
		while (0 != logicOutputsUsedMask) 
		{
			if (0 != (logicOutputsUsedMask & 0x01)) 
			{
				if (_outputLogicRules[thisInput] == null) 
				{
					_outputLogicRules[thisInput] = new Vector();
					// The listener is registered only when an output's rule list is first created,
					// so it is added once per output channel.
					CinemaMain.INSTANCE.m_stateMonitor.addStateListener(this, IOStateMonitor.OUTPUT, thisInput+1);					
				}
				_outputLogicRules[thisInput].addElement(logic);
			}
			
			logicOutputsUsedMask >>= 1;
			thisInput++;
		}
	}
	
	public void macroResponse(MacroResult macroResult) 
	{
		// no output is required right now
	}
	
	public void macroUpdate(Macro macro, String message, boolean last) 
	{
		// no output is required right now
	}

}
