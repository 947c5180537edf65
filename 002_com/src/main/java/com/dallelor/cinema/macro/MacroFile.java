/*
 * Parses a comma-separated macro sheet into named and numbered Macro objects, and starts macros on
 * request, each on its own daemon thread. loadMacroFile reads Device, Action and Data rows into
 * per-column arrays. When the Macro Name row arrives it turns each column into a command string,
 * then adds one timed action for each numeric cell of every later macro row. runMacro finds a
 * macro by name or 1-based position and hands it to a thread. The static Lock and the two flags
 * keep reloads and runs apart: a run waits while a load is in progress, and a load waits for a
 * notify while macros are running.
 */
package com.dallelor.cinema.macro;

import com.lanlarex.janoslib.messagepump.MessagePumpEngine;
import com.dallelor.cinema.Rebooter;
import com.dallelor.cinema.XChangeDevice;
import com.dallelor.cinema.client.JsonClientHandler;
import com.dallelor.cinema.configuration.MacroConfiguration;
import com.dallelor.cinema.messaging.MacroListResponseSystemMessage;
import com.dallelor.janoslib.debug.Stopwatch;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.logger.FileLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class MacroFile implements MacroRequestListener
{
    private String _macroFile = null;

    /**
     * Keys are lower-cased macro names, and runMacro lower-cases its argument, so name lookups
     * ignore case.
     */
    private Hashtable<String, Macro> _macroNames = new Hashtable<String, Macro>();
    /**
     * Macros in file order; element n-1 is macro number n when runMacro is given a number.
     */
    private Vector<Macro> _macroNumbers = new Vector<Macro>();

    private long _lastMacroFileModification;
    private Stopwatch _stopwatch = new Stopwatch("macro file", 200);
    /**
     * Static, so every MacroFile instance shares the loading and in-progress handshake.
     */
    private static final Object Lock = new Object();
    /**
     * Set from the start of loadMacroFile until the tables are rebuilt and clients updated;
     * runMacro waits on Lock while it is set.
     */
    private boolean _loadingMacroFile;
    /**
     * Set while any macro started by runMacro is running; cleared once _macrosInProgress is empty.
     */
    private boolean _macroInProgress;

    public Hashtable<String, Macro> getMacroNames()
    {
	// Returns the live table; a reload assigns a new table instead of clearing this one, so a
	// caller holding the old reference keeps the previous macros.
	return(_macroNames);
    }
    public Vector<Macro> getMacroNumbers()
    {
	return(_macroNumbers);
    }
    public String getMacroFile()
    {
	return(_macroFile);
    }
    public long getLastModified()
    {
	return (_lastMacroFileModification);
    }

    public void loadMacroFile(String macroFile) throws FileNotFoundException, IOException
    {
	// A null path leaves the current macros as they are.
	if(null == macroFile)
	    return;

	synchronized(Lock)
	{
	    // Waits once for a running macro's notify before setting the loading flag; runMacro, in
	    // contrast, loops on the flag it guards.
	    if(_macroInProgress)
	    {
		try
		{
		    Lock.wait();
		}
		catch(InterruptedException ex)
		{
		    AppLog.error("Error locking macro lock while macro in progress", ex);
		}
	    }
	    
	    _loadingMacroFile = true;
	}

	_stopwatch.start();

	FileLogger.info("Loading Macro File " + macroFile);
	// New tables are assigned before parsing starts, so getters called during a load see only the
	// macros read so far.
	_macroNames = new Hashtable<String, Macro>();
	_macroNumbers = new Vector<Macro>();
	_stopwatch.split("new macronames and macro numbers");

	// State 0 is the preamble before the first Device row; the other states name the kind of row
	// being read, set by the label in that row's column 0.
	final int DEVICES = 1;
	final int ACTIONS = 2;
	final int DATA = 3;
	final int MACROS = 4;

	BufferedReader br = new BufferedReader(new FileReader(new File(macroFile)));
	try
	{
	_stopwatch.split("new buffered reader");

	// Slot n-1 of each array holds sheet column n, because column 0 holds the row label; a cell
	// past column 200 fails and that line is dropped.
	int state = 0;
	int commandsLength = 200;
	String commands [] = new String[commandsLength];
	for(int i = 0; i < commandsLength; i++)
	{
	    commands[i] = "";
	}

	int devicesLength = 200;
	String devices [] = new String[devicesLength];
	for(int i = 0; i < devicesLength; i++)
	{
	    devices[i] = "";
	}

	int actionsLength = 200;
	String actions [] = new String[actionsLength];
	for(int i = 0; i < actionsLength; i++)
	{
	    actions[i] = "";
	}

	int dataLength = 200;
	String data [] = new String[dataLength];
	for(int i = 0; i < dataLength; i++)
	{
	    data[i] = "";
	}
	_stopwatch.split("new arrays, initialized with empty strings");

	Macro macro = null;
	String macroName = null;
	int macroCount = 0;

	int lineCount = 1;
	String line;

	while ((line = br.readLine()) != null)
	{
	    try
	    {
		_stopwatch.split("line " + (lineCount++));
		// Before the first row that starts with "Device" (a case-sensitive match here), lines are
		// skipped; once state is nonzero, every line is parsed.
		if(state == 0 && !line.startsWith("Device"))
		    continue;

		int col = 0;
		// Commas come back as tokens so that empty cells can be counted: each comma advances col,
		// so "Data,,5" puts "5" at col 2, stored in data[1].
		StringTokenizer st = new StringTokenizer(line, ",", true);

		String s;
		try
		{
		    s = st.nextToken();
		}
		catch(NoSuchElementException ex)
		{
		    ExceptionHandler.logException(0, ex);

		    continue;
		}
		while (true)
		    {
			if (s.equals(",") && st.hasMoreTokens())
			{
			    try
			    {
				s = st.nextToken();
				col++;
			    }
			    catch(NoSuchElementException ex)
			    {
				ExceptionHandler.logException(11, "Error loading macro file", ex);

				return;
			    }
			}
			else
			{
			    // A trailing comma with nothing after it ends the line.
			    if (s.equals(","))
				break;

			    if(col == 0)
			    {
				// A label row switches state and steps to the comma after the label; the label
				// itself is never stored.
				if(col == 0 && s.equalsIgnoreCase("data"))
				{
				    state = DATA;
				    try
				    {
					s = st.nextToken();
					continue;
				    }
				    catch(NoSuchElementException ex)
				    {
					ExceptionHandler.logException(12, "Error loading macro file", ex);

					break;	// a row holding only its label
				    }
				}

				// The Macro Name row is the header of the macro table: every command is built here
				// from the rows read before it, and the rest of this row is not read.
				if(col == 0 && s.equalsIgnoreCase("macro name"))
				{
				    // build the command for each column from its device, action and data rows
				    for(col = 1; col < commands.length; col++)
				    {
					if(devices[col - 1] != null && !devices[col - 1].equals(""))
					{
					    int jniorOffset = 0;
					    // The offset skips the prefix, so "ROUT12" yields port 12 and "DIN3"
					    // yields port 3.
					    if(devices[col - 1].startsWith("DIN"))
						jniorOffset = 3;
					    else if(devices[col - 1].startsWith("ROUT"))
						jniorOffset = 4;

					    boolean isJniorPort = jniorOffset > 0;
					    if(isJniorPort)
					    {
						// If the number after the prefix can't be parsed, port stays 0.
						int port = 0;
						try
						{
						    // For example, ROUT12 with action "cp" gives "cp+4", since (12-1)/8 is
						    // 1 plus sign and (12-1)%8+1 is 4; ROUT20 gives "cp++4".
						    port = Integer.parseInt(devices[col - 1].substring(jniorOffset).trim());
						    isJniorPort = true;
						}
						catch(NumberFormatException ex)
						{
						    ExceptionHandler.logException(13, devices[col - 1] + " is Not JNIOR port", ex);
						}

						// ports above 8 are written as "+n"
						if(port > 8)
						    s = actions[col - 1] + "+".repeat((port - 1) / 8) + ((port - 1) % 8 + 1); // one "+" for each 8
						else
						    s = actions[col - 1] + port;

						// pulses carry their duration in milliseconds
						if(actions[col - 1].toLowerCase().equals("cp") || actions[col - 1].toLowerCase().equals("sp"))
						{
						    try
						    {
							// Data is the pulse length in seconds, and a blank cell is written
							// back as "1"; for example, "cp", ROUT3 and "0.5" give "cp3=500".
							if("".equals(data[col - 1]))
							    data[col - 1] = "1";
							double d = Double.valueOf(data[col - 1]);
							s = s + "=" + (int)(d * 1000.0);
						    }
						    catch(Exception ex)
						    {
							ExceptionHandler.logException(14, "error consuming close pulse or soft pulse", ex);
						    }
						}
						commands[col - 1] = s;
					    }
					    else
					    {
						// Other devices get the "device_" prefix. Most listed actions give
						// device_<device> <action> <data>, Send Macro leaves out the action word,
						// and Send, GET, PUT and POST insert their verb. An unlisted action leaves
						// out the data, so "Proj1" with "Power On" gives "device_Proj1 Power On".
						s = "device_";
						if(actions[col - 1].equals("Send Macro"))
						    s = s + devices[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Input Switch"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Set Fader"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Adjust Fader"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Fader Level"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Fader Setting"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Format Button"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Set Input"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Input Mode"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Set Mute"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(devices[col - 1].toLowerCase().startsWith("fpled"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(devices[col - 1].toLowerCase().startsWith("fpsound"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].toLowerCase().indexOf("intermission") != -1)
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equalsIgnoreCase("active audio preset"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equalsIgnoreCase("active control preset"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equalsIgnoreCase("master gain"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equalsIgnoreCase("master mute"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equalsIgnoreCase("master amp power on"))
						    s = s + devices[col - 1] + " " + actions[col - 1] + " " + data[col - 1];
						else if(actions[col - 1].equals("Send"))
						    s = s + devices[col - 1] + " send " + data[col - 1];
						else if(actions[col - 1].equals("GET"))
						    s = s + devices[col - 1] + " GET " + data[col - 1];
						else if(actions[col - 1].equals("PUT"))
						    s = s + devices[col - 1] + " PUT " + data[col - 1];
						else if(actions[col - 1].equals("POST"))
						    s = s + devices[col - 1] + " POST " + data[col - 1];
						else
						    s = s + devices[col - 1] + " " + actions[col - 1];
						commands[col - 1] = s;
					    }
					}
				    }
				    // Rows after the header are macros.
				    state = MACROS;
				    break;
				}

				if(col == 0 && s.equalsIgnoreCase("device"))
				{
				    state = DEVICES;
				    try
				    {
					s = st.nextToken();
					continue;
				    }
				    catch(NoSuchElementException ex)
				    {
					ExceptionHandler.logException(15, "Error loading macro file", ex);

					break;	// a row holding only its label
				    }
				}

				if(col == 0 && s.equalsIgnoreCase("action"))
				{
				    state = ACTIONS;
				    try
				    {
					s = st.nextToken();
					continue;
				    }
				    catch(NoSuchElementException ex)
				    {
					ExceptionHandler.logException(16, "Error loading macro file", ex);

					break;	// a row holding only its label
				    }
				}
			    }

			    if(state != 0 || col <= 0)
			    {
				// Cells go to col - 1 because column 0 holds the row label.
				if(state == DEVICES)
				    devices[col - 1] = s.trim();
				else if(state == ACTIONS)
				    actions[col - 1] = s.trim();
				else if(state == DATA)
				{
				    // a quoted value may hold commas, so append tokens until the quotes are balanced
				    if(0 <= s.indexOf("\""))
				    {
					// For example, the quoted cell "a,b" arrives as the tokens "a, a comma, then
					// b". An odd quote count at the end of s appends the comma and the next token
					// and rescans, giving "a,b" with its quotes kept. col is not advanced for the
					// absorbed comma, so later cells keep their columns.
					int numberOfQuotes = 0;
					int stringPosition = 0;
					int nextQuotePosition = s.indexOf("\"", stringPosition);
					while(-1 != nextQuotePosition)
					{
					    numberOfQuotes++;
					    stringPosition = nextQuotePosition + 1;
					    nextQuotePosition = s.indexOf("\"", stringPosition);
					    if(-1 == nextQuotePosition && 1 == numberOfQuotes % 2)
					    {
						// If the line ends before the closing quote, nextToken throws, and the
						// catch around the line drops the rest of it.
						s = s + st.nextToken() + st.nextToken();	// the comma, then the next piece
						nextQuotePosition = s.indexOf("\"", stringPosition);
					    }
					}
				    }
				    data[col - 1] = s.trim();
				}
				else if(state == MACROS)
				{
				    if(col == 0)
				    {
					// Column 0 of a macro row starts a new Macro, and the later cells add actions
					// to it.
					macro = new Macro(s);
					macroName = s;
					macroCount++;
					FileLogger.info("Loading Macro: " + s);
					// A duplicate name replaces the earlier entry in _macroNames, but both entries
					// stay in _macroNumbers, so each keeps its number.
					_macroNames.put(macroName.toLowerCase(), macro);
					_macroNumbers.addElement(macro);
				    }
				    else if(!s.equals(""))
				    {
					try
					{
					    // The cell's seconds are passed to addAction as whole milliseconds, so 2.5
					    // becomes 2500 with that column's command; a non-numeric cell is logged
					    // and skipped.
					    double d = new Double(s);
					    macro.addAction((int)(d * 1000.0), commands[col - 1]);
					}
					catch(NumberFormatException ex)
					{
					    ExceptionHandler.logException(17, "Error loading macro file", ex);
					}
				    }
				}
			    }

			    // Otherwise the next token is normally the comma after this cell.
			    if(!st.hasMoreTokens())
				break;

			    try
			    {
				s = st.nextToken();
			    }
			    catch(NoSuchElementException ex)
			    {
				ExceptionHandler.logException(18, "Error loading macro file", ex);

				return;
			    }
			}
		    }

	    }
	    catch(Exception ex)
	    {
		// Any other failure on a line, such as a column past the arrays, is logged, and parsing
		// continues with the next line.
		AppLog.error(ex);
	    }
	}

	}
	finally
	{
	    br.close();
	}
	_stopwatch.stop();
	FileLogger.info("Macro File Loaded");
	// Macros are published, the path and modification time recorded, and the client list refreshed
	// before the loading flag is cleared, so waiting runMacro calls resume only after all of this.
	XChangeDevice.getInstance().sendMacros(null);
	_lastMacroFileModification = new File(macroFile).lastModified();
	_macroFile = macroFile;
	System.out.println("Time spent adding " + Macro.TotalActions + " actions " + Macro.TotalTime);

	JsonClientHandler.updateMacroList();
	
	synchronized(Lock)
	{
	    _loadingMacroFile = false;
	    // Wakes every runMacro call waiting for the load to end.
	    Lock.notifyAll();
	}

	MacroListResponseSystemMessage systemMsg = new MacroListResponseSystemMessage().build();
	MessagePumpEngine.postMessage(systemMsg);
    }

    /**
        runs the comma separated list of macros specified, all in a single thread.
        a macro name may be followed by a colon and a delay in seconds to wait before it runs.

        an exception stops any further macros in the list from executing
        example macro names : white:4,black:10,colors,stars:10
    */
    public void runMacros(MacroRequestListener requester, final String macroNamesString)
    {
	// Each runMacro call returns once its macro's thread has started, so delays space out starts,
	// not completions: "white:4,black:10,colors" starts white after 4 s, black 10 s later, then
	// colors at once.
	Thread thd = new Thread(new Runnable() {
		public void run()
		{
		    try
		    {
			String[] macroNames = StringUtils.split(macroNamesString, ",");
			for(String macroName : macroNames)
			{
			    System.out.println("macroName = " + macroName);
			    if(macroName.contains(":"))
			    {
				int colonPos = macroName.indexOf(":");

				// Only the text after the first colon is taken as the delay.
				String delayString = macroName.substring(colonPos + 1);
				delayString = delayString.trim();

				double delayInSeconds = Double.valueOf(delayString);
				Thread.sleep((long)(delayInSeconds * 1000.0));

				macroName = macroName.substring(0, colonPos);
			    }


			    macroName = macroName.trim();
			    runMacro(requester, macroName);
			}
		    }
		    catch (Exception ex)
		    {
			ExceptionHandler.logException(0, Thread.currentThread().getName(), ex);
		    }

		    
		}
	    }, "Run Macro");

	// A daemon thread, so a pending list does not keep the JVM running.
	thd.setDaemon(true);
	thd.start();
    }

    public MacroResult runMacro(MacroRequestListener requester, String macroName)
    {
	return (runMacro(requester, macroName, false));
    }

    public MacroResult runMacro(MacroRequestListener requester, String macroName, boolean checkPreshowLock)
    {
System.out.println("executing " + macroName);
	MacroResult macroResult = new MacroResult();

	int macroNumber = -1;
	// A name that parses as an integer is used as a 1-based macro number, except -1, which stays a
	// name lookup.
	macroName = macroName.toLowerCase();
	try
	{
	    macroNumber = new Integer(macroName).intValue();
	}
	catch(NumberFormatException e)
	{
	}

	if(macroNumber == -1)
	{
	    // With no macros loaded, every request is refused here, "reboot" included, before the
	    // private runMacro sees it.
	    if(_macroNames.size() == 0)
	    {
		macroResult.setReason("no_macros_loaded");
		macroResult.setResult(false);
		if(null != requester)
		    requester.macroResponse(new MacroResult(false, "no_macros_loaded"));
	    }
	    else
	    {
		Macro macro = _macroNames.get(macroName);
		macroResult = runMacro(requester, macro, macroName, checkPreshowLock);
	    }
	}
	else
	{
	    if(_macroNumbers.size() == 0)
	    {
		macroResult.setReason("no_macros_loaded");
		macroResult.setResult(false);
		if(null != requester)
		    requester.macroResponse(new MacroResult(false, "no_macros_loaded"));
	    }
	    else
	    {
		// a number outside the loaded macros is reported as no such macro
		Macro macro = (macroNumber >= 1 && macroNumber <= _macroNumbers.size()) ? _macroNumbers.elementAt(macroNumber-1) : null;
		// For example, "3" runs element 2, the third macro row of the file.
		macroResult = runMacro(requester, macro, macroName, checkPreshowLock);
	    }
	}

	return (macroResult);
    }

    /**
     * Macros whose threads are running; used to refuse a second start and to decide when
     * _macroInProgress may be cleared.
     */
    private Vector<Macro> _macrosInProgress = new Vector<Macro>();
    private MacroResult runMacro(final MacroRequestListener requester, final Macro macro, final String macroName, boolean checkPreshowLock)
    {

	synchronized(Lock)
	{
	    // A loop, because macro threads ending also call notifyAll; only a cleared loading flag
	    // lets this call go on.
	    while(_loadingMacroFile)
	    {
		try
		{
		    Lock.wait();
		}
		catch(InterruptedException ex)
		{
		    AppLog.error("Error locking macro lock in runMacro", ex);
		}
	    }
	    // Set even for reboot or an unknown name; the block at the end clears it again if nothing
	    // is running.
	    _macroInProgress = true;

	}

	MacroResult macroResult = new MacroResult();
	// Matched before the macro is checked, so it reboots even when no loaded macro has that name.
	if(macroName.equalsIgnoreCase("reboot"))
	{
	    executeRebootMacro();
	}
	else if(macro != null)
	{
	    if(MacroConfiguration.shouldPreventMultipleInstances())
	    {
		boolean currentlyExecuting = _macrosInProgress.contains(macro);
		if(currentlyExecuting)
		{
		    // This early return skips the clearing block at the end and leaves that check to the
		    // thread of the instance already running.
		    macroResult.setReason("macro_already_in_progress " + macro.getName());
		    macroResult.setResult(false);
		    FileLogger.info(macroResult.getReason());
		    return (macroResult);
		}
	    }

	    try
	    {
		Thread thd = new Thread(new Runnable() {
			public void run()
			{
			    try
			    {
				FileLogger.info(String.format("Starting Macro %s", macroName));
				macro.setRequester(requester);

				// The requester is sent the boolean that execute returns.
				boolean success = macro.execute(checkPreshowLock);

				FileLogger.info(String.format("Finished Macro %s", macroName));
				if(requester != null)
				    requester.macroResponse(new MacroResult(success, "executed_macro " + macroName).setMacro(macro));
			    }
			    catch (Exception ex)
			    {
				ExceptionHandler.logException(0, Thread.currentThread().getName(), ex);
			    }

			    // Reached even when the macro threw an Exception, so the last macro to end wakes a
			    // waiting loadMacroFile.
			    _macrosInProgress.removeElement(macro);
			    synchronized(Lock)
			    {
				if(_macrosInProgress.size() == 0)
				{
				    _macroInProgress = false;
				    Lock.notifyAll();
				}
			    }
			}
		    }, "Run Macro");

		thd.setDaemon(true);
		_macrosInProgress.addElement(macro); // in progress from now, so a second request finds it
		// Starting the thread only after the add also means its removeElement cannot run before
		// the macro is in the list.
		thd.start();

		// The returned result only says the macro was started; the outcome reaches the requester
		// through macroResponse.
		macroResult.setReason("executing");
	    }
	    catch(RuntimeException ex)
	    {
		// A thread that can't be created or started is only logged, and the requester gets no
		// response.
		ExceptionHandler.logException(0, "Too Many Threads trying to start a new Macro", ex);
	    }

	}
	else
	{
	    macroResult.setReason("no_such_macro " + macroName);
	    macroResult.setResult(false);
	    if(requester != null)
		requester.macroResponse(new MacroResult(false, "no_such_macro " + macroName));
	    FileLogger.info(macroResult.getReason());
	}

	synchronized(Lock)
	{
	    // Covers reboot, unknown macros and failed starts, where no macro thread will clear the
	    // flag.
	    if(_macrosInProgress.size() == 0)
	    {
		_macroInProgress = false;
		Lock.notifyAll();
	    }
	}

	return (macroResult);
    }

    public void macroResponse(MacroResult macroResult)
    {
	// MacroFile acts as its own listener here, and it only logs responses.
	FileLogger.info("JNIOR Protocol Client " + macroResult.getReason());
    }

    public void macroUpdate(Macro macro, String updateString, boolean running)
    {
    }

    private void executeRebootMacro()
    {
	try
	{
	    FileLogger.info("Sending reboot command");
	    // Network errors are printed, not passed on, so the caller still returns a result.
	    Rebooter.sendReboot();
	}
        catch (SocketException ex)
	{
            ex.printStackTrace();
        }
        catch (UnknownHostException ex)
	{
            ex.printStackTrace();
        }
        catch (IOException ex)
	{
            ex.printStackTrace();
        }
    }

}
