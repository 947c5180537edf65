package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * <p>
 * The TheatreDevice class is an abstract class that provides some basic
 * interface functionality. Most noted are the macroExecute, connect and
 * disconnect methods. These serve as the communication to the Physical device
 * that lives on the other end of the protocol. TheatreDevice is supposed to be
 * the base for all protocol types. For example if a developer had a new
 * connection method (NEW_METHOD)he/she should extend TheatreDevice to
 * encapsulate all of the methods corresponding to the NEW_METHOD protocol and
 * only the NEW_METHOD protocol. Then to add another protocol like Serial a
 * TheatreSerialDevice class should be created that only encapsulates serial
 * protocol functionality...
 * 
 * Protocols such as serial and ethernet have a logical association to base
 * classes. There won't be alot of times when someone have to label his protocol
 * or wrest with the ambiguity of your newly created protocol placement.
 * 
 * Cinema is abstracted enough protocol implementors to create a new protocol
 * and then just make sure to add some additional class to get his/her protocol
 * to use a new Listener listening on a newly defined protocol.
 * 
 */
public abstract class TheatreDevice {
	protected String host;

	protected String port;

	protected String username;

	protected String password;

	protected int baud;

	protected int dataBits;

	protected int parity;

	protected int stopBits;

	protected int flowControl;

	protected String terminationString;

	protected String convertedTermString;

	protected InputStream in;

	protected OutputStream out;

	protected String name;

	protected boolean HAS_FAILED = false;

	protected ByteArrayOutputStream bos = new ByteArrayOutputStream();

	protected static Hashtable m_projectors = new Hashtable();

	public abstract boolean macroExecute(String macroName);

	public String getName() {
		return name;
	}

	public TheatreDevice() {

	}

	public TheatreDevice(String name) {
		this.name = name.toUpperCase();
	}

	public static Hashtable getProjectors() {
		return m_projectors;
	}

	protected String convertHexToString(String str) {
		str = str.toLowerCase();
		if (str.startsWith("hex ")) {
			// check if old or ledd style string
			boolean ledd = true;
			for (int i = 6; i < str.length(); i += 4) {
				if (!str.substring(i, i + 1).equals("h")) {
					ledd = false;
					break;
				}
				else if ((i + 1) < str.length()) {
					if (!str.substring(i + 1, i + 2).equals(" ")) {
						ledd = false;
						break;
					}
				}
			}

			StringBuffer buf = new StringBuffer(64);
			if (ledd) {
				for (int i = 4; i < str.length(); i += 4) {
					int val = Integer.parseInt(str.substring(i, i + 2), 16);
					buf.append((char) val);
				}
			}
			else {
				try {
					for (int i = 4; i < str.length(); i += 2) {
						int val = Integer.parseInt(str.substring(i, i + 2), 16);
						buf.append((char) val);
					}
				}
				catch (Exception ex) {
					FileLogger.error(Config.DEVICES_LOG, str
							+ " is not a valid hex string");
					return null;
				}
			}
			return buf.toString();
		}
		return null;
	}

	public void setHost(String host) {
		System.out.println(name + " host = " + host);
		if ("127.0.0.1".equals(host)) {
			// its the loop back!
			host = JANOS.getRegistryString("ipconfig/ipaddress", "");
			System.out.println(name + " host = " + host);
		}
		this.host = host;
	}

	public String getHost()
	{
		return host;
	}
	
	public void setPort(String port) {
		System.out.println("PORT=" + port);
		this.port = port;
	}

	public void setBaud(int baud) {
		this.baud = baud;
	}

	public int getBaud() {
		return baud;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setParity(String parity) {
		if (parity.equals("NONE")) {
			this.parity = 0;
		}
		else if (parity.equals("EVEN")) {
			this.parity = 2;
		}
		else if (parity.equals("ODD")) {
			this.parity = 1;
		}
	}

	public void setStopBits(double stopBits) {
		this.stopBits = (int) stopBits;
	}

	public void setFlowControl(String flowControl) {
		if (flowControl.equals("NONE")) {
			this.flowControl = 0;
		}

	}

	public void setTerminationString(String termString) {
		this.terminationString = termString;
		convertedTermString = new String(getTerminationBytes(this.terminationString));
	}

	/**
	 * Converts the backslash escapes in the termination string to the
	 * characters they stand for.
	 * 
	 * @param terminationString
	 * @return the converted termination bytes
	 */
	private byte[] getTerminationBytes(String terminationString) {
		// convert special characters to actual values
		String newTermString = "";
		boolean backslashFound = false;
		for (int i = 0; i < terminationString.length(); i++) {
			if (terminationString.charAt(i) == '\\'
					&& backslashFound != true) {
				backslashFound = true;
			}
			else {
				if (backslashFound) {
					// we have a backslash then check the following licters
					switch (terminationString.charAt(i)) {
						case '"':
							newTermString += (char) 34;
							break;
						case '0':
							newTermString += (char) 0;
							break;
						case 'b':
							newTermString += (char) 8;
							break;
						case 't':
							newTermString += (char) 9;
							break;
						case 'n':
							newTermString += (char) 10;
							break;
						case 'f':
							newTermString += (char) 12;
							break;
						case 'r':
							newTermString += (char) 13;
							break;

					}
				}
				else {
					newTermString += terminationString.charAt(i);
				}
				backslashFound = false;
			}

		}

		return newTermString.getBytes();
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean connect(String host, String port) {
		return false;
	}

	public void disconnect() {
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
