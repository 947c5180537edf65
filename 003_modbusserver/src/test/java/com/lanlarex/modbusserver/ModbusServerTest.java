/*
 * Runs ModbusServer through its main in this JVM and drives it as Modbus TCP clients on 127.0.0.1.
 * Its starting registry sets the port, an admin account with ID 128, and a 1-Wire module whose 10
 * bytes are mapped from register 1000. Tests mostly log in with function 100, then check each
 * response's hex and the outputs, counters, meters and keys seen through JANOS, which all tests
 * share.
 */
package com.lanlarex.modbusserver;

import static com.dallelor.janoslib.ProgramRun.connect;
import static com.dallelor.janoslib.ProgramRun.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ModbusServer as its main starts it, driven by Modbus TCP clients on 127.0.0.1.
 */
class ModbusServerTest {

	static final int PORT = 15502;
	static final String MODULE = "00000000000012fb";

	@BeforeAll
	static void startProgram() throws Exception {
		start("ModbusServer", "AppData/ModbusServer/Port = " + PORT + "\n"
				+ "StandIn/Users/admin/Password = secret\n"
				+ "StandIn/Users/admin/ID = 128\n"
				+ "StandIn/OneWire/" + MODULE + " = 0102030405060708090a\n"
				+ "AppData/ModbusServer/" + MODULE + " = 1000\n", () -> ModbusServer.main(new String[0]));
	}

	/** A Modbus TCP client: each request is the PDU's parts, a number a byte and a text its bytes. */
	static class Client {
		final Socket socket;
		int transaction;

		Client() throws Exception {
			socket = connect(PORT);
		}

		/**
		 * Flattens nested arrays; a String adds its bytes and an Integer one byte, its low 8 bits,
		 * so 0x56 adds 0x56.
		 */
		static void add(ByteArrayOutputStream pdu, Object[] parts) throws IOException {
			for (Object part : parts) {
				if (part instanceof Object[]) {
					add(pdu, (Object[]) part);
				} else if (part instanceof String) {
					pdu.write(((String) part).getBytes());
				} else {
					pdu.write((Integer) part);
				}
			}
		}

		String request(Object... parts) throws IOException {
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			add(pdu, parts);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(++transaction);
			out.writeShort(0);
			// The MBAP length counts the unit byte written next plus the PDU: fc(3, 0, 1) is 5
			// bytes, so 6.
			out.writeShort(pdu.size() + 1);
			out.writeByte(1);
			pdu.writeTo(out);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertEquals(transaction, in.readUnsignedShort());
			assertEquals(0, in.readUnsignedShort());
			// The response length also covers the unit byte, hence length - 1 bytes of PDU,
			// returned as lowercase hex pairs, function code first.
			int length = in.readUnsignedShort();
			assertEquals(1, in.readByte());
			return HexFormat.ofDelimiter(" ").formatHex(in.readNBytes(length - 1));
		}

		Client login() throws IOException {
			String token = Base64.getEncoder().encodeToString("admin:secret".getBytes());
			// Function 100 with a 0 byte, then the token's length and text; the answer 0x80 is
			// 128, the admin's ID.
			assertEquals("64 80", request(100, 0, token.length(), token));
			return this;
		}
	}

	/** A request with a 2-byte length, and its 16-bit values */
	static Object[] fc(int functionCode, int... values) {
		// fc(3, 0, 1) gives 3, 0, 0, 0, 1: the function code, then each value high byte first.
		Object[] parts = new Object[1 + 2 * values.length];
		parts[0] = functionCode;
		for (int i = 0; i < values.length; i++) {
			parts[1 + 2 * i] = values[i] >> 8 & 0xFF;
			parts[2 + 2 * i] = values[i] & 0xFF;
		}
		return parts;
	}

	@Test
	void logsInWithAnAccountOfTheDevice() throws Exception {
		Client client = new Client();
		// Before a login, 0x83 is function 3 with the exception bit 0x80 set, and code 01.
		assertEquals("83 01", client.request(fc(3, 0, 1)));
		String wrong = Base64.getEncoder().encodeToString("admin:guess".getBytes());
		// A wrong password answers ID 255 (ff) and leaves the connection without a login, as the
		// next read shows.
		assertEquals("64 ff", client.request(100, 0, wrong.length(), wrong));
		assertEquals("83 01", client.request(fc(3, 0, 1)));
		assertEquals("64 ff", client.request(100, 0, 6, "@@@@@@")); // not base64
		assertEquals("83 01", client.request(fc(3, 0, 1)));
		assertEquals("64 ff", client.request(100, 5, "admin", 5, "guess")); // name and password
		assertEquals("83 01", client.request(fc(3, 0, 1)));
		assertEquals("64 80", client.request(100, 5, "admin", 6, "secret"));
		client.login();
		assertTrue(client.request(fc(3, 0, 1)).startsWith("03 02"));
	}

	@Test
	void servesWithoutLoginWhenLoginIsOff() throws Exception {
		// finally sets the key back, in whatever order the tests run, so the others still face the
		// login check.
		JANOS.setRegistryString("AppData/ModbusServer/Login", "false");
		try {
			assertTrue(new Client().request(fc(3, 0, 1)).startsWith("03 02"));
		} finally {
			JANOS.setRegistryString("AppData/ModbusServer/Login", "true");
		}
	}

	@Test
	void readsInputsAndOutputs() throws Exception {
		JANOS.setOutputStates(0x0102, 0xFFFF);
		JANOS.changeInput(0, true);
		JANOS.changeInput(8, true);
		JANOS.changeInput(9, false);
		// Requests give function, start and count; answers give function, byte count, then the
		// data.
		Client client = new Client().login();
		assertEquals("02 02 01 02", client.request(fc(2, 0, 16)));
		assertEquals("04 02 02 01", client.request(fc(4, 0, 1)));
		assertEquals("04 02 01 01", client.request(fc(4, 81, 1)));
		assertEquals("01 02 01 01", client.request(fc(1, 1296, 16)));
	}

	@Test
	void switchesRelays() throws Exception {
		JANOS.setOutputStates(0, 0xFFFF);
		Client client = new Client().login();
		// A single-coil write echoes address and value; 0xFF00 sets coil 8, which the test expects
		// as bit 0 of the states.
		assertEquals("05 00 08 ff 00", client.request(fc(5, 8, 0xFF00)));
		assertEquals(0x0001, JANOS.getOutputStates());
		// Coils 9 to 11 from 0b101: 9 and 11 on, 10 off, so bits 1 and 3 join bit 0 for 0x000B.
		assertEquals("0f 00 09 00 03", client.request(fc(15, 9, 3), 1, 0b101));
		assertEquals(0x000B, JANOS.getOutputStates());
		// Writing register 0 replaces those states: 0x8000 is expected to leave only bit 7.
		assertEquals("06 00 00 80 00", client.request(fc(6, 0, 0x8000)));
		assertEquals(0x0080, JANOS.getOutputStates());
		assertEquals("10 00 51 00 01", client.request(fc(16, 81, 1), 2, 0x03, 0x00));
		assertEquals(0x0380, JANOS.getOutputStates());
	}

	@Test
	void pulsesRelays() throws Exception {
		JANOS.setOutputStates(0, 0xFFFF);
		Client client = new Client().login();
		// 0x65 is 101, answered with 00 01; only output 2 (bit 1) is on right after.
		assertEquals("65 00 01", client.request(fc(101, 1, 9, 1), 1, 1, 0, 0, 0, 200));
		assertEquals(0x0002, JANOS.getOutputStates());
		// pulse outputs 3 and 4, of which the mask picks 4
		assertEquals("68 00 01", client.request(fc(104, 1, 10, 2), 1, 0b10, 0b11, 0, 0, 0, 200));
		// 0x000A is output 2 still pulsing plus output 4.
		assertEquals(0x000A, JANOS.getOutputStates());
		for (int i = 0; i < 100 && 0 != JANOS.getOutputStates(); i++) {
			Thread.sleep(10);
		}
		assertEquals(0, JANOS.getOutputStates());
	}

	@Test
	void readsAndPresetsCountersAndUsageMeters() throws Exception {
		Client client = new Client().login();
		int count = JANOS.getInputCounter(1);
		JANOS.changeInput(1, true);
		// One on then off edge counts once on counter 1.
		JANOS.changeInput(1, false);
		// Two input registers from 3 answer 4 bytes, with count + 1 in the last.
		assertEquals(String.format("04 04 %s", HexFormat.ofDelimiter(" ").formatHex(new byte[] { 0, 0, 0, (byte) (count + 1) })),
				client.request(fc(4, 3, 2)));
		// 0x04D2 is 1234, preset into registers 3 and 4.
		assertEquals("10 00 03 00 02", client.request(fc(16, 3, 2), 4, 0, 0, 0x04, 0xD2));
		assertEquals(1234, JANOS.getInputCounter(1));

		JANOS.setOutputStates(1, 0xFFFF);
		// Output 1 stays on for 20 ms so its meter counts up.
		Thread.sleep(20);
		String meter = client.request(fc(4, 49, 4)); // output 1
		// substring(6) drops "04 08 ", the function and byte count, and the 8 meter bytes are read
		// as one hex number.
		assertTrue(0 < Long.parseLong(meter.substring(6).replace(" ", ""), 16), meter);
		JANOS.setOutputStates(0, 0xFFFF);
		assertEquals("10 00 31 00 04", client.request(fc(16, 49, 4), 8, 0, 0, 0, 0, 0, 0, 0, 0));
		assertEquals(0, JANOS.getUsageMeter(16));
	}

	@Test
	void presetsCountersOfInputs9To16() throws Exception {
		Client client = new Client().login();
		JANOS.changeInput(9, true);
		JANOS.changeInput(9, false);
		JANOS.changeInput(9, true);
		JANOS.changeInput(9, false);
		// Two registers a counter from 82: counter 9 at 82, 10 at 84, 16 at 82 + 2 × 7 = 96, each
		// JANOS index one less.
		assertEquals("10 00 54 00 02", client.request(fc(16, 84, 2), 4, 0, 0, 0, 0)); // counter 10
		assertEquals(0, JANOS.getInputCounter(9));
		assertEquals("10 00 52 00 02", client.request(fc(16, 82, 2), 4, 0, 1, 0, 5)); // counter 9
		assertEquals(0x10005, JANOS.getInputCounter(8));
		assertEquals("10 00 60 00 02", client.request(fc(16, 96, 2), 4, 0, 0, 0, 7)); // counter 16
		assertEquals(7, JANOS.getInputCounter(15));
	}

	@Test
	void resetsUsageMetersOfChannels9To16() throws Exception {
		Client client = new Client().login();
		// 0x0400 turns on output 11 (bit 10); the loop waits up to 0.5 s for meters 26 and 9 to
		// move from 0.
		JANOS.setOutputStates(0x0400, 0xFFFF);
		JANOS.changeInput(9, true);
		for (int i = 0; i < 100 && (0 == JANOS.getUsageMeter(26) || 0 == JANOS.getUsageMeter(9)); i++) {
			Thread.sleep(5);
		}
		JANOS.setOutputStates(0, 0xFFFF);
		JANOS.changeInput(9, false);
		assertEquals("10 00 8a 00 04", client.request(fc(16, 138, 4), 8, 0, 0, 0, 0, 0, 0, 0, 0)); // output 11
		assertEquals(0, JANOS.getUsageMeter(26));
		assertEquals("10 00 66 00 04", client.request(fc(16, 102, 4), 8, 0, 0, 0, 0, 0, 0, 0, 0)); // input 10
		assertEquals(0, JANOS.getUsageMeter(9));
	}

	@Test
	void sharesScratchRegistersBetweenConnections() throws Exception {
		// Each Client is a new connection, so a register written by one is read by the next; 0x12c
		// is 300.
		assertEquals("06 01 2c 12 34", new Client().login().request(fc(6, 300, 0x1234)));
		assertEquals("03 02 12 34", new Client().login().request(fc(3, 300, 1)));
		Object[] registers = new Object[128];
		Arrays.fill(registers, 0x56);
		// 64 registers, 300 through 363, are 128 bytes of 0x56; add flattens the nested array.
		assertEquals("10 01 2c 00 40", new Client().login().request(fc(16, 300, 64), 128, registers));
		assertEquals("03 02 56 56", new Client().login().request(fc(3, 363, 1)));
	}

	@Test
	void readsAndWritesRegistryKeys() throws Exception {
		Client client = new Client().login();
		String key = "AppData/ModbusServer/Port";
		// The answer ends with 05 and the port's 5 characters, the value set at start.
		assertEquals("66 00 01 00 07 05 31 35 35 30 32", client.request(fc(102, 1, 7), key.length(), key));
		assertEquals("67 00 01", client.request(fc(103, 1), 9, "AppData/X", 5, "hello"));
		assertEquals("hello", JANOS.getRegistryString("AppData/X", null));
	}

	@Test
	void identifiesTheDevice() throws Exception {
		// Function 43 with MEI type 0x0E reads the device identification, here code 1 from object
		// 0.
		String answer = new Client().login().request(43, 0x0E, 1, 0);
		assertTrue(answer.startsWith("2b 0e 01 81 00 00 03 00 15 53 61 6d 70 6c 65"), answer); // "Sample"
		assertTrue(answer.endsWith("02 05 32 2e 36 2e 30"), answer); // the runtime's version 2.6.0
	}

	@Test
	void readsAndWritesTheBlockOfAMappedModule() throws Exception {
		Client client = new Client().login();
		assertEquals("03 0a 01 02 03 04 05 06 07 08 09 0a", client.request(fc(3, 1000, 5)));
		assertEquals("06 03 e8 aa bb", client.request(fc(6, 1000, 0xAABB)));
		// the block is written to the module after the response
		String written = null;
		for (int i = 0; i < 100 && null == written; i++, Thread.sleep(10)) {
			written = JANOS.getRegistryString("StandIn/OneWire/" + MODULE + "/Written", null);
		}
		assertEquals("aabb030405060708090a", written); // the one write
		JANOS.setRegistryString("StandIn/OneWire/" + MODULE + "/Written", "");
		// coils 15992-16001: the last two are the module's first register
		assertEquals("0f 3e 78 00 0a", client.request(fc(15, 15992, 10), 2, 0xFF, 0x03));
		written = null;
		for (int i = 0; i < 100 && null == written; i++, Thread.sleep(10)) {
			written = JANOS.getRegistryString("StandIn/OneWire/" + MODULE + "/Written", null);
		}
		assertEquals("0103030405060708090a", written);
	}

	@Test
	void answersTheNextRequestAfterAnExceptionResponse() throws Exception {
		Client client = new Client().login();
		// 200 registers in one read are refused with exception code 03.
		assertEquals("83 03", client.request(fc(3, 0, 200)));
		// 0x90 is function 16 with the exception bit.
		assertEquals("90 03", client.request(fc(16, 300, 2), 2, 0, 0)); // byte count short of the registers
		assertTrue(client.request(fc(3, 300, 1)).startsWith("03 02"));
	}
}
