package com.lanlarex.modbusserver;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.net.tcp.TcpServer;
import com.dallelor.janoslib.net.tcp.TcpServerEvent;
import com.dallelor.janoslib.net.tcp.TcpServerListener;
import com.dallelor.janoslib.system.JanosApplication;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.system.Immutable;

import java.util.Vector;

/**
 * Serves Modbus TCP clients: each connection is handled by a ModbusComm over the shared register store.
 */
public class ModbusServer extends JanosApplication implements TcpServerListener {

	public static void main(String[] args) {
		ModbusServer.exec(new ModbusServer(), new AssemblyInfo(), args);
	}

	private static final String STORE_NAME = "MODBUSRG";
	private static final int STORE_SIZE = 8192; // registers 0 to 4095

	static Immutable store;
	static Vector connections = new Vector();

	@Override
	public boolean shouldPreventDuplicateInstance() {
		return true;
	}

	@Override
	public void init(String[] args) {
		AppLog.info("Initializing...");

		// the registers are kept across restarts
		store = new Immutable();
		if (store.exists(STORE_NAME)) {
			store.open(STORE_NAME);
		} else {
			store.create(STORE_NAME, STORE_SIZE);
		}
	}

	@Override
	public void run() throws InterruptedException {
		try {
			int port = RegistryUtils.getRegistryKey("AppData/ModbusServer/Port", 502);
			TcpServer server = new TcpServer("Modbus Tcp Server", port);
			server.setTcpServerListener(this);
			server.start();
		} catch (Exception ex) {
			AppLog.error("error setting up tcp server", ex);
		}

		super.runForever();
	}

	@Override
	public void clientConnected(TcpServerEvent evt) {
		// the TcpServer calls on a thread of the connection's own
		ModbusComm connection = new ModbusComm(evt.getSocket());
		connections.addElement(connection);
		connection.run();
	}
}
