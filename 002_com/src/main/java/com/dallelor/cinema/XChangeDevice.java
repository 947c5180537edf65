/*
 * Links this cinema unit to a Cinema Manager over the shared XChange connection and runs
 * intermission countdowns for it. A single lazily created instance registers as the connection's
 * listener; on connect it announces the unit, and incoming messages can drive IO, request the
 * macro list or run a macro. As a theatre device it also executes macro text, where "send" lines
 * become status updates and intermission commands start, extend, shorten or stop a countdown. The
 * countdown runs on one daemon thread that reads the shared expiry, posts status every five
 * seconds and runs an end macro when done.
 */
package com.dallelor.cinema;

import com.dallelor.cinema.devices.TheatreDevice;
import com.dallelor.cinema.macro.InternalIOAction;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;
import com.dallelor.xchange.XChangeConnection;
import com.dallelor.xchange.XChangeListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Json;
import java.util.Vector;

public class XChangeDevice extends TheatreDevice implements XChangeListener, MacroRequestListener {

    private static XChangeDevice _instance;
    
    private XChangeDevice() {
        super("XChangeClient");
        super.setHost("0.0.0.0");
    }

    /**
     * The first call also points the XChangeConnection at the host stored under the
     * CinemaManagerHost registry key, or "none" when the key is absent, and adds the new instance
     * as its listener; later calls just return it.
     */
    public static XChangeDevice getInstance() {
        if (_instance == null) {
            System.out.println("xchange device");
            _instance = new XChangeDevice();
            String xchangeHost = RegistryUtils.getRegistryKey("AppData/Cinema/CinemaManagerHost", "none");
            XChangeConnection.getInstance().setHost(xchangeHost);
            XChangeConnection.getInstance().addListener(_instance);
        }
        return _instance;
    }

    public void clientConnected() throws Exception {
        try {
            String hostname = JANOS.getRegistryString("IpConfig/Hostname", "");
            InetAddress localhost = InetAddress.getLocalHost();
            String ip = localhost.getHostAddress();
            // Pipe-separated fields in the form hostname|ip|cinema.jnior|version.
            String connectInfo = hostname + "|" + ip + "|cinema.jnior|" + AssemblyInfo.getVersion();
            XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "connect", connectInfo);
            // Statuses and macro names go out with a null destination, unlike the GET_MACROS
            // reply, which is addressed to the requesting source.
            XChangeConnection.getInstance().sendKnownStatuses(null);
            sendMacros(null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void clientDisconnected() throws Exception {}

    public void clientMessageReceived(Json message) throws Exception {
        System.out.println("Listener received: " + message.toString());
        String source = (String) message.get("source");
        String command = (String)message.get("command");
        String value = (String)message.get("value");

        // Commands compare case-insensitively; any other command is ignored.
        if (command.equalsIgnoreCase("COMMAND_IO")) {
            InternalIOAction.parseCommand(value);
        }
        else if (command.equalsIgnoreCase("GET_MACROS")) {
            sendMacros(source);
        }
        else if (command.equalsIgnoreCase("RUN_MACRO")) {
            FileLogger.info("Cinema Manager requesting macro " + value);
            // A null listener means this macro gives no result callback; only the log line above
            // records the request.
            CinemaMain.MacroFile.runMacro(null, value);
        }
    }

    public void sendMacros(String destination) throws IOException {
        // Send Macro Names
        Vector macroNames = CinemaMain.MacroFile.getMacroNumbers();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < macroNames.size(); i++) {
           if (sb.length() > 0) {
               sb.append(", ");
           }
           Macro macro = (Macro)macroNames.elementAt(i);
           sb.append(macro.getName());
        }
        XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER),
                                             "macro_names",
                                             sb.toString(),
                                             destination);
    }

    /**
     * Returns true for any text that does not throw, including text matching no command; an
     * exception, such as a time with no ':', is printed and gives false.
     */
    public boolean macroExecute(String text) {
        try {
            System.out.println("Cinema Manager Macro Execute");
            String lowerCommand = text.toLowerCase();
            String msg;
            if (lowerCommand.startsWith("send")) {
                // Skips the five characters of "send "; convertHexToString's result is used when
                // non-null, otherwise the payload as it is.
                String str = text.substring(5);
                String hexString = null;
                String valString = convertHexToString(str);
                if (valString != null) {
                    hexString = valString;
                } 
                else {
                    hexString = str;
                }
                if (hexString == null) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Send aborted: null string");
                    return false;
                }
                else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + text);
                    int pos = hexString.indexOf('=');
                    // The payload is split at its first '=' and sent with spaces around it, so
                    // "status=Open" goes out as "status = Open".
                    XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", hexString.substring(0, pos) + " = " + hexString.substring(pos + 1));
                }
            }
            else if (lowerCommand.indexOf("intermission") != -1){
                if (lowerCommand.startsWith("start")) {
                    // The offsets 19, 20 and 21 are the lengths of "start intermission ", "extend
                    // intermission " and "shorten intermission "; start takes "m:ss;macro", so
                    // "2:30; Lights Up" gives 150 seconds plus one and the end macro "Lights Up".
                    String intermissionParams = text.substring(19);
                    String timeStr = intermissionParams.substring(0, intermissionParams.indexOf(';')).trim();
                    String onEndMacro = intermissionParams.substring(intermissionParams.indexOf(';') + 1).trim();
                    startIntermission(getSecondsFromTimeString(timeStr) + 1, onEndMacro);
                }
                else if (lowerCommand.startsWith("extend")) {
                    String timeStr = text.substring(20);
                    // Moving the expiry is enough, as the timer thread rereads this volatile field
                    // on each pass; "1:00" adds 60000 ms.
                    _intermissionExpire += getSecondsFromTimeString(timeStr) * 1000;
                    msg = "Intermission extended by " + getSecondsFromTimeString(timeStr) + " seconds";
                    System.out.println(msg);
                    FileLogger.info(msg);
                }
                else if (lowerCommand.startsWith("shorten")) {
                    String timeStr = text.substring(21);
                    _intermissionExpire -= getSecondsFromTimeString(timeStr) * 1000;
                    msg = "Intermission shortened by " + getSecondsFromTimeString(timeStr) + " seconds";
                    System.out.println(msg);
                    FileLogger.info(msg);
                }
                else if (lowerCommand.startsWith("stop")) {
                    // The interrupt ends the loop early, and the thread still falls through to the
                    // completion steps, so the end macro runs.
                    _intermissionTimer.interrupt();
                    msg = "Intermission stopped";
                    System.out.println(msg);
                    FileLogger.info(msg);
                }
            }
        } 
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * Receives the result of the intermission end macro, which is run with this device as
     * listener.
     */
    public void macroResponse(MacroResult result) {
        if (!result.getResult()) {
            FileLogger.warn("Unable to Completly Execute Intermission End Macro: " + result.getReason());
        }
    }
    
    public void macroUpdate(Macro curMacro, String message, boolean success) {}
    
    /**
     * Parses "m:ss" as minutes times sixty plus seconds, so "2:30" gives 150; text with no ':'
     * throws.
     */
    private int getSecondsFromTimeString(String str) {
        int pos = str.indexOf(':');
        return (Integer.parseInt(str.substring(0, pos)) * 60) + Integer.parseInt(str.substring(pos + 1));
    }
    
    private Thread _intermissionTimer;
    /**
     * Absolute expiry in JANOS uptime milliseconds; Long.MAX_VALUE until the first start.
     */
    private volatile long _intermissionExpire = Long.MAX_VALUE;
    private String _onEndMacro;
    /**
     * Seconds are zero-padded to two digits, so 65 shows as "1:05". If a timer thread already
     * exists, only the expiry and end macro are replaced and that thread carries on with them.
     */
    public synchronized void startIntermission(int seconds, final String onEndMacro) {
        String msg;
        long remainder = seconds;
        long mins = remainder / 60;
        remainder = remainder % 60;
        String str = "0" + String.valueOf(remainder);
        msg = "Intermission Started. (" + String.valueOf(mins) + ":" + str.substring(str.length() - 2) + ")";
        System.out.println(msg);
        FileLogger.info(msg);
        _intermissionExpire = JANOS.uptimeMillis() + (seconds * 1000);
        _onEndMacro = onEndMacro;
        
        if (_intermissionTimer == null) {
            _intermissionTimer = new Thread(new Runnable() {
               public void run() {
                   try {
                       while(JANOS.uptimeMillis() < _intermissionExpire) {
                           long remainingTime = (_intermissionExpire - JANOS.uptimeMillis()) / 1000;
                           // Polling every 500 ms sees each whole second about twice, so a status
                           // goes out only when the seconds left fall on a multiple of five and
                           // differ from the last sent; 125 seconds left sends "2:05".
                           if (lastSendSecond != remainingTime && remainingTime % 5 == 0) {
                               lastSendSecond = remainingTime;
                               long mins = remainingTime / 60;
                               remainingTime = remainingTime % 60;
                               String str = "0" + String.valueOf(remainingTime);
                               try {
                                   XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", "status = Intermission (" + String.valueOf(mins) + ":" + str.substring(str.length() - 2) + ")");
                               } 
                               catch (Exception e) {}
                           }
                           Thread.sleep(500);
                       }
                   } 
                   catch (InterruptedException ex) {
                       ex.printStackTrace();
                   }
                   
                   String onEndMacro;
                   // Clearing the thread and reading the end macro under the instance lock keeps
                   // them consistent with a concurrent startIntermission.
                   synchronized (XChangeDevice.this) {
                       // a start from now on begins a new timer
                       _intermissionTimer = null;
                       onEndMacro = _onEndMacro;
                   }
                   FileLogger.info("Intermission Complete");
                   try {
                       XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", "status = Intermission Complete");
                   } 
                   catch (Exception e) {}
                   
                   FileLogger.info("Starting Intermission End Macro: " + onEndMacro);
                   CinemaMain.MacroFile.runMacro(XChangeDevice.this, onEndMacro);
               }
            }, "Intermission Thread");
            
            _intermissionTimer.setDaemon(true);
            _intermissionTimer.start();
        }
    }
    /**
     * Last remaining-seconds value sent as status; kept across intermissions and used only by the
     * timer thread.
     */
    private long lastSendSecond = 0;

    public void exceptionThrown(Exception ex) {
        // Logs through the shared handler with code 0.
        ExceptionHandler.logException(0, ex);
    }
}
