package com.dallelor.janoslib.net.udp;

/**
 * Listeners to the UdpServer implement a processMessage method to be called when
 * a message is received on a particular port number.
 *
 */
public interface UdpConnectionListener {

	/**
	 * Processes Udp messages received on the registered port number.
	 *
	 * @param evt the udp server event with access to the DatagramPacket.
	 */
	void processMessage(UdpServerEvent evt);
}
