/*
 * Stand-in for the device runtime (JANOS): the COM (RS-232) serial port.
 * Its wire is 127.0.0.1:9302 unless StandIn/COMTcpPort says otherwise.
 */
package com.dallelor.comm;

public class COMSerialPort extends SerialPort {

	public COMSerialPort() {
		super("COM", 9302);
	}

	/** The boot dialog that the device offers on this port: the stand-in has none. */
	public static void setBootDialog(boolean enabled) {
	}
}
