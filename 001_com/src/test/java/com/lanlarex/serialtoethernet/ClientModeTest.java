/*
 * Runs SerialToEthernet as a client of a local ServerSocket. Bytes written to the COM wire on
 * 19302 must reach that host, and the host's reply must come back on the wire.
 */
package com.lanlarex.serialtoethernet;

import static com.dallelor.janoslib.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallelor.system.JANOS;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * SerialToEthernet in client mode on COM: serial data goes to a remote host, whose replies come back.
 */
class ClientModeTest {

	@Test
	void forwardsSerialDataToTheHostAndItsRepliesBack() throws Exception {
		// Port 0 lets the system pick a free port. The 10 s timeout makes the test fail if the
		// program never connects.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			host.setSoTimeout(10000);
			start("SerialToEthernet", "AppData/SerialToEthernet/HostAddress = 127.0.0.1\n"
					+ "AppData/SerialToEthernet/Port = " + host.getLocalPort() + "\n" // the old key name
					+ "AppData/SerialToEthernet/SerialPort = rs232\n"
					+ "StandIn/COMTcpPort = 19302\n", () -> SerialEthernetMain.main(new String[0]));
			Socket wire = connect(19302);
			send(wire, "ping");
			// The program's connection waits in the backlog, so accepting after the send still
			// finds it.
			Socket remote = host.accept();
			remote.setSoTimeout(5000);
			assertEquals("ping", read(remote, 4));
			send(remote, "pong");
			assertEquals("pong", read(wire, 4));
			// The TCP port set in the registry after the start must show in
			// Config.getTcpServerPort.
			JANOS.setRegistryString("AppData/SerialToEthernet/TcpPort", "9300");
			assertEquals(9300, Config.getTcpServerPort());
		}
	}
}
