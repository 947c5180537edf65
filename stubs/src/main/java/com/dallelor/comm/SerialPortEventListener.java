/*
 * Stand-in for the device runtime (JANOS): receives the events of a serial port.
 */
package com.dallelor.comm;

public interface SerialPortEventListener {

	void serialEvent(SerialPortEvent event);
}
