package com.dallelor.janoslib.net.tcp;

import com.dallelor.janoslib.net.BytesReceivedEvent;

import java.util.EventObject;

/**
 * Listener interface to fire events to anything wanting to know about
 * connection state changes.
 */
public interface TcpConnectionListener {

	/**
	 * A connection is in the process of being made. For TCP, this is any effort
	 * to talk to a TCP server, whether or not we are ultimately successful.
	 *
	 * @param evt the event object.
	 */
	void connectionAttempt(EventObject evt);

	/**
	 * A connection has been established. For TCP connections, this fires when
	 * we have successfully connected to a server.
	 *
	 * @param evt the event object.
	 */
	void connectionEstablished(EventObject evt);

	/**
	 * A connection has been closed, for any reason. For TCP connections,
	 * this lets the client know that we were disconnected.
	 *
	 * @param evt the event being signaled.
	 */
	void connectionClosed(EventObject evt);

	/**
	 * Bytes have been received.
	 *
	 * @param evt the event being signaled.
	 */
	void bytesReceived(BytesReceivedEvent evt);
}
