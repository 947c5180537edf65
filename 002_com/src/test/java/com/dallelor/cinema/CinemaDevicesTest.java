package com.dallelor.cinema;

import static com.dallelor.cinema.DevicePeer.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.cinema.devices.Barco;
import com.dallelor.system.JANOS;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each device type of devices.csv, as a macro column names it, puts its bytes on its transport.
 */
class CinemaDevicesTest {

	/** The macro file's columns: device, action, data. */
	static final String[][] COLUMNS = {
			{ "barco", "lamp on", "" }, { "barco", "close dowser", "" }, { "barco", "Send", "7A01" }, { "barco", "Send Macro", "intro" },
			{ "s4", "open dowser", "" }, { "s4", "lamp on", "" }, { "s4", "Send Macro", "intro" }, { "s4", "lamp off", "" },
			{ "vt700", "Input Switch", "2" }, { "rawser", "Send", "HEX 4F4BE9" }, { "udp", "Send", "ping" },
			{ "http", "GET", "/status" }, { "http", "PUT", "/level" }, { "http", "POST", "/cue -data go=1" },
			{ "proj", "Send", "balanced" }, { "gone", "Send", "nobody" },
			{ "FPLED", "1", "on" }, { "FPSOUND", "ply", "2" }, { "Wake On Lan", "0A0B0C0D0E0F", "" },
			{ "christie", "lamp on", "" }, { "christie", "Send", "hello" }, { "nec", "lamp off", "" }, { "nec2", "open dowser", "" },
			{ "jsd", "Set Fader", "50" }, { "qsc", "master gain", "-10" }, { "cp650e", "Fader Level", "45" },
			{ "cp750e", "Send", "abc" }, { "cp850e", "Set Mute", "1" }, { "raw", "Send", "HEX 4F4B" }, { "!proj", "Send", "inverted" },
			{ "udp", "Send", "HEX E9" }, { "raw", "Send", "\"a,b\"" }, { "gonechristie", "close dowser", "" } };

	static final HashMap<Integer, DevicePeer> PEERS = new HashMap<>();
	static DevicePeer wakeOnLan, udp;

	/** A macro row running the columns (1-based) a tenth of a second apart. */
	static String macro(String name, int... columns) {
		String[] cells = new String[COLUMNS.length + 1];
		java.util.Arrays.fill(cells, "");
		cells[0] = name;
		for (int i = 0; i < columns.length; i++) {
			cells[columns[i]] = String.valueOf(i / 10.0);
		}
		return String.join(",", cells) + "\n";
	}

	static String row(int part) {
		StringBuilder sb = new StringBuilder(new String[] { "Device", "Action", "Data" }[part]);
		for (String[] column : COLUMNS) {
			sb.append(',').append(column[part]);
		}
		return sb.append('\n').toString();
	}

	@BeforeAll
	static void startProgram() throws Exception {
		PEERS.put(17701, tcp(17701, sent -> new byte[] { (byte) 0xFE, 0, 0, 6, 6, (byte) 0xFF }));
		// a projector that leaves the last macro query unanswered
		PEERS.put(17714, tcp(17714, sent -> (byte) 0xE8 == sent[2] ? new byte[0] : new byte[] { (byte) 0xFE, 0, 0, 6, 6, (byte) 0xFF }));
		PEERS.put(43731, tcp(43731, sent -> {
			// answer each JSON-RPC request of the chunk, by its id
			StringBuilder answers = new StringBuilder();
			java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\":(\\d+)").matcher(new String(sent));
			while (id.find()) {
				answers.append("{\"jsonrpc\":\"2.0\",\"id\":").append(id.group(1)).append(",\"result\":true}");
			}
			return answers.toString().getBytes();
		}));
		PEERS.put(17711, tcp(17711, sent -> "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes()));
		for (int port : new int[] { 17702, 17703, 17704, 17705, 17706, 17707, 17708, 17709, 17712, 17713 }) {
			PEERS.put(port, tcp(port, null));
		}
		udp = udp(17710);
		wakeOnLan = udp(8);
		StringBuilder macros = new StringBuilder(row(0) + row(1) + row(2) + "Macro Name\n");
		macros.append(macro("Barco", 1, 2, 3, 4)).append(macro("Series4", 5, 6, 7, 8)).append(macro("Vt700", 9))
				.append(macro("RawSerial", 10)).append(macro("Udp", 11)).append(macro("Http", 12, 13, 14))
				.append(macro("Balance", 15)).append(macro("Gone", 16)).append(macro("PanelLed", 17))
				.append(macro("PanelSound", 18)).append(macro("Wake", 19));
		for (int column = 20; column <= COLUMNS.length; column++) {
			macros.append(macro("Column" + column, column));
		}
		startCinema("barco,BARCO,127.0.0.1,17701,,,,,,,\n"
				+ "quietbarco,BARCO,127.0.0.1,17714,,,,,,,\n"
				+ "s4,BARCO,127.0.0.1,43731,,,,,,,\n"
				+ "christie,CHRISTIE,127.0.0.1,17702,,,,,,,\n"
				+ "nec,NEC,127.0.0.1,17703,,,,,,,\n"
				+ "nec2,NEC SERIES 2,127.0.0.1,17703,,,,,,,\n"
				+ "jsd,USL JSD100 ETHERNET,127.0.0.1,17704,,,,,,,\n"
				+ "qsc,QSC DCP300 ETHERNET,127.0.0.1,17705,,,,,,,\n"
				+ "cp650e,DOLBY CP650 ETHERNET,127.0.0.1,17706,,,,,,,\n"
				+ "cp750e,DOLBY CP750 ETHERNET,127.0.0.1,17707,,,,,,,\n"
				+ "cp850e,DOLBY CP850 ETHERNET,127.0.0.1,17708,,,,,,,\n"
				+ "raw,RAW ETHERNET,127.0.0.1,17709,,,,,\\r,,\n"
				+ "udp,RAW UDP,127.0.0.1,17710,,,,,\\n,,\n"
				+ "http,HTTP Request,127.0.0.1,17711,,,,,,,\n"
				+ "vt700,NEC VT700 SERIAL,,AUX,9600,8,NONE,1,,,\n"
				+ "rawser,RAW SERIAL,,RS232,9600,8,NONE,1,\\r\\n,,\n"
				+ "proj,CHRISTIE,,,,,,,,,\n"
				+ "projA,RAW ETHERNET,127.0.0.1,17712,,,,,,,\n"
				+ "projB,RAW ETHERNET,127.0.0.1,17713,,,,,,,\n"
				+ "gone,RAW ETHERNET,127.0.0.1,17799,,,,,,,\n"
				+ "gonechristie,CHRISTIE,127.0.0.1,17799,,,,,,,\n",
				macros.toString(),
				"AppData/Cinema/IO/LoadBalanceOutput = 8\n"
				+ "AppData/Cinema/WakeOnLan/BroadcastAddress = 127.0.0.1\n"
				+ "StandIn/OneWire/00000000000001fa = 00000000\n");
	}

	static String lastWrite(String module) {
		String[] written = JANOS.getRegistryString("StandIn/OneWire/" + module + "/Written", "").split(" ");
		return written[written.length - 1];
	}

	static String text(int... bytes) {
		StringBuilder sb = new StringBuilder();
		for (int b : bytes) {
			sb.append((char) (b & 0xFF));
		}
		return sb.toString();
	}

	@Test
	void barcoSendsFramedCommandsAndProjectorMacros() throws Exception {
		assertTrue(runMacro("Barco"));
		PEERS.get(17701).waitFor(text(0xFE, 0, 0x76, 0x1A, 0x01, 0x91, 0xFF) // lamp on
				+ text(0xFE, 0, 0x23, 0x42, 0, 0x65, 0xFF) // close dowser
				+ text(0xFE, 0, '7', 'A', '0', '1', 0xD9, 0xFF) // send 7A01
				+ text(0xFE, 0, 0xE8, 0x81) + "intro" + text(0, 0x95, 0xFF)); // the projector's macro "intro"
		// its status queries, each answered with an acknowledge only
		assertFalse(((Barco) CinemaMain.INSTANCE.theatreDevices.get("barco")).getStatus().dowserOpen);
		assertNull(((Barco) CinemaMain.INSTANCE.theatreDevices.get("quietbarco")).getStatus());
	}

	@Test
	void barcoSeries4AuthenticatesAndSendsJsonRpc() throws Exception {
		assertTrue(runMacro("Series4"));
		String requests = PEERS.get(43731).waitFor("\"method\":\"system.poweroff\"");
		assertTrue(requests.contains("\"method\":\"authenticate\""), requests);
		assertTrue(requests.contains("\"method\":\"property.set\",\"params\":{\"property\":\"optics.shutter.target\",\"value\":\"Open\"}"), requests);
		assertTrue(requests.contains("\"method\":\"system.poweron\""), requests);
		assertTrue(requests.contains("\"method\":\"macro.execute\",\"params\":{\"name\":\"intro\"}"), requests);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', ignoreLeadingAndTrailingWhitespace = false, value = {
			"20|17702|(PWR 1)",
			"21|17702|hello",
			"22|17703|\u0002\u0001\u0000\u0000\u0000\u0003",
			"23|17703|\u0002\u0017\u0000\u0000\u0000\u0019",
			"24|17704|jsd100.sys.fader\t50",
			"25|17705|\u0000\u000fmaster_gain -10",
			"26|17706|fader_level=45",
			"27|17707|abc",
			"28|17708|cp850.sys.mute 1",
			"29|17709|OK",
			"32|17709|\"a,b\"" }) // CR, LF would end the CSV records
	void ethernetDevicesSendTheirCommands(int column, int port, String expected) throws Exception {
		assertTrue(runMacro("Column" + column));
		PEERS.get(port).waitFor(expected);
		assertFalse(PEERS.get(17707).received().contains("null"));
	}

	@Test
	void rawUdpSendsDatagrams() throws Exception {
		assertTrue(runMacro("Udp"));
		udp.waitFor("ping\n");
		assertTrue(runMacro("Column31"));
		udp.waitFor("\u00e9\n"); // one byte, 0xE9
	}

	@Test
	void httpRequestsReachTheServerWithTheirMethodAndBody() throws Exception {
		assertTrue(runMacro("Http"));
		String requests = PEERS.get(17711).waitFor("POST /cue HTTP/1.1");
		assertTrue(requests.contains("GET /status HTTP/1.1"), requests);
		assertTrue(requests.contains("PUT /level HTTP/1.1"), requests);
		assertTrue(requests.endsWith("\r\n\r\ngo=1"), requests);
	}

	@Test
	void serialDevicesWriteToTheirPort() throws Exception {
		plugSerialDevice("Vt700", 19321).waitFor(text(2, 3, 0, 0, 2, 1, 2, 0x0A)); // input switch 2
		plugSerialDevice("RawSerial", 19322).waitFor("OK\u00e9\r\n"); // 0xE9 one byte
	}

	@Test
	void frontPanelActionsWriteThePanelsBlock() throws Exception {
		assertTrue(runMacro("PanelLed"));
		assertTrue(lastWrite("00000000000001fa").startsWith("0001"));
		assertTrue(runMacro("PanelSound"));
		assertTrue(lastWrite("00000000000001fa").startsWith("00000000000000000000" + "0302"));
	}

	@Test
	void wakeOnLanSendsTheMagicPacketForTheMac() throws Exception {
		assertTrue(runMacro("Wake"));
		wakeOnLan.waitFor(text(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF) + text(0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F).repeat(16));
	}

	@Test
	void loadBalancingChoosesTheDeviceByItsOutput() throws Exception {
		JANOS.setOutputStates(0, 0x80);
		assertTrue(runMacro("Balance"));
		PEERS.get(17712).waitFor("balanced");
		JANOS.setOutputStates(0x80, 0x80);
		assertTrue(runMacro("Balance"));
		PEERS.get(17713).waitFor("balanced");
		assertTrue(runMacro("Column30")); // !proj
		PEERS.get(17712).waitFor("inverted");
	}

	@Test
	void aDeviceThatIsNotThereFailsTheMacro() throws Exception {
		assertFalse(runMacro("Gone"));
		assertFalse(runMacro("Column33")); // a projector's dowser
		com.dallelor.janoslib.ProgramRun.waitForLog("cinema_devices.log", "GONE Connection refused");
	}
}
