/*
 * Starts SerialToEthernet with the unknown serial port XYZ and checks that it logs the error yet
 * still accepts connections on TCP port 19203.
 */
package com.lanlarex.serialtoethernet;

import static com.dallelor.janoslib.ProgramRun.*;

import org.junit.jupiter.api.Test;

class BadSerialPortTest {

	@Test
	void logsAnUnknownSerialPortAndKeepsRunning() throws Exception {
		start("SerialToEthernet", "AppData/SerialToEthernet/SerialPort = XYZ\nAppData/SerialToEthernet/TcpPort = 19203\n", () -> SerialEthernetMain.main(new String[] { "-q" })); // quiet
		waitForLog("serialtoethernet_errors.log", "Error getting serial port");
		// The connection opening shows the program kept running after the serial port error.
		connect(19203).close();
	}
}
