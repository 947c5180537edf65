/*
 * Stand-in for the device runtime (JANOS): the controller's registry, process table, logs and clock, kept in
 * this process. The registry is the text file registry.txt ("key = value" lines, keys without regard to case)
 * in the working directory: read at start, read again when the file changes (checked every half second, as if
 * typed at the console), written back on every change. Each changed key is posted as a registry update message
 * (type 0x40, the key as its text). Settings of the stand-in itself live in that file too, under StandIn/.
 * Inputs and relay outputs (16 each) are held in memory: an input changes through its IO/Inputs/din<n>/Inversion
 * key or a test's call of changeInput. The 1-Wire modules are the keys StandIn/OneWire/<address> = <memory in hex>
 * (listed at start under Externals/DeviceOrder as the device does); the last 8 writes to a module are kept in
 * StandIn/OneWire/<address>/Written (newest last), and StandIn/OneWire/<address>/Alarming = true makes it alarm until read. A
 * control panel's memory starts with its pressed switches (16 bits), then its LEDs.
 * Accounts are StandIn/Users/<name>/Password and .../ID. IpConfig/IpAddress, the device's address, is 127.0.0.1
 * unless set.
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
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class JANOS {

	private static final File REGISTRY_FILE = new File("registry.txt");
	private static final TreeMap<String, String> REGISTRY = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private static final TreeMap<String, Long> MODIFIED = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private static long _registryStamp = -1;
	private static long _lastModified;
	private static final MessagePump UPDATES = new MessagePump();

	private static final HashMap<String, Integer> PROCESSES = new HashMap<>();
	private static final HashMap<String, FileLock> PROCESS_LOCKS = new HashMap<>();

	private static int _wiredInputs;
	private static int _inputs;
	private static int _latchedInputs;
	private static int _outputs;
	private static final int[] COUNTERS = new int[16];
	private static final long[] METERS = new long[32]; // ms on: inputs 1-16, then outputs 1-16
	private static final long[] ON_SINCE = new long[32];
	private static final Timer PULSE_TIMER = new Timer("output pulses", true);

	private static long stamp() {
		return REGISTRY_FILE.lastModified() * 31 + REGISTRY_FILE.length();
	}

	static {
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					return;
				}
				synchronized (JANOS.class) {
					load();
				}
			}
		}, "registry file");
		watcher.setDaemon(true);
		watcher.start();
		listModules();
		// the device's own address is this machine's
		if (null == getRegistryString("IpConfig/IpAddress", null)) {
			setRegistryString("IpConfig/IpAddress", "127.0.0.1");
		}
	}

	private static void load() {
		if (stamp() == _registryStamp) {
			return;
		}
		boolean first = -1 == _registryStamp;
		_registryStamp = stamp();
		TreeMap<String, String> before = new TreeMap<>(REGISTRY);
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
		if (!first) {
			for (String key : REGISTRY.keySet()) {
				if (!REGISTRY.get(key).equals(before.remove(key))) {
					changed(key);
				}
			}
			before.keySet().forEach(JANOS::changed);
		}
	}

	/** Notes the time of a change and posts it to the applications. */
	private static void changed(String key) {
		_lastModified = Math.max(System.currentTimeMillis(), _lastModified + 1);
		MODIFIED.put(key, _lastModified);
		SystemMsg update = new SystemMsg();
		update.type = 0x40;
		update.msg = key.getBytes(StandardCharsets.UTF_8);
		UPDATES.postMessage(update);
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
		changed(key);
		return true;
	}

	/** The time of the last change of the key, or of any key under it; 0 when not changed while running. */
	public static synchronized long getRegistryLastModified(String key) {
		load();
		long lastModified = 0;
		for (Map.Entry<String, Long> entry : MODIFIED.entrySet()) {
			String name = entry.getKey();
			if (name.equalsIgnoreCase(key) || name.regionMatches(true, 0, key + "/", 0, key.length() + 1)) {
				lastModified = Math.max(lastModified, entry.getValue());
			}
		}
		return lastModified;
	}

	public static boolean getRegistryBoolean(String key, boolean defaultValue) {
		String value = getRegistryString(key, null);
		if (null == value) {
			return defaultValue;
		}
		return value.matches("(?i)true|yes|on|enabled|1");
	}

	/** The value split at its commas; null when the key is absent. */
	public static String[] getRegistryKey(String key) {
		String value = getRegistryString(key, null);
		return null == value ? null : value.split("\\s*,\\s*");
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

	/** Stand-in: the ID of the account with that name and password, 255 when none matches. */
	public static int getUserID(String user, String password) {
		String folder = "StandIn/Users/" + user + "/";
		if (password.equals(getRegistryString(folder + "Password", null))) {
			return Integer.parseInt(getRegistryString(folder + "ID", "255"));
		}
		return 255;
	}

	/** The inputs as the device sees them, noting counts, latches and usage since the last look. */
	private static synchronized int inputStates() {
		int states = _wiredInputs;
		for (int channel = 0; channel < 16; channel++) {
			if (getRegistryBoolean(String.format("IO/Inputs/din%d/Inversion", channel + 1), false)) {
				states ^= 1 << channel;
			}
		}
		int rising = states & ~_inputs;
		for (int channel = 0; channel < 16; channel++) {
			if (0 != (rising & 1 << channel)) {
				COUNTERS[channel]++;
				if (isLatching(channel)) {
					_latchedInputs |= 1 << channel;
				}
			}
		}
		meter(0, _inputs, states);
		_inputs = states;
		return states;
	}

	private static void meter(int first, int before, int after) {
		long now = System.currentTimeMillis();
		for (int channel = 0; channel < 16; channel++) {
			int bit = 1 << channel;
			if (0 == (before & bit) && 0 != (after & bit)) {
				ON_SINCE[first + channel] = now;
			} else if (0 != (before & bit) && 0 == (after & bit)) {
				METERS[first + channel] += now - ON_SINCE[first + channel];
			}
		}
	}

	/** Stand-in: the wire to an input changes. */
	public static synchronized void changeInput(int channel, boolean state) {
		_wiredInputs = state ? _wiredInputs | 1 << channel : _wiredInputs & ~(1 << channel);
		inputStates();
	}

	public static int getInputStates() {
		return inputStates();
	}

	public static boolean isInputSet(int channel) {
		return 0 != (inputStates() & 1 << channel);
	}

	public static boolean isLatching(int channel) {
		return getRegistryBoolean(String.format("IO/Inputs/din%d/Latching", channel + 1), false);
	}

	/** A latched input reads on until it has been read while off. */
	public static synchronized boolean isInputLatched(int channel) {
		boolean latched = 0 != ((inputStates() | _latchedInputs) & 1 << channel);
		if (0 == (_inputs & 1 << channel)) {
			_latchedInputs &= ~(1 << channel);
		}
		return latched;
	}

	public static synchronized int getInputCounter(int channel) {
		inputStates();
		return COUNTERS[channel];
	}

	public static synchronized void setInputCounter(int channel, int count) {
		COUNTERS[channel] = count;
	}

	public static synchronized int getOutputStates() {
		return _outputs;
	}

	public static synchronized void setOutputStates(int states, int mask) throws IOException {
		int outputs = (_outputs & ~mask | states & mask) & 0xFFFF;
		meter(16, _outputs, outputs);
		_outputs = outputs;
	}

	public static void setOutputRelay(int channel, boolean state) throws IOException {
		setOutputStates(state ? 1 << channel : 0, 1 << channel);
	}

	/** Sets the masked outputs for the duration, then the other way. */
	public static void setOutputPulsed(int states, int mask, int duration) throws IOException {
		setOutputStates(states, mask);
		PULSE_TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					setOutputStates(~states, mask);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}, duration);
	}

	/** Milliseconds on: 0-15 inputs, 16-31 outputs. */
	public static synchronized long getUsageMeter(int index) {
		int states = 16 > index ? inputStates() : _outputs;
		boolean on = 0 != (states & 1 << (index % 16));
		return METERS[index] + (on ? System.currentTimeMillis() - ON_SINCE[index] : 0);
	}

	public static synchronized void resetUsageMeter(int index) {
		METERS[index] = 0;
		ON_SINCE[index] = System.currentTimeMillis();
	}

	public static long[] getExternalDeviceList() throws IOException {
		String[] names = getRegistryList("StandIn/OneWire");
		long[] addresses = new long[names.length];
		for (int i = 0; i < names.length; i++) {
			addresses[i] = Long.parseUnsignedLong(names[i], 16);
		}
		return addresses;
	}

	/** Lists the modules under Externals/DeviceOrder/type<family>_<n>, and in externals/$present. */
	private static void listModules() {
		try {
			StringBuilder present = new StringBuilder();
			HashMap<Long, Integer> counts = new HashMap<>();
			for (long address : getExternalDeviceList()) {
				int index = counts.merge(address & 0xFF, 1, Integer::sum);
				String key = String.format("Externals/DeviceOrder/type%02x_%d", address & 0xFF, index);
				if (null == getRegistryString(key, null)) {
					setRegistryString(key, String.format("%016X", address));
				}
				present.append(0 == present.length() ? "" : ",").append(String.format("%016X", address));
			}
			if (0 < present.length()) {
				setRegistryString("externals/$present", present.toString());
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static String deviceKey(long address) {
		return String.format("StandIn/OneWire/%016x", address);
	}

	/** Reading an alarming module clears its alarm, in one step with the read. */
	public static synchronized byte[] readDeviceBlock(long address) throws IOException {
		String memory = getRegistryString(deviceKey(address), null);
		if (null == memory) {
			throw new IOException(String.format("no 1-Wire module %016x", address));
		}
		if (getRegistryBoolean(deviceKey(address) + "/Alarming", false)) {
			setRegistryString(deviceKey(address) + "/Alarming", "");
		}
		return HexFormat.of().parseHex(memory.replace(" ", ""));
	}

	/** A control panel (family FA) releases the switches that a write acknowledges (bytes 6 and 7). */
	public static synchronized void writeDeviceBlock(long address, byte[] block) throws IOException {
		byte[] memory = readDeviceBlock(address);
		String[] written = getRegistryString(deviceKey(address) + "/Written", "").split(" ");
		String recent = String.join(" ", Arrays.copyOfRange(written, Math.max(0, written.length - 7), written.length));
		setRegistryString(deviceKey(address) + "/Written", (recent + " " + HexFormat.of().formatHex(block)).trim());
		if (0xFA == (address & 0xFF) && 8 <= block.length && 2 <= memory.length) {
			memory[0] &= ~block[6];
			memory[1] &= ~block[7];
			setRegistryString(deviceKey(address), HexFormat.of().formatHex(memory));
		}
	}

	public static long[] getAlarmingDeviceList() throws IOException {
		return Arrays.stream(getExternalDeviceList())
				.filter(address -> getRegistryBoolean(deviceKey(address) + "/Alarming", false)).toArray();
	}

	/** Mode 0 reads the input as wired; another mode inverts it. */
	public static void setInputConditioning(int channel, int mode) {
		setRegistryString(String.format("IO/Inputs/din%d/Inversion", channel + 1), String.valueOf(0 != mode));
	}

	/** The status LED: the stand-in has none. */
	public static void flashStatusLED() {
	}

	public static void pulseStatusLED(int onMillis, int offMillis, int count) {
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

	/** Major, minor, micro, build type (3 = release), build high and low byte. */
	public static int[] getVersionNum() {
		return new int[] { 2, 6, 0, 3, 0, 0 };
	}

	public static Hashtable getCurrentEnvironment() {
		return new Hashtable<>(System.getenv());
	}

	/** Milliseconds since this machine started, as the device counts from its boot. */
	public static long uptimeMillis() {
		return System.nanoTime() / 1000000;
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
