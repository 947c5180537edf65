package com.dallelor.janoslib;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program as its main does, in this test JVM (a fork of its own per test class), in the working folder
 * with a fresh registry file and none of the program's old logs, and waits on what it does.
 */
public class ProgramRun {

	/**
	 * Deletes every file in the working folder whose name starts with the program name, in any
	 * case, and the program's debug log under temp. It then writes registry.txt before main
	 * starts.
	 */
	public static void start(String programName, String registry, Runnable main) throws IOException {
		String prefix = programName.toLowerCase();
		for (File file : new File(".").getAbsoluteFile().listFiles()) {
			if (file.getName().toLowerCase().startsWith(prefix)) {
				file.delete();
			}
		}
		new File("temp/" + prefix + "_debug.log").delete();
		Files.writeString(new File("registry.txt").toPath(), registry);
		Thread program = new Thread(main);
		// The thread is a daemon, so a main that never returns does not keep the test JVM alive
		// after the last test.
		program.setDaemon(true);
		program.start();
	}

	/** Waits until the file holds the text: long enough for Cinema's file monitor, which looks every 10 seconds. */
	public static String waitForLog(String filename, String text) throws Exception {
		// 20 seconds covers two passes of a monitor that looks every 10 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			File file = new File(filename);
			// A file not yet created reads as empty, so the wait goes on until it appears.
			String content = file.exists() ? Files.readString(file.toPath()) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(20);
		}
		fail(filename + " never held: " + text);
		// This line is not reached, since fail throws; the return only satisfies the compiler.
		return null;
	}

	/** Connects once the port listens. */
	public static Socket connect(int port) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				// A 5-second read timeout makes a silent server fail the test instead of hanging
				// it.
				socket.setSoTimeout(5000);
				return socket;
			} catch (IOException ex) {
				// Refused connections are retried every 20 ms; after 10 seconds the last failure
				// is thrown.
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(20);
			}
		}
	}

	/** Reads until what came holds the text, and answers what came. */
	public static String readUntil(Socket socket, String text) throws IOException {
		StringBuilder came = new StringBuilder();
		// Reads one byte at a time, so no byte past the point where the text shows up is taken
		// from the stream. Each byte becomes one char, so only single-byte text can match.
		while (!came.toString().contains(text)) {
			int b = socket.getInputStream().read();
			if (-1 == b) {
				fail("the connection ended without " + text + ": " + came);
			}
			came.append((char) b);
		}
		return came.toString();
	}

	public static String read(Socket socket, int count) throws IOException {
		return new String(socket.getInputStream().readNBytes(count));
	}

	public static void send(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(text.getBytes());
	}

	/** Starts the program in a process of its own in the folder, with this JVM's patch of java.base. */
	public static Process startProcess(File folder, Class<?> mainClass, String... args) throws IOException {
		ArrayList<String> command = new ArrayList<>();
		// The child runs on this JVM's own java executable with its --patch-module arguments, so
		// it sees the same patched java.base classes.
		command.add(ProcessHandle.current().info().command().get());
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith("--patch-module")) {
				command.add(argument);
			}
		}
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(List.of(args));
		// Error output is merged into the output, so one read drains both.
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
	}

	/** Runs the program in a process of its own in the same folder, and answers what it printed. */
	public static String runProcess(Class<?> mainClass, int expectedExitCode, String... args) throws Exception {
		Process process = startProcess(new File("."), mainClass, args);
		InputStream out = process.getInputStream();
		// Reads to the end of the output before waiting, so the child never blocks on a full pipe;
		// this returns once the child closes its output.
		String printed = new String(out.readAllBytes());
		if (!process.waitFor(20, TimeUnit.SECONDS) || expectedExitCode != process.exitValue()) {
			fail("exit code " + process.exitValue() + ": " + printed);
		}
		return printed;
	}
}
