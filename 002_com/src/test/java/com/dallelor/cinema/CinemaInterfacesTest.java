/*
 * Runs the whole program once against a local projector that answers its frames and a listening
 * socket for the manager link, then drives each interface from outside. Each test checks either
 * the text the interface answers or the relay states that a macro or command leaves. startProgram
 * must open the manager port before the program starts, write both CSV files before start, and
 * wait for the load message before any test connects. The manager test is ordered last so that the
 * other tests give the link time to connect.
 */
package com.dallelor.cinema;

import static com.dallelor.cinema.DevicePeer.waitForOutputs;
import static com.dallelor.janoslib.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Cinema's interfaces as other machines drive them: preshow and cinema-server clients over TCP and the serial
 * stand-in, the JSON client, UDP, the web pages and the Cinema Manager link.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CinemaInterfacesTest {

	/**
	 * One column per relay: c turns a relay on and o turns it off. Show turns relay 1 on, Preshow
	 * Start relay 2, and Preshow End turns relay 3 off, each at delay 0.
	 */
	static final String MACROS = "Device,ROUT1,ROUT2,ROUT3\n"
			+ "Action,c,c,o\n"
			+ "Macro Name\n"
			+ "Show,0,,\n"
			+ "Preshow Start,,0,\n"
			+ "Preshow End,,,0\n";

	/**
	 * Completes with the socket the program's manager link connects to.
	 */
	static CompletableFuture<Socket> manager;

	@BeforeAll
	static void startProgram() throws Exception {
		// the link connects once its 20 second retry comes round: take it while the other tests run
		ServerSocket managerPort = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress());
		// accept blocks on a common-pool thread until the link arrives. An IOException is wrapped,
		// so manager.get then throws instead of waiting out its timeout.
		manager = CompletableFuture.supplyAsync(() -> {
			try {
				return managerPort.accept();
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		});
		startBarco();
		// One projector, on the port startBarco listens on, so projector_status is built from that
		// peer's answers.
		Files.writeString(new File("devices.csv").toPath(), "Device Name,Device Type,IP Address,Port\nProjector,BARCO,127.0.0.1,17601\n");
		Files.writeString(new File("macro.csv").toPath(), MACROS);
		// Each interface gets its own port: preshow client 17100, cinema-server client 17200, JSON
		// 17300, UDP 17400, web 17500. The AUX and COM serial ports are opened by the tests as TCP
		// ports 19311 and 19312. The 1-Wire key holds 21.5 as the bits of a double, and its low
		// byte 0x28 makes it a temperature probe.
		start("Cinema", "AppData/Cinema/Client/TcpPort = 17100\n"
				+ "AppData/Cinema/Client/Query = true\n"
				+ "AppData/Cinema/Client/SerialCommandsEnabled = true\n"
				+ "AppData/Cinema/Client/UnsolicitedIoAlerts = true\n"
				+ "AppData/Cinema/Client/Method = serial\n"
				+ "AppData/Cinema/Serial/SerialPort = AUX\n"
				+ "AppData/Cinema/CinemaServerClient/TcpPort = 17200\n"
				+ "AppData/Cinema/CinemaServerClient/Method = serial\n"
				+ "AppData/Cinema/JsonTcpPort = 17300\n"
				+ "AppData/Cinema/UdpServerPortNumber = 17400\n"
				+ "AppData/Cinema/WebServer/Port = 17500\n"
				+ "AppData/Cinema/CinemaManagerHost = 127.0.0.1\n"
				+ "AppData/Cinema/Logic/LogicRule1 = onCinemaServer(lights_up), not din16, run Preshow End\n"
				+ "StandIn/AUXTcpPort = 19311\n"
				+ "StandIn/COMTcpPort = 19312\n"
				+ "StandIn/OneWire/0000000000001128 = " + Long.toHexString(Double.doubleToLongBits(21.5)) + "\n",
				() -> CinemaMain.main(new String[0]));
		// Tests connect only after the program logs that it has loaded.
		waitForLog("cinema.log", "Application Loaded");
	}

	/** A Barco projector on 17601: it acknowledges each frame and answers the status queries, its lamp on. */
	static void startBarco() throws Exception {
		// Backlog 1, and one connection is served at a time.
		ServerSocket barco = new ServerSocket(17601, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = barco.accept()) {
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					for (int b = in.read(); -1 != b; b = in.read()) {
						frame.write(b);
						// 0xFF ends a frame, so each complete frame gets an acknowledge followed
						// by a reply.
						if (0xFF == b) {
							byte[] sent = frame.toByteArray();
							frame.reset();
							socket.getOutputStream().write(new byte[] { (byte) 0xFE, 0, 0, 6, 6, (byte) 0xFF });
							// The reply echoes the command byte sent[2]. Its data is 1 for 0x21,
							// 'x' for 0xE8 (the projector_last_macro:x the preshow client reads)
							// and 0 otherwise.
							byte data = 0x21 == sent[2] ? (byte) 1 : (byte) 0xE8 == sent[2] ? (byte) 'x' : (byte) 0;
							byte status = 0x67 == sent[2] ? 0x40 : sent[3]; // the status read: lamp on
							socket.getOutputStream().write(new byte[] { (byte) 0xFE, 0, sent[2], status, data, 0, 0, (byte) 0xFF });
						}
					}
				} catch (Exception ex) {
					// A failed connection is only printed, and the loop goes back to accept the
					// next one.
					ex.printStackTrace();
				}
			}
		});
		// A daemon thread, so the endless accept loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	static void sendLine(Socket socket, String line) throws Exception {
		send(socket, line + "\r\n");
	}

	@Test
	void preshowClientOverTcpRunsItsCommands() throws Exception {
		try (Socket client = connect(17100)) {
			// The greeting is a timestamp with milliseconds, then "+ client_connected".
			assertTrue(readUntil(client, "client_connected\r\n").matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\+ client_connected\r\n"));
			sendLine(client, "run Show");
			// Replies give the macro name in lower case.
			readUntil(client, "+ executed_macro show\r\n");
			sendLine(client, "start_preshow");
			readUntil(client, "+ start_preshow_executed\r\n");
			sendLine(client, "get movie_status");
			readUntil(client, "+ movie_off\r\n");
			// Relay 7 turns on, and the client is told with an OUT7=1 line.
			sendLine(client, "::c7");
			readUntil(client, "+ OUT7=1\r\n");
			sendLine(client, "get projector_status");
			readUntil(client, "+ projector_lamp_on, projector_dowser_open, projector_last_macro:x");
			sendLine(client, "end_preshow");
			readUntil(client, "+ end_preshow_executed_sms_play\r\n");
			sendLine(client, "what");
			readUntil(client, "- invalid_command\r\n");
		}
	}

	@Test
	void preshowClientOverSerialRunsMacros() throws Exception {
		try (Socket wire = connect(19311)) {
			sendLine(wire, "run Show");
			readUntil(wire, "+ executed_macro show\r\n");
		}
	}

	/**
	 * The setting is changed while the client is connected. The test waits for three
	 * preshow_inactive lines, and finally sets none so the repeats stop before other tests use
	 * port 17100.
	 */
	@Test
	void preshowStatusRepeatersFollowTheirSettings() throws Exception {
		try (Socket client = connect(17100)) {
			readUntil(client, "client_connected\r\n");
			JANOS.setRegistryString("AppData/Cinema/Client/Timers/PreshowInactiveStatusFrequency", "3,1");
			readUntil(client, "preshow_inactive\r\n");
			readUntil(client, "preshow_inactive\r\n");
			readUntil(client, "preshow_inactive\r\n");
		} finally {
			JANOS.setRegistryString("AppData/Cinema/Client/Timers/PreshowInactiveStatusFrequency", "none");
		}
	}

	@Test
	void cinemaServerClientRunsItsCommands() throws Exception {
		try (Socket client = connect(17200)) {
			sendLine(client, "run Show");
			// This interface first reports the macro as executing, with its name as sent, then as
			// executed, in lower case.
			readUntil(client, "+ executing_macro Show\r\n");
			readUntil(client, "+ executed_macro show\r\n");
			sendLine(client, "::c8");
			assertTrue(waitForOutputs(0x80, 0x80));
			sendLine(client, "rout8?");
			readUntil(client, "+ rout8=1\r\n");
			sendLine(client, "din1?");
			readUntil(client, "+ din1=0\r\n");
			sendLine(client, "pause");
			readUntil(client, "+ pause\r\n");
			// Relay 3 is turned on first. With din16 off, the logic rule runs Preshow End on
			// lights_up, and that turns relay 3 off.
			JANOS.setOutputStates(4, 4);
			sendLine(client, "lights_up");
			assertTrue(waitForOutputs(4, 0));
			sendLine(client, "what");
			readUntil(client, "- invalid_command\r\n");
			send(client, "x".repeat(1024)); // a full buffer without its termination
			// The empty line ends the overlong one. The next query must still be answered, so the
			// port recovers after that line.
			sendLine(client, "");
			sendLine(client, "rout8?");
			readUntil(client, "+ rout8=1\r\n");
		}
		// The same commands over the COM wire.
		try (Socket wire = connect(19312)) {
			sendLine(wire, "rout8?");
			readUntil(wire, "+ rout8=1\r\n");
		}
	}

	/**
	 * A two-byte big-endian length, then the text. The length counts chars, which match bytes only
	 * for ASCII, as every message sent here is.
	 */
	static void sendJson(Socket socket, String json) throws Exception {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeShort(json.length());
		out.write(json.getBytes());
	}

	static String readJson(Socket socket) throws Exception {
		// Decoded as UTF-8, so a non-ASCII hostname comes back intact.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		return new String(in.readNBytes(in.readShort()), StandardCharsets.UTF_8);
	}

	/**
	 * Skips any other messages, such as status lines, until one contains the text.
	 */
	static String readJsonUntil(Socket socket, String text) throws Exception {
		String json;
		do {
			json = readJson(socket);
		} while (!json.contains(text));
		return json;
	}

	@Test
	void jsonClientGetsInformationAndRunsMacros() throws Exception {
		try (Socket client = connect(17300)) {
			sendJson(client, "{\"Message\":\"GetInfo\"}");
			// Ident is empty while the hostname is empty.
			assertEquals("{\"Message\":\"GetInfoResponse\",\"Information\":\"Cinema v5.0.940\",\"Ident\":\"\"}", readJsonUntil(client, "GetInfoResponse"));
			// A hostname with a non-ASCII letter checks the reply's UTF-8 encoding and its length
			// prefix. It is reset to empty afterwards.
			JANOS.setRegistryString("IpConfig/Hostname", "Salle \u00c9toile");
			sendJson(client, "{\"Message\":\"GetInfo\"}");
			assertTrue(readJsonUntil(client, "GetInfoResponse").endsWith("\"Ident\":\"Salle \u00c9toile\"}"));
			JANOS.setRegistryString("IpConfig/Hostname", "");
			sendJson(client, "{\"Message\":\"GetMacroList\"}");
			// Macros are listed in the order of macro.csv.
			assertEquals("{\"Message\":\"GetMacroListResponse\",\"MacroList\":[\"Show\",\"Preshow Start\",\"Preshow End\"]}",
					readJsonUntil(client, "GetMacroListResponse"));
			sendJson(client, "{\"Message\":\"RunMacro\",\"MacroName\":\"Show\"}");
			readJsonUntil(client, "\"Status\":\"executed_macro show\"");
			sendJson(client, "{\"Message\":\"RunMacro\",\"MacroName\":\"nothing\"}");
			readJsonUntil(client, "\"Status\":\"no_such_macro nothing\"");
			sendJson(client, "{\"Message\":\"MacroAbort\",\"MacroName\":\"nothing\"}");
			assertEquals("{\"Message\":\"MacroAbortResponse\",\"Result\":\"Macro not found\"}", readJsonUntil(client, "MacroAbortResponse"));
		}
	}

	@Test
	void udpDatagramsCommandRelaysMacrosAndLogic() throws Exception {
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.send(new DatagramPacket("::c5".getBytes(), 4, InetAddress.getLoopbackAddress(), 17400));
			assertTrue(waitForOutputs(0x10, 0x10));
			// Relay 1 is turned off so that Show turning it on can be seen.
			JANOS.setOutputStates(0, 1);
			udp.send(new DatagramPacket("run Show".getBytes(), 8, InetAddress.getLoopbackAddress(), 17400));
			assertTrue(waitForOutputs(1, 1));
			JANOS.setOutputStates(4, 4);
			udp.send(new DatagramPacket("lights_up".getBytes(), 9, InetAddress.getLoopbackAddress(), 17400));
			assertTrue(waitForOutputs(4, 0));
		}
	}

	static String get(String target) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://127.0.0.1:17500" + target)).build(), HttpResponse.BodyHandlers.ofString());
		// Error pages also come with status 200, so callers check the body for the error text.
		assertEquals(200, response.statusCode());
		return response.body();
	}

	@Test
	void webPagesRunMacrosAndAnswerTheirValues() throws Exception {
		// Relay 1 is turned off first so that the page's macro run shows in the outputs.
		JANOS.setOutputStates(0, 1);
		String page = get("/macro?name=Show");
		assertTrue(page.contains("name = Show"), page);
		assertTrue(waitForOutputs(1, 1));
		assertTrue(get("/macro").contains("error: Script Name expected"));
		// 21.5 °C gives 21.5 × 9 / 5 + 32 = 70.7 °F. The address is the registry key's.
		assertEquals("{\"Address\":\"0000000000001128\",\"Celsius\":21.5,\"Fahrenheit\":70.7}\n", get("/getdevice?device=temp"));
		assertTrue(get("/getdevice").contains("error: Device Name expected"));
		assertEquals("{\"FireAlarm\":0,\"MovieStatus\":-1,\"PreshowLamp\":-1}\n", get("/getstatus"));
		// Leaves only relay 2 on, so Outputs shows a single 1 in second place.
		JANOS.setOutputStates(0x2, 0xFF);
		assertEquals("{\"Inputs\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"Outputs\":[0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0]}\n", get("/getall"));
	}

	/**
	 * The frame is byte 1, a short of 6 plus the payload length, byte 4 with "json", then the
	 * payload length in one byte. For GET_MACROS with an empty value the payload is 50 bytes, so
	 * the short is 56. A payload over 255 bytes would not fit its length byte.
	 */
	static void sendToCinema(Socket link, String command, String value) throws Exception {
		byte[] payload = String.format("{\"source\":\"tms\",\"command\":\"%s\",\"value\":\"%s\"}", command, value).getBytes();
		DataOutputStream out = new DataOutputStream(link.getOutputStream());
		out.writeByte(1);
		out.writeShort(6 + payload.length);
		out.writeByte(4);
		out.write("json".getBytes());
		out.writeByte(payload.length);
		out.write(payload);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void cinemaManagerLinkConnectsAndServesItsCommands() throws Exception {
		// Waits up to 30 s for the connection accepted in startProgram. The 10 s read timeout
		// makes a missing reply fail the test instead of hanging it.
		try (Socket link = manager.get(30, TimeUnit.SECONDS)) {
			link.setSoTimeout(10000);
			readUntil(link, "\"command\":\"connect\"");
			sendToCinema(link, "GET_MACROS", "");
			readUntil(link, "\"command\":\"macro_names\",\"value\":\"Show, Preshow Start, Preshow End\",\"dest\":\"tms\"}");
			sendToCinema(link, "RUN_MACRO", "Show");
			readUntil(link, "\"value\":\"miscellaneous = Show Started...\"");
			readUntil(link, "\"value\":\"miscellaneous = Show Success\"");
			sendToCinema(link, "GET_COMMANDS", "");
			// The status repeats the last macro result, with an empty alert.
			readUntil(link, "\"command\":\"status\",\"value\":\"miscellaneous=Show Success;alert=\",\"dest\":\"tms\"}");
			// Relay 6, bit 0x20.
			sendToCinema(link, "COMMAND_IO", "c6");
			assertTrue(waitForOutputs(0x20, 0x20));
		}
	}
}
