/*
 * Macro keeps a list of timed actions built from text commands and plays them back in delay order
 * on the calling thread. addAction(int, String) either merges a command into an action already at
 * the same delay or builds a concrete action type and inserts it by delay. execute first checks an
 * optional logic rule keyed by the lowercased macro name. It then sleeps until each action's
 * trigger time, runs it, records success and reports progress to the requester and to the XChange
 * connection. Finally it waits for every action's completed flag and disconnects the Ethernet
 * devices used. The logic table and the timing counters are static, so all macros share them.
 */
package com.dallelor.cinema.macro;

import com.dallelor.cinema.CinemaIO;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Config;
import com.dallelor.cinema.Logic;
import com.dallelor.cinema.devices.TheatreDevice;
import com.dallelor.cinema.devices.TheatreEthernetDevice;
import com.dallelor.cinema.firealarm.FireAlarm;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;
import com.dallelor.xchange.XChangeConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class Macro {
	/**
	 * Kept sorted by ascending delay; an action with an equal delay goes after the existing ones,
	 * because insertion happens only before a strictly greater delay.
	 */
	private final Vector _actions = new Vector(10);
	/**
	 * Grows only in the private addAction, so it matches _actions.size(); execute and toJson loop
	 * up to it.
	 */
	private int _actionCount = 0;
	/**
	 * execute looks rules up by the lowercased macro name, so only lowercase keys can match.
	 */
	public static Hashtable _logicRulesByCommand = new Hashtable();
	
	private final String _name;
	private boolean _abort = false;
	
	/**
	 * Creates a new Macro object with the given name.
	 * @param name
	 */
	public Macro(String name) {
		_name = name;
	}
	
	/**
	 * Returns the name of this Macro.
	 * @return
	 */
	public String getName() {
	    return _name;
	}
	
	/**
	 * Adds up, across all macros, how long addAction spent parsing and how many calls it handled.
	 */
	public static long TotalTime = 0;
	public static int TotalActions = 0;
	private MacroRequestListener _requester;
	
	/**
	 * Adds an action to this Macro.
	 * @param delta The delay (in milliseconds) after which this action will run.
	 * @param action The action to run.
	 */
	public void addAction(int delta, final String action) {
		long start = JANOS.uptimeMillis();
		
		final String lowerCaseAction = action.toLowerCase();
		
		MacroAction foundMacroAction = null;
		int i = 0;
		// Only the first action whose delay equals delta is examined; the break ends the search
		// whether or not it merges.
		for(i = 0; i < _actionCount; i++) {
			MacroAction ma = (MacroAction) _actions.elementAt(i);
			if(ma.getDelay() == delta) {
				// Merges happen only within one family: "cp" with "cp", other "c" with other "c",
				// "o" with "o", "t" with "t". For example, an existing "O1" at 500 and a new "C2"
				// at 500 do not merge, so the new action moves to 501.
				if(ma._lowerCaseAction.startsWith("cp") && lowerCaseAction.startsWith("cp") ||
				   ma._lowerCaseAction.startsWith("c") && lowerCaseAction.startsWith("c") && ma._lowerCaseAction.startsWith("cp") == lowerCaseAction.startsWith("cp") ||
				   ma._lowerCaseAction.startsWith("o") && lowerCaseAction.startsWith("o") ||
				   ma._lowerCaseAction.startsWith("t") && lowerCaseAction.startsWith("t")) {
				    foundMacroAction = ma;
				} else {
				    delta++;
				}
				break;
			}
		}
		
		if(null == foundMacroAction) {
			// Device commands are routed by substring; the "_pulse sms" case ignores the command
			// text and pulses the configured feature start input.
			if(lowerCaseAction.startsWith("device_")) {
                if(lowerCaseAction.indexOf("_fpled") != -1) {
                    addAction(new FrontPanelLEDAction(action, delta));
                } else if(lowerCaseAction.indexOf("_fpsound") != -1) {
                    addAction(new FrontPanelSoundAction(action, delta));
                } else if(lowerCaseAction.indexOf("_pulse sms") != -1) {
                    addAction(new SoftPulseAction("SP" + Config.FEATURE_START_INPUT, delta));
                } else if(lowerCaseAction.indexOf("_wake on lan") != -1) {
                	addAction(new WakeOnLanAction(action, delta));
                } else {
                    addAction(new ExternalDeviceAction(action, delta));
                }
			} else if(lowerCaseAction.startsWith("sp")) {
				addAction(new SoftPulseAction(action, delta));
			} else {
				addAction(new InternalIOAction(action, delta));
			}
		} else {
			// Puts the new command's text between its "cp" and "=" just before the existing "=";
			// for example "CP1=5" plus "cp2=5" gives "CP1" + "2" + "=5" = "CP12=5". If either
			// string has no "=", substring throws StringIndexOutOfBoundsException.
			if(foundMacroAction._lowerCaseAction.startsWith("cp") && action.toLowerCase().startsWith("cp")) {
			    int foundEqualsPos = foundMacroAction._lowerCaseAction.indexOf("=");
			    int actionEqualsPos = action.indexOf("=");
			    foundMacroAction.setAction(
			            foundMacroAction._action.substring(0, foundEqualsPos) +
			            action.substring(2, actionEqualsPos) +
			            foundMacroAction._action.substring(foundEqualsPos));
			} else if(foundMacroAction._lowerCaseAction.startsWith("c") && action.toLowerCase().startsWith("c") ||
				      foundMacroAction._lowerCaseAction.startsWith("o") && action.toLowerCase().startsWith("o") ||
					  foundMacroAction._lowerCaseAction.startsWith("t") && action.toLowerCase().startsWith("t")) {
			    // Appends everything after the first letter; for example "O1" plus "o2" gives
			    // "O12".
			    String channelString = action.substring(1, action.length());
			    foundMacroAction.setAction(foundMacroAction._action.substring(0, foundMacroAction._action.length()) + channelString);
			} else {
				foundMacroAction.setAction(action.trim());
				FileLogger.info("Multiple Macro Actions at the Same Timing Mark");
		    }
		}
		
		long elapsed = JANOS.uptimeMillis() - start;
		TotalTime += elapsed;
		TotalActions++;
	}
	
	public void setRequester(MacroRequestListener requester) {
	    _requester = requester;
	}
	
	public void abort() {
	    _abort = true;
	}
	
	/**
	 * Inserts before the first action with a larger delay; _actionCount must grow with every
	 * insert.
	 */
	private void addAction(MacroAction ma) {
		boolean inserted = false;
		
		for(int i=0; i < _actions.size(); i++) {
			if(ma.getDelay() < ((MacroAction) _actions.elementAt(i)).getDelay()) {
				_actions.insertElementAt(ma, i);
				inserted = true;
				break;
			}
		}
		
		if(!inserted) {
			_actions.addElement(ma);
		}
		
		_actionCount++;
	}
	
	/**
	 * Executes this Macro. Does not return until all actions in the Macro have been executed.
	 * @return True if the execution of the Macro was successful. False otherwise.
	 * @throws IOException 
	 */
	public boolean execute(boolean checkPreshowLock) throws IOException {
	    // Clears any abort left from an earlier run so it does not stop this one.
	    _abort = false;
	    
	    XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", "miscellaneous = " + _name + " Started...");
        XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", "alert = ");
        
		// Works on a snapshot array so the loop indexes are fixed for this run.
		final MacroAction[] actions = new MacroAction[_actions.size()];
		_actions.copyInto(actions);
		
		long start = JANOS.uptimeMillis();
		boolean macroResult = true;
		String macroResultString = ", Macro Result = SUCCESS";
		long[] triggerTime = new long[_actionCount];
		long actualTime[] = new long[_actionCount];
        ArrayList<String> usedDevicesByName = new ArrayList<String>();
		
		// Trigger times are absolute from one start time, so a slow action does not shift later
		// ones; they just fire with no sleep.
		for(int i = 0; i < _actionCount; i++) {
			triggerTime[i] = start + actions[i].getDelay();
		}
		
		String lowerName = _name.toLowerCase();
		// A rule evaluating to 0 blocks the macro after "Started" has already been sent, and no
		// success or failure update follows.
		if(_logicRulesByCommand.containsKey(lowerName)) {
			Logic logic = (Logic)_logicRulesByCommand.get(lowerName);
			int result = logic.evaluate(JANOS.getInputStates(), JANOS.getOutputStates());
			if(result == 0) {
			    FileLogger.info("Defined Logic Prevented Macro");
			    return false;
			}
		}
		
		try {
			for(int i = 0; i < _actionCount; i++) {
			    try {
	    			// A timeout of zero or less means the macro is behind schedule, so the action
	    			// runs at once; an interrupted sleep is logged and the action runs early.
	    			final long timeout = triggerTime[i] - JANOS.uptimeMillis();
	    			if(timeout > 0 ) {
	    				try{
	    					Thread.sleep(timeout);	
	    				} catch (InterruptedException ex) {
	    					ExceptionHandler.logException(0, "Error trying to sleep", ex);
	    				}
	    			}
    			
	    			actualTime[i] = JANOS.uptimeMillis();
    			
	    			// With checkPreshowLock set, only the pre-show lock and fire alarm can stop
	    			// the macro and abort() is ignored; without it, only abort() can stop it.
	    			if(checkPreshowLock) {
	        			// If the pre-show lock is set, no actions can be executed.
	        			if(CinemaIO.getPreshowLock() == 1 ||
	    			        FireAlarm.m_fireAlarm == 1) {
	        			    FileLogger.info("Pre-show set, aborting macro execution.");
	        			    FileLogger.info("Action " + actions[i]._action + " ABORTED, Macro Result = ABORTED");
	        				return false;
	        			}
	    			} else {
	    			    if(_abort) {
	    			        FileLogger.info("Aborting macro execution.");
	    			        if(null != _requester) {
	    			            _requester.macroUpdate(this, "User Aborted", false);
	    			        }
	    			        return false;
	    			    }
	    			}
    			
	    			MacroAction action = actions[i];
    			
	    			if(null != _requester) {
	    			    _requester.macroUpdate(this, action.getAction(), true);
	    			}
    			
	    			// run() is called directly on this thread rather than scheduled on a Timer.
	    			action.run();
    			
	                if(action instanceof ExternalDeviceAction) {
	    			    String deviceName = ((ExternalDeviceAction)action).getDeviceName();
	    			    if(!usedDevicesByName.contains(deviceName)) {
	                        FileLogger.info("external device used: " + deviceName);
	    			        usedDevicesByName.add(deviceName);
	    			    }
	    			}
                
	                // The success flag is read right after run returns.
	                boolean actionResult = actions[i]._success;
	    			// The suffix flips to FAILED at the first failure and stays, so each later log
	    			// line shows the overall result so far.
	    			if(!actionResult && macroResult) {
	    			    macroResultString = ", Macro Result = FAILED";
	    			}
	    			macroResult &= actionResult;
    			
	    			String logEntryString = "Action " + actions[i]._action + (actionResult ? " SUCCESS" : " FAILED") + macroResultString;
	    			FileLogger.info(logEntryString);
			    } catch(Exception ex) {
	                // An exception fails the macro but the loop goes on to the next action.
	                ExceptionHandler.logException(0, "Error executing action " + actions[i]._action, ex);
	                ex.printStackTrace();
			        macroResult = false;
	                String logEntryString = "Action " + actions[i]._action + " FAILED" + macroResultString;
	                FileLogger.error(logEntryString);
			    }
			}
	
			// The requester hears "Complete" or "Failed" before the wait for completion below.
			if(null != _requester) {
			    if(macroResult) {
			        _requester.macroUpdate(this, "Complete", false);
			    } else {
	                _requester.macroUpdate(this, "Failed", false);
			    }
			}
		
		
			for(int i = 0; i < _actionCount; i++) {
			    MacroAction macroAction =  actions[i];
			    // Polls every 100 ms with no time limit, so an action whose flag never sets keeps
			    // execute from returning.
			    while(!macroAction._completed) {
			        try {
	    		        System.out.println("Action result: " + macroAction._originalAction  + " = " + macroAction._success + " (" + macroAction._completed + ")");
			            Thread.sleep(100);
			        } catch(InterruptedException ex) {
			            ex.printStackTrace();
			        }
			    }
			    System.out.println("Action result: " + macroAction._originalAction  + " = " + macroAction._success + " (" + macroAction._completed + ")");
			}
		} finally {
			// also when the pre-show lock, the fire alarm or an abort ends the macro early
			for (String deviceName : usedDevicesByName) {
				 // Devices are looked up by the names collected during the run; only Ethernet
				 // devices are disconnected.
				 TheatreDevice device = (TheatreDevice)CinemaMain.INSTANCE.theatreDevices.get(deviceName);
				 if(device instanceof TheatreEthernetDevice) {
					 FileLogger.info("Disconnect from " + deviceName);
					TheatreEthernetDevice deviceServer = (TheatreEthernetDevice)device; 
					deviceServer.disconnect();
				 }
			}
		}
		
		// Skipped by the early returns, which leave the XChange status at "Started".
		if(macroResult) {
		    XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", "miscellaneous = " + _name + " Success");
        } else {
            XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", "alert = " + _name + " Failed");
        }
		
        System.out.println("Macro Complete");
		return macroResult;
	}
	
	/**
	 * The key is stored as given; see the lowercase lookup in execute.
	 */
	public static void addLogic(String command, Logic logic) {
		_logicRulesByCommand.put(command, logic);
	}
	
	private String _json = null;
	public String toJson() {
	    // Built on the first call and cached, so actions added afterwards are not shown; for
	    // example a macro "Show" with "O1" at 0 gives {"Show" : [{"0" : "O1"}]}.
	    if(_json == null) {
	        StringBuffer sb = new StringBuffer();
	        sb.append("{\"");
	        sb.append(_name);
	        sb.append("\" : [");
	        
    		for(int i = 0; i < _actionCount; i++) {
    		    sb.append("{\"");
    		    sb.append(((MacroAction)_actions.elementAt(i)).getDelay());
    		    sb.append("\" : \"");
    		    sb.append(((MacroAction)_actions.elementAt(i))._action);
                sb.append("\"}");
                
                if(i + 1 < _actionCount) {
                    sb.append(",");
                }
    		}
            
    		sb.append("]}");
    		_json = sb.toString();
	    }
		return _json;
	}
}
