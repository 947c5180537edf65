/*
 * Starts the program once with an eight-relay macro table and registry settings for power macros,
 * panel triggers, the fire alarm input and the client port. The tests then drive it from outside:
 * JSON and binary messages posted on the message pump, registry keys the program watches, one-wire
 * panel entries and commands typed on a piped standard input. A daemon thread drains every pump
 * message into MESSAGES and wakes waiters, and nothing is ever removed. waitForMessage can
 * therefore find messages posted before a test began, such as those from start-up. Macro columns
 * map to one relay each, Show closing output 1 through Commanded closing output 8, so each test
 * checks the bit of its macro.
 */
package com.dallelor.cinema;

import static com.dallelor.cinema.DevicePeer.*;
import static com.dallelor.janoslib.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dallelor.system.JANOS;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cinema driven by other applications of the device, through the message pump and the registry, and by its
 * front control panels.
 */
class CinemaMessagesTest {

	/**
	 * Vector's own methods lock the vector, so the daemon's add waits while waitForMessage holds
	 * the same lock to iterate, and the list never changes under the loop.
	 */
	static final Vector<SystemMsg> MESSAGES = new Vector<>();
	/**
	 * One pump is opened for reading; post sends through separate MessagePump instances.
	 */
	static final MessagePump PUMP = new MessagePump();
	static PipedOutputStream console;

	@BeforeAll
	static void startProgram() throws Exception {
		PUMP.open();
		// Runs for the life of the test JVM; a daemon thread does not keep it from exiting.
		daemon(() -> {
			while (true) {
				SystemMsg message = PUMP.getMessage();
				MESSAGES.add(message);
				synchronized (MESSAGES) {
					MESSAGES.notifyAll();
				}
			}
		});
		// System.in is replaced before the program starts, so its console reads what the tests
		// write to this pipe.
		console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		startCinema("", "Device,ROUT1,ROUT2,ROUT3,ROUT4,ROUT5,ROUT6,ROUT7,ROUT8\nAction,c,c,c,c,c,c,c,c\nMacro Name\n"
				+ "Show,0\nLost,,0\nRestored,,,0\nReady,,,,0\nPanelOne,,,,,0\nPanelTwo,,,,,,0\nWatched,,,,,,,0\nCommanded,,,,,,,,0\n",
				"AppData/Cinema/Macros/PowerLostMacro = Lost\n"
				+ "AppData/Cinema/Macros/PowerRestoredMacro = Restored\n"
				+ "AppData/Cinema/Macros/PowerReadyMacro = Ready\n"
				+ "AppData/Cinema/Panel/Trigger1 = PanelOne\n"
				+ "AppData/Cinema/Panel/Trigger13 = PanelTwo\n"
				+ "AppData/Cinema/IO/FireAlarmInput = 9\n"
				+ "AppData/Cinema/Client/TcpPort = 17100\n"
				+ "AppData/Cinema/IO/PreshowLockOutput = 15\n"
				+ "Device/ControlPanel/DefaultVolume = 40\n"
				+ "Device/ControlPanel/LEDBrightness = 60\n"
				+ "StandIn/OneWire/00000000000001fa = 00000000\n"
				+ "StandIn/OneWire/00000000000002fa = 00000000\n");
	}

	/** Waits for a message of the type whose text holds the part, and answers its text. */
	static String waitForMessage(int type, String part) throws InterruptedException {
		// Rescans the whole list after each wait of up to 100 ms, until ten seconds pass, then
		// fails.
		long end = System.currentTimeMillis() + 10000;
		synchronized (MESSAGES) {
			while (System.currentTimeMillis() < end) {
				for (SystemMsg message : MESSAGES) {
					// ISO-8859-1 maps each byte to one character, so binary bodies convert without
					// loss before the text search.
					String text = new String(message.msg, StandardCharsets.ISO_8859_1);
					if (type == message.type && text.contains(part)) {
						return text;
					}
				}
				MESSAGES.wait(100);
			}
		}
		fail("no message " + type + " with " + part);
		return null;
	}

	static void post(int type, byte[] body) {
		SystemMsg message = new SystemMsg();
		message.type = type;
		message.msg = body;
		new MessagePump().postMessage(message);
	}

	@Test
	void releaseNotesAreListed() throws Exception {
		// Type 2000 carries JSON requests, and the answers return with the same type.
		post(2000, "{\"Message\":\"releasenotes.list\"}".getBytes());
		String response = waitForMessage(2000, "\"Message\":\"releasenotes.list.response\"");
		assertTrue(response.contains("{\"Version\":\"2.0.5\",\"Date\":\"07 jan 2015\",\"Notes\":[\"Not creating serial registry folders on initial load\"]}"), response);
		assertTrue(response.endsWith("\"CurrentVersion\":\"5.0.940\"}"), response);
	}

	@Test
	void macrosAreListed() throws Exception {
		post(2000, "{\"Message\":\"macro.list\"}".getBytes());
		waitForMessage(2000, "\"MacroNames\":[\"");
	}

	@Test
	void aMacroIsExecutedWithItsProgressAndResult() throws Exception {
		JANOS.setOutputStates(0, 1);
		post(2000, "{\"Message\":\"macro.execute\",\"MacroName\":\"Show\"}".getBytes());
		waitForMessage(2000, "\"Message\":\"macro.execute.response\",\"Macro\":\"Show\",\"Status\":\"c1\"");
		waitForMessage(2000, "\"Result\":true,\"Reason\":\"executed_macro show\"");
		assertTrue(waitForOutputs(1, 1));
	}

	@Test
	void aDeviceTestSendsItsCommand() throws Exception {
		DevicePeer device = tcp(17801, null);
		// After Java unescaping, the JSON carries PWR\\x201\\r, which decodes to PWR\x201\r; the
		// device receives PWR 1\r, so the program expands the hex escape to a space and \r to a
		// carriage return.
		post(2000, "{\"Message\":\"device.test\",\"IP\":\"127.0.0.1\",\"Port\":17801,\"Command\":\"PWR\\\\x201\\\\r\"}".getBytes());
		device.waitFor("PWR 1\r");
	}

	@Test
	void theSummaryIsAnsweredWithoutTcpPorts() throws Exception {
		post(2000, "{\"Message\":\"summary.get\"}".getBytes());
		String summary = waitForMessage(2000, "\"Message\":\"summary.response\"");
		// No CinemaServerClient settings are given, so its port reads -1. The weeks part of the
		// uptime is optional, so 0 days 00:00:12 also matches.
		assertTrue(summary.contains("\"CinemaServerClient\":{\"Port\":-1,\"SerialPort\":null}"), summary);
		assertTrue(summary.matches(".*\"UptimeString\":\"(\\d+ weeks, )?\\d+ days \\d\\d:\\d\\d:\\d\\d\".*"), summary);
	}

	/** A protocol command message (0x70) from 127.0.0.1:9200: the command name, then an argument. */
	static byte[] protocolCommand(String command, String argument) throws Exception {
		// The layout is a four-byte IPv4 address, a big-endian two-byte port (0x23F0 is 9200), a
		// one-byte name length, the name, a byte of 1, a two-byte argument length and the
		// argument. macro with Show makes 6+1+5+1+2+4 = 19 bytes. writeByte keeps only the low
		// eight bits, so longer names would break the length, and writeBytes keeps one byte per
		// character.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 127, 0, 0, 1, 0x23, (byte) 0xF0 });
		out.writeByte(command.length());
		out.writeBytes(command);
		out.writeByte(1);
		out.writeShort(argument.length());
		out.writeBytes(argument);
		return bytes.toByteArray();
	}

	@Test
	void protocolCommandsReachTheirHandlers() throws Exception {
		// Command replies come back as type 0x71, while getOIDValues answers with a 3000 message.
		post(0x70, protocolCommand("macro", "Show"));
		waitForMessage(0x71, "Macro Show Executing...");
		waitForMessage(0x71, "Macro Show Executed");
		post(0x70, protocolCommand("macro_list", ""));
		waitForMessage(0x71, "{\"macros\" : [\r\n\"Show\",\r\n\"Lost\",");
		post(0x70, protocolCommand("getOIDValues", ""));
		waitForMessage(3000, "\"oid\":\"1.3.6.1.4.1.31976.2.2.3.0\",\"type\":\"integer\",\"value\":0");
	}

	@Test
	void powerMessagesRunTheirMacros() throws Exception {
		// Messages 32, 33 and 34 run Lost, Restored and Ready in turn, each adding one relay: 0x2,
		// then 0x6, then 0xE.
		JANOS.setOutputStates(0, 0xE);
		post(32, new byte[0]);
		assertTrue(waitForOutputs(0xE, 0x2));
		post(33, new byte[0]);
		assertTrue(waitForOutputs(0xE, 0x6));
		post(34, new byte[0]);
		assertTrue(waitForOutputs(0xE, 0xE));
	}

	@Test
	void watchedRegistryKeysActWhenTheyChange() throws Exception {
		JANOS.setOutputStates(0, 0xC0);
		// The program runs the macro named in $RunMacro and then deletes the key, which the null
		// read checks.
		JANOS.setRegistryString("AppData/Cinema/$RunMacro", "Watched");
		assertTrue(waitForOutputs(0xC0, 0x40));
		assertEquals(null, JANOS.getRegistryString("AppData/Cinema/$RunMacro", null));
		// The Commands key takes the same JSON as a pump message.
		JANOS.setRegistryString("AppData/Cinema/Commands", "{\"Message\":\"macro.execute\",\"MacroName\":\"Commanded\"}");
		assertTrue(waitForOutputs(0xC0, 0xC0));

		JANOS.setOutputStates(0, 1);
		// A trigger key added while running takes effect; the 200 ms pause lets it load before
		// input 3 (index 2) rises.
		JANOS.setRegistryString("AppData/Cinema/Triggers/Input3Macro", "Show");
		Thread.sleep(200);
		JANOS.changeInput(2, true);
		assertTrue(waitForOutputs(1, 1));
		JANOS.changeInput(2, false);

		JANOS.setRegistryString("Device/ControlPanel/DefaultVolume", "80"); // 200 of 255
		// Polls the first panel's Written history up to 100 times at 20 ms for the new volume
		// frame.
		for (int i = 0; i < 100 && !JANOS.getRegistryString("StandIn/OneWire/00000000000001fa/Written", "").contains("04c8"); i++) {
			Thread.sleep(20);
		}
		assertTrue(JANOS.getRegistryString("StandIn/OneWire/00000000000001fa/Written", "").contains("0000000000000000000004c8"));
	}

	@Test
	void snmpValuesAndTrapsArePosted() throws Exception {
		// These start-up messages are still in MESSAGES, since the list is never cleared.
		waitForMessage(3001, "\"oid\":\"1.3.6.1.4.1.31976.2.0.1\",\"type\":\"string\",\"value\":\"DCAS Reboot - Count = ");
		waitForMessage(3000, "\"oid\":\"1.3.6.1.4.1.31976.2.1.1.0\"");
		try (Socket client = connect(17100)) {
			readUntil(client, "client_connected");
			// Output 15 is the preshow lock, so raising it should switch the movie status value to
			// 1.
			JANOS.setOutputStates(1 << 14, 1 << 14); // the preshow lock: movie on
			waitForMessage(3000, "\"oid\":\"1.3.6.1.4.1.31976.2.2.2.0\",\"type\":\"integer\",\"value\":1");
			JANOS.setOutputStates(0, 1 << 14);
		}
		// Index 8 is input 9, the fire alarm input, which should bring a trap and a value message.
		JANOS.changeInput(8, true);
		waitForMessage(3001, "\"oid\":\"1.3.6.1.4.1.31976.2.0.5\"");
		waitForMessage(3000, "\"oid\":\"1.3.6.1.4.1.31976.2.2.1.0\",\"type\":\"integer\",\"value\":1");
	}

	@Test
	void panelSwitchesRunTheirTriggersAndTheConsoleSetsThePanels() throws Exception {
		assertTrue(JANOS.getRegistryString("StandIn/OneWire/00000000000001fa/Written", "")
				.contains("00000000000000000000" + "0464")); // the start-up volume, 40 of 100
		JANOS.setOutputStates(0, 0x30);
		// Setting a panel's entry and its Alarming flag signals a switch press. The first panel's
		// switch 1 is Trigger1 (PanelOne, 0x10), while the second panel's switch 1 is Trigger13
		// (PanelTwo, 0x20), so switch numbers continue across panels.
		JANOS.setRegistryString("StandIn/OneWire/00000000000001fa", "00010000"); // switch 1 pressed
		JANOS.setRegistryString("StandIn/OneWire/00000000000001fa/Alarming", "true");
		assertTrue(waitForOutputs(0x10, 0x10));
		JANOS.setRegistryString("StandIn/OneWire/00000000000002fa", "00010000"); // switch 1 of the second panel
		JANOS.setRegistryString("StandIn/OneWire/00000000000002fa/Alarming", "true");
		assertTrue(waitForOutputs(0x20, 0x20));

		// Each console command ends in a frame written to the second panel, which waitForWrite
		// matches.
		console.write("v4\n".getBytes());
		console.flush();
		waitForWrite("00000000000000000000" + "0464");
		console.write("b6\n".getBytes());
		console.flush();
		waitForWrite("00000000000000000000" + "0296");
		console.write("r".getBytes());
		console.flush();
		waitForWrite("00000000000000000000" + "01");
	}

	/**
	 * Written holds space-separated frames; only the newest is compared, for up to 250 checks at
	 * 20 ms, about five seconds.
	 */
	static void waitForWrite(String start) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			String[] written = JANOS.getRegistryString("StandIn/OneWire/00000000000002fa/Written", "").split(" ");
			if (written[written.length - 1].startsWith(start)) {
				return;
			}
			Thread.sleep(20);
		}
		fail("the panel never got " + start);
	}
}
