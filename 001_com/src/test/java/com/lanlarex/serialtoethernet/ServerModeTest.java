package com.lanlarex.serialtoethernet;

import static com.dallelor.janoslib.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.system.JANOS;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * SerialToEthernet in server mode on AUX, started with the settings and log of its former name TCP_to_Serial.
 * The program serves one client at a time and a client's thread closes whatever client is current when its own
 * leaves, so each test lets its client leave before the next one comes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerModeTest {

	static final int TCP_PORT = 19201;
	static final int WIRE_PORT = 19301;

	@BeforeAll
	static void startProgram() throws Exception {
		// Written before start, so the program finds a log under its former name to carry into
		// serialtoethernet.log.
		Files.writeString(new File("tcp_to_serial.log").toPath(), "entry of the former name\r\n");
		start("SerialToEthernet", "AppData/TCP_to_Serial/TcpPort = " + TCP_PORT + "\n"
				+ "AppData/TCP_to_Serial/UseRTSLine = true\n"
				+ "StandIn/AUXTcpPort = " + WIRE_PORT + "\n", () -> SerialEthernetMain.main(new String[0]));
	}

	Socket client;

	/**
	 * Plugs a wire in and a TCP client. Bytes to the wire are lost until the port has taken it: the first bytes
	 * go from the wire.
	 */
	Socket[] connectBoth() throws Exception {
		Socket wire = connect(WIRE_PORT);
		// The wire goes in first, because bytes sent to the wire before the port has taken it are
		// lost.
		client = connect(TCP_PORT);
		// Waiting for this log line makes sure the program has taken this client before any test
		// sends.
		waitForLog("serialtoethernet.log", "client connected: 127.0.0.1:" + client.getLocalPort());
		return new Socket[] { wire, client };
	}

	@AfterEach
	void leave() throws Exception {
		if (null != client) {
			// Half-closing lets the program see the client leave, and reading -1 waits until it
			// has closed its side, before the next test connects.
			client.shutdownOutput();
			assertEquals(-1, client.getInputStream().read());
			client.close();
		}
	}

	@Test
	void bridgesTcpClientAndSerialPortBothWays() throws Exception {
		Socket[] both = connectBoth();
		send(both[0], "to tcp");
		assertEquals("to tcp", read(both[1], 6));
		send(both[1], "to serial");
		assertEquals("to serial", read(both[0], 9));
	}

	@Test
	@Order(Integer.MAX_VALUE) // its client's thread ends late, after the program has dropped the client
	void dropsTheClientAfterEachChunkWithoutMaintainConnection() throws Exception {
		// The program reads this setting live, so the finally block must restore it.
		JANOS.setRegistryString("AppData/SerialToEthernet/MaintainConnection", "false");
		try {
			Socket[] both = connectBoth();
			send(both[0], "last");
			assertEquals("last", read(both[1], 4));
			// -1 shows the program closed the connection after forwarding one chunk.
			assertEquals(-1, both[1].getInputStream().read());
		} finally {
			JANOS.setRegistryString("AppData/SerialToEthernet/MaintainConnection", "true");
		}
	}

	@Test
	void raisesRtsAroundEachWriteToTheSerialPort() throws Exception {
		Socket[] both = connectBoth();
		// The first bytes go from the wire, so the port has taken the wire before the TCP writes.
		send(both[0], "ready");
		assertEquals("ready", read(both[1], 5));
		// RTS history from earlier tests stays, so only what the two writes add is compared.
		String before = settledRtsHistory();
		send(both[1], "one");
		assertEquals("one", read(both[0], 3));
		send(both[1], "two");
		assertEquals("two", read(both[0], 3));
		// Each write adds + as RTS rises and - as it drops again.
		assertEquals(before + "+-+-", settledRtsHistory());
	}

	/** The RTS history once the last write has dropped RTS again. */
	static String settledRtsHistory() throws InterruptedException {
		// This waits up to 250 x 20 ms = 5 s for a trailing + (RTS still raised) to be followed by
		// -.
		for (int i = 0; i < 250 && AUXSerialPort.getRTSHistory().endsWith("+"); i++) {
			Thread.sleep(20);
		}
		return AUXSerialPort.getRTSHistory();
	}

	@Test
	void logsCtsChanges() throws Exception {
		// CTS must change only once the program listens, or the change goes unlogged.
		waitForLog("serialtoethernet.log", "Listen for serial data");
		AUXSerialPort.changeCTS(true);
		waitForLog("temp/serialtoethernet_debug.log", "CTS is now true");
	}

	@Test
	void carriesSettingsAndLogsOverFromTheFormerName() throws Exception {
		waitForLog("serialtoethernet.log", "Open serial port");
		String registry = Files.readString(new File("registry.txt").toPath());
		// The settings must have moved from TCP_to_Serial to the SerialToEthernet keys.
		assertFalse(registry.contains("TCP_to_Serial"), registry);
		assertTrue(registry.contains("AppData/SerialToEthernet/TcpPort = " + TCP_PORT), registry);
		assertTrue(Files.readString(new File("serialtoethernet.log").toPath()).contains("entry of the former name"));
	}

	@Test
	void printsItsVersionAndRefusesASecondInstance() throws Exception {
		assertEquals("SerialToEthernet v6.4.80 (built 11/14/24 08:43 EST)\nusing JanosLib v24.3.3530 (built 11/04/24 12:36 EST)\n",
				runProcess(SerialEthernetMain.class, 0, "--version"));
		waitForLog("serialtoethernet.log", "Open serial port");
		// Exit code 255: the instance started in startProgram is still running.
		runProcess(SerialEthernetMain.class, 255);
		waitForLog("serialtoethernet.log", "another instance of SerialToEthernet is running");
	}
}
