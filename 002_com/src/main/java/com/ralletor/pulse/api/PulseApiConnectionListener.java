/*
 * Adds one callback, for authentication events, to the TCP connection listener callbacks.
 */
package com.ralletor.pulse.api;

import com.dallelor.janoslib.net.tcp.TcpConnectionListener;

public interface PulseApiConnectionListener extends TcpConnectionListener{

	public void authenticationReceived(AuthenticationReceivedEvent authenticationReceivedEvent);      

}
