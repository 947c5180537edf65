/*
 * Controls a projector through a PulseApiConnection instead of the inherited socket, with a
 * default port of 43731. ensureConnection copies host and port into that connection and connects
 * it when needed, and macroExecute then turns a command name into one request on it. The same
 * instance listens for connection events: on establishment it authenticates and closes the
 * connection if that fails, and on close it keeps reconnecting. Incoming bytes are decoded as JSON
 * messages, and their property.changed notifications are printed.
 */
package com.dallelor.cinema.devices;

import com.ralletor.pulse.api.Authenticate;
import com.ralletor.pulse.api.AuthenticationReceivedEvent;
import com.ralletor.pulse.api.DowserCommand;
import com.ralletor.pulse.api.MacroExecute;
import com.ralletor.pulse.api.PulseApiConnection;
import com.ralletor.pulse.api.PulseApiConnectionListener;
import com.ralletor.pulse.api.SystemPowerCommand;
import com.dallelor.cinema.Config;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.net.BytesReceivedEvent;
import com.dallelor.janoslib.net.MessageReceivedEvent;
import com.dallelor.logger.FileLogger;

import java.util.EventObject;
import java.util.Json;

public class BarcoSeries4 extends TheatreEthernetDevice implements PulseApiConnectionListener {

	private PulseApiConnection _projector;

	public BarcoSeries4(String name) {
		super(name);
		port = "43731";
		FileLogger.info(Config.DEVICES_LOG, "Projector is " + name);
		_projector = new PulseApiConnection();
		// Registering before any connect means the callbacks below fire for every later connection
		// this object opens.
		_projector.addConnectionListener(this);
	}

	@Override
	public void setPort(String port) {
		super.setPort(port);
	}

	@Override
	public synchronized boolean macroExecute(String macroName) {
		System.out.println(name + " Barco series 4 macro: " + macroName);
		if (!ensureConnection()) {
			FileLogger.warn(Config.DEVICES_LOG, "could not connect to " + name);
			return false;
		}
		if (macroName.toLowerCase().equals("close dowser")) {
			try {
				_projector.request(new DowserCommand(false));
			} catch (Exception ex) {
				FileLogger.error(Config.DEVICES_LOG, String.format("error closing %s dowser", name));
				return false;
			}
		} else if (macroName.toLowerCase().equals("open dowser")) {
			try {
				_projector.request(new DowserCommand(true));
			} catch (Exception ex) {
				FileLogger.error(Config.DEVICES_LOG, String.format("error opening %s dowser", name));
				return false;
			}
		} else if (macroName.toLowerCase().equals("lamp on")) {
			try {
				_projector.request(new SystemPowerCommand().powerOn());
			} catch (Exception ex) {
				FileLogger.error(Config.DEVICES_LOG, String.format("error turning %s lamp on", name));
				return false;
			}
		} else if (macroName.toLowerCase().equals("lamp off")) {
			try {
				_projector.request(new SystemPowerCommand().powerReady());
			} catch (Exception ex) {
				FileLogger.error(Config.DEVICES_LOG, String.format("error turning %s lamp off", name));
				return false;
			}
		} else if (macroName.toLowerCase().startsWith("send")) {
			// Drops send and one separator; the remainder is only printed.
			String customCommand = macroName.substring(5);
			System.out.println("customCommand: " + customCommand);
		} else {
			try {
				_projector.request(new MacroExecute(macroName));
			} catch (Exception ex) {
				FileLogger.error(Config.DEVICES_LOG, String.format("error turning %s lamp off", name));
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean login() {
		return true;
	}

	@Override
	public boolean ensureConnection() {
		System.out.println("_projector.isConnected() = " + _projector.isConnected());
		if (!_projector.isConnected()) {
			try {
				_projector.setHost(host);
				_projector.setPort(Integer.valueOf(port));
				System.out.println("_projector.connect()");
				_projector.connect();
			} catch (Throwable ex) {
				FileLogger.error(Config.DEVICES_LOG);
			}
		}
		return _projector.isConnected();
	}

	@Override
	public void connectionAttempt(EventObject evt) {
		PulseApiConnection connection = (PulseApiConnection) evt.getSource();

		// The host is copied again on each attempt, including those started by the retry loop in
		// connectionClosed.
		connection.setHost(host);

		AppLog.info(String.format("Attempting connection to %s", connection.getConnectionInfo()));
	}

	@Override
	public void connectionEstablished(EventObject evt) {
		PulseApiConnection connection = (PulseApiConnection) evt.getSource();
		AppLog.info(String.format("Connection established to %s", connection.getConnectionInfo()));

		// authenticate the new connection, close it if that fails
		Json response = connection.request(new Authenticate("admin", "PASSWORD_PLACEHOLDER"));
		AppLog.info(String.format("auth response: %s", response.toString()));
		// Only a true result keeps the connection; any other answer closes it at once.
		if (response.getBoolean("result")) {
			AppLog.info("connection authenticated");
		} else {
			AppLog.info("connection authentication failed");
			connection.close();
		}
	}

	@Override
	public void connectionClosed(EventObject evt) {
		PulseApiConnection connection = (PulseApiConnection) evt.getSource();
		AppLog.info(String.format("Connection lost from %s", connection.getConnectionInfo()));
		// retry every 10 seconds until reconnected
		for (;;) {
			try {
				// Blocks the thread that delivered the close event until a connect call returns
				// without throwing; each failure is logged, and the loop waits another 10 seconds.
				Thread.sleep(10000);
				connection.connect();
				break;
			} catch (Throwable ex) {
				AppLog.error(ex);
			}
		}
	}

	@Override
	public void bytesReceived(BytesReceivedEvent evt) {
		try {
			// Each received chunk is decoded with the platform charset and handled as one whole
			// message; any exception, such as a parse failure, is logged and the chunk dropped.
			String asciiData = new String(evt.getBytes(), evt.getOffset(), evt.getLength());
			messageReceived(new MessageReceivedEvent(evt.getSource(), asciiData));
		} catch (Exception ex) {
			AppLog.error("error processing read bytes", ex);
		}

	}

	public void messageReceived(MessageReceivedEvent evt) {
		System.out.println("evt.getMessage: " + evt.getMessage());
		String jsonString = evt.getMessage();
		Json json = new Json(jsonString);
		AppLog.info(String.format("messageReceived: %s", json.toString()));
		// Messages without a method key are only logged.
		if (json.containsKey("method")) {
			processMethod(json);
		}
	}

	@Override
	public void authenticationReceived(AuthenticationReceivedEvent evt) {
	}

	private void processMethod(Json json) {
		String methodString = json.getString("method");
		AppLog.info(String.format("   method: %s", methodString));
		Json paramsJson = null;
		if (json.containsKey("params")) {
			paramsJson = (Json) json.get("params");
			AppLog.info(String.format("   params: %s", paramsJson.toString()));
		}

		// Only property.changed is handled. Each element of its property array is read through its
		// first key, and that key and its string value are printed.
		switch (methodString) {
			case "property.changed":
				Json[] properties = (Json[]) paramsJson.get("property");
				for (Json propertyJson : properties) {
					// This local name shadows the device's inherited name field inside the loop.
					String name = propertyJson.keyarray()[0];
					System.out.println("      " + name + " = " + propertyJson.getString(name));
				}
				break;
		}
	}
}
