package com.dallelor.cinema.devices;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Config;
import com.dallelor.logger.FileLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * The TheatreEthernetDevice is an abstract base class that serves as the
 * foundation for all Ethernet oriented interfaces. Classes that extend this
 * class interact with theatre devices over TCP/IP modules. This class provides
 * the basic connection ability and also the abstract methods that need to be
 * implemented when macroExecute is called and the disconnect and connect
 * methods.
 * 
 * One of the major functionality encapsulations that this class procludes is
 * the fact that device classes like this one shouldn't be concerned with
 * contructing the hexadecimal data that needs to be sent across the wire.
 * Device classes should be more concerned with sequencing and what protocol to
 * use to send a command to a device. It is the listeners job to concern itself
 * with the data formatting.
 * 
 * So, in summary, a device talks to a list of devices written in an abstract
 * command language and how to connect to the devices and then it is up to the
 * listener to translate the abstract commands into hex data that means
 * something to the device.
 * 
 */
public abstract class TheatreEthernetDevice extends TheatreDevice {
	/**
	 * Null means not connected. connect and disconnect set socket, in and out together.
	 */
	protected Socket socket;

	/**
	 * Will take a macro call and translate it into bytes to send. Once
	 * translated it will add any termination characters if necessary and send
	 * it
	 * 
	 * @param macroName
	 *            String of macro name
	 * @return boolean regarding success
	 */
	public abstract boolean macroExecute(String macroName);

	public String getName() {
		return name;
	}

	public TheatreEthernetDevice(String name) {
		super(name);
	}

	/**
	 * A null or empty host returns false before anything is stored or any trap is sent. Any other
	 * host and port are stored before the attempt, so ensureConnection retries with the same
	 * values.
	 */
	public boolean connect(String host, String port) {
		System.out.println("connect to: " + host + " " + port);
		boolean success = true;
		if (host == null || host.equals("")) {
			return false;
		}

		this.host = host;
		this.port = port;

		try {
			// A non-numeric port throws here and is treated as a failed connection.
			socket = new Socket(host, Integer.valueOf(port).intValue());
			FileLogger.info(Config.DEVICES_LOG, getName() + " Connected to "
					+ host + ":" + port + " local port: "
					+ socket.getLocalPort());
		}
		catch (Exception ex) {
			socket = null;
			success = false;
			FileLogger.error(Config.DEVICES_LOG, getName() + " "
					+ ex.getMessage());
			System.out.println(new Date().toString() + " " + ex.toString());
		}

		try {
			if (success && socket != null) {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				// The login result is ignored. Success depends only on getting the socket and its
				// streams.
				login();
			}
		}
		catch (IOException ex) {
			success = false;
			FileLogger.error(Config.DEVICES_LOG, getName() + " "
					+ ex.getMessage());
			ex.printStackTrace();
		}

		// Traps fire only on a change of state. The first failure reports "Could Not Connect",
		// repeated failures stay silent, and the next success reports "Restored".
		if (!success) {
			if (!HAS_FAILED) {
				CinemaMain.INSTANCE.sendTrap(CinemaMain.PROJECTOR_TRAP_OID, name
						+ " Could Not Connect to the Device");
				FileLogger.error(Config.DEVICES_LOG, getName()
						+ " Could Not Connect to the Device");
			}
		}
		else {
			if (HAS_FAILED) {
				CinemaMain.INSTANCE.sendTrap(CinemaMain.PROJECTOR_TRAP_OID, name
						+ " Device Communication Restored");
				FileLogger.info(Config.DEVICES_LOG, getName()
						+ " Device Communication Restored");
			}
		}
		HAS_FAILED = !success;
		return success;
	}

	/**
	 * A null socket triggers a fresh connect. Otherwise a flush is used as a check, and if it
	 * throws, the connection is dropped and reopened.
	 */
	public boolean ensureConnection() {
		System.out.println("raw eth socket: " + socket);
		if (socket == null) {
			System.out.println("raw eth connect");
			return connect(host, port);
		}
		else {
			try {
				out.flush();
				return true;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				FileLogger.error(Config.DEVICES_LOG, getName() + " "
						+ ex.getMessage());
				disconnect();
				return connect(host, port);
			}
		}
	}

	public abstract boolean login();

	public void disconnect() {
		if (socket != null) {
			// The fields are cleared even when close throws, so the next ensureConnection
			// reconnects.
			synchronized (socket) {
				try {
					socket.close();
					FileLogger.info(Config.DEVICES_LOG, getName()
							+ " Disconnected");
				}
				catch (IOException ex) {
					ex.printStackTrace();
					FileLogger.error(Config.DEVICES_LOG, getName() + " "
							+ ex.getMessage());
				}
				socket = null;
				in = null;
				out = null;
			}
		}
	}
}
