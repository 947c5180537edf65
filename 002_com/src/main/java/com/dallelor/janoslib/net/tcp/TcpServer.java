package com.dallelor.janoslib.net.tcp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts TCP connections on a port (on every interface, as on the device) and hands each one to the listener on
 * a thread of its own.
 */
public class TcpServer {

	private final String _name;
	private final int _port;
	private ServerSocket _serverSocket;
	private TcpServerListener _listener;

	public TcpServer(String name, int port) {
		_name = name;
		_port = port;
	}

	public void setTcpServerListener(TcpServerListener listener) {
		_listener = listener;
	}

	/**
	 * Opens the port and starts accepting connections.
	 *
	 * @throws UncheckedIOException when the port cannot be opened.
	 */
	public void start() {
		try {
			// A backlog of 50, bound on every interface.
			_serverSocket = new ServerSocket(_port, 50);
		} catch (IOException ex) {
			throw new UncheckedIOException(String.format("%s cannot listen on port %d", _name, _port), ex);
		}

		Thread acceptThread = new Thread(this::acceptConnections, _name);
		// Daemon threads, so the server never keeps the JVM alive.
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * @return the port listened on
	 */
	public int getPort() {
		// Before start this is the configured port; after it, the bound port, which differs when 0
		// was given.
		return null == _serverSocket ? _port : _serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		// Call only after start, since _serverSocket is set there.
		_serverSocket.close();
	}

	private void acceptConnections() {
		// Closing the server socket makes accept throw, which ends the loop.
		try {
			while (true) {
				Socket socket = _serverSocket.accept();
				Thread clientThread = new Thread(() -> _listener.clientConnected(new TcpServerEvent(this, socket)),
						_name + " client");
				clientThread.setDaemon(true);
				clientThread.start();
			}
		} catch (IOException ex) {
			// the server was stopped
		}
	}
}
