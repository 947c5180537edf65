/*
 * Stand-in for the device runtime (JANOS): a change of a serial port line or an error on the port.
 */
package com.dallelor.comm;

public class SerialPortEvent {

	public static final int CTS = 1;

	private final int _eventType;
	private final boolean _newValue;

	public SerialPortEvent(int eventType, boolean newValue) {
		_eventType = eventType;
		_newValue = newValue;
	}

	public int getEventType() {
		return _eventType;
	}

	public boolean getNewValue() {
		return _newValue;
	}
}
