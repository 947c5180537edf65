/*
 * Stand-in for the device runtime (JANOS): the AUX serial port, with its RTS output and CTS input lines.
 * Its wire is 127.0.0.1:9301 unless StandIn/AUXTcpPort says otherwise.
 */
package com.dallelor.comm;

public class AUXSerialPort extends SerialPort {

	private static final StringBuffer RTS_HISTORY = new StringBuffer();
	private static volatile boolean RTS;
	private static volatile boolean CTS;
	private static AUXSerialPort _openPort;

	public AUXSerialPort() {
		super("AUX", 9301);
	}

	@Override
	public void open() throws PortInUseException, java.io.IOException {
		super.open();
		_openPort = this;
	}

	public void setRTS(boolean active) {
		RTS = active;
		RTS_HISTORY.append(active ? '+' : '-');
	}

	public boolean getRTS() {
		return RTS;
	}

	public boolean getCTS() {
		return CTS;
	}

	/** Stand-in: the RTS changes so far, '+' raised and '-' dropped. */
	public static String getRTSHistory() {
		return RTS_HISTORY.toString();
	}

	/** Stand-in: the device at the other end changes the CTS line. */
	public static void changeCTS(boolean active) {
		CTS = active;
		if (null != _openPort) {
			_openPort.notifyListeners(new SerialPortEvent(SerialPortEvent.CTS, active));
		}
	}
}
