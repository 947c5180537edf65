/*
 * Opens one serial port for a device and keeps it open across sends. connect picks the port from
 * its name, opens it, applies the baud, data bits, stop bits and parity fields set earlier through
 * the setters, sets a 100 ms receive timeout and publishes the port's output stream in the shared
 * out field. ensureConnection just calls connect, which returns at once while a port is held.
 * disconnect closes the port and clears the stream fields so that the next connect reopens it.
 */
package com.dallelor.cinema.devices;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.system.JANOS;

import java.io.IOException;

public abstract class TheatreSerialDevice extends TheatreDevice {
	protected SerialPort serial;

	protected String portName = "Not Open";

	public abstract boolean macroExecute(String macroName);

	public String getName() {
		return name;
	}

	public TheatreSerialDevice(String name) {
		super(name);
	}

	public boolean connect(String host, String port) {
		boolean success = false;
		// An open port is reused as is, so settings changed later take effect only after
		// disconnect.
		if (serial != null) {
			return true;
		}

		portName = port;

		System.out.println(getName() + " Opening serial port at " + port + ", "
				+ baud + ", " + dataBits + ", " + stopBits + ", " + parity);

		// The match ignores case, so "AUX" or "Rs232" also work; any other name returns false with
		// serial still null.
		if (port.toLowerCase().equals("aux")) {
			serial = new AUXSerialPort();
			success = true;
		}
		else if (port.toLowerCase().equals("rs232")) {
			serial = new COMSerialPort();
			success = true;
		}
		else {
			System.out
					.println("Cinema.JNIOR Serial Device: Bad Serial Port Selection");
			JANOS.syslog("Cinema.JNIOR Serial Device: Bad Serial Port Selection");
			return false;
		}

		// configure the serial port
		System.out.println("Opening " + port + " at " + baud + ", " + dataBits + ", " + stopBits + ", " + parity);

		try {
			serial.open();
			serial.setSerialPortParams(baud, dataBits, stopBits, parity);
		}
		catch (PortInUseException ex) {
			// Clearing serial lets a later connect retry; the thrown message ends with the
			// settings, e.g. ": 9600,8,1,0".
			serial = null;
			throw new RuntimeException("Unable to configure serial port: "
					+ ex.getMessage() + ": " + baud + "," + dataBits + "," + stopBits
					+ "," + parity);
		}
		catch (IOException ex) {
			serial = null;
			throw new RuntimeException("Unable to configure serial port: "
					+ ex.getMessage() + ": " + baud + "," + dataBits + "," + stopBits
					+ "," + parity);
		}
		catch (UnsupportedCommOperationException ex) {
			ExceptionHandler.logException(0, ex);
			// disconnect closes the port opened above and sets serial back to null.
			disconnect();
			return false;
		}

		try {
			serial.enableReceiveTimeout(100);
		}
		catch (UnsupportedCommOperationException ex) {
			ExceptionHandler.logException(0, ex);
			disconnect();
			return false;
		}

		if (success) {
			try {
				out = serial.getOutputStream();
			}
			catch (IOException ex) {
				ExceptionHandler.logException(0, ex);
				success = false;
			}
		}

		return success;
	}

	public boolean ensureConnection() {
		return connect(host, port);
	}

	public abstract boolean login();

	public void disconnect() {
		if (serial != null) {
			serial.close();
			// With serial null again, the next connect or ensureConnection opens a fresh port.
			serial = null;
			in = null;
			out = null;
		}
	}

	protected void finalize() throws Throwable {
		try {
			disconnect();
		}
		finally {
			super.finalize();
		}
	}
}
