/*
 * Boots the cinema controller and keeps it running. main sets the log level, creates the single
 * INSTANCE and calls init. init wires the parts in dependency order: message pump, configuration,
 * a daily relay toggle, front panels, IO monitoring, client links, device and macro CSV files
 * (mirrored to a flash backup directory), fire alarm inputs, logic rules, registry subscriptions,
 * and web and UDP servers. The shared TIMER later drives file re-checks through INSTANCE, and the
 * static MacroFile is the macro table used by panels, console, registry and boot. init ends in an
 * endless console-polling loop on the calling thread.
 */
package com.dallelor.cinema;

import com.lanlarex.janoslib.messagepump.MessagePumpAppHandler;
import com.lanlarex.janoslib.messagepump.MessagePumpEngine;
import com.dallelor.cinema.Monitor.IOStateMonitor;
import com.dallelor.cinema.client.CinemaServerClient;
import com.dallelor.cinema.client.JsonClientTcpServer;
import com.dallelor.cinema.client.MessageEvent;
import com.dallelor.cinema.client.MessageRepeaterListener;
import com.dallelor.cinema.client.PreshowClient;
import com.dallelor.cinema.client.UdpClientHandler;
import com.dallelor.cinema.configuration.CinemaConfiguration;
import com.dallelor.cinema.devices.DeviceCollection;
import com.dallelor.cinema.devices.DeviceFactory;
import com.dallelor.cinema.devices.TheatreDevice;
import com.dallelor.cinema.firealarm.FireAlarm;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroFile;
import com.dallelor.cinema.messaging.CinemaSystemMessage;
import com.dallelor.cinema.messaging.DeviceTestEventHandler;
import com.dallelor.cinema.messaging.MacroExecuteEventHandler;
import com.dallelor.cinema.messaging.MacroListEventHandler;
import com.dallelor.cinema.messaging.ReleaseNotesListEventHandler;
import com.dallelor.cinema.messaging.ReleaseNotesListResponseSystemMessage;
import com.dallelor.cinema.messaging.SummaryEventHandler;
import com.dallelor.cinema.webhandlers.GetAllWebHandler;
import com.dallelor.cinema.webhandlers.GetDeviceWebHandler;
import com.dallelor.cinema.webhandlers.GetStatusWebHandler;
import com.dallelor.cinema.webhandlers.MacroExecuteWebHandler;
import com.dallelor.frontpanel.FrontPanel;
import com.dallelor.frontpanel.FrontPanelListener;
import com.dallelor.janoslib.http.server.WebHandlerServer;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.net.udp.UdpConnectionListener;
import com.dallelor.janoslib.net.udp.UdpServer;
import com.dallelor.janoslib.net.udp.UdpServerEvent;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.DuplicateInstance;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;
import com.dallelor.system.SystemMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Json;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as the listener for message-repeater events, front-panel switch events and registry
 * changes. Timer tasks reach the one running instance through INSTANCE.
 */
public class CinemaMain implements MessageRepeaterListener, FrontPanelListener, RegistryModifiedListener
{
    /**
     * Assigned in main before init runs, so the file-check task scheduled during init can call
     * back through it.
     */
    public static CinemaMain INSTANCE = null;

    /**
     * Relative directory that holds the last good copy of each configuration CSV. doFlashBackup
     * writes copies into it and restores from it.
     */
    private static final String FLASH_BACKUPS = "flash/cinema_backup";

    /**
     * Standard SNMP private-enterprise arc. The constants below are built by string concatenation;
     * for example, FIRE_ALARM_STATUS_OID is STATUS_OID + ".1.0", which is INTEG_PEN + ".2.2.1.0".
     */
    public static final String PRIVATE_ENTERPRISE = "1.3.6.1.4.1.";
    public static final String INTEG_PEN = PRIVATE_ENTERPRISE + "31976";
    public static final String CINEMA_OID = INTEG_PEN + ".2";
    public static final String GENERAL_OID = CINEMA_OID + ".1";
    public static final String STATUS_OID = CINEMA_OID + ".2";
    public static final String TRAPS_OID = CINEMA_OID + ".3";

    /**
     * The trailing ".0" is the SNMP scalar-instance suffix. The reboot count is published here at
     * boot and again on each getSnmpOidValues call.
     */
    public static final String REBOOT_COUNT_OID = GENERAL_OID + ".1.0";

    /**
     * getSnmpOidValues publishes each of these status values as the integer 1 or 0.
     */
    public static final String FIRE_ALARM_STATUS_OID = STATUS_OID + ".1.0";
    public static final String MOVIE_STATUS_OID = STATUS_OID + ".2.0";
    public static final String PRESHOW_LAMP_STATUS_OID = STATUS_OID + ".3.0";

    /**
     * Trap OIDs sit under CINEMA_OID + ".0.n". init sends REBOOT_TRAP_OID once at boot and again
     * thirty minutes later with a clear message.
     */
    public static final String REBOOT_TRAP_OID = CINEMA_OID + ".0.1";
    public static final String LOGS_TRAP_OID = CINEMA_OID + ".0.2";
    public static final String PROJECTOR_TRAP_OID = CINEMA_OID + ".0.3";
    public static final String SMS_TRAP_OID = CINEMA_OID + ".0.4";
    public static final String FIRE_ALARM_TRAP_OID = CINEMA_OID + ".0.5";
    public static final String LOGS_BAK_TRAP_OID = CINEMA_OID + ".0.6";

    /**
     * Absolute path of the devices CSV currently in use. When it is null, loadDevices registers
     * only the three built-in entries and reads no file.
     */
    private static String DEVICES_FILE = null;
    private static final int DEVICE_NAME = 0;

    // IPC user-defined message types to SNMP
    public static final int SET_OID_IPC_TYPE = 1040;
    public static final int SEND_TRAP_IPC_TYPE = 1041;
    public static final int SM_PROTCMDRESP = 0x71;
    public static final int PRODOKOL_IPC_TYPE = 1045;


    /**
     * Loaded first in init. It is also subscribed to the Triggers and Schedule registry branches,
     * so it receives their later changes.
     */
    private Config _config;

    /**
     * Static macro table shared by the console, front-panel switches, the $RunMacro registry key
     * and the OnBoot macro. checkFiles reloads it when the macro CSV changes.
     */
    public static MacroFile MacroFile = new MacroFile();

    public IOStateMonitor m_stateMonitor;
    public PreshowClient clientComm;
    public CinemaServerClient cinemaServerClientComm;

    public DeviceCollection theatreDevices;
    public FireAlarm fireAlarm;

    /**
     * Set once in init from BootInfo.increment(). It appears in the startup log, the reboot trap
     * text and the reboot-count OID.
     */
    private long rebootCount = 0L;
    public CinemaIO cinemaio;
    public FrontPanel _frontPanel;

    /**
     * Bit i is set when Trigger(i+1) is not "none". For example, configuring only Trigger1 and
     * Trigger3 gives 0b101 = 5. Any non-zero mask makes init poll the panel switches every 1000 ms
     * instead of every 10000 ms.
     */
    private int _panelTriggerMask = 0;
    /**
     * Macro name for each switch: index i matches registry key Trigger(i+1) and bit i of the
     * channel mask passed to switchesPressed.
     */
    private String[] _panelTrigger = new String[24];

    /**
     * Created as a daemon timer, so it alone does not keep the JVM alive. The load-balance,
     * reboot-clear and file-check tasks all run one after another on its single thread, so a long
     * checkFiles delays the others.
     */
    public static Timer TIMER = new Timer(true);
    private JsonClientTcpServer _jsonClientTcpServer;
    /**
     * The field has the same simple name as its type, so expressions like
     * ProtocolCommandMonitor.setLocalHook resolve to this field. It stays null if the message-pump
     * setup in init fails before assigning it; the hook registration then throws and is logged.
     */
    public static ProtocolCommandMonitor ProtocolCommandMonitor;
    /**
     * One instance serves two routes: "macro.execute" pump commands and changes under the
     * AppData/Cinema/Commands registry key.
     */
    private final MacroExecuteEventHandler _macroExecuteEventHandler = new MacroExecuteEventHandler();

    public static void main(String[] args)
    {
        // Application.init runs before anything else. The version is then written to the registry
        // where other processes can read it.
        Application.init(new AssemblyInfo());
        JANOS.setRegistryString("AppData/Cinema/Version", AssemblyInfo.getVersion());

        DuplicateInstance.exitOnDuplicateInstance();
        // The watchdog is armed only when this registry key is true; it defaults to false.
        boolean watchdogEnabled = RegistryUtils.getRegistryKey("AppData/Cinema/Watchdog", false);
        if (watchdogEnabled)
            Application.enableApplicationWatchdog(4);

        try
        {
            // Set the debug level...
            boolean debugLevelSet = false;
            // Each matching flag overwrites the level, so the last one wins: "-info -debug" ends
            // at DEBUG. Matching ignores case. With neither flag the level falls back to INFO.
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equalsIgnoreCase("-debug"))
                {
                    FileLogger.setDebugLevel(FileLogger.DEBUG);
                    debugLevelSet = true;
                }
                else if (args[i].equalsIgnoreCase("-info"))
                {
                    FileLogger.setDebugLevel(FileLogger.INFO);
                    debugLevelSet = true;
                }
            }
            if (!debugLevelSet)
                FileLogger.setDebugLevel(FileLogger.INFO);

            // INSTANCE must be set before init, because init schedules the file-check task that
            // dereferences it.
            INSTANCE = new CinemaMain();
            INSTANCE.init();

            // main thread wakes up at the start of every minute
            System.out.println("main thread entering hibernation");
            while (true)
            {
                System.out.println("*** " + new Date() + " ***");
                // Sleeps to the next whole minute. If the clock is 12,345 ms into a minute, the
                // sleep is 60,000 − 12,345 = 47,655 ms, so each timestamp prints close to :00.
                Thread.sleep(60000 - (System.currentTimeMillis() % 60000));
            }
        }
        catch(Exception ex)
        {
            // Any exception escaping init or the sleep is logged and main returns. Non-daemon
            // threads started during init may keep the process running.
            FileLogger.error(ex);
        }
    }

    /**
     * The order matters. The pump starts before anything posts messages. Config is read before its
     * static fields are used. Both client objects exist before loadDevices registers them.
     * FireAlarm exists before getSnmpOidValues reads it. Logic rules are attached only after the
     * clients they bind to have been created.
     */
    private void init()
    {
        MessagePumpEngine.start();
        // The message type is set before the release-notes message is built, so that message
        // carries this application's ID.
        CinemaSystemMessage.setType(AssemblyInfo.APP_ID);

        ReleaseNotesListResponseSystemMessage systemMsg = new ReleaseNotesListResponseSystemMessage();
        MessagePumpEngine.postMessage(systemMsg.build());

        // The count rises on every start. The assignment sits inside the log call, so rebootCount
        // is set here.
        FileLogger.info("Update Reboot Count " + (rebootCount = BootInfo.increment()));
        try
        {
            FileLogger.info("Get Configuration");
            // If reading the configuration throws IOException, the error is logged and init
            // continues with whatever values the Config statics already hold.
            _config = new Config();
            _config.getConfig();
            CinemaConfiguration.init();
        }
        catch(IOException ex)
        {
            ExceptionHandler.logException(0x0, "Error getting configuration", ex);
        }

        // LOAD_BALANCE_OUTPUT of -1 turns this task off. Otherwise the value is a 1-based output
        // number, shifted to a 0-based relay index. The relay goes high on even days of the month
        // and low on odd days: day 14 is high, day 15 is low. A 31st followed by the 1st gives two
        // low days in a row.
        TimerTask loadBalanceOutputTask = new TimerTask()
        {
            public void run()
            {
                if (Config.LOAD_BALANCE_OUTPUT != -1)
                {
                    Calendar cal = Calendar.getInstance();
                    boolean state = cal.get(Calendar.DATE) % 2 == 0;

                    FileLogger.info("Set Load Balance Output to " + (state ? "high" : "low"));
                    try
                    {
                        JANOS.setOutputRelay(Config.LOAD_BALANCE_OUTPUT - 1, state);
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        };

        // Figure out the timer hit date/time
        Calendar cal = Calendar.getInstance();
        // Seconds since local midnight, combined below with LOAD_BALANCE_OFFSET (seconds after
        // midnight) to find the delay until the next trigger.
        int loadBalanceTriggerTime = cal.get(Calendar.HOUR_OF_DAY) * 3600;
        loadBalanceTriggerTime += cal.get(Calendar.MINUTE) * 60;
        loadBalanceTriggerTime += cal.get(Calendar.SECOND);
        // Example with offset 3600: at 10:00:00 (36,000 s) the result is 86400 + 3600 − 36000 =
        // 54,000 s, which becomes 54,000,000 ms and stays the same after the modulo, so the task
        // fires at 01:00. At 00:30 (1,800 s) the result is 88,200 s, and the modulo reduces it to
        // 1,800,000 ms, thirty minutes away.
        loadBalanceTriggerTime = (86400 + (Config.LOAD_BALANCE_OFFSET - loadBalanceTriggerTime));
        loadBalanceTriggerTime *= 1000;         // convert to time millis
        // The modulo keeps the delay under one day. When the current time equals the offset
        // exactly, the delay is 0 and the task fires at once. For any offset under a day, the
        // product stays well below the int limit.
        loadBalanceTriggerTime %= 86400000;     // 00:00 + offset

        // Schedule the next task, then run it immediately
        TIMER.schedule(loadBalanceOutputTask, loadBalanceTriggerTime, (86400 * 1000));
        loadBalanceOutputTask.run();

        _frontPanel = new FrontPanel();
        // The trigger mask must be known before the panels are configured, because it decides the
        // switch polling rate later in init.
        this.getPanelTriggerConfig();

        // Make sure the cinema backup directory exists
        FileLogger.info("Ensure " + FLASH_BACKUPS + " exists");
        (new File(FLASH_BACKUPS)).mkdirs();

        FileLogger.info("Initialize the IO Monitor");

        // The IO monitor is created here but not started until every input and output listener has
        // been added.
        cinemaio = new CinemaIO();
        cinemaio.monitorPreshowLock();
        m_stateMonitor = new IOStateMonitor();

        try
        {
            FileLogger.info("Establish Client Comm");
            // clientComm is assigned before getConfig runs. If getConfig throws
            // NumberFormatException, the object is kept and the error is logged; only a failing
            // constructor leaves the field null.
            clientComm = new PreshowClient();
            clientComm.getConfig();
        }
        catch(NumberFormatException ex)
        {
            ExceptionHandler.logException(0x1, "Error establishing Client Communications", ex);
        }

        try
        {
            FileLogger.info("Establish Cinema Server Client Comm");
            cinemaServerClientComm = new CinemaServerClient();
        }
        catch(Exception ex)
        {
            // A constructor failure whose message is "not enabled" (any case) is treated as the
            // feature being turned off. The field is left null and nothing is logged; every later
            // use checks for null.
            if (ex.getMessage().equalsIgnoreCase("not enabled"))
            {
                cinemaServerClientComm = null;
            }
            else
            {
                ExceptionHandler.logException(0x2, "Error establishing Client Communications", ex);
            }
        }

        try
        {
            // Try to back up and use the devices file. If not then try to back up the ipprofile.csv
            File deviceFile = doFlashBackup("devices", ".csv", true);
            // devices*.csv is preferred. When it is found, every ipprofile*.csv copy in the flash
            // backup is deleted, so a later restore cannot bring that file back. Only when no
            // devices file exists, either working or backed up, does ipprofile*.csv get used.
            if (deviceFile != null)
            {
                File[] backedUpDeviceFiles = findFiles("flash/cinema_backup", "ipprofile", ".csv");
                if (backedUpDeviceFiles != null && backedUpDeviceFiles.length > 0)
                {
                    for (int i = 0; i < backedUpDeviceFiles.length; i++)
                    {
                        backedUpDeviceFiles[i].delete();
                    }
                }
            }
            else
            {
                deviceFile = doFlashBackup("ipprofile", ".csv", true);
            }

            if (deviceFile != null)
                DEVICES_FILE = deviceFile.getAbsolutePath();

            // loadDevices is called even when no file was found, so the built-in device entries
            // are always registered.
            this.loadDevices();
        }
        catch(FileNotFoundException ex)
        {
            FileLogger.error("Devices File not found", ex);
        }
        catch(IOException ex)
        {
            ExceptionHandler.logException(0x0, "Error reading devices file", ex);
        }

        try
        {
            // The macro CSV goes through the same back-up-or-restore step. With neither a working
            // nor a backed-up file, MacroFile stays unloaded until checkFiles finds one.
            File macroFile = doFlashBackup("macro", ".csv", true);
            if (macroFile != null)
                this.MacroFile.loadMacroFile(macroFile.getAbsolutePath());
        }
        catch(FileNotFoundException ex)
        {
            FileLogger.error("Macro File not found", ex);
        }
        catch(IOException ex)
        {
            ExceptionHandler.logException(0x0, "Error reading macro file", ex);
        }

        try
        {
            int jsonTcpPort = CinemaConfiguration.getJsonTcpPort();
            // The JSON TCP server starts only for a positive port; zero or a negative value leaves
            // it off.
            if (0 < jsonTcpPort)
            {
                _jsonClientTcpServer = new JsonClientTcpServer(jsonTcpPort);
                _jsonClientTcpServer.start();
            }
        }
        catch(Exception ex)
        {
            AppLog.error("Error staarting Json Protocol Server", ex);
        }

        // FireAlarm is always created, because getSnmpOidValues reads its status. It is attached
        // to each configured input (-1 means unused), and the same listener receives both the
        // alarm input and the release input.
        fireAlarm = new FireAlarm();
        if (Config.FIRE_ALARM_INPUT != -1)
        {
            FileLogger.info("Monitor Fire Alarm - INPUT " + Config.FIRE_ALARM_INPUT);
            m_stateMonitor.addStateListener(fireAlarm, IOStateMonitor.INPUT, Config.FIRE_ALARM_INPUT);
        }

        if (Config.FIRE_ALARM_RELEASE_INPUT != -1)
        {
            FileLogger.info("Monitor Fire Alarm Release - INPUT " + Config.FIRE_ALARM_RELEASE_INPUT);
            m_stateMonitor.addStateListener(fireAlarm, IOStateMonitor.INPUT, Config.FIRE_ALARM_RELEASE_INPUT);
        }

        // Every input from 1 to the unit's input count, and outputs 1 to 16, are routed to
        // cinemaio. Channel numbers here are 1-based.
        for (int i = 1; i <= UnitConfig.getInputCount(); i++)
        {
            m_stateMonitor.addStateListener(this.cinemaio, IOStateMonitor.INPUT, i);

        }

        for (int i = 1; i <= 16; i++)
        {
            m_stateMonitor.addStateListener(this.cinemaio, IOStateMonitor.OUTPUT, i);
        }

        FileLogger.info("Start the IO Monitor");
        // Started only after all listeners are registered, so no state change is missed by a late
        // listener.
        m_stateMonitor.start();

        // Make sure IO Log is enabled
        FileLogger.info("Ensure IO Logging Enabled");
        JANOS.setRegistryString("IO/Log", "enabled");

        // The trap value carries the reboot count. The task below sends a clear message on the
        // same OID after 30 × 60 × 1000 = 1,800,000 ms.
        this.sendTrap(REBOOT_TRAP_OID, "DCAS Reboot - Count = " + rebootCount);

        TimerTask rebootTrapTask = new TimerTask()
        {
            @Override
            public void run()
            {
                CinemaMain.this.sendTrap(REBOOT_TRAP_OID, "DCAS Reboot Clear");
            }
        };
        TIMER.schedule(rebootTrapTask, 30L * 60L * 1000L);

        // Seeds the reboot-count OID right away, without waiting for the full status push further
        // down.
        this.setSnmpOidValue(REBOOT_COUNT_OID, String.valueOf(rebootCount), Config.COMMUNITY_NAME);

        try
        {
            // Listeners are added to the pump in this order. appListener dispatches the named
            // commands to their handlers, and the same macro-execute handler is later subscribed
            // to a registry key.
            MessagePumpEngine.addListener(new RideThroughPowerMonitor());
            ProtocolCommandMonitor = new ProtocolCommandMonitor();
            MessagePumpEngine.addListener(ProtocolCommandMonitor);
            MessagePumpAppHandler appListener = new MessagePumpAppHandler(AssemblyInfo.APP_ID)
                .addCommandListener("releasenotes.list", new ReleaseNotesListEventHandler())
                .addCommandListener("macro.list", new MacroListEventHandler())
                .addCommandListener("macro.execute", this._macroExecuteEventHandler)
                .addCommandListener("device.test", new DeviceTestEventHandler())
                .addCommandListener("summary.get",  new SummaryEventHandler());
            MessagePumpEngine.addListener(appListener);
            FileLogger.info("Connected to Inter-Process Server");
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(0x0, "Error connecting to InterProcess Server", ex);
        }

        // Each client starts only if its object exists. The cinema-server client stays null when
        // it reported "not enabled".
        if (clientComm != null)
            clientComm.start();
        if (cinemaServerClientComm != null)
            cinemaServerClientComm.start();

        try
        {
            FileLogger.info("Register InterProcess Macro Command");
            // Every local hook points at the same monitor. If that monitor is null, the first call
            // throws, and the remaining hooks and the status push below are skipped and logged.
            ProtocolCommandMonitor.setLocalHook("macro", ProtocolCommandMonitor);

            FileLogger.info("Register InterProcess Get OID Values Command");
            ProtocolCommandMonitor.setLocalHook("getOIDValues", ProtocolCommandMonitor);

            FileLogger.info("Register InterProcess Macro List Command");
            ProtocolCommandMonitor.setLocalHook("macro_list", ProtocolCommandMonitor);

            ProtocolCommandMonitor.setLocalHook("app_registration", ProtocolCommandMonitor);
            // Publishes the reboot count together with the fire alarm, movie and preshow-lamp
            // states, each as 1 or 0.
            getSnmpOidValues();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(0x0, "Error registering InterProcess Commands", ex);
        }

        // Panel setup runs only when at least one panel was found.
        if (_frontPanel.getPanels().length > 0)
        {
            FileLogger.info("Monitor Control Panels");
            try
            {
                _frontPanel.resetPanels();
                _frontPanel.addListener(this);
                // Default volume and brightness are applied after resetPanels, so the reset does
                // not undo them.
                this.setPanelConfig();

                // Poll more often if we have devices to activate
                _frontPanel.monitorSwitches((_panelTriggerMask != 0) ? 1000 : 10000);
            }
            catch(Exception ex)
            {
                ExceptionHandler.logException(0x0, "Error configuring User Control Panels", ex);
            }
        }

        // Create default values for the logic rules
        RegistryUtils.getRegistryKey("AppData/Cinema/Logic/LogicRule1", "none");
        RegistryUtils.getRegistryKey("AppData/Cinema/Logic/LogicRule2", "none");
        RegistryUtils.getRegistryKey("AppData/Cinema/Logic/LogicRule3", "none");

        FileLogger.info("Get Logic Rules");
        // Each logic key holds a cause, a logic string and an optional action; entries with fewer
        // than two parts are skipped. Causes are matched ignoring case: "oniochange",
        // "onpreshowclient(x)", "oncinemaserver(x)" and "onmacro(x)". Any other cause is ignored.
        String[] logicKeys = JANOS.getRegistryList("AppData/Cinema/Logic");
        for (int i = 0, end = logicKeys.length; i < end; i++)
        {
            if (logicKeys[i] != null)
            {
                String[] logicParts = JANOS.getRegistryKey("AppData/Cinema/Logic/" + logicKeys[i]);
                if (logicParts.length >= 2)
                {
                    String cause = logicParts[0];
                    String logicString = logicParts[1];
                    String action = "";
                    if (logicParts.length >= 3)
                        action = logicParts[2];

                    Logic logic = new Logic(logicString, action);
                    if (cause.equalsIgnoreCase("oniochange"))
                    {
                        cinemaio.addLogic(logic);
                    }
                    else if (cause.toLowerCase().startsWith("onpreshowclient("))
                    {
                        // Sixteen is the length of "onpreshowclient(". Dropping that prefix and
                        // the closing character turns "onPreshowClient(start)" into "start", with
                        // its case kept. If the client is null, the rule is dropped.
                        cause = cause.substring(16, cause.length() - 1);
                        if (clientComm != null)
                            clientComm.addLogic(cause, logic);
                    }
                    else if (cause.toLowerCase().startsWith("oncinemaserver("))
                    {
                        // Fifteen is the length of "oncinemaserver(". The name keeps its case and
                        // is dropped when the server client is null.
                        cause = cause.substring(15, cause.length() - 1);
                        if (cinemaServerClientComm != null)
                            cinemaServerClientComm.addLogic(cause, logic);
                    }
                    else if (cause.toLowerCase().startsWith("onmacro("))
                    {
                        // Eight is the length of "onmacro(". The macro name is lowercased, so
                        // "onMacro(Intro)" binds to "intro".
                        cause = cause.substring(8, cause.length() - 1);
                        cause = cause.toLowerCase();
                        Macro.addLogic(cause, logic);
                    }
                }
            }
        }

        // "none" (any case) means no boot macro. The log line is written only when runMacro
        // reports success.
        String macroOnBoot = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/OnBoot", "none");
        if (!macroOnBoot.equalsIgnoreCase("none"))
        {
            if (MacroFile.runMacro(null, macroOnBoot).getResult())
                FileLogger.info("Executed OnBoot Macro - " + macroOnBoot);
        }

        // The task goes through INSTANCE rather than this. It first runs after 10 s and then every
        // 10 s, and checkFiles itself limits how often real work happens.
        TimerTask fileMonitorTask = new TimerTask() {
            @Override
            public void run()
            {
                CinemaMain.INSTANCE.checkFiles();
            }
        };
        TIMER.schedule(fileMonitorTask, 10000, 10000);

        // Each subscription sends changes under a key prefix to its listener. This class handles
        // Panel, ControlPanel and $RunMacro. clientComm is subscribed even when its constructor
        // failed and left it null.
        RegistryMonitor registryMonitor = new RegistryMonitor();
        MessagePumpEngine.addListener(registryMonitor);
        registryMonitor.subscribeToKey("AppData/Cinema/Triggers/", _config);
        registryMonitor.subscribeToKey("AppData/Cinema/Schedule/", _config);
        registryMonitor.subscribeToKey("AppData/Cinema/Panel/", this);
        registryMonitor.subscribeToKey("Device/ControlPanel/", this);
        registryMonitor.subscribeToKey("AppData/Cinema/Client/Timers/", clientComm);
        registryMonitor.subscribeToKey("AppData/Cinema/$RunMacro", this);
        registryMonitor.subscribeToKey("AppData/Cinema/Commands", this._macroExecuteEventHandler);

        // The web and UDP servers start last, so incoming requests find devices, macros and
        // handlers already set up.
        initWebServer();
        this.setUpUdpServer();

        FileLogger.info("Application Loaded");
        // The status LED pulse signals that loading has finished.
        JANOS.pulseStatusLED(100, 100, 25);

        // This call never returns: the thread that ran init becomes the console-polling thread.
        waitForUserInput();
    }

    /**
     * A port of -1 turns the UDP server off. Each datagram is decoded with the platform default
     * charset, logged to its own log file and handed to UdpClientHandler.execute. An IOException
     * is logged for that packet only, and the server keeps listening. Any setup failure is logged
     * and startup continues.
     */
    private void setUpUdpServer()
    {
        try
        {
            int udpServerPortNumber = Config.getUdpServerPortNumber();
            if (-1 != udpServerPortNumber)
            {
                UdpServer udpServer = new UdpServer("Cinema-UdpServer", udpServerPortNumber);
                udpServer.start();
                AppLog.info("started udp server on port " + udpServerPortNumber);

                final Logger udpServerLog = FileLog.getHalfBackupLog(String.format("%s_UdpServer.log", Application.getAppName()));
                udpServer.setListener(new UdpConnectionListener()
                {
                    @Override
                    public void processMessage(UdpServerEvent udpServerEvent)
                    {
                        DatagramPacket packet = udpServerEvent.getPacket();
                        String clientInfo = String.format("%s:%d", packet.getAddress().getHostAddress(), packet.getPort()); 
                        try
                        {
                            byte[] data = packet.getData();
                            // getLength bounds the text, because getData returns the whole receive
                            // buffer, which can still hold bytes from an earlier, longer packet.
                            String message = new String(data, 0, packet.getLength());
                            udpServerLog.info(String.format("%s sent %s", clientInfo, message));
                            UdpClientHandler.execute(message);
                        }
                        catch(IOException ex)
                        {
                            udpServerLog.error(String.format("error setting up udp command client for %s", clientInfo), ex);
                        }
                    }
                });
            }
            else
            {
                AppLog.info("udp server not configured to be in use");
            }
        }
        catch(Exception ex)
        {
            AppLog.error("error setting up udp server", ex);
        }
    }

    /**
     * available() is checked first, so the loop never blocks on the console. One character is read
     * at most once per second and dispatched to onUserInput; characters that match no command,
     * such as newlines, fall to the default case.
     */
    public void waitForUserInput()
    {
        Thread.currentThread().setName("Wait for user input");
        while (true)
        {
            try
            {
                if (System.in != null && System.in.available() > 0)
                {
                    int c = System.in.read();
                    onUserInput(c);
                }
            }
            catch(IOException ex)
            {
                ex.printStackTrace(System.out);
            }

            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }

    public void onUserInput(int c)
    {
        // A new reader is made on each call to read the rest of the line as the command's argument
        // after the one-character command.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        switch (c)
        {
            // Input on a 0–10 scale is multiplied by 25: 4 gives 100 and 10 gives 250.
            // Out-of-range numbers are not rejected; 11 gives 275, which wraps to 19 in the byte
            // cast. Non-numeric text lands in the catch.
            case 'v':   // adjust control panel volume
            {
                System.out.print("Enter Control Panel Volume level (0 - 10)");
                try
                {
                    String volumeString = in.readLine();
                    int volume = Integer.parseInt(volumeString);
                    _frontPanel.setVolume((byte)(volume * 25));
                }
                catch(Exception ex)
                {
                    System.out.println("Invalid Volume Level");
                }
                break;
            }

            // Uses the same 0–10 × 25 scaling and byte wrap as the volume command.
            case 'b':   // adjust control panel brightness
            {
                System.out.print("Enter Control Panel LED Brightness (0 - 10)");
                try
                {
                    String brightnessString = in.readLine();
                    int brightness = Integer.parseInt(brightnessString);
                    _frontPanel.setLedBrightness((byte)(brightness * 25));
                }
                catch(Exception ex)
                {
                    System.out.println("Invalid Volume Level");
                }
                break;
            }

            case 'm':
            {
                try
                {
                    System.out.print("Enter Macro Name or Number: ");
                    String macroName = in.readLine();
                    // Runs a macro typed by name or number. The shared MacroFile is passed as the
                    // first argument here, while the registry and boot paths pass null.
                    MacroFile.runMacro(MacroFile, macroName);
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
                break;
            }

            case 'r':
            {
                try
                {
                    // Resets the panels. Volume and brightness defaults are not reapplied here,
                    // unlike the init path.
                    _frontPanel.resetPanels();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            }

            case 'x':
                // Ends the JVM immediately with status 0; timers, servers and monitors stop with
                // it.
                System.exit(0);
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds the mask from zero on each call, so clearing a trigger also clears its bit. It runs
     * at startup and on any change under AppData/Cinema/Panel/. The "none" test here is
     * case-sensitive: "None" sets the bit, yet switchesPressed compares ignoring case and runs
     * nothing for it.
     */
    public void getPanelTriggerConfig()
    {
        FileLogger.info("Getting Front Panel Configuration");
        _panelTriggerMask = 0;

        for (int i = 0; i < _panelTrigger.length; i++) // 12 switches on each of two panels
        {
            _panelTrigger[i] = RegistryUtils.getRegistryKey("AppData/Cinema/Panel/Trigger" + (i + 1), "none");
            if (!_panelTrigger[i].equals("none"))
                _panelTriggerMask |= (1 << i);
        }
    }

    /**
     * When working files match, the first one listed wins: other-named backups are deleted and
     * that file is copied to flash. When none match and restore is true, the first backup is
     * copied back into FILE_LOCATION and returned. Otherwise the result is null. File.list gives
     * no ordering, so with several matches the pick is arbitrary.
     */
    private File doFlashBackup(String prefix, String suffix, boolean restore)
    {
        File[] files = findFiles(Config.FILE_LOCATION, prefix, suffix);
        if (files == null || files.length == 0)
        {
            if (restore)
            {
                File[] backedUpFiles = findFiles(FLASH_BACKUPS, prefix, suffix);
                if (backedUpFiles != null && backedUpFiles.length > 0)
                {
                    FileLogger.info("Restore " + backedUpFiles[0].getAbsolutePath());
                    // The restored copy keeps the backup's file name, so the next backup step
                    // finds and overwrites that same flash file.
                    copyfile(backedUpFiles[0].getAbsolutePath(), Config.FILE_LOCATION + "/" + backedUpFiles[0].getName());
                    files = new File[]{ new File(Config.FILE_LOCATION + "/" + backedUpFiles[0].getName()) };
                }
                backedUpFiles = null;
            }
        }
        else
        {
            System.out.println("Found " + files.length + " " + prefix + " file(s)");
            for (int i = 0; i < files.length; i++)
            {
                System.out.println("  Found " + files[i]);
            }

            File[] backedUpFiles = findFiles(FLASH_BACKUPS, prefix, suffix);
            if (backedUpFiles != null && backedUpFiles.length > 0)
            {
                System.out.println("Found " + backedUpFiles.length + " file(s)");
                for (int i = 0; i < backedUpFiles.length; i++)
                {
                    // The backup with files[0]'s name is kept, because it is about to be
                    // overwritten. Every other backup is deleted, leaving one flash copy per
                    // prefix.
                    if (!files[0].getName().equals(backedUpFiles[i].getName()))
                    {
                        backedUpFiles[i].delete();
                    }
                }
            }

            System.out.println("Copy " + files[0] + " to " + FLASH_BACKUPS + " and use it");
            FileLogger.info("Backup " + files[0].getAbsolutePath());
            copyfile(files[0].getAbsolutePath(), FLASH_BACKUPS + "/" + files[0].getName());
            backedUpFiles = null;
        }

        if (files != null && files.length > 0)
            return files[0];
        else
            return null;
    }

    /**
     * Prefix and suffix matching is case-sensitive, and directories are excluded. The result is
     * null when the path is not a readable directory, and an empty array when nothing matches. The
     * directory test prepends "/" to the path, so a relative path such as the flash backup
     * directory is checked as if rooted at the filesystem root.
     */
    private File[] findFiles(String path, final String prefix, final String suffix)
    {
        File dir = new File(path);

        FilenameFilter fileFilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.startsWith(prefix) && name.endsWith(suffix))
                {
                    File file = new File("/" + dir.getPath() + "/" + name);
                    return !file.isDirectory();
                }

                return false;
            }
        };

        String[] fileNames = dir.list(fileFilter);
        if (fileNames != null)
        {
            File[] files = new File[fileNames.length];
            for (int i = 0; i < fileNames.length; i++)
            {
                files[i] = new File(path + "/" + fileNames[i]);
            }

            return files;
        }

        return null;
    }

    /**
     * Copies in 1 KB chunks and overwrites any existing destination. Errors are logged rather than
     * thrown, so callers carry on as though the copy succeeded.
     */
    private static void copyfile(String srFile, String dtFile)
    {
        try
        {
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            InputStream in = new FileInputStream(f1);
            OutputStream out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            buf = null;
        }
        catch(FileNotFoundException ex)
        {
            ExceptionHandler.logException(0x0, ex.getMessage() + " in the specified directory.", ex);
        }
        catch(IOException ex)
        {
            ExceptionHandler.logException(0x0, "Error copying " + srFile + " to " + dtFile, ex);
        }
    }

    /**
     * Disconnects every current device, then builds a fresh collection starting with three
     * built-ins; the client entries may be null. Rows before the first cell "Device Name" are
     * skipped. After that, each row is read as name, type, host, port, baud, data bits, parity,
     * stop bits, termination string, user and password. A failing row is logged and skipped.
     */
    private void loadDevices() throws FileNotFoundException, IOException
    {
        String line;

        if (null != theatreDevices)
        {
            Enumeration devices = theatreDevices.keys();
            while (devices.hasMoreElements())
            {
                String deviceName = (String)devices.nextElement();
                ((TheatreDevice)theatreDevices.get(deviceName)).disconnect();
            }
        }
        theatreDevices = new DeviceCollection();
        theatreDevices.add("cinema_manager", XChangeDevice.getInstance());
        theatreDevices.add("preshow_client", clientComm);
        theatreDevices.add("cinema_server_client", cinemaServerClientComm);

        if (DEVICES_FILE == null)
            return;

        FileLogger.info("Loading Devices File " + DEVICES_FILE);

        // Cleared until the file has been read to the end. If loading stops early, checkFiles
        // falls back to searching for a devices file again.
        _deviceFile = null;

        final int START = 0;
        final int DEVICES = 1;

        BufferedReader br = new BufferedReader(new FileReader(new File(DEVICES_FILE)));


        int column = 0;
        int state = START;
        int deviceColumn = 0;
        while ((line = br.readLine()) != null)
        {
            try
            {
                System.out.println(line);

                column = 0;

                // Tokenize the line
                StringTokenizer st = new StringTokenizer(line, ",", true);
                if (!st.hasMoreTokens())
                    continue;

                String s;
                try
                {
                    s = getNextToken(st);
                }
                catch(NoSuchElementException ex)
                {
                    ExceptionHandler.logException(0xB, "Error loading devices file", ex);
                    return;
                }

                // A row with an empty first cell is skipped, both before and after the header.
                if (null == s)
                    continue;

                if (state != DEVICES)
                {
                    System.out.println("s = " + s);
                    // The header must match exactly after trimming; "device name" would not switch
                    // parsing on.
                    if (s.equals("Device Name"))
                        state = DEVICES;

                    continue;
                }

                if (state != DEVICES)
                    continue;

                // Initialize the device
                String deviceName = s.toLowerCase();
                System.out.println("deviceName = " + deviceName);

                // Get the Device Type
                String deviceType;
                try
                {
                    deviceType = getNextToken(st);
                }
                catch(NoSuchElementException ex)
                {
                    throw new Exception("Error getting the device type for " + deviceName);
                }

                // The next token should be the host IP
                String hostAddress;
                try
                {
                    hostAddress = getNextToken(st);
                }
                catch(NoSuchElementException ex)
                {
                    throw new Exception("Error getting the host address for " + deviceName);
                }

                // The next token should be the device port
                String devicePort;
                try
                {
                    devicePort = getNextToken(st);
                }
                catch(NoSuchElementException ex)
                {
                    throw new Exception("Error getting the device port for " + deviceName);
                }

                // Create the device off the deviceType and devicePort
                TheatreDevice device = DeviceFactory.getDevice(deviceName, deviceType, devicePort);
                System.out.println("device = " + device);
                // DeviceFactory gives null for a type it does not handle, and that row is skipped.
                if (device == null)
                    continue;

                FileLogger.info(String.format("device: %s - %s", deviceName, device.getClass().getName()));

                // The device is added before its settings are applied. If a later cell fails to
                // parse, the device stays registered with the settings applied so far.
                theatreDevices.add(deviceName, device);

                device.setHost(hostAddress);
                if (devicePort != null) device.setPort(devicePort); // an empty cell keeps the device's default port

                try
                {
                    // Baud Rate
                    try
                    {
                        String baud = getNextToken(st);
                        // Integer.valueOf throws NumberFormatException on non-numeric text. The
                        // outer catch logs it, and the remaining serial and credential cells of
                        // the row are not applied.
                        if (null != baud)
                            device.setBaud(Integer.valueOf(baud));
                    }
                    catch(NoSuchElementException ex)
                    {
                        throw new Exception("Error getting the baud rate for " + deviceName);
                    }

                    // Data Bits
                    String dataBits = getNextToken(st);
                    if (dataBits != null)
                        device.setDataBits(Integer.valueOf(dataBits));

                    // Parity
                    String parity = getNextToken(st);
                    if (parity != null)
                        device.setParity(parity);

                    // Stop Bits
                    String stopBits = getNextToken(st);
                    if (stopBits != null)
                        device.setStopBits(Double.valueOf(stopBits));

                    // Termination String
                    String terminationString = getNextToken(st);
                    if (terminationString != null)
                        device.setTerminationString(terminationString);

                    // User Name
                    String user = getNextToken(st);
                    if (user != null)
                        device.setUserName(user);

                    // Password
                    String pass = getNextToken(st);
                    if (pass != null)
                        device.setPassword(pass);
                }
                catch(NoSuchElementException ex)
                {
                    ExceptionHandler.logException(0xD, "Error loading devices file", ex);
                    return;
                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                FileLogger.error(ex);
                // Continue on, just skip this device
            }
        }

        br.close();

        FileLogger.info("Devices File Loaded");

        // The modification time is stored only after a complete read. checkFiles compares against
        // it to spot edits.
        _lastDeviceFileModification = (new File(DEVICES_FILE)).lastModified();
        _deviceFile = DEVICES_FILE;
    }

    /**
     * Returns the trimmed cell and consumes the comma after it. A leading comma means an empty
     * cell and gives null. For "a,,b": the first call returns "a" and eats a comma, the second
     * sees "," and returns null, and the third returns "b". At end of line it returns null.
     */
    private String getNextToken(StringTokenizer st)
    {
        if (!st.hasMoreTokens())
            return null;

        String s = st.nextToken();
        if (s.equals(","))
            return null;

        System.out.println("s = " + s);
        if (st.hasMoreTokens())
            st.nextToken(); // skip the comma

        return s.trim();
    }

    /**
     * Wraps the text in an "update-oids" JSON object with type "string" and posts it on the pump
     * as message type 3001. The receiver of that type is not part of this class.
     */
    public void sendTrap(String oid, String trapMsg)
    {
        Json trapJson = new Json();

        trapJson.put("command", "update-oids");
        trapJson.put("oid", oid);
        trapJson.put("type", "string");
        trapJson.put("value", trapMsg);

        System.out.println("send trap: " + trapJson.toString());
        SystemMsg msg = new SystemMsg();
        msg.type = 3001;
        msg.msg = trapJson.toString().getBytes();
        MessagePumpEngine.postMessage(msg);

    }

    /**
     * Builds a one-element "oids" array inside an "update-oids" command with type "string" and
     * posts it as message type 3000. communityName is not copied into the JSON.
     */
    public void setSnmpOidValue(String oid, String value, String communityName)
    {
        Vector<Json> snmpJsonList = new Vector<Json>();
        Json oidJson = new Json();
        oidJson.put("oid", oid);
        oidJson.put("type", "string");
        oidJson.put("value", value);

        snmpJsonList.addElement(oidJson);

        Json snmpUpdateJson = new Json();
        snmpUpdateJson.put("command", "update-oids");
        Json[] jsonArray = new Json[snmpJsonList.size()];
        snmpJsonList.copyInto(jsonArray);
        snmpUpdateJson.put("oids", jsonArray);
        System.out.println("snmpUpdateJson: " + snmpUpdateJson);
        SystemMsg msg = new SystemMsg();
        msg.type = 3000;
        msg.msg = snmpUpdateJson.toString().getBytes();
        MessagePumpEngine.postMessage(msg);
    }

    /**
     * Integer overload with the same shape. Calls passing literal 1 or 0 pick this version, so the
     * JSON type is "integer".
     */
    public void setSnmpOidValue(String oid, int value, String communityName)
    {
        Vector<Json> snmpJsonList = new Vector<Json>();
        Json oidJson = new Json();
        oidJson.put("oid", oid);
        oidJson.put("type", "integer");
        oidJson.put("value", value);
        snmpJsonList.addElement(oidJson);
        Json snmpUpdateJson = new Json();
        snmpUpdateJson.put("command", "update-oids");
        Json[] jsonArray = new Json[snmpJsonList.size()];
        snmpJsonList.copyInto(jsonArray);
        snmpUpdateJson.put("oids", jsonArray);
        System.out.println("snmpUpdateJson: " + snmpUpdateJson);
        SystemMsg msg = new SystemMsg();
        msg.type = 3000;
        msg.msg = snmpUpdateJson.toString().getBytes();
        MessagePumpEngine.postMessage(msg);
    }

    /**
     * Pushes the reboot count and three status flags. Any status value other than 1 is published
     * as 0. It reads fireAlarm, so it must not run before init has created it.
     */
    public void getSnmpOidValues()
    {
        this.setSnmpOidValue(REBOOT_COUNT_OID, String.valueOf(rebootCount), Config.COMMUNITY_NAME);
        if (fireAlarm.getFireAlarmStatus() == 1)
            this.setSnmpOidValue(FIRE_ALARM_STATUS_OID, 1, Config.COMMUNITY_NAME);
        else
            this.setSnmpOidValue(FIRE_ALARM_STATUS_OID, 0, Config.COMMUNITY_NAME);

        if (CinemaIO.getMovieStatus() == 1)
            this.setSnmpOidValue(MOVIE_STATUS_OID, 1, Config.COMMUNITY_NAME);
        else
            this.setSnmpOidValue(MOVIE_STATUS_OID, 0, Config.COMMUNITY_NAME);

        if (CinemaIO.getPreshowLamp() == 1)
            this.setSnmpOidValue(PRESHOW_LAMP_STATUS_OID, 1, Config.COMMUNITY_NAME);
        else
            this.setSnmpOidValue(PRESHOW_LAMP_STATUS_OID, 0, Config.COMMUNITY_NAME);
    }

    @Override
    public void messageSendRequest(MessageEvent e)
    {
        // Repeater messages are only printed to the console.
        System.out.println(e.getMessage());
    }

    /**
     * Walks the mask from bit 0 upward, and bit i runs _panelTrigger[i]. A mask of 0b1010 = 10
     * runs Trigger2 and Trigger4 and collects "2 4 ". The loop stops when no bits remain or after
     * 24 entries, so higher bits are ignored. It always returns true.
     */
    @Override
    public boolean switchesPressed(Object source, int channelMask)
    {
        FrontPanel panel = (FrontPanel)source;

        int remainingChannels = channelMask;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; (i < _panelTrigger.length & remainingChannels != 0); i++)
        {
            if ((remainingChannels & 1) == 1)
            {
                if (!_panelTrigger[i].equalsIgnoreCase("none"))
                    MacroFile.runMacro(MacroFile, _panelTrigger[i]);

                sb.append(i + 1);
                sb.append(' ');
            }
            remainingChannels >>= 1;
        }

        return true;
    }

    /**
     * Reports every single press as handled without acting on it; macros run only through
     * switchesPressed.
     */
    @Override
    public boolean switchPressed(Object source, int channel, int count)
    {
        FrontPanel panel = (FrontPanel)source;

        // Single switch presses are not acted on

        return true;
    }

    /**
     * Registry values are percentages clamped to 0–100, then scaled by 2.5: 100 gives 250, 40
     * gives 100, and 33 gives 82.5, which the cast cuts to 82. Each setting has its own try block,
     * so a failing volume does not stop brightness.
     */
    private void setPanelConfig()
    {
        try
        {
            int volume = RegistryUtils.getRegistryKey("Device/ControlPanel/DefaultVolume", 100);
            volume = Math.max(0, volume);
            volume = Math.min(100, volume);
            _frontPanel.setVolume((byte)(volume * 2.5));
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(0x0, "Error setting default panel volume", ex);
        }

        try
        {
            int brightness = RegistryUtils.getRegistryKey("Device/ControlPanel/LEDBrightness", 100);
            brightness = Math.max(0, brightness);
            brightness = Math.min(100, brightness);
            _frontPanel.setLedBrightness((byte)(brightness * 2.5));
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(0x0, "Error setting default panel brightness", ex);
        }
    }

    @Override
    public void registryModified(String key)
    {
        System.out.println("Registry Modified: " + key);
        // The Panel and ControlPanel prefixes are matched ignoring case. The $RunMacro suffix test
        // is case-sensitive.
        if (key.toLowerCase().startsWith("appdata/cinema/panel/"))
        {
            getPanelTriggerConfig();
        }
        else if (key.toLowerCase().startsWith("device/controlpanel/"))
        {
            setPanelConfig();
        }
        else if (key.endsWith("$RunMacro"))
        {
            // The key is cleared before the macro runs, so writing the same name again fires
            // again. The change event caused by clearing it reads back "" and is ignored.
            String macroName = JANOS.getRegistryString(key, "");
            if (!"".equals(macroName))
            {
                JANOS.setRegistryString(key, "");
                System.out.println("registry update run macro: " + macroName);
                MacroFile.runMacro(null, macroName);
            }
        }
    }

    /**
     * Path of the devices file that loaded fully; null makes checkFiles search for one instead of
     * watching.
     */
    private String _deviceFile = null;
    private long _lastDeviceFileModification;
    /**
     * Uptime at the start of a check, set back to 0 when the check finishes. Because the guard
     * measures from 0 when idle, checks are skipped during the first 90 s of uptime. If a check
     * throws partway, the stored value blocks checks for 90 s.
     */
    private long _fileCheckLock = 0;

    public void checkFiles()
    {
        if ((JANOS.uptimeMillis() - _fileCheckLock) < 90000)
            return;

        _fileCheckLock = JANOS.uptimeMillis();
        if (_deviceFile != null)
        {
            long lastModified = (new File(_deviceFile)).lastModified();
            // Any difference in modification time triggers a reload, including a clock step
            // backwards. The new time is stored first, so a reload that fails is not retried for
            // the same stamp.
            if (lastModified != _lastDeviceFileModification)
            {
                _lastDeviceFileModification = lastModified;
                try
                {
                    // File.lastModified returns 0 for a missing file. The search then looks for
                    // devices or ipprofile CSVs with restore off, so flash copies are not brought
                    // back here. If none are found, the old devices stay loaded.
                    if (lastModified == 0)
                    {
                        DEVICES_FILE = null;

                        try
                        {
                            // Try to back up and use the devices file. If not then try to back up the ipprofile.csv
                            File deviceFile = doFlashBackup("devices", ".csv", false);
                            if (deviceFile != null)
                            {
                                File[] backedUpDeviceFiles = findFiles(FLASH_BACKUPS, "ipprofile", ".csv");
                                if (backedUpDeviceFiles != null && backedUpDeviceFiles.length > 0)
                                {
                                    for (int i = 0; i < backedUpDeviceFiles.length; i++)
                                    {
                                        backedUpDeviceFiles[i].delete();
                                    }
                                }
                            }
                            else
                            {
                                deviceFile = doFlashBackup("ipprofile", ".csv", false);
                            }

                            if (deviceFile != null)
                            {
                                DEVICES_FILE = deviceFile.getAbsolutePath();
                                this.loadDevices();
                                JANOS.pulseStatusLED(100, 100, 10);
                            }
                        }
                        catch(FileNotFoundException ex)
                        {
                            FileLogger.error("Devices File not found", ex);
                        }
                        catch(IOException ex)
                        {
                            ExceptionHandler.logException(0x1, "Error reading devices file", ex);
                        }
                    }
                    else
                    {
                        // For an in-place edit, the flash copy is refreshed first and then the
                        // same path is reloaded.
                        doFlashBackup("devices", ".csv", false);
                        this.loadDevices();
                        JANOS.pulseStatusLED(100, 100, 10);
                    }
                }
                catch(FileNotFoundException ex)
                {
                    ExceptionHandler.logException(0x2, "Error reading devices file", ex);
                }
                catch(IOException ex)
                {
                    ExceptionHandler.logException(0x3, "Error reading devices file", ex);
                }
            }
        }
        else
        {
            // Try to back up and use the devices file. If not then try to back up the ipprofile.csv
            try
            {
                // No devices file has loaded yet, so each check looks for a devices or ipprofile
                // CSV to appear. Flash copies are not restored on this path.
                File deviceFile = doFlashBackup("devices", ".csv", false);
                if (deviceFile != null)
                {
                    File[] backedUpDeviceFiles = findFiles(FLASH_BACKUPS, "ipprofile", ".csv");
                    if (backedUpDeviceFiles != null && backedUpDeviceFiles.length > 0)
                    {
                        for (int i = 0; i < backedUpDeviceFiles.length; i++)
                        {
                            backedUpDeviceFiles[i].delete();
                        }
                    }
                }
                else
                {
                    deviceFile = doFlashBackup("ipprofile", ".csv", false);
                }

                if (deviceFile != null)
                {
                    DEVICES_FILE = deviceFile.getAbsolutePath();
                    this.loadDevices();
                    JANOS.pulseStatusLED(100, 100, 10);
                }
            }
            catch(FileNotFoundException ex)
            {
                ExceptionHandler.logException(0x4, "Error reading devices file", ex);
            }
            catch(IOException ex)
            {
                ExceptionHandler.logException(0x5, "Error reading devices file", ex);
            }
        }

        // The macro file follows the same pattern, using MacroFile's own path and stored
        // modification time instead of fields of this class.
        if (this.MacroFile.getMacroFile() != null)
        {
            long lastModified = (new File(this.MacroFile.getMacroFile())).lastModified();
            if (lastModified != this.MacroFile.getLastModified())
            {
                try
                {
                    if (lastModified == 0)
                    {
                        try
                        {
                            File macroFile = doFlashBackup("macro", ".csv", false);
                            if (macroFile != null)
                            {
                                this.MacroFile.loadMacroFile(macroFile.getAbsolutePath());
                                JANOS.pulseStatusLED(100, 100, 10);
                            }
                        }
                        catch(FileNotFoundException ex)
                        {
                            FileLogger.error("Macro File not found", ex);
                        }
                        catch(IOException ex)
                        {
                            ExceptionHandler.logException(0x1, "Error reading macro file", ex);
                        }
                    }
                    else
                    {
                        doFlashBackup("macro", ".csv", false);
                        this.MacroFile.loadMacroFile(this.MacroFile.getMacroFile());
                        JANOS.pulseStatusLED(100, 100, 10);
                    }
                }
                catch(FileNotFoundException ex)
                {
                    ExceptionHandler.logException(0x2, "Error reading macro file", ex);
                }
                catch(IOException ex)
                {
                    ExceptionHandler.logException(0x3, "Error reading macro file", ex);
                }
            }
        }
        else
        {
            try
            {
                File macroFile = doFlashBackup("macro", ".csv", false);
                if (macroFile != null)
                {
                    this.MacroFile.loadMacroFile(macroFile.getAbsolutePath());
                    JANOS.pulseStatusLED(100, 100, 10);
                }
            }
            catch(FileNotFoundException ex)
            {
                ExceptionHandler.logException(0x4, "Error reading macro file", ex);
            }
            catch(IOException ex)
            {
                ExceptionHandler.logException(0x5, "Error reading macro file", ex);
            }
        }

        // Releases the guard so the next timer tick can run a full check.
        _fileCheckLock = 0;
    }


    /**
     * A port of -1 turns the web server off. Otherwise four request paths are mapped to handlers
     * before the server starts listening.
     */
    private void initWebServer()
    {
        int port = Config.getWebServerPort();
        if (-1 != port)
        {
            WebHandlerServer webHandlerServer = new WebHandlerServer();
            webHandlerServer.addWebHandler("/macro", new MacroExecuteWebHandler());
            webHandlerServer.addWebHandler("/getdevice", new GetDeviceWebHandler());
            webHandlerServer.addWebHandler("/getstatus", new GetStatusWebHandler());
            webHandlerServer.addWebHandler("/getall", new GetAllWebHandler());

            webHandlerServer.start(port);
        }
    }
}
