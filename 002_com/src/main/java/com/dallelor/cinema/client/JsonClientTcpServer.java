package com.dallelor.cinema.client;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.net.tcp.TcpServer;
import com.dallelor.janoslib.net.tcp.TcpServerEvent;
import com.dallelor.janoslib.net.tcp.TcpServerListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class JsonClientTcpServer implements TcpServerListener {
	
	public static String JSON_SERVER_LOG = "jsonserver.log";
	
	private final int _port;
	
	private TcpServer _tcpServer;
	
	// Vector of the handlers of our connected clients
	private Vector clients = new Vector();
	
	public JsonClientTcpServer(int port) {
		_port = port;
	}
	
	/**
	 * Only the first call creates and starts the server; later calls do nothing.
	 */
	public void start() {
		// Create server if it is null
		if ( null == _tcpServer ) {
			_tcpServer = new TcpServer("Json Client Server", _port);
			_tcpServer.setTcpServerListener(this);
			_tcpServer.start();
		}
	}
	
	public void clientConnected(TcpServerEvent evt) {
		
		try {
			// If the handler cannot be built, the client is never added to the list.
			final JsonClientHandler handler = new JsonClientHandler(evt.getSocket());
			clients.addElement(handler);
			// Each client runs on its own thread and is removed from the list when its handler
			// returns, so later sends skip it.
			Thread thd = new Thread(new Runnable() {
				public void run() {
					handler.run();
					clients.removeElement(handler); // the client has left
				}
			}, "JsonClientHandler");
			// Daemon, so open client connections do not keep the JVM running.
			thd.setDaemon(true);
			thd.start();
			
		} catch (IOException ex) {
			AppLog.error(ex);
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}
	
	// Forward message to clients
	void send(String message) throws IOException {
		// Go through the vector of client handlers,
		// And tell them to forward on the message.
		Enumeration elements = clients.elements();
		while ( elements.hasMoreElements() ) {
			CinemaServerClientHandler handler = (CinemaServerClientHandler)elements.nextElement();
			handler.send(message);
		}
	}	
}
