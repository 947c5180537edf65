/*
 * Starts the program through CinemaMain.main with -info, after writing a devices file and a macro
 * file and opening the message pump. It then checks what start-up and the running program do: the
 * reboot trap, loading and backing up devices, the OnBoot macro, console macro commands and macro
 * file reloads. A last test restores the devices file from its backup in a separate process. A
 * loopback server on 17001 accepts the Raw device's connection so its text can be read, and
 * another holds 19331 so the serial client's AUX port is already taken.
 */
package com.dallelor.cinema;

import static com.dallelor.cinema.DevicePeer.waitForOutputs;
import static com.dallelor.janoslib.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.system.JANOS;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cinema as its main starts it, with -info, a devices file, a macro file and its console on a pipe.
 */
class CinemaStartTest {

	/**
	 * A title line, the column header and three devices; FLUX CAPACITOR is not a known type, so
	 * Bogus is skipped. Raw's termination is written as escaped \r\n.
	 */
	static final String DEVICES = "Cinema devices\n"
			+ "Device Name,Device Type,IP Address,Port,Baud,Data Bits,Parity,Stop Bits,Termination String,User Name,Password\n"
			+ "Raw,RAW ETHERNET,127.0.0.1,17001,,,,,\\r\\n,,\n"
			+ "Udp,RAW UDP,127.0.0.1,17002,,,,,,,\n"
			+ "Bogus,FLUX CAPACITOR,127.0.0.1,17003,,,,,,,\n";
	/**
	 * Show closes ROUT1 at 0, sends hello to Raw at 0.2 s, ping to Udp at 0.3 s, and pulses ROUT2
	 * for 0.5 s at 1 s. Boot closes ROUT4, bit value 0x8.
	 */
	static final String MACROS = "Macros\n"
			+ "Device,ROUT1,ROUT2,ROUT4,Raw,Udp\n"
			+ "Action,c,cp,c,Send,Send\n"
			+ "Data,,0.5,,hello,ping\n"
			+ "Macro Name\n"
			+ "Show,0,1,,0.2,0.3\n"
			+ "Boot,,,0,,\n"
			+ "Both,0,0,,,\n"; // a close and a pulse at the same mark

	static ServerSocket device, auxInUse;
	static PipedOutputStream console;
	/**
	 * Read as a big-endian long from the first eight bytes of BOOTINFO.immutable, or 0 when it is
	 * missing; the trap should show this plus one.
	 */
	static long rebootCountBefore;
	static final MessagePump PUMP = new MessagePump();

	@BeforeAll
	static void startProgram() throws Exception {
		device = new ServerSocket(17001, 1, InetAddress.getLoopbackAddress());
		auxInUse = new ServerSocket(19331, 1, InetAddress.getLoopbackAddress()); // another program has the AUX port
		// accept gives up after ten seconds instead of blocking a failing test forever.
		device.setSoTimeout(10000);
		File bootInfo = new File("BOOTINFO.immutable");
		rebootCountBefore = bootInfo.exists() ? ByteBuffer.wrap(Files.readAllBytes(bootInfo.toPath())).getLong() : 0;
		// Deleting the old backup makes its later presence prove start-up wrote it.
		new File("flash/cinema_backup/devices.csv").delete();
		Files.writeString(new File("devices.csv").toPath(), DEVICES);
		Files.writeString(new File("macro.csv").toPath(), MACROS);
		console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		// Opened before start, so the reboot trap posted during start-up is queued for the first
		// test.
		PUMP.open();
		start("Cinema", "AppData/Cinema/MACROS/OnBoot = Boot\n"
				+ "AppData/Cinema/JsonTcpPort = 17301\n"
				+ "AppData/Cinema/CinemaServerClient/Method = serial\n"
				+ "AppData/Cinema/CinemaServerClient/Serial/SerialPort = AUX\n"
				+ "StandIn/AUXTcpPort = 19331\n", () -> CinemaMain.main(new String[] { "-info" }));
		waitForLog("cinema.log", "Application Loaded");
	}

	@Test
	void postsTheGrownRebootCountInTheRebootTrap() {
		String expected = "DCAS Reboot - Count = " + (rebootCountBefore + 1);
		// The loop runs on another thread and fails after five seconds, skipping any message of
		// another type or text.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			SystemMsg message;
			do {
				message = PUMP.getMessage();
			} while (3001 != message.type || !new String(message.msg).contains(expected));
		});
	}

	@Test
	void loadsTheDevicesFileSkippingUnknownTypesAndBacksItUp() throws Exception {
		// Device names are looked up in lower case, so Raw is found as raw.
		assertTrue((null != CinemaMain.INSTANCE.theatreDevices.get("raw")));
		assertTrue((null != CinemaMain.INSTANCE.theatreDevices.get("udp")));
		assertFalse((null != CinemaMain.INSTANCE.theatreDevices.get("bogus")));
		assertEquals(DEVICES, Files.readString(new File("flash/cinema_backup/devices.csv").toPath()));

		// a changed file is reloaded and backed up again at the next check of the files
		String changed = DEVICES + "Later,RAW ETHERNET,127.0.0.1,17004,,,,,,,\n";
		Files.writeString(new File("devices.csv").toPath(), changed);
		// Polls every 50 ms for up to 30 seconds until the new Later device loads.
		for (long end = System.currentTimeMillis() + 30000; null == CinemaMain.INSTANCE.theatreDevices.get("later") && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertEquals(changed, Files.readString(new File("flash/cinema_backup/devices.csv").toPath()));
	}

	@Test
	void runsTheOnBootMacro() throws Exception {
		assertTrue(waitForOutputs(0x8, 0x8));
	}

	@Test
	void runsMacrosTypedAtTheConsole() throws Exception {
		JANOS.setOutputStates(0, 0x3);
		console.write("mShow\n".getBytes());
		console.flush();
		assertTrue(waitForOutputs(0x3, 0x1));
		// Taken only once relay 1 is seen closed, later than the real close, so the check allows
		// 800 ms rather than the full second.
		long closed = System.currentTimeMillis();
		try (Socket connection = device.accept()) {
			connection.setSoTimeout(5000);
			assertEquals("hello\r\n", read(connection, 7));
		}
		assertTrue(waitForOutputs(0x3, 0x3));
		assertTrue(System.currentTimeMillis() - closed >= 800, "relay 2 is pulsed a second after relay 1 closes");
		assertTrue(waitForOutputs(0x3, 0x1));

		JANOS.setOutputStates(0, 0x8);
		// Macros can be run by number counting from 1 in file order: 2 is Boot, which closes
		// ROUT4.
		console.write("m2\n".getBytes());
		console.flush();
		assertTrue(waitForOutputs(0x8, 0x8));

		JANOS.setOutputStates(0, 0x3);
		console.write("mBoth\n".getBytes());
		console.flush();
		assertTrue(waitForOutputs(0x3, 0x3));
		assertTrue(waitForOutputs(0x3, 0x1)); // relay 2 ends its pulse, relay 1 stays closed

		console.write("mnothing\n".getBytes());
		console.flush();
		// An unknown name is logged as no_such_macro with the name.
		waitForLog("cinema.log", "no_such_macro nothing");
	}

	@Test
	void reloadsTheMacroFileWhenItChanges() throws Exception {
		// A client that connects and leaves is logged with its port; the later check that Socket
		// closed never appears shows the reload wrote nothing to the closed connection.
		Socket left = connect(17301);
		left.close();
		waitForLog("cinema_jsonserver.log", "Client Disconnected: 127.0.0.1:" + left.getLocalPort());
		try (Socket stays = connect(17301)) {
			// a row holding only its label is passed over
			Files.writeString(new File("macro.csv").toPath(), MACROS.replace("Macro Name\n", "Data\nMacro Name\n") + "Later,,,0,,\n");
			waitForLog("cinema.log", "Loading Macro: Later");
			readUntil(stays, "\"Later\"]"); // the new list, sent to the clients still there
		}
		assertFalse(Files.readString(new File("cinema.log").toPath()).contains("Socket closed"));
	}

	@Test
	void restoresTheDevicesFileFromItsBackupAndEndsOnX() throws Exception {
		File folder = new File("restore");
		new File(folder, "flash/cinema_backup").mkdirs();
		new File(folder, "devices.csv").delete();
		new File(folder, "cinema.log").delete();
		Files.writeString(new File(folder, "flash/cinema_backup/devices.csv").toPath(), DEVICES);
		// Runs in its own folder with devices.csv and the log deleted, so both must be made anew,
		// the devices file from flash/cinema_backup.
		Process cinema = startProcess(folder, CinemaMain.class);
		try {
			waitForLog("restore/cinema.log", "Application Loaded");
			assertEquals(DEVICES, Files.readString(new File(folder, "devices.csv").toPath()));
			// Typing x on the console ends the program with exit code 0; destroyForcibly in
			// finally stops it if it did not.
			cinema.getOutputStream().write('x');
			cinema.getOutputStream().flush();
			assertTrue(cinema.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, cinema.exitValue());
		} finally {
			cinema.destroyForcibly();
		}
	}
}
