/*
 * Loads the cinema application's settings from the device registry under AppData/Cinema into
 * public static fields that the rest of the program reads. getConfig reads every setting once,
 * records the log file names, renames older projector log files, parses slaving pairs, and then
 * calls loadSchedulesConfig and loadTriggerConfig, in that order. As a registry listener,
 * registryModified reloads only the trigger or schedule settings when a key on those branches
 * changes; other settings change only through getConfig. Scheduled tasks are kept in a static
 * list, so each reload cancels the tasks of the previous load before it puts new ones on
 * CinemaMain.TIMER.
 */
package com.dallelor.cinema;

import com.dallelor.cinema.client.CinemaServerClient;
import com.dallelor.cinema.client.PreshowClient;
import com.dallelor.cinema.configuration.ScheduledConfig;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.Vector;

public class Config implements RegistryModifiedListener {
	private static final String APPDATA_ROOT = "AppData/Cinema";
	
	// File Location
	private static final String FILE_LOCATION_DEFAULT = "."; // the device root, where the program runs
	/**
	 * Changed in place by getConfig, which appends a '/' when the value doesn't end with one, so
	 * the default "." becomes "./" and later code can append file names directly.
	 */
	public static String FILE_LOCATION = Config.FILE_LOCATION_DEFAULT;
	
	// Load Balance
	private static final String REG_LOAD_BALANCE_OUTPUT = Config.APPDATA_ROOT + "/IO/LoadBalanceOutput";
	private static final int LOAD_BALANCE_OUTPUT_DEFAULT = -1;
	/**
	 * Each registry-backed field below passes its own current value as the second argument to
	 * RegistryUtils.getRegistryKey in getConfig, so its initializer is the value handed in for
	 * that key.
	 */
	public static int LOAD_BALANCE_OUTPUT = Config.LOAD_BALANCE_OUTPUT_DEFAULT;

	private static final String REG_LOAD_BALANCE_TIME_OF_DAY = Config.APPDATA_ROOT + "/IO/LoadBalanceTimeOfDay";
	/**
	 * Seconds after midnight, derived in getConfig from the LoadBalanceTimeOfDay text; it keeps
	 * its previous value, 0 at start, when that text can't be parsed.
	 */
	public static int LOAD_BALANCE_OFFSET = 0;

	// Preshow Lamp
	private static final String REG_PRESHOW_LAMP_OUTPUT = Config.APPDATA_ROOT + "/IO/PreshowLampOutput";
	private static final int PRESHOW_LAMP_OUTPUT_DEFAULT = -1;
	public static int PRESHOW_LAMP_OUTPUT = Config.PRESHOW_LAMP_OUTPUT_DEFAULT;
	
	// Movie Status Output
	private static final String REG_MOVIE_STATUS_OUTPUT = Config.APPDATA_ROOT + "/IO/MovieStatusOutput";
	private static final int MOVIE_STATUS_OUTPUT_DEFAULT = -1;
	public static int MOVIE_STATUS_OUTPUT = Config.MOVIE_STATUS_OUTPUT_DEFAULT;
	
	// Preshow Lock
	private static final String REG_PRESHOW_LOCK_OUTPUT = Config.APPDATA_ROOT + "/IO/PreshowLockOutput";
	private static final String REG_PRESHOW_LOCK_INVERT = Config.APPDATA_ROOT + "/IO/PreshowLockInvert";
	public static int PRESHOW_LOCK_OUTPUT = -1;
	public static boolean PRESHOW_LOCK_INVERT = false;
	
	// Start Buttons
	private static final String REG_PRESHOW_START_PUSHBUTTON_INPUT = Config.APPDATA_ROOT + "/IO/PreshowStartPushButtonInput";
	private static final int PRESHOW_START_PUSHBUTTON_INPUT_DEFAULT = -1;
	public static int PRESHOW_START_PUSHBUTTON_INPUT = Config.PRESHOW_START_PUSHBUTTON_INPUT_DEFAULT;

	private static final String REG_FEATURE_START_INPUT = Config.APPDATA_ROOT + "/IO/FeatureStartInput";
	private static final int FEATURE_START_INPUT_DEFAULT = -1;
	public static int FEATURE_START_INPUT = Config.FEATURE_START_INPUT_DEFAULT;
	
	// 5 Minute Timer to start preshow
	private static final String REG_FIVE_MIN_TIMER = Config.APPDATA_ROOT + "/FiveMinutePreshowTimerEnabled";
	private static final boolean FIVE_MIN_TIMER_DEFAULT = false;
	public static boolean FIVE_MIN_TIMER = Config.FIVE_MIN_TIMER_DEFAULT;	
	
	// SNMP
	public static String COMMUNITY_NAME = "public";
	public static int REBOOT_TRAP_CLEAR_TIMEOUT_MINTUES = 30;
	
	// Fire Alarm
	private static final String REG_FIRE_ALARM_INPUT = Config.APPDATA_ROOT + "/IO/FireAlarmInput";
	public static int FIRE_ALARM_INPUT = -1;
	private static final String REG_FIRE_ALARM_RELEASE_INPUT = Config.APPDATA_ROOT + "/IO/FireAlarmReleaseInput";
	public static int FIRE_ALARM_RELEASE_INPUT = -1;
	
	private static final String REG_FIRE_ALARM_ACTIVE_TEXT = Config.APPDATA_ROOT + "/FireAlarmActiveText";
	public static String FIRE_ALARM_ACTIVE_TEXT = "Fire Alarm Active";
	
	private static final String REG_FIRE_ALARM_CLEAR_TEXT = Config.APPDATA_ROOT + "/FireAlarmClearText";
	public static String FIRE_ALARM_CLEAR_TEXT = "Fire Alarm Clear";
	
	private static final String REG_DELAYED_FIRE_ALARM_INPUT = Config.APPDATA_ROOT + "/IO/DelayedFireAlarmInput";
	

// Log Files	
	public static final Vector LOGS = new Vector();
	/**
	 * Also the name that getConfig renames projector.log to, and with ".bak" appended, the name
	 * for projector.log.bak.
	 */
	public static String DEVICES_LOG = "cinema_devices.log";
	public static String MESSAGE_PUMP_LOG = "cinema_messagepump.log";

// App settings
	public static boolean PREVENT_MULTIPLE_INSTANCES = true;


// Macros
	private static final String REG_MOVIE_END_MACRO = Config.APPDATA_ROOT + "/MACROS/MovieEndMacro";
	private static final String MOVIE_END_MACRO_DEFAULT = "Movie End";
	public static String MOVIE_END_MACRO = Config.MOVIE_END_MACRO_DEFAULT;
	
	private static final String REG_FIRE_ALARM_MACRO = Config.APPDATA_ROOT + "/MACROS/FireAlarmMacro";
	private static final String FIRE_ALARM_MACRO_DEFAULT = "Fire Alarm";
	public static String FIRE_ALARM_MACRO = Config.FIRE_ALARM_MACRO_DEFAULT;
	
	private static final String REG_FIRE_ALARM_MOVIE_CLEAR_MACRO = Config.APPDATA_ROOT + "/MACROS/FireAlarmMovieClearMacro";
	private static final String FIRE_ALARM_MOVIE_CLEAR_MACRO_DEFAULT = "Fire Alarm Movie Clear";
	public static String FIRE_ALARM_MOVIE_CLEAR_MACRO = Config.FIRE_ALARM_MOVIE_CLEAR_MACRO_DEFAULT;
	
	private static final String REG_FIRE_ALARM_PRESHOW_CLEAR_MACRO = Config.APPDATA_ROOT + "/MACROS/FireAlarmPreshowClearMacro";
	private static final String FIRE_ALARM_PRESHOW_CLEAR_MACRO_DEFAULT = "Fire Alarm Preshow Clear";
	public static String FIRE_ALARM_PRESHOW_CLEAR_MACRO = Config.FIRE_ALARM_PRESHOW_CLEAR_MACRO_DEFAULT;

// Trigger Macro Arrays
	public static final String[] INPUT_TRIGGER_MACROS = new String[UnitConfig.getInputCount()];
	/**
	 * Sized once, when the class loads, from the unit's input and output counts; loadTriggerConfig
	 * fills slot i from the registry key numbered i + 1, so INPUT_TRIGGER_MACROS[0] comes from
	 * Triggers/Input1Macro.
	 */
	public static final String[] OUTPUT_TRIGGER_MACROS = new String[UnitConfig.getOutputCount()];
	public static final int[] INPUT_TRIGGER_DELAY_TIMES = new int[UnitConfig.getInputCount()];

	
// Client Options
	public static final String REG_CLIENT_IO_ENABLED = Config.APPDATA_ROOT + "/Client/SerialCommandsEnabled";
	public static boolean CLIENT_IO_ENABLED = false;
	public static final String REG_CLIENT_UNSOLICITED_IO = Config.APPDATA_ROOT + "/Client/UnsolicitedIoAlerts";
	public static boolean CLIENT_UNSOLICITED_IO = false;
	public static final String REG_CLIENT_SEND_COUNTS = Config.APPDATA_ROOT + "/Client/SendCounts";
	public static boolean CLIENT_SEND_COUNTS = false;

	
// Slaving
	public static int[] SLAVED_IO = new int[16];
	
// Static Methods
	public static int getWebServerPort() {
		// Reads the registry on every call instead of caching the value, so a port change shows up
		// at the next call; -1 is the fallback argument.
		return RegistryUtils.getRegistryKey(
				Config.APPDATA_ROOT + "/WebServer/Port",
				-1);
	}	
	
	
	static int getUdpServerPortNumber() {
		return RegistryUtils.getRegistryKey(
				Config.APPDATA_ROOT + "/UdpServerPortNumber",
				-1);
	}	
	
	
// Functions
	public void getConfig() throws IOException {
		// ensure proper format of file location key
		int length = Config.FILE_LOCATION.length();
		// An empty location is left empty, so no "/" is added to it.
		if (length > 0 && Config.FILE_LOCATION.charAt(length - 1) != '/')
			Config.FILE_LOCATION = Config.FILE_LOCATION + '/';

		// load balance
		Config.LOAD_BALANCE_OUTPUT                  = RegistryUtils.getRegistryKey(Config.REG_LOAD_BALANCE_OUTPUT,                  Config.LOAD_BALANCE_OUTPUT);
		String loadBalanceTimeOfDay                 = RegistryUtils.getRegistryKey(Config.REG_LOAD_BALANCE_TIME_OF_DAY,             "0:00");
		
		// Update Load Balance Offset
		int colonPos = loadBalanceTimeOfDay.indexOf(':');
		// colonPos > 0 rejects both a missing colon (-1) and a leading one (0); in either case the
		// offset keeps its previous value and nothing is logged.
		if (colonPos > 0) {
			try {
				int hour        = Integer.parseInt(loadBalanceTimeOfDay.substring(0, colonPos).trim());
				int min         = Integer.parseInt(loadBalanceTimeOfDay.substring(colonPos + 1).trim());
				// Hours and minutes become seconds: "6:30" gives ((6 * 60) + 30) * 60 = 23400.
				LOAD_BALANCE_OFFSET = ((hour * 60) + min) * 60;
			} catch (NumberFormatException ex) {
				// If either part isn't a number, the offset stays unchanged; hour and minute are
				// parsed before anything is assigned, so a bad minute leaves no partial result.
				ExceptionHandler.logException(0, "Load balance time of day: " + loadBalanceTimeOfDay + ", is in the incorrect format", ex);
			}
		}
		
		// Preshow Lamp
		Config.PRESHOW_LAMP_OUTPUT                  = RegistryUtils.getRegistryKey(Config.REG_PRESHOW_LAMP_OUTPUT,                  Config.PRESHOW_LAMP_OUTPUT);
		Config.MOVIE_STATUS_OUTPUT                  = RegistryUtils.getRegistryKey(Config.REG_MOVIE_STATUS_OUTPUT,                  Config.MOVIE_STATUS_OUTPUT);
		Config.PRESHOW_LOCK_OUTPUT                  = RegistryUtils.getRegistryKey(Config.REG_PRESHOW_LOCK_OUTPUT,                  Config.PRESHOW_LOCK_OUTPUT);
		Config.PRESHOW_LOCK_INVERT                  = RegistryUtils.getRegistryKey(Config.REG_PRESHOW_LOCK_INVERT,                  Config.PRESHOW_LOCK_INVERT);
		Config.PRESHOW_START_PUSHBUTTON_INPUT       = RegistryUtils.getRegistryKey(Config.REG_PRESHOW_START_PUSHBUTTON_INPUT,       Config.PRESHOW_START_PUSHBUTTON_INPUT);
		Config.FEATURE_START_INPUT                  = RegistryUtils.getRegistryKey(Config.REG_FEATURE_START_INPUT,                  Config.FEATURE_START_INPUT);
		Config.FIVE_MIN_TIMER                       = RegistryUtils.getRegistryKey(Config.REG_FIVE_MIN_TIMER,                       Config.FIVE_MIN_TIMER);

		// SNMP
		Config.COMMUNITY_NAME                       = RegistryUtils.getRegistryKey(Config.APPDATA_ROOT + "/SNMP/CommunityName",            Config.COMMUNITY_NAME);
		Config.REBOOT_TRAP_CLEAR_TIMEOUT_MINTUES    = RegistryUtils.getRegistryKey(Config.APPDATA_ROOT + "/SNMP/RebootClearTimeoutMinutes", Config.REBOOT_TRAP_CLEAR_TIMEOUT_MINTUES);

		// Fire Alarm
		Config.FIRE_ALARM_INPUT                     = RegistryUtils.getRegistryKey(Config.REG_FIRE_ALARM_INPUT,                     Config.FIRE_ALARM_INPUT);
		Config.FIRE_ALARM_RELEASE_INPUT             = RegistryUtils.getRegistryKey(Config.REG_FIRE_ALARM_RELEASE_INPUT,             Config.FIRE_ALARM_RELEASE_INPUT);
		Config.FIRE_ALARM_ACTIVE_TEXT               = RegistryUtils.getRegistryKey(Config.REG_FIRE_ALARM_ACTIVE_TEXT,               Config.FIRE_ALARM_ACTIVE_TEXT);
		Config.FIRE_ALARM_CLEAR_TEXT                = RegistryUtils.getRegistryKey(Config.REG_FIRE_ALARM_CLEAR_TEXT,                Config.FIRE_ALARM_CLEAR_TEXT);
		
		// Log Files
		Config.LOGS.addElement(PreshowClient.CLIENT_LOG);
		Config.LOGS.addElement(CinemaServerClient.CINEMA_SERVER_LOG);
		Config.LOGS.addElement(Config.DEVICES_LOG);
		
		// Rename old projector logs to the devices log name
		File projectorLog = new File("projector.log");
		// A rename is logged to syslog only when it succeeds; a failed rename is silent and the
		// old file stays in place.
		if (projectorLog.exists()) {
			if (projectorLog.renameTo(new File(Config.DEVICES_LOG)))
				JANOS.syslog("Renamed projector.log to " + Config.DEVICES_LOG);
		}
		projectorLog = new File("projector.log.bak");
		if (projectorLog.exists()) {
			if (projectorLog.renameTo(new File(Config.DEVICES_LOG + ".bak")))
				JANOS.syslog("Renamed projector.log.bak to " + Config.DEVICES_LOG + ".bak");
		}
		projectorLog = null;
		
		// App Settings
		Config.PREVENT_MULTIPLE_INSTANCES           = RegistryUtils.getRegistryKey(Config.APPDATA_ROOT + "/MACROS/PreventMultipleInstances", true);

		// Macros
		Config.MOVIE_END_MACRO                      = RegistryUtils.getRegistryKey(Config.REG_MOVIE_END_MACRO,                      Config.MOVIE_END_MACRO);
		Config.FIRE_ALARM_MACRO                     = RegistryUtils.getRegistryKey(Config.REG_FIRE_ALARM_MACRO,                     Config.FIRE_ALARM_MACRO);
		Config.FIRE_ALARM_MOVIE_CLEAR_MACRO         = RegistryUtils.getRegistryKey(Config.REG_FIRE_ALARM_MOVIE_CLEAR_MACRO,         Config.FIRE_ALARM_MOVIE_CLEAR_MACRO);
		Config.FIRE_ALARM_PRESHOW_CLEAR_MACRO       = RegistryUtils.getRegistryKey(Config.REG_FIRE_ALARM_PRESHOW_CLEAR_MACRO,       Config.FIRE_ALARM_PRESHOW_CLEAR_MACRO);			
		
		// Client options
		Config.CLIENT_IO_ENABLED                    = RegistryUtils.getRegistryKey(Config.REG_CLIENT_IO_ENABLED,                    Config.CLIENT_IO_ENABLED);
		Config.CLIENT_UNSOLICITED_IO                = RegistryUtils.getRegistryKey(Config.REG_CLIENT_UNSOLICITED_IO,                Config.CLIENT_UNSOLICITED_IO);
		Config.CLIENT_SEND_COUNTS                   = RegistryUtils.getRegistryKey(Config.REG_CLIENT_SEND_COUNTS,                   Config.CLIENT_SEND_COUNTS);		
		
		
		
		
		// Slaving
		String[] keys = JANOS.getRegistryList(Config.APPDATA_ROOT + "/Slaving");
		int keyCount = keys.length;
		for (int i = 0; i < keyCount; i++) {
			// Each slaving value has the form "output:input", with a 1-based output number.
			String value = RegistryUtils.getRegistryKey(Config.APPDATA_ROOT + "/Slaving/" + keys[i], "");
			// Empty values are skipped without logging.
			if (!value.equals("")) {
				try {
					StringTokenizer st = new StringTokenizer(value, ":");
					// "3:5" sets SLAVED_IO[2] = 5. Tokens after the second are ignored. A missing
					// token, a non-number, or an output outside 1..16 throws; the broad catch logs
					// that key and the loop goes on.
					int output = Integer.parseInt(st.nextToken());
					int input = Integer.parseInt(st.nextToken());
					Config.SLAVED_IO[output - 1] = input;
				} catch (Exception ex) {
					ExceptionHandler.logException(0, "Slaving key: " + keys[i] + ", is in the incorrect format", ex);
				}
			}
		}		
		
		// Scheduling
		RegistryUtils.getRegistryKey(Config.APPDATA_ROOT + "/Schedule/ScheduleRule1", "none");
		RegistryUtils.getRegistryKey(Config.APPDATA_ROOT + "/Schedule/ScheduleRule2", "none");
		RegistryUtils.getRegistryKey(Config.APPDATA_ROOT + "/Schedule/ScheduleRule3", "none");		
		
		// Schedules must be loaded before triggers; registryModified later runs either step alone.
		loadSchedulesConfig();

		// trigger macros
		loadTriggerConfig();
	}
	
	

	/**
	 * Static, so it is shared by every Config instance; it holds the tasks from the latest
	 * schedule load so that the next load can cancel them.
	 */
	private static final Vector<TimerTask> SCHEDULE_TASKS = new Vector<TimerTask>();

	private void loadSchedulesConfig() {
		// only the schedules' tasks end: the timer runs others too
		for (TimerTask task : SCHEDULE_TASKS) task.cancel();
		// After clearing, the list holds only tasks created by this load.
		SCHEDULE_TASKS.clear();
		
		System.out.println("Get scheduled events");
		String[] keys = JANOS.getRegistryList(Config.APPDATA_ROOT + "/Schedule");
		int keyCount = keys.length;
		for (int i = 0; i < keyCount; i++) {
			String[] values = RegistryUtils.getRegistryKeys(Config.APPDATA_ROOT + "/Schedule/" + keys[i], "");
			
			try {
				// Create one ScheduleTask per schedule
				AppLog.info("Load schedule: " + keys[i]);
				// A null result skips the schedule without logging; an exception from parsing or
				// scheduling is logged for that key alone, and the rest of the schedules still
				// load.
				ScheduledConfig config  = ScheduledConfig.parse(values);
				if (config != null) {
					// A new task is built on every load because a java.util.TimerTask can be
					// scheduled only once, and the tasks from earlier loads are cancelled.
					ScheduleTask sceduleTask = new ScheduleTask(config);
					System.out.println("first trigger time: " + config.getStartTime());
					// With a period argument, java.util.Timer runs the task again after each
					// interval until it is cancelled.
					CinemaMain.TIMER.schedule(sceduleTask, config.getStartTime(), config.getInterval());
					SCHEDULE_TASKS.add(sceduleTask);
				}
			} catch (Exception ex) {
				ExceptionHandler.logException(0, "Schedule key: " + keys[i] + ", is in the incorrect format", ex);
			}
		}
	}



	@Override
	public void registryModified(String key) {
		System.out.println("Registry Modified: " + key);
		
		// Lowercasing the key makes the prefix check ignore case; the schedule prefix also matches
		// any key that merely starts with "schedule", and keys on other branches are only printed.
		if (key.toLowerCase().startsWith("appdata/cinema/triggers"))
			loadTriggerConfig();
		else if (key.toLowerCase().startsWith("appdata/cinema/schedule"))
			loadSchedulesConfig();
	}
	

	
	/**
	 * Writes into the existing final arrays in place, so code that holds references to them sees
	 * the new values without re-reading the fields.
	 */
	private void loadTriggerConfig() {
		
		FileLogger.info("Load Trigger Config");
		
		// Input Triggers
		for (int i = 0; i < UnitConfig.getInputCount(); i++) {
			String regInputTriggerMacro                 = Config.APPDATA_ROOT + "/Triggers/Input" + (i + 1) + "Macro";
			
			// A missing key gets "none" as the fallback argument, and a missing delay gets 0.
			Config.INPUT_TRIGGER_MACROS[i]  = RegistryUtils.getRegistryKey(regInputTriggerMacro, "none");
		}	
		
		for (int i = 0; i < UnitConfig.getInputCount(); i++) {
			String regTriggerDelayTime                 = Config.APPDATA_ROOT + "/Triggers/Input" + (i + 1) + "DelayTime";
			
			Config.INPUT_TRIGGER_DELAY_TIMES[i]  = RegistryUtils.getRegistryKey(regTriggerDelayTime, 0);
		}	
		
		// Output Triggers
		for (int i = 0; i < UnitConfig.getOutputCount(); i++) {
			// Key for output 1 is AppData/Cinema/Triggers/Output1Macro.
			String regOutputTriggerMacro                 = Config.APPDATA_ROOT + "/Triggers/Output" + (i + 1) + "Macro";
		
			Config.OUTPUT_TRIGGER_MACROS[i]  = RegistryUtils.getRegistryKey(regOutputTriggerMacro, "none");
		}
	}
}
