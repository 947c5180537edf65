package com.dallelor.cinema;

import static org.junit.jupiter.api.Assertions.fail;

import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * A theatre device played on 127.0.0.1: it keeps all it receives, over TCP, UDP or a serial port's wire, and
 * may answer each chunk. Text here is ISO-8859-1, one char a byte.
 */
class DevicePeer {

	/**
	 * Holds every byte received since creation and is never cleared. waitFor searches all of it.
	 */
	private final ByteArrayOutputStream _received = new ByteArrayOutputStream();

	/** A TCP listener on the port; the reply, if any, answers each chunk received. */
	static DevicePeer tcp(int port, UnaryOperator<byte[]> reply) throws Exception {
		DevicePeer peer = new DevicePeer();
		// Listens on loopback only. Each accepted connection is read on its own thread, so several
		// clients may send at once.
		ServerSocket listener = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket socket = listener.accept();
				daemon(() -> peer.receive(socket, reply));
			}
		});
		return peer;
	}

	static DevicePeer udp(int port) throws Exception {
		DevicePeer peer = new DevicePeer();
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				// Each packet gets a fresh 2048-byte buffer. A longer datagram is cut to 2048
				// bytes.
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				peer.keep(packet.getData(), packet.getLength());
			}
		});
		return peer;
	}

	/** Plugs into a serial port's wire once the port is open. */
	static DevicePeer wire(int port) throws Exception {
		DevicePeer peer = new DevicePeer();
		Socket socket = com.dallelor.janoslib.ProgramRun.connect(port);
		daemon(() -> peer.receive(socket, null));
		return peer;
	}

	private void receive(Socket socket, UnaryOperator<byte[]> reply) throws Exception {
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[2048];
		// A chunk is whatever one read returned, not a whole message. The loop ends when the
		// sender closes its side.
		for (int count = in.read(buffer); -1 != count; count = in.read(buffer)) {
			keep(buffer, count);
			if (null != reply) {
				// The reply sees exactly the bytes of this chunk, not the rest of the buffer.
				socket.getOutputStream().write(reply.apply(java.util.Arrays.copyOf(buffer, count)));
			}
		}
	}

	private synchronized void keep(byte[] bytes, int count) {
		_received.write(bytes, 0, count);
		notifyAll();
	}

	/** Waits until the text has been received, and answers all received so far. */
	synchronized String waitFor(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// wait releases the lock so keep can add bytes, and keep's notifyAll wakes this loop
		// early.
		while (!received().contains(text) && System.currentTimeMillis() < end) {
			wait(100);
		}
		if (!received().contains(text)) {
			fail("never received " + text + " but " + received());
		}
		return received();
	}

	synchronized String received() {
		return new String(_received.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	interface Body {
		void run() throws Exception;
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests. Any exception, such as a closed
	 * socket, ends the body silently.
	 */
	static void daemon(Body body) {
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Exception ex) {
				// the peer is done
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Runs a macro in the running Cinema and answers whether it succeeded, once it has ended. */
	static boolean runMacro(String name) throws Exception {
		CompletableFuture<MacroResult> end = new CompletableFuture<>();
		MacroRequestListener requester = new MacroRequestListener() {
			@Override
			public void macroResponse(MacroResult macroResult) {
				end.complete(macroResult);
			}

			@Override
			public void macroUpdate(Macro macro, String updateString, boolean running) {
			}
		};
		// the macro's last run answers just before it ends
		while (CinemaMain.MacroFile.runMacro(requester, name).getReason().startsWith("macro_already_in_progress")) {
			Thread.sleep(10);
		}
		// Throws a TimeoutException if the macro has not ended within 20 s.
		return end.get(20, TimeUnit.SECONDS).getResult();
	}

	/**
	 * Starts Cinema with the devices (rows after the header) and the macro file (its Device, Action and Data rows,
	 * then its macros), its serial ports' wires on 19321 (AUX) and 19322 (COM).
	 */
	static void startCinema(String devices, String macros, String registry) throws Exception {
		// The header row is always written, so an empty devices string gives a file with no
		// devices.
		java.nio.file.Files.writeString(new java.io.File("devices.csv").toPath(),
				"Device Name,Device Type,IP Address,Port,Baud,Data Bits,Parity,Stop Bits,Termination String,User Name,Password\n" + devices);
		java.nio.file.Files.writeString(new java.io.File("macro.csv").toPath(), macros);
		com.dallelor.janoslib.ProgramRun.start("Cinema", registry + "StandIn/AUXTcpPort = 19321\nStandIn/COMTcpPort = 19322\n",
				() -> CinemaMain.main(new String[0]));
		com.dallelor.janoslib.ProgramRun.waitForLog("cinema.log", "Application Loaded");
	}

	/** Waits until the masked outputs are in the states, and answers whether they are. */
	static boolean waitForOutputs(int mask, int states) throws InterruptedException {
		for (int i = 0; i < 500 && (com.dallelor.system.JANOS.getOutputStates() & mask) != states; i++) {
			Thread.sleep(10);
		}
		return (com.dallelor.system.JANOS.getOutputStates() & mask) == states;
	}

	/** Runs a macro that opens a serial port, plugs the port's wire in and runs the macro again. */
	static DevicePeer plugSerialDevice(String macro, int wirePort) throws Exception {
		// The first run opens the serial port. The wire can only connect once the port is open, so
		// only the second run's output reaches the peer.
		runMacro(macro);
		DevicePeer peer = wire(wirePort);
		Thread.sleep(100); // the port takes the wire
		runMacro(macro);
		return peer;
	}
}
