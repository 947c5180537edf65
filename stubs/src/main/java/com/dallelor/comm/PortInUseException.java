/*
 * Stand-in for the device runtime (JANOS): the serial port is already open.
 */
package com.dallelor.comm;

public class PortInUseException extends Exception {

	public PortInUseException(String message) {
		super(message);
	}
}
