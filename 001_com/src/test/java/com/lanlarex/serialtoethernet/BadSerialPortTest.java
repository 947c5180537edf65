package com.lanlarex.serialtoethernet;

import static com.lanlarex.serialtoethernet.ProgramRun.*;

import org.junit.jupiter.api.Test;

class BadSerialPortTest {

	@Test
	void logsAnUnknownSerialPortAndKeepsRunning() throws Exception {
		start("AppData/SerialToEthernet/SerialPort = XYZ\nAppData/SerialToEthernet/TcpPort = 19203\n");
		waitForLog("serialtoethernet_errors.log", "Error getting serial port");
		connect(19203).close();
	}
}
