/*
 * Loads the serial/TCP client settings from the registry when constructed, then `start` opens a
 * serial port with a handler thread and/or a TCP server, as configured. Outgoing text from `send`
 * or a "send" macro goes to whichever of those channels exist. Termination settings are stored as
 * escape text, and `getTerminationBytes` turns them into the raw bytes used on the wire. Logic
 * rules are kept per command in a table shared by every instance.
 */
package com.dallelor.cinema.client;

import com.dallelor.cinema.Config;
import com.dallelor.cinema.Logic;
import com.dallelor.cinema.devices.TheatreDevice;
import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.SerialPortEvent;
import com.dallelor.comm.SerialPortEventListener;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.serial.SerialHelper;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class CinemaServerClient extends TheatreDevice implements SerialPortEventListener {
	/**
	 * These are instance fields, so each key path is built from REG_BASE when the object is
	 * created, in declaration order.
	 */
	public String REG_BASE = "AppData/Cinema/CinemaServerClient";
	public String REG_CLIENT_METHOD = REG_BASE + "/Method";
	public String REG_CLIENT_INCOMING_TERMINATION_STRING = REG_BASE + "/IncomingTerminationString";
	public String REG_CLIENT_OUTGOING_TERMINATION_STRING = REG_BASE + "/OutgoingTerminationString";
	public String REG_CLIENT_IO_ENABLED = REG_BASE + "/SerialCommandsEnabled";
	public String REG_CLIENT_UNSOLICITED_IO = REG_BASE + "/UnsolicitedIoAlerts";
	public String REG_CLIENT_SEND_COUNTS = REG_BASE + "/SendCounts";
	public String REG_CLIENT_TCP_PORT = REG_BASE + "/TcpPort";
	public String REG_CLIENT_SEND_ACK = REG_BASE + "/SendAck";
	public String REG_CLIENT_SEND_DATESTAMP = REG_BASE + "/SendDateStamp";
	public String REG_SERIAL = REG_BASE + "/Serial";
	public String REG_PAUSE_DELAY = REG_BASE + "/PauseDelay";
	public String REG_CLIENT_SEND_CONNECTED = REG_BASE + "/SendClientConnected";
	public String REG_SILENT = REG_BASE + "/Silent";

	public String CLIENT_METHOD = "disabled";
	/**
	 * The default is escape text (backslash, r, backslash, n), not control characters;
	 * getTerminationBytes turns it into CR LF.
	 */
	public String CLIENT_INCOMING_TERMINATION_STRING = "\\r\\n";
	public byte[] CLIENT_INCOMING_TERMINATION_BYTES = getTerminationBytes(CLIENT_INCOMING_TERMINATION_STRING);
	public String CLIENT_OUTGOING_TERMINATION_STRING = "\\r\\n";
	public byte[] CLIENT_OUTGOING_TERMINATION_BYTES = getTerminationBytes(CLIENT_OUTGOING_TERMINATION_STRING);
	public boolean CLIENT_IO_ENABLED = false;
	public boolean CLIENT_UNSOLICITED_IO = false;
	public boolean CLIENT_SEND_COUNTS = false;
	public boolean CLIENT_SEND_ACK = true;
	public boolean CLIENT_SEND_DATESTAMP = true;
	/**
	 * A value of -1, or any value up to 0, leaves the TCP server off, because start only creates
	 * it when the port is above 0.
	 */
	public int CLIENT_TCP_PORT = -1;
	/**
	 * Static, so every instance shares one value, and each getConfig call overwrites it.
	 */
	public static int PAUSE_DELAY = -1;
	public static Logger CINEMA_SERVER_LOG = FileLog.getHalfBackupLog(new LogOptions("cinema_cinemaserver.log"));

	private SerialPort serial;
	private InputStream in;
	private OutputStream out;
	private Thread m_serialThread;
	private CinemaServerClientHandler m_serialHandler = null;
	private String _serialPortName;
	CinemaServerClientTcpServer _tcpServer = null;

	/**
	 * Static and shared by all instances; adding a command that is already present replaces its
	 * Logic.
	 */
	public static Hashtable _logicRulesByCommand = new Hashtable();
	
	/**
	 * Registered only when the port is an AUXSerialPort, so the cast holds. Event codes not listed
	 * fall through to the "unknown event" log line.
	 */
	public void serialEvent(SerialPortEvent ev) {
		AUXSerialPort aux = (AUXSerialPort) serial;
		int e = ev.getEventType();
		// event type codes as reported by the aux port
		switch (e) {
			case SerialPortEvent.CTS:
				CINEMA_SERVER_LOG.info("aux.CTS: " + aux.getCTS());
				break;
			case 2:
				CINEMA_SERVER_LOG.info("** parity error");
				break;
			case 4:
				CINEMA_SERVER_LOG.info("** overrun error");
				break;
			case 8:
				CINEMA_SERVER_LOG.info("** framing error");
				break;
			case 64:
				CINEMA_SERVER_LOG.info("** break condition");
				break;
			default:
				CINEMA_SERVER_LOG.info("** unknown event");
		}
	}

	public CinemaServerClient() throws Exception {
		super("Cinema_Server_Client");
		// Configuration is loaded before setHost, so every field already holds its registry value
		// once construction finishes.
		getConfig();
		super.setHost("0.0.0.0");
	}

	/**
	 * Returns -1 until start has created the TCP server.
	 */
	public int getServerPort() {
		return _tcpServer == null ? -1 : _tcpServer.getPort();
	}

	public String getSerialPort() {
		return _serialPortName;
	}

	public void start() {
		// get the default configuration from the registry
		SerialHelper.getConfiguration(REG_SERIAL, "RS232");
		// The method match ignores case, so "Serial" or "SERIAL" also selects the serial path; any
		// other value skips it.
		if (CLIENT_METHOD.toLowerCase().equals("serial")) {
			try {
				// get the name of the serial port + any overrides
				_serialPortName = RegistryUtils.getRegistryKey(REG_SERIAL + "/SerialPort", "RS232");

				serial = SerialHelper.getSerialPort(REG_SERIAL, "RS232");
				if (serial instanceof AUXSerialPort) {
					FileLogger.info("Add aux port serial event listener");
					serial.addEventListener(this);
					AUXSerialPort aux = (AUXSerialPort) serial;
					CINEMA_SERVER_LOG.info("aux.CTS: " + aux.getCTS());
					CINEMA_SERVER_LOG.info("aux.RTS: " + aux.getRTS());
				}
			} catch (Exception ex) {
				ExceptionHandler.logException(0, ex);
				ex.printStackTrace();
			}
			// serial stays null if getSerialPort threw or returned null; returning here also skips
			// the TCP server setup below.
			if (serial == null) {
				return; // the port could not be opened, as in PreshowClient
			}
			try {
				in = serial.getInputStream();
				out = serial.getOutputStream();
			} catch (IOException ex) {
				ExceptionHandler.logException(0, ex);
			}
			m_serialHandler = new CinemaServerClientHandler(this, in, out);
			m_serialThread = new Thread(m_serialHandler, "Cinema Server Client Handler");
			m_serialThread.start();
		}
		// Does not depend on CLIENT_METHOD, so the serial and TCP channels can run together.
		if (CLIENT_TCP_PORT > 0) {
			FileLogger.info("Start Tcp Server:" + CLIENT_TCP_PORT);
			_tcpServer = new CinemaServerClientTcpServer(this, CLIENT_TCP_PORT);
			_tcpServer.start();
		}
	}

	public void getConfig() {
		FileLogger.info("Getting Cinema Server Client Configuration");
		// Each read passes the current field value as its default, so keys that are missing keep
		// the defaults set above.
		CLIENT_METHOD = RegistryUtils.getRegistryKey(REG_CLIENT_METHOD, CLIENT_METHOD);
		
		// The JANOS registry is read first with an empty default; only if that gives "" is it read
		// again with the field default. The result then becomes the default for the RegistryUtils
		// lookup.
		String terminationString = JANOS.getRegistryString(REG_CLIENT_INCOMING_TERMINATION_STRING, "");
		if (terminationString.equals(""))
			terminationString = JANOS.getRegistryString(REG_CLIENT_INCOMING_TERMINATION_STRING, CLIENT_INCOMING_TERMINATION_STRING);
		
		CLIENT_INCOMING_TERMINATION_STRING = RegistryUtils.getRegistryKey(REG_CLIENT_INCOMING_TERMINATION_STRING, terminationString);
		// convert string into bytes
		CLIENT_INCOMING_TERMINATION_BYTES = getTerminationBytes(CLIENT_INCOMING_TERMINATION_STRING);
		// After this line the field holds the decoded control characters, not the escape text.
		CLIENT_INCOMING_TERMINATION_STRING = new String(CLIENT_INCOMING_TERMINATION_BYTES);
		
		terminationString = JANOS.getRegistryString(REG_CLIENT_OUTGOING_TERMINATION_STRING, "");
		if (terminationString.equals(""))
			terminationString = JANOS.getRegistryString(REG_CLIENT_OUTGOING_TERMINATION_STRING, CLIENT_OUTGOING_TERMINATION_STRING);
		
		CLIENT_OUTGOING_TERMINATION_STRING = RegistryUtils.getRegistryKey(REG_CLIENT_OUTGOING_TERMINATION_STRING, terminationString);
		// "none", in any case, turns off outgoing termination, leaving both the bytes and the
		// string empty.
		if (!CLIENT_OUTGOING_TERMINATION_STRING.equalsIgnoreCase("none")) {
			// convert string into bytes
			CLIENT_OUTGOING_TERMINATION_BYTES = getTerminationBytes(CLIENT_OUTGOING_TERMINATION_STRING);
			CLIENT_OUTGOING_TERMINATION_STRING = new String(CLIENT_OUTGOING_TERMINATION_BYTES);
		} else {
			CLIENT_OUTGOING_TERMINATION_BYTES = new byte[0];
			CLIENT_OUTGOING_TERMINATION_STRING = "";
		}
		CLIENT_IO_ENABLED = RegistryUtils.getRegistryKey(REG_CLIENT_IO_ENABLED, CLIENT_IO_ENABLED);
		CLIENT_UNSOLICITED_IO = RegistryUtils.getRegistryKey(REG_CLIENT_UNSOLICITED_IO, CLIENT_UNSOLICITED_IO);
		CLIENT_SEND_COUNTS = RegistryUtils.getRegistryKey(REG_CLIENT_SEND_COUNTS, CLIENT_SEND_COUNTS);
		CLIENT_SEND_ACK = RegistryUtils.getRegistryKey(REG_CLIENT_SEND_ACK, CLIENT_SEND_ACK);
		CLIENT_SEND_DATESTAMP = RegistryUtils.getRegistryKey(REG_CLIENT_SEND_DATESTAMP, CLIENT_SEND_DATESTAMP);
		CLIENT_TCP_PORT = RegistryUtils.getRegistryKey(REG_CLIENT_TCP_PORT, CLIENT_TCP_PORT);
		PAUSE_DELAY = RegistryUtils.getRegistryKey(REG_PAUSE_DELAY, PAUSE_DELAY);
	}

	/**
	 * Decodes backslash escapes. For example, the four characters \ r \ n become CR LF, which
	 * gives bytes {13, 10}. An escape it does not know, such as \x, drops both characters. A
	 * doubled backslash also gives nothing, because the second one hits the switch with no match.
	 * A trailing lone backslash is dropped too. Other characters are copied as they are, and
	 * getBytes uses the platform default charset.
	 */
	protected byte[] getTerminationBytes(String terminationString) {
		String newTermString = new String();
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
							newTermString += '\0';
							break;
					}
				} else {
					newTermString += terminationString.charAt(i);
				}
				// The flag is cleared after any character is consumed, so an escape covers only
				// the one character after the backslash.
				backslashFound = false;
			}
		}

		return newTermString.getBytes();
	}

	/**
	 * Only the TCP server is stopped here; an IOException from it is logged, not thrown.
	 */
	public void stop() {
		if (_tcpServer != null) {
			try {
				_tcpServer.stop();
			} catch (IOException ex) {
				ExceptionHandler.logException(0, ex);
			}
		}
	}

	/**
	 * Sends to every channel that exists, serial first. An IOException from the serial send stops
	 * the TCP send from happening.
	 */
	public void send(String message) throws IOException {
		if (m_serialHandler != null) {
			m_serialHandler.send(message);
		}
		if (_tcpServer != null) {
			_tcpServer.send(message);
		}
	}

	@Override
	public synchronized boolean macroExecute(String macroName) {
		System.out.println("Cinema Server Client Macro Execute");
		int dataLen;
		String data = null;
		String send;
		String lower = macroName.toLowerCase();
		if (lower.startsWith("send")) {
			// Skips "send" plus one separator character. For example, "send 0D0A" leaves "0D0A",
			// which is used as converted hex when convertHexToString returns non-null, and as
			// literal text otherwise.
			send = macroName.substring(5);
			String converted = this.convertHexToString(send);
			if (converted != null) {
				data = converted;
			} else {
				data = send;
			}
			if (data == null) {
				FileLogger.warn(Config.DEVICES_LOG, this.name + " Send aborted: null string");
				return false;
			}
			dataLen = data.length();
			byte[] dataBytes = new byte[dataLen];
			// ISO-8859-1 encodes each char as one byte, so data.length() bytes cover the whole
			// string. The copy back to a String then gives the same characters for values up to
			// 0xFF.
			ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
			FileLogger.info(Config.DEVICES_LOG, this.name + " Executing Macro - " + macroName);
			try {
				send(new String(dataBytes, StandardCharsets.ISO_8859_1));
			} catch (IOException ex) {
				ExceptionHandler.logException(0, ex);
			}
		}
		return true;
	}
	
	/**
	 * Stores the rule in the static table, so it is visible to every instance.
	 */
	public void addLogic(String command, Logic logic){
			_logicRulesByCommand.put(command, logic);
	}
}
