/*
 * Drives the running program from outside and waits for its response: input changes, output
 * states, client socket commands and macro runs, each checked by polling outputs, inputs or the
 * log. startProgram launches it once with the MACROS table and registry settings for logic rules,
 * triggers, slaving, the fire alarm, masking, load balance and the client port. Every test
 * therefore shares one program and one set of output states, and most clear the outputs they watch
 * before acting, so a pass shows the program raised them. By their Order values the fire alarm
 * test runs first and the schedule test last.
 */
package com.dallelor.cinema;

import static com.dallelor.cinema.DevicePeer.*;
import static com.dallelor.janoslib.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.janoslib.externalio.TypeFB;
import com.dallelor.system.JANOS;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Cinema reacting to its inputs, its outputs and the clock. Inputs change on the stand-in's wires.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CinemaIoJobsTest {

	/**
	 * Each column is one action: the Device row names the relay or input, Action the verb and Data
	 * its argument. A macro row puts a time in seconds under each column it runs, so Lights closes
	 * ROUT1 at 0. A device repeats where two macros act on it oppositely, as ROUT4 for Alarm and
	 * Clear or ROUT15 for Lock and Unlock. Nested reuses column one.
	 */
	static final String MACROS = "Device,ROUT1,ROUT2,ROUT4,ROUT4,ROUT6,ROUT7,ROUT8,ROUT11,ROUT7,ROUT15,ROUT15,DIN13,pulse,ROUT17\n"
			+ "Action,c,c,c,o,c,c,c,c,o,c,o,sp,sms,c\n"
			+ "Data,,,,,,,,,,,,0.3,,\n"
			+ "Macro Name\n"
			+ "Lights,0\nOther,,0\nAlarm,,,0\nClear,,,,0\nFlat,,,,,0\nScope,,,,,,0\nScheduled,,,,,,,0\nGated,,,,,,,,0\n"
			+ "Preshow Start,,,,,,,,,0\nLock,,,,,,,,,,0\nUnlock,,,,,,,,,,,0\nSoftPulse,,,,,,,,,,,,0\nPulseSms,,,,,,,,,,,,,0\n"
			+ "Module,,,,,,,,,,,,,,0\nNested,0\n";
	static long started;

	@BeforeAll
	static void startProgram() throws Exception {
		// Slaving 13:2 and 14:-2 tie outputs 13 and 14 to input 2, the second inverted: input 2 on
		// gives output 13 on and 14 off, and off gives the reverse.
		startCinema("", MACROS, "AppData/Cinema/Logic/IoRule = onIOChange, din1 and not din2, ::C+1\n"
				+ "AppData/Cinema/Logic/ClientRule = onPreshowClient(go), (din1 or din3) xor rout10, run Lights\n"
				+ "AppData/Cinema/Logic/GateRule = onMacro(Gated), din4, none\n"
				+ "AppData/Cinema/Logic/BadRule = onIOChange, din( and, ::c1\n"
				+ "AppData/Cinema/Logic/NestRule = onMacro(Nested), din9 and ( din12 or ( din15 xor din16 ) ), none\n"
				+ "AppData/Cinema/Triggers/Input10Macro = Lights, Other:0.5\n"
				+ "AppData/Cinema/Triggers/Input11Macro = Lights, Other\n"
				+ "AppData/Cinema/Triggers/Input11DelayTime = 300\n"
				+ "AppData/Cinema/Triggers/Output12Macro = Other\n"
				+ "AppData/Cinema/Slaving/S1 = 13:2\n"
				+ "AppData/Cinema/Slaving/S2 = 14:-2\n"
				+ "AppData/Cinema/IO/FireAlarmInput = 5\n"
				+ "AppData/Cinema/IO/FireAlarmReleaseInput = 6\n"
				+ "AppData/Cinema/MACROS/FireAlarmMacro = Alarm\n"
				+ "AppData/Cinema/MACROS/FireAlarmPreshowClearMacro = Clear\n"
				+ "AppData/Cinema/IO/PreshowLockOutput = 15\n"
				+ "AppData/Cinema/IO/MovieStatusOutput = 16\n"
				+ "AppData/Cinema/IO/FlatMaskingInput = 7\n"
				+ "AppData/Cinema/IO/ScopeMaskingInput = 8\n"
				+ "AppData/Cinema/Macros/PreshowStartFlatMacro = Flat\n"
				+ "AppData/Cinema/Macros/PreshowStartScopeMacro = Scope\n"
				+ "AppData/Cinema/IO/LoadBalanceOutput = 3\n"
				+ "AppData/Cinema/IO/LoadBalanceTimeOfDay = 0 : 00\n"
				+ "AppData/Cinema/IO/FeatureStartInput = 14\n"
				+ "AppData/Cinema/Client/TcpPort = 17100\n"
				+ "AppData/Cinema/Client/Query = true\n"
				+ "StandIn/OneWire/00000000000002fb = 00\n"
				+ "StandIn/OneWire/00000000000003fb = 00\n");
		started = System.currentTimeMillis();
	}

	/**
	 * Polls the masked input bits every 10 ms up to 500 times, about five seconds, and returns the
	 * final comparison, so a timeout reaches the caller's assertTrue as false instead of throwing.
	 */
	static boolean waitForInputs(int mask, int states) throws InterruptedException {
		for (int i = 0; i < 500 && (JANOS.getInputStates() & mask) != states; i++) {
			Thread.sleep(10);
		}
		return (JANOS.getInputStates() & mask) == states;
	}

	/**
	 * Channels count from 1 but changeInput takes a zero-based index, so input 13 is bit 12.
	 */
	static void input(int channel, boolean state) {
		JANOS.changeInput(channel - 1, state);
	}

	@Test
	void logicRulesActOnTheirCauses() throws Exception {
		input(2, false);
		input(1, true); // onIOChange: din1 and not din2 closes relay 9
		assertTrue(waitForOutputs(1 << 8, 1 << 8));
		input(1, false);

		// setOutputStates takes the states, then a mask, so this drives output 1 low and leaves
		// the others as they are.
		JANOS.setOutputStates(0, 1);
		try (Socket client = connect(17100)) {
			// With din1 and din3 off the left side is false, so this first go runs Lights only if
			// rout10 is on; after din3 rises, true xor an off rout10 is true and Lights closes
			// output 1.
			send(client, "go\r\n"); // onPreshowClient(go): (din1 or din3) xor rout10
			input(3, true);
			send(client, "go\r\n");
			assertTrue(waitForOutputs(1, 1));
		}
		input(3, false);

		JANOS.setOutputStates(0, 1 << 10);
		input(4, false);
		// runMacro answers false when the onMacro rule's condition fails, here with din4 off.
		assertEquals(false, runMacro("Gated")); // onMacro(Gated): only while din4
		input(4, true);
		assertTrue(runMacro("Gated"));
		assertTrue(waitForOutputs(1 << 10, 1 << 10));
		input(4, false);
		// BadRule's unbalanced parenthesis makes it rejected with this log line while the other
		// rules still act.
		waitForLog("cinema.log", "Error loading logic statement for din( and");

		// din9 and (din12 or (din15 xor din16)), its parens standing alone
		input(12, true);
		input(15, true);
		// din12 and din15 are on but din9 is off, so the outer and is false; next, din9 on, din12
		// off, din15 on and din16 off make din15 xor din16 true, and so the rule.
		assertEquals(false, runMacro("Nested"));
		input(9, true);
		input(12, false);
		assertTrue(runMacro("Nested"));
		input(9, false);
		input(15, false);
	}

	@Test
	void theProjectorStatusWithoutAProjectorKeepsTheClient() throws Exception {
		try (Socket client = connect(17100)) {
			readUntil(client, "client_connected");
			send(client, "get projector_status\r\n");
			// The minus reply leaves the connection open, so the next get still gets a plus
			// answer.
			readUntil(client, "- No projector.  Can not query\r\n");
			send(client, "get movie_status\r\n");
			readUntil(client, "+ movie_");
		}
	}

	@Test
	void inputAndOutputTriggersRunTheirMacros() throws Exception {
		JANOS.setOutputStates(0, 3);
		input(10, true); // Lights, then Other half a second later
		// Output 1 closes first (masked value 1), then Other closes output 2 half a second later
		// (3).
		assertTrue(waitForOutputs(3, 1));
		assertTrue(waitForOutputs(3, 3));
		input(10, false);

		JANOS.setOutputStates(0, 3);
		input(11, true); // after 300 ms, if still on
		// Input11DelayTime is 300 ms: held for 100 ms, the input drops before the delay ends and
		// no output closes; held on again, both macros run.
		Thread.sleep(100);
		input(11, false);
		Thread.sleep(400);
		assertEquals(0, JANOS.getOutputStates() & 3);
		input(11, true);
		assertTrue(waitForOutputs(3, 3));
		input(11, false);

		JANOS.setOutputStates(0, 2);
		// Raising output 12 alone fires Output12Macro, which closes output 2.
		JANOS.setOutputStates(1 << 11, 1 << 11); // output 12 runs Other
		assertTrue(waitForOutputs(2, 2));
	}

	@Test
	void slavedOutputsFollowTheirInput() throws Exception {
		input(2, true);
		assertTrue(waitForOutputs(3 << 12, 1 << 12));
		input(2, false);
		assertTrue(waitForOutputs(3 << 12, 2 << 12));
	}

	@Test
	void preshowLockDrivesTheMovieStatusOutput() throws Exception {
		assertTrue(runMacro("Lock"));
		// Lock closes relay 15, the preshow lock output, which drops movie status output 16 (bit
		// 15) and makes the movie status read 1.
		assertTrue(waitForOutputs(1 << 15, 0));
		assertEquals(1, CinemaIO.getMovieStatus());
		assertTrue(runMacro("Unlock"));
		assertTrue(waitForOutputs(1 << 15, 1 << 15));
	}

	@Test
	void maskingInputsChooseThePreshowStartMacro() throws Exception {
		try (Socket client = connect(17100)) {
			// 0x60 covers outputs 6 and 7, closed by Flat and Scope; each 100 ms pause lets the
			// masking input register before start_preshow.
			JANOS.setOutputStates(0, 0x60);
			input(7, true); // flat
			Thread.sleep(100);
			send(client, "start_preshow\r\n");
			assertTrue(waitForOutputs(0x60, 0x20));
			input(7, false);
			input(8, true); // scope
			Thread.sleep(100);
			send(client, "start_preshow\r\n");
			assertTrue(waitForOutputs(0x60, 0x60));
			input(8, false);
		}
	}

	@Test
	void theLoadBalanceOutputFollowsTheDaysParity() {
		// Calendar.DATE is the day of the month; output 3 (value 4) should read on for even days,
		// so day 14 expects 4 and day 15 expects 0.
		boolean even = 0 == Calendar.getInstance().get(Calendar.DATE) % 2;
		assertEquals(even ? 4 : 0, JANOS.getOutputStates() & 4);
	}

	@Test
	void softPulsesInvertTheirInputForTheirTime() throws Exception {
		assertTrue(runMacro("SoftPulse")); // sp+5=300: input 13 for 300 ms
		// The input must be caught within its 300 ms pulse, which the 10 ms polling allows.
		assertTrue(waitForInputs(1 << 12, 0));
		runMacro("PulseSms"); // the feature start input, 14, for 3 seconds
		assertTrue(waitForInputs(1 << 13, 0));
	}

	@Test
	void relaysPastTheControllersGoToTheRelayModule() throws Exception {
		assertTrue(runMacro("Module")); // c++1: output 17, the first relay of the first module
		assertTrue(CinemaDevicesTest.lastWrite("00000000000002fb").startsWith("0101"));

		// the second module leaves the bus, and the device lists what is left
		JANOS.setRegistryString("StandIn/OneWire/00000000000003fb", "");
		JANOS.setRegistryString("Externals/DeviceOrder/typefb_2", "");
		JANOS.setRegistryString("externals/$present", "00000000000002FB");
		for (int i = 0; i < 500 && 1 != TypeFB.getDeviceArray().length; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, TypeFB.getDeviceArray().length);
	}

	@Test
	@Order(1)
	void theFireAlarmRunsItsMacrosBlocksThePreshowAndComesAgainAfterAClear() throws Exception {
		try (Socket client = connect(17100)) {
			readUntil(client, "client_connected");
			JANOS.setOutputStates(0, 8);
			input(5, true);
			assertTrue(waitForOutputs(8, 8));
			send(client, "run Lights\r\n");
			// While the alarm is active a run command is answered with movie_on, then fire_alarm.
			readUntil(client, "movie_on (run Lights)\r\nfire_alarm");
			input(5, false);
			input(6, true); // release
			assertTrue(waitForOutputs(8, 0));
			input(6, false);
			// Making the alarm input its own release input lets input 5 falling clear the alarm,
			// which the last wait checks.
			Config.FIRE_ALARM_RELEASE_INPUT = 5; // as set at start, when the alarm input releases too
			Thread.sleep(10500); // an alarm counts 10 seconds after a clear
			input(5, true);
			assertTrue(waitForOutputs(8, 8));
			input(5, false);
			assertTrue(waitForOutputs(8, 0));
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void aChangedScheduleRunsItsMacroAndTheOtherTimersGoOn() throws Exception {
		// The schedule is set for the next minute: at 14:37 it reads daily, 14:38, and at 23:59 it
		// wraps to 0:00.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MINUTE, 1);
		JANOS.setRegistryString("AppData/Cinema/Schedule/Soon", String.format("daily, %d:%02d, Scheduled", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)));
		waitForLog("cinema.log", "Load schedule: Soon");
		// The added Later row shows the file monitor still reloads after the schedule change.
		Files.writeString(new File("macro.csv").toPath(), MACROS + "Later,0\n");
		waitForLog("cinema.log", "Loading Macro: Later"); // the file monitor still runs
		JANOS.setOutputStates(0, 1 << 7);
		// Polls every 100 ms up to 700 times, 70 seconds, covering up to a minute until the
		// scheduled time; Scheduled closes output 8, bit 7.
		for (int i = 0; i < 700 && 0 == (JANOS.getOutputStates() & 1 << 7); i++) {
			Thread.sleep(100);
		}
		assertEquals(1 << 7, JANOS.getOutputStates() & 1 << 7);
	}
}
