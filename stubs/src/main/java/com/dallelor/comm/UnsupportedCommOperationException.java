/*
 * Stand-in for the device runtime (JANOS): the serial port does not support a setting.
 */
package com.dallelor.comm;

public class UnsupportedCommOperationException extends Exception {

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
