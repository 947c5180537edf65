/*
 * Event handing listeners a connection's socket, together with the source that raised it.
 */
package com.dallelor.janoslib.net.tcp;

import java.net.Socket;
import java.util.EventObject;

public class TcpServerEvent extends EventObject {

	private final Socket _socket;

	public TcpServerEvent(Object source, Socket socket) {
		super(source);

		_socket = socket;
	}

	public Socket getSocket() {
		return _socket;
	}
}
