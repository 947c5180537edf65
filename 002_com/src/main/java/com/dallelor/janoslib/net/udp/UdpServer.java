package com.dallelor.janoslib.net.udp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Receives UDP datagrams on a port (on every interface, as on the device) and hands each one to the listener. Each
 * packet's data is exactly the bytes received.
 */
public class UdpServer {

	private final String _name;
	private final int _port;
	private UdpConnectionListener _listener;

	public UdpServer(String name, int port) {
		_name = name;
		_port = port;
	}

	public void setListener(UdpConnectionListener listener) {
		_listener = listener;
	}

	/**
	 * Opens the port and starts receiving.
	 *
	 * @throws UncheckedIOException when the port cannot be opened.
	 */
	public void start() {
		DatagramSocket socket;
		try {
			socket = new DatagramSocket(_port);
		} catch (IOException ex) {
			throw new UncheckedIOException(String.format("%s cannot listen on port %d", _name, _port), ex);
		}

		Thread receiveThread = new Thread(() -> {
			// 65536 bytes holds any UDP datagram; the buffer is reused, so each event gets a copy
			// cut to the received length.
			byte[] buffer = new byte[65536];
			while (true) {
				try {
					// A new packet each time, because receive shrinks a packet's length to the
					// last datagram.
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					if (null != _listener) {
						_listener.processMessage(new UdpServerEvent(this, new DatagramPacket(
								Arrays.copyOf(buffer, packet.getLength()), packet.getLength(), packet.getSocketAddress())));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, _name);
		receiveThread.setDaemon(true);
		receiveThread.start();
	}
}
