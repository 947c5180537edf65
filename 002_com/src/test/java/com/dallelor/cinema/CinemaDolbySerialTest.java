package com.dallelor.cinema;

import static com.dallelor.cinema.DevicePeer.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Dolby CP650 and CP750 serial types write their commands to the serial ports (AUX and COM: a program
 * holds each port for one device).
 */
class CinemaDolbySerialTest {

	@BeforeAll
	static void startProgram() throws Exception {
		// One device per serial port, AUX and RS232, because a program holds each port for one
		// device.
		startCinema("cp650,DOLBY CP650 SERIAL,,AUX,9600,8,NONE,1,,,\n"
				+ "cp750,DOLBY CP750 SERIAL,,RS232,9600,8,NONE,1,,,\n",
				"Device,cp650,cp750\nAction,Fader Level,Input Mode\nData,45,2\nMacro Name\nCp650,0,\nCp750,,0\n", "");
	}

	@Test
	void cp650SerialSendsItsCommands() throws Exception {
		// This type's commands end in CR LF, while the other's below end in CR alone.
		plugSerialDevice("Cp650", 19321).waitFor("fader_level=45\r\n");
	}

	@Test
	void cp750SerialSendsItsCommands() throws Exception {
		plugSerialDevice("Cp750", 19322).waitFor("cp750.sys.input_mode 2\r");
	}
}
