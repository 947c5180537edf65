/*
 * Links this unit to a remote manager over the XChange connection. It announces the unit on
 * connect, answers requests for the macro list, runs macros and IO commands on request, and
 * publishes status changes. A single lazily created instance registers itself as the connection's
 * listener and holds a table of key/value statuses. As a device, its named commands either store
 * and publish a status or control an intermission countdown. The countdown runs on one daemon
 * thread that polls a shared expiry time, so extend and shorten only move that time. When the
 * countdown ends, the thread runs a resume macro with this object as its listener.
 */
package com.dallelor.cinema.devices;

import com.lanlarex.janoslib.messagepump.MessagePumpEngine;
import com.dallelor.cinema.AssemblyInfo;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Config;
import com.dallelor.cinema.macro.InternalIOAction;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroExecuter;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.cinema.messaging.EventManagerStatusUpdateSystemMessage;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;
import com.dallelor.xchange.XChangeConnection;
import com.dallelor.xchange.XChangeListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Json;
import java.util.Vector;

public class XChangeDevice extends TheatreDevice implements XChangeListener, MacroRequestListener {

    private static XChangeDevice _instance;
    /**
     * Holds statuses set by "send key=value" commands, keyed by the text before '='. Hashtable
     * synchronizes its own operations.
     */
    private final Hashtable<String, String> _statuses;
    /**
     * The countdown thread while an intermission runs. It is null otherwise, and startIntermission
     * creates a new thread only when it is null.
     */
    private Thread _intermissionTimer;

    private XChangeDevice() {
        super("XChangeClient");
        _statuses = new Hashtable<String, String>();
        
        super.setHost("0.0.0.0");
    }

    public static XChangeDevice getInstance() {
        // No lock guards this. The first call creates the instance, points the shared XChange
        // connection at the registry host (default "none") and registers the instance as its
        // listener.
        if (_instance == null) {
            System.out.println("xchange device");
            _instance = new XChangeDevice();
            
            final String xchangeHost = RegistryUtils.getRegistryKey("AppData/Cinema/CinemaManagerHost", "none");
            
            XChangeConnection.getInstance().setHost(xchangeHost);
            XChangeConnection.getInstance().addListener(_instance);
            
        }
        return _instance;
    }

    public Hashtable<String, String> getStatuses() {
        // Returns the live table rather than a copy, so callers see later updates.
        return _statuses;
    }

    @Override
    public void clientConnected() throws Exception {
        try {
            String hostname = JANOS.getRegistryString("IpConfig/Hostname", "");
            InetAddress inetAddress = InetAddress.getLocalHost();
            String ipAddress = inetAddress.getHostAddress();
            String exeName = "cinema.jar";
            String assemblyVersion = AssemblyInfo.getInstance().getVersion();
            // Connect info is pipe-separated: hostname|ip|cinema.jar|version.
            String connectInfo = hostname + '|' + ipAddress + '|' + exeName + '|'
                            + assemblyVersion;

            // The connect announcement goes first, then the known statuses, then the
            // comma-separated macro names. The announcement and the macro names carry this unit's
            // serial number.
            XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "connect", connectInfo);

            // and send current device statuses
            XChangeConnection.getInstance().sendKnownStatuses(null);
            
            String marcoListString = getMacros();
            XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "macro_names", marcoListString, null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the list of macros to the requester (macro_names).
     *
     * @throws java.io.IOException
     */
    public void sendMacros(String requester) throws IOException {
        // Builds the same comma-separated list as getMacros, but sends it only to the given
        // requester.
        final Vector macroNames = CinemaMain.MacroFile.getMacroNumbers();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < macroNames.size(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            Macro macro = (Macro) macroNames.elementAt(i);
            sb.append(macro.getName());
        }
        XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "macro_names", sb.toString(), requester);
    }

    @Override
    public void clientDisconnected() throws Exception {
    }

    @Override
    public void clientMessageReceived(Json json) throws Exception {
        // Fields are cast to String; command must be present, because the comparisons below call
        // equalsIgnoreCase on it.
        String source = (String) json.get("source");
        String command = (String) json.get("command");
        String value = (String) json.get("value");

        if (command.equalsIgnoreCase("COMMAND_IO")) {
            FileLogger.info("Cinema Manager commanding IO: " + value);
            InternalIOAction.parseCommand(value);
        } else if (command.equalsIgnoreCase("GET_MACROS")) {
            FileLogger.info("Cinema Manager requesting the list of macros");
            String marcoListString = getMacros();
            // The reply is addressed to the message's source.
            XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "macro_names", marcoListString, source);
        } else if (command.equalsIgnoreCase("RUN_MACRO")) {
            FileLogger.info("Cinema Manager requesting macro " + value);
            // Runs the named macro with a null listener, unlike the resume macro, which passes
            // this.
            MacroExecuter.runMacro(null, value);
        }
    }

    public String getMacros() throws IOException {
        // Joins macro names with ", " in the order getMacroNumbers returns them; an empty list
        // gives "".
        final Vector macroNames = CinemaMain.MacroFile.getMacroNumbers();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < macroNames.size(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            Macro macro = (Macro) macroNames.elementAt(i);
            sb.append(macro.getName());
        }
        return sb.toString();
    }

    @Override
    public boolean sendNamedCommand(String param) {
        try {
            System.out.println("Cinema Manager Macro Execute");

            // Only the prefix test is case-insensitive; substrings are taken from the original
            // text.
            String paramLC = param.toLowerCase();
            if (paramLC.startsWith("send")) {
                String data = param.substring(5);
                String cmd = null;

                // Text that convertHexToString turns into a string is used in converted form;
                // otherwise the raw text after "send " (5 characters) is used.
                String convertedToAscii = convertHexToString(data);
                if (convertedToAscii != null) {
                    cmd = convertedToAscii;
                } else {
                    cmd = data;
                }
                FileLogger.info(Config.DEVICES_LOG, name + " Send " + cmd);

                if (cmd == null) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Send aborted: null string");
                    return false;
                } else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + param);

                    // store the "key=value" pair as a status and publish it
                    final int equalPos = cmd.indexOf('=');
                    // For example, "send volume=7", if not converted, gives key "volume" and value
                    // "7". Text without '=' makes indexOf return -1, so substring throws; the
                    // catch below prints it.
                    String key = cmd.substring(0, equalPos);
                    String value = cmd.substring(equalPos + 1);
                    _statuses.put(key, value);

                    update(key, value);
                }   
               
            } else if (paramLC.indexOf("intermission") != -1) {
                if (paramLC.startsWith("start")) {
                    String data = param.substring(19);
                    // "start intermission 5:00; Resume" leaves "5:00; Resume", so time is "5:00",
                    // the resume macro is "Resume", and 300 + 1 = 301 seconds are passed on.
                    String time = data.substring(0, data.indexOf(';')).trim();
                    String resumeMacro = data.substring(data.indexOf(';') + 1).trim();
                    startIntermission(getSecondsFromTimeString(time) + 1, resumeMacro);
                } else if (paramLC.startsWith("extend")) {
                    String data = param.substring(20);
                    // Only the shared expiry moves; the countdown thread sees it on its next poll.
                    // "extend intermission 1:30" adds 90000 ms.
                    _intermissionExpire += (getSecondsFromTimeString(data) * 1000);
                    String intermissionExtended = "Intermission extended by " + getSecondsFromTimeString(data) + " seconds";
                    System.out.println(intermissionExtended);
                    FileLogger.info(intermissionExtended);
                } else if (paramLC.startsWith("shorten")) {
                    String data = param.substring(21);
                    // Shortening past the current uptime ends the countdown at the next poll.
                    _intermissionExpire -= (getSecondsFromTimeString(data) * 1000);
                    String intermissionShortened = "Intermission shortened by " + getSecondsFromTimeString(data) + " seconds";
                    System.out.println(intermissionShortened);
                    FileLogger.info(intermissionShortened);
                } else if (paramLC.startsWith("stop")) {
                    // The interrupt ends the countdown's sleep, and the thread falls through to
                    // its completion steps, so the resume macro still runs. With no countdown
                    // running, the null field throws and is caught below.
                    _intermissionTimer.interrupt();
                    String intermissionStopped = "Intermission stopped";
                    System.out.println(intermissionStopped);
                    FileLogger.info(intermissionStopped);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Every command returns true, including ones that failed and were caught.
        return true;
    }

    @Override
    public void macroResponse(MacroResult macroResult) {
        // Called for the resume macro, which runs with this as its listener; only failures are
        // logged.
        if (!macroResult.getResult()) {
            FileLogger.warn("Unable to Completly Execute Intermission End Macro: " + macroResult.getReason());
        }
    }

    @Override
    public void exceptionThrown(Exception ex) {
        FileLogger.error(ex);
    }

    @Override
    public void macroUpdate(Macro macro, String updateString, boolean running) {
    }

    private int getSecondsFromTimeString(String timeString) {
        int colonPos = timeString.indexOf(':');
        // Parses "m:ss" as minutes * 60 + seconds, so "2:05" gives 125. Text without a colon
        // throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        return (Integer.parseInt(timeString.substring(0, colonPos)) * 60) + Integer.parseInt(timeString.substring(colonPos + 1));
    }
    /**
     * Uptime in milliseconds at which the countdown ends. Command handlers write it and the
     * countdown thread reads it. It is Long.MAX_VALUE until the first start.
     */
    private long _intermissionExpire = Long.MAX_VALUE;
    /**
     * Holds the last remaining-seconds value published, so each 5-second mark is sent once even
     * though the loop polls twice a second.
     */
    private long lastSendSecond = 0L;

    public void startIntermission(int seconds, final String resumeMacro) {
        long secondsRemaining = seconds;
        long minutesRemaining = secondsRemaining / 60L;
        secondsRemaining = secondsRemaining % 60L;
        // Prefixing "0" and keeping the last two characters turns 1 into "01" and 45 into "45", so
        // 301 seconds shows as "5:01".
        String secondsString = "0" + String.valueOf(secondsRemaining);
        String intermissionStarted = "Intermission Started. (" + String.valueOf(minutesRemaining) + ":" + secondsString.substring(secondsString.length() - 2) + ")";
        System.out.println(intermissionStarted);
        FileLogger.info(intermissionStarted);

        // The expiry is set before the thread check. A second start while a countdown runs
        // therefore restarts the time on the existing thread, which keeps its original resume
        // macro.
        _intermissionExpire = JANOS.uptimeMillis() + (seconds * 1000);
        if (_intermissionTimer == null) {
            _intermissionTimer = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        while (JANOS.uptimeMillis() < _intermissionExpire) {
                            // Remaining time is truncated to whole seconds. With 124700 ms left
                            // this gives 124, not a multiple of 5, so nothing is published until
                            // 120.
                            long secondsRemaining = (_intermissionExpire - JANOS.uptimeMillis()) / 1000L;
                            if (lastSendSecond != secondsRemaining && secondsRemaining % 5L == 0L) {
                                lastSendSecond = secondsRemaining;
                                long minutesRemaining = secondsRemaining / 60L;
                                secondsRemaining = secondsRemaining % 60L;
                                String secondsString = "0" + String.valueOf(secondsRemaining);
                                try {
                                    update("status", "Intermission (" + String.valueOf(minutesRemaining) + ":" + secondsString.substring(secondsString.length() - 2) + ")");
                                } catch (Exception ex) {
                                }
                            }
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt from the stop command is only printed; execution continues
                        // to the completion steps.
                        ex.printStackTrace();
                    }
                    FileLogger.info("Intermission Complete");
                    update("status", "Intermission Complete");
                    FileLogger.info("Starting Intermission End Macro: " + resumeMacro);
                    // Runs on this thread once the loop exits, whether by timeout or interrupt.
                    MacroExecuter.runMacro(XChangeDevice.this, resumeMacro);

                    // Clearing the field lets the next startIntermission create a fresh thread.
                    _intermissionTimer = null;
                }
            }, "Intermission Thread");
            // As a daemon thread, a pending countdown does not keep the JVM running.
            _intermissionTimer.setDaemon(true);
            _intermissionTimer.start();
        }
    }

    private void update(String key, String value) {

        try {
            final EventManagerStatusUpdateSystemMessage sysMsg = new EventManagerStatusUpdateSystemMessage(key, value);
            // The status goes to the local message pump first; a failure there is logged and does
            // not stop the XChange update.
            MessagePumpEngine.postMessage(sysMsg.build());
        } catch (Throwable ex) {
            FileLogger.error("error updating event manager statuses");
        }
		
        try {
            // Sent as "key = value" text, for example "status = Intermission Complete"; any
            // failure is ignored.
            XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", String.format("%s = %s", key, value));
        } catch (Exception ex) {
        }
    }

}
