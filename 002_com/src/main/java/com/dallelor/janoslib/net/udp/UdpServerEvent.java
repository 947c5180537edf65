/*
 * Pairs a DatagramPacket with the event's source so listeners can read the packet through a
 * getter.
 */
package com.dallelor.janoslib.net.udp;

import java.net.DatagramPacket;
import java.util.EventObject;

public class UdpServerEvent extends EventObject {

	private final DatagramPacket _packet;

	public UdpServerEvent(Object source, DatagramPacket packet) {
		super(source);

		// Kept as the same reference, with no null check.
		_packet = packet;
	}

	public DatagramPacket getPacket() {
		return _packet;
	}
}
