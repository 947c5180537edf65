/*
 * Stand-in for the device runtime (JANOS): the controller's registry, process table, logs and clock, kept in
 * this process. The registry is the text file registry.txt ("key = value" lines, keys without regard to case)
 * in the working directory: read at start, read again when the file changes, written back on every change.
 * Settings of the stand-in itself live in that file too, under StandIn/.
 */
package com.dallelor.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

public class JANOS {

	private static final File REGISTRY_FILE = new File("registry.txt");
	private static final TreeMap<String, String> REGISTRY = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private static long _registryStamp = -1;

	private static final HashMap<String, Integer> PROCESSES = new HashMap<>();
	private static final HashMap<String, FileLock> PROCESS_LOCKS = new HashMap<>();
	private static final long BOOT_TIME = System.currentTimeMillis();

	private static long stamp() {
		return REGISTRY_FILE.lastModified() * 31 + REGISTRY_FILE.length();
	}

	private static void load() {
		if (stamp() == _registryStamp) {
			return;
		}
		_registryStamp = stamp();
		REGISTRY.clear();
		try {
			for (String line : Files.readAllLines(REGISTRY_FILE.toPath(), StandardCharsets.UTF_8)) {
				int equals = line.indexOf('=');
				if (0 < equals && !line.trim().startsWith("#")) {
					REGISTRY.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		} catch (IOException ex) {
			// no registry file yet: an empty registry
		}
	}

	private static void save() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : REGISTRY.entrySet()) {
			sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		}
		try {
			Files.write(REGISTRY_FILE.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		_registryStamp = stamp();
	}

	public static synchronized String getRegistryString(String key, String defaultValue) {
		load();
		String value = REGISTRY.get(key);
		return null == value ? defaultValue : value;
	}

	/** An empty or null value removes the key. */
	public static synchronized boolean setRegistryString(String key, String value) {
		load();
		if (null == value || value.isEmpty()) {
			if (null == REGISTRY.remove(key)) {
				return true;
			}
		} else if (value.equals(REGISTRY.put(key, value))) {
			return true;
		}
		save();
		return true;
	}

	public static boolean getRegistryBoolean(String key, boolean defaultValue) {
		String value = getRegistryString(key, null);
		if (null == value) {
			return defaultValue;
		}
		return value.matches("(?i)true|yes|on|enabled|1");
	}

	/** The names of the keys and folders directly under a folder. */
	public static synchronized String[] getRegistryList(String folder) {
		load();
		String prefix = folder.endsWith("/") ? folder : folder + "/";
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (String key : REGISTRY.keySet()) {
			if (key.regionMatches(true, 0, prefix, 0, prefix.length())) {
				names.add(key.substring(prefix.length()).split("/")[0]);
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Registers a running program under its name and answers how many programs of that name now run: in this
	 * process, and in others started from the same folder (a lock file held while the process lives).
	 */
	public static synchronized int registerProcess(String name) {
		String process = name.toLowerCase();
		int running = PROCESSES.merge(process, 1, Integer::sum);
		if (1 == running) {
			try {
				FileChannel channel = FileChannel.open(new File(process + ".lock").toPath(),
						StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lock = channel.tryLock();
				if (null == lock) {
					channel.close();
					return 2;
				}
				PROCESS_LOCKS.put(process, lock);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return running;
	}

	public static int getProcessID() {
		return (int) ProcessHandle.current().pid();
	}

	public static int getSerialNumber() {
		return Integer.parseInt(getRegistryString("StandIn/SerialNumber", "0"));
	}

	public static String getVersion() {
		return "2.6.0";
	}

	public static Hashtable getCurrentEnvironment() {
		return new Hashtable<>(System.getenv());
	}

	public static long uptimeMillis() {
		return System.currentTimeMillis() - BOOT_TIME;
	}

	public static void syslog(String message) {
		logfile("syslog.log", message);
	}

	public static void logfile(String filename, String message) {
		String line = String.format("%s, %s\r\n", new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS").format(new Date()), message);
		synchronized (JANOS.class) {
			try (FileOutputStream out = new FileOutputStream(filename, true)) {
				out.write(line.getBytes(StandardCharsets.UTF_8));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
