/*
 * Starts the program with two serial devices, one on AUX and one on RS232, and one macro for each.
 * Each case hands a macro and a wire port to plugSerialDevice and waits there for that device's
 * command text.
 */
package com.dallelor.cinema;

import static com.dallelor.cinema.DevicePeer.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The types DOLBY CP850 and DOLBY CP850 SERIAL write their commands to a serial port.
 */
class CinemaDolbyCP850SerialTest {

	@BeforeAll
	static void startProgram() throws Exception {
		// Each macro row puts the start delay 0 in its own device's column only, so Cp850 runs
		// just Set Mute 1 and Cp850s just Send hello.
		startCinema("cp850,DOLBY CP850,,AUX,9600,8,NONE,1,,,\n"
				+ "cp850s,DOLBY CP850 SERIAL,,RS232,9600,8,NONE,1,,,\n",
				"Device,cp850,cp850s\nAction,Set Mute,Send\nData,1,hello\nMacro Name\nCp850,0,\nCp850s,,0\n", "");
	}

	@ParameterizedTest
	@CsvSource({ "Cp850, 19321, cp850.sys.mute 1", "Cp850s, 19322, hello" })
	void cp850SerialSendsItsCommands(String macro, int wirePort, String expected) throws Exception {
		plugSerialDevice(macro, wirePort).waitFor(expected);
	}
}
