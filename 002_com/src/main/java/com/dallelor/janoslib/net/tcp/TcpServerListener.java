package com.dallelor.janoslib.net.tcp;

/**
 * Listeners to the TcpServer implement clientConnected, called for each accepted connection.
 *
 */
public interface TcpServerListener {

	/**
	 * Serves a client that has connected. Called on a thread of the connection's own.
	 *
	 * @param evt the tcp server event with access to the client's socket.
	 */
	void clientConnected(TcpServerEvent evt);
}
