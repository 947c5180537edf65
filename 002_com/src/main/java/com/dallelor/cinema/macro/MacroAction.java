package com.dallelor.cinema.macro;

import java.util.TimerTask;

public abstract class MacroAction extends TimerTask {
	private int _delay;
	protected String _action;
	protected String _originalAction;
	protected String _lowerCaseAction;
	
	protected boolean _completed = false;
	protected boolean _success = false;
	
	protected MacroAction(String action, int delay) {
		_originalAction = action;
		if(action.indexOf("\\") != -1) {
			_action = new String(getTerminationBytes(action));
		} else {
			_action = action;
		}
		_lowerCaseAction = action.toLowerCase();
		_delay = delay;
	}
	
	public void run() {
		_completed = true;
	}
	
	public int getDelay() {
		return _delay;
	}
	
	public boolean isCompleted() {
		return _completed;
	}
	
	public boolean isSuccessful() {
		return _success;
	}
	
	public void setAction(String action) {
	    _action = action;
	    _lowerCaseAction = action.toLowerCase();
	}
	
	public String getAction() {
	    return _action;
	}
	
	protected byte[] getTerminationBytes(String terminationString) {
		String newTermString = "";
		boolean backslashFound = false;
		for (int i = 0; i < terminationString.length(); i++) {
			if ((terminationString.charAt(i) == '\\') && !backslashFound) {
				backslashFound = true;
			} else {
				if (backslashFound) {
					switch (terminationString.charAt(i)) {
					case 'b':
						newTermString += '\b';
						break;
					case 'f':
						newTermString += '\f';
						break;
					case 'n':
						newTermString += '\n';
						break;
					case 'r':
						newTermString += '\r';
						break;
					case 't':
						newTermString += '\t';
						break;
					case '0':
						newTermString += '\u0000';
						break;
					case 'x':
						String s = terminationString.substring(i + 1, i + 3);
						int n = Integer.parseInt(s, 16);
						newTermString += (char) n;
						i += 2;
						break;
	
					default:
						break;
					}
				} else {
					newTermString += terminationString.charAt(i);
				}
				backslashFound = false;
			}
		}
		return newTermString.getBytes();
	}
}
