/*
 * Bridges preshow software and the cinema controller over a serial port, a TCP server, or both,
 * using settings read from the registry. getConfig loads the registry settings into fields and
 * must run before start, because start only opens the serial port when CLIENT_METHOD, which
 * defaults to "disabled", has been set to "serial". start then wires a PreshowClientHandler thread
 * to the serial streams and opens a PreshowClientTcpServer when a positive TCP port is configured.
 * send, pauseReceivedFromCinemaServer and timer updates fan out to whichever of the two channels
 * exists, and registry changes under the timer keys reload the status-frequency arrays and notify
 * both channels.
 */
package com.dallelor.cinema.client;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Config;
import com.dallelor.cinema.Logic;
import com.dallelor.cinema.RegistryModifiedListener;
import com.dallelor.cinema.configuration.PreshowClientConfiguration;
import com.dallelor.cinema.devices.TheatreDevice;
import com.dallelor.comm.SerialPort;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.serial.SerialHelper;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Acts as a theatre device whose macros can push raw text to the preshow channels, and listens for
 * registry changes so timer settings can be reloaded without a restart.
 */
public class PreshowClient extends TheatreDevice
implements RegistryModifiedListener {

    /**
     * The derived key paths below are built from this value when the object is constructed, so
     * changing it afterwards does not move them.
     */
    public String REG_BASE = "AppData/Cinema/Client";
    public String REG_CLIENT_METHOD = REG_BASE + "/Method";
    public String REG_CLIENT_INCOMING_TERMINATION_STRING = REG_BASE + "/IncomingTerminationString";
    public String REG_CLIENT_OUTGOING_TERMINATION_STRING = REG_BASE + "/OutgoingTerminationString";
    public String REG_CLIENT_IO_ENABLED = REG_BASE + "/SerialCommandsEnabled";
    public String REG_CLIENT_UNSOLICITED_IO = REG_BASE + "/UnsolicitedIoAlerts";
    public String REG_CLIENT_SEND_COUNTS = REG_BASE + "/SendCounts";
    public String REG_CLIENT_SEND_ACK = REG_BASE + "/SendAck";
    public String REG_CLIENT_SEND_DATESTAMP = REG_BASE + "/SendDateStamp";
    public String REG_SERIAL = "AppData/Cinema/Serial";
    /*Vendors*/
    public static final int NCM = 0;
    public static final int BROADSIGN = 1;
    /**
     * Selects the vendor using the NCM and BROADSIGN constants; getConfig reloads it with NCM as
     * the default, not with the current value.
     */
    public int VENDOR = NCM;

    public String REG_FAIL_SAFE_TIMER_DURATION = REG_BASE + "/FailSafeTimerDuration";
    public String REG_FAIL_SAFE_INPUT_TRIGGER = REG_BASE + "/FailSafeInputTrigger";

    private final String REG_FIVE_MIN_TIMER = "AppData/Cinema/FiveMinutePreshowTimerEnabled";
    private final String REG_PRESHOW_LAMP_OUTPUT = "AppData/Cinema/IO/PreshowLampOutput";
    private final String REG_MOVIE_STATUS_OUTPUT = "AppData/Cinema/IO/MovieStatusOutput";
    private final String REG_PRESHOW_LOCK_OUTPUT = "AppData/Cinema/IO/PreshowLockOutput";
    private final String REG_PRESHOW_START_PUSHBUTTON_INPUT = "AppData/Cinema/IO/PreshowStartPushButtonInput";
    private final String REG_FEATURE_START_INPUT = "AppData/Cinema/IO/FeatureStartInput";
    private static final String REG_PRESHOW_START_COMMAND = "AppData/Cinema/MACROS/PreshowStartCommand";
    private static final String REG_START_3D_COMMAND = "AppData/Cinema/MACROS/Start3dCommand";
    private static final String REG_PRESHOW_END_COMMAND = "AppData/Cinema/MACROS/PreshowEndCommand";
    private static final String REG_PRESHOW_START_MACRO = "AppData/Cinema/MACROS/PreshowStartMacro";
    private static final String REG_START_3D_MACRO = "AppData/Cinema/MACROS/Start3dMacro";
    private static final String REG_PRESHOW_END_MACRO = "AppData/Cinema/MACROS/PreshowEndMacro";
    private static final String REG_LAMP_RELAY_OPEN_MACRO = "AppData/Cinema/MACROS/LampRelayOpenMacro";

    public String CLIENT_METHOD = "disabled";
    public String CLIENT_INCOMING_TERMINATION_STRING = "\\r\\n";
    /**
     * Field initialisers run before the constructor body, so the escape text here, a
     * backslash-r-backslash-n sequence of four characters, is already converted to the two bytes
     * 13 and 10 when the object is built.
     */
    public byte[] CLIENT_INCOMING_TERMINATION_BYTES = getTerminationBytes(CLIENT_INCOMING_TERMINATION_STRING);
    public String CLIENT_OUTGOING_TERMINATION_STRING = "\\r\\n";
    public byte[] CLIENT_OUTGOING_TERMINATION_BYTES = getTerminationBytes(CLIENT_OUTGOING_TERMINATION_STRING);
    public boolean CLIENT_IO_ENABLED = false;
    public boolean CLIENT_UNSOLICITED_IO = false;
    public boolean CLIENT_SEND_COUNTS = false;
    public boolean CLIENT_SEND_ACK = true;
    public boolean CLIENT_SEND_DATESTAMP = true;
    public static String CLIENT_LOG = "cinema_client.log";
    /**
     * The six frequency arrays stay null until getTimerConfig runs.
     */
    public static String MOVIE_OFF_STATUS_FREQ[] = null;
    public static String MOVIE_ON_STATUS_FREQ[] = null;
    public static String PRESHOW_INACTIVE_STATUS_FREQ[] = null;
    public static String PRESHOW_ACTIVE_STATUS_FREQ[] = null;
    public static String FIRE_ALARM_STATUS_FREQ[] = null;
    public static String FIRE_ALARM_CLEAR_STATUS_FREQ[] = null;
    static {
    	PreshowClientConfiguration.init();
    }
    /**
     * A value of -1 is the registry default kept when no key exists; the I/O channel numbers below
     * use the same -1 default.
     */
    public static int FAIL_SAFE_TIMER_DURATION = -1;   //disabled by default
    public static int FAIL_SAFE_INPUT_TRIGGER = -1;    //disabled by default
    public static boolean FIVE_MIN_TIMER = false;      //disabled by default
    public static int PRESHOW_LAMP_OUTPUT = -1;
    public static int MOVIE_STATUS_OUTPUT = -1;
    public static int PRESHOW_LOCK_OUTPUT = -1;
    public static int PRESHOW_START_PUSHBUTTON_INPUT = -1;
    public static int FEATURE_START_INPUT = -1;
    public String PRESHOW_START_MACRO = "Preshow Start";
    public String PRESHOW_START_SUCCESS_RESPONSE = "start_preshow_executed";
    public String PRESHOW_START_FAILED_RESPONSE = "start_preshow_failed";
    public String START_3D_MACRO = "Preshow 3D";
    public String START_3D_SUCCESS_RESPONSE = "start_preshow_executed";
    public String START_3D_FAILED_RESPONSE = "start_preshow_failed";
    public String PRESHOW_END_MACRO = "Preshow End";
    public String PRESHOW_END_SUCCESS_RESPONSE = "end_preshow_executed_sms_play";
    public String PRESHOW_END_FAILED_RESPONSE = "end_preshow_failed";
    public String PRESHOW_END_ABORTED_RESPONSE = "end_preshow_DC_start";
    public String LAMP_RELAY_OPEN_MACRO = "Lamp Off";
    public boolean ALLOW_QUERY = false; // disabled by default, the value is read from the registry
    
    /**
     * Determines if macros are executed after button push 
     */
    public boolean PUSH_BOTTON_EXECUTE_MACROS = true;
    /**
     * Macros to be used during preshow start diagnostic test
     */
    public String START_PRESHOW_TEST_MACRO = "Preshow Start";
    public String END_PRESHOW_TEST_MACRO  = "Preshow End";
    
    /**
     * Push button debounce time 
     */
    public int PUSH_BUTTON_DEBOUNCE_TIME = 45;
    /**
     * Duration to send fail safe timeout
     */
    public int PUSH_BUTTON_FAIL_SAFE_DURATION = 10;

    /**
     * Serial resources are set only by start when the method is "serial"; otherwise they stay
     * null.
     */
    private SerialPort _serial;
    private InputStream in;
    private OutputStream out;
    private Thread m_serialThread;
    private PreshowClientHandler m_serialHandler = null;
    private String _serialPortName;
    /**
     * Stays null unless start found a positive TCP port.
     */
    PreshowClientTcpServer _tcpServer = null;

    /**
     * Returns -1 when no TCP server was started.
     */
    public int getServerPort() {
    	return _tcpServer == null ? -1 : _tcpServer.getPort();
    }
    public String getSerialPort() {
    	return _serialPortName;
    }
    /**
     * Call after getConfig; if getConfig has not run, CLIENT_METHOD is still "disabled" and only
     * the TCP branch can run.
     */
    public void start() {
    	SerialHelper.getConfiguration(REG_SERIAL,"AUX");
        
        // Configure the serial Protocol
        // Enable a port for Preshow Communication
        if(CLIENT_METHOD.toLowerCase().equals("serial")) {
            try {
                _serialPortName = RegistryUtils.getRegistryKey(REG_SERIAL + "/SerialPort","AUX");
                _serial = SerialHelper.getSerialPort(REG_SERIAL,"AUX");
                System.out.println(_serial);
            } catch(Exception ex) {
                ExceptionHandler.logException(0,ex);
                // Returning here skips the TCP server setup below as well, so a failed serial
                // lookup leaves both channels unstarted.
                return;
            }

            try {
                in = _serial.getInputStream();
                out = _serial.getOutputStream();
            } catch(IOException ex) {
                ExceptionHandler.logException(0,ex);
            }
            // Configure and start the service handler for incoming commands from the preshow software
            m_serialHandler = new PreshowClientHandler(this, in, out);
            m_serialThread = new Thread(m_serialHandler,"PreshowClient Serial Handler");
            // A daemon thread does not keep the JVM running after the other threads finish.
            m_serialThread.setDaemon(true);
            m_serialThread.start();

            // Register the interprocess hook used for the 90 second timer
            try {
                // Registers the serial handler under the name "90SecondTimer" with the
                // interprocess monitor so that hook's commands reach it.
                CinemaMain.ProtocolCommandMonitor.setLocalHook("90SecondTimer", m_serialHandler); 
                FileLogger.info("Register InterProcess 90 Second Timer Command");
            } catch(Exception ex) {
                ExceptionHandler.logException(0,ex);
            }
        }

        int tcpPort = PreshowClientConfiguration.getTcpPort();
        // A port of zero or below leaves _tcpServer null, so send and the timer updates reach the
        // serial channel only.
        if(0 < tcpPort) {
            FileLogger.info("Start Tcp Server:"+tcpPort);
            _tcpServer = new PreshowClientTcpServer(this,tcpPort);
        }
    }
    /**
     * Each setting is read with its current field value as the default, so a missing registry key
     * keeps the value already held.
     */
    public void getConfig() {
        FileLogger.info("Getting Preshow Client Configuration");
        
        CLIENT_METHOD = RegistryUtils.getRegistryKey(REG_CLIENT_METHOD,CLIENT_METHOD);
        // Fall back to the current termination string when the registry value is empty
        String terminationString = JANOS.getRegistryString(REG_CLIENT_INCOMING_TERMINATION_STRING, "");
        if (terminationString.equals(""))
            terminationString = JANOS.getRegistryString(
                    REG_CLIENT_INCOMING_TERMINATION_STRING, CLIENT_INCOMING_TERMINATION_STRING);
        CLIENT_USE_LOG = RegistryUtils.getRegistryKey("AppData/Cinema/Logs/ClientLog", true);
        // The registry text is decoded into real control characters and then stored back, so this
        // field ends up holding, for example, CR LF rather than the escape text.
        CLIENT_INCOMING_TERMINATION_STRING = RegistryUtils.getRegistryKey(REG_CLIENT_INCOMING_TERMINATION_STRING,terminationString);
        CLIENT_INCOMING_TERMINATION_BYTES = getTerminationBytes(CLIENT_INCOMING_TERMINATION_STRING);
        CLIENT_INCOMING_TERMINATION_STRING = new String(CLIENT_INCOMING_TERMINATION_BYTES);
        terminationString = JANOS.getRegistryString(REG_CLIENT_OUTGOING_TERMINATION_STRING, "");
        if (terminationString.equals(""))
            terminationString = JANOS.getRegistryString(
                    REG_CLIENT_OUTGOING_TERMINATION_STRING, CLIENT_OUTGOING_TERMINATION_STRING);        
        CLIENT_OUTGOING_TERMINATION_STRING = RegistryUtils.getRegistryKey(REG_CLIENT_OUTGOING_TERMINATION_STRING,terminationString);
        // The word "none", in any case, turns off the outgoing terminator entirely: an empty byte
        // array and an empty string are stored. The incoming terminator has no such option.
        if(!CLIENT_OUTGOING_TERMINATION_STRING.equalsIgnoreCase("none")) {
            CLIENT_OUTGOING_TERMINATION_BYTES = getTerminationBytes(CLIENT_OUTGOING_TERMINATION_STRING);
            CLIENT_OUTGOING_TERMINATION_STRING = new String(CLIENT_OUTGOING_TERMINATION_BYTES);
        }
        else{
            CLIENT_OUTGOING_TERMINATION_BYTES = new byte[0];
            CLIENT_OUTGOING_TERMINATION_STRING = "";
        }

        CLIENT_IO_ENABLED = RegistryUtils.getRegistryKey(REG_CLIENT_IO_ENABLED,CLIENT_IO_ENABLED);
        CLIENT_UNSOLICITED_IO = RegistryUtils.getRegistryKey(REG_CLIENT_UNSOLICITED_IO,CLIENT_UNSOLICITED_IO);
        CLIENT_SEND_COUNTS = RegistryUtils.getRegistryKey(REG_CLIENT_SEND_COUNTS,CLIENT_SEND_COUNTS);
        CLIENT_SEND_ACK = RegistryUtils.getRegistryKey(REG_CLIENT_SEND_ACK,CLIENT_SEND_ACK);
        CLIENT_SEND_DATESTAMP = RegistryUtils.getRegistryKey(REG_CLIENT_SEND_DATESTAMP,CLIENT_SEND_DATESTAMP);
        FAIL_SAFE_TIMER_DURATION = RegistryUtils.getRegistryKey(REG_FAIL_SAFE_TIMER_DURATION,FAIL_SAFE_TIMER_DURATION);
        FAIL_SAFE_INPUT_TRIGGER = RegistryUtils.getRegistryKey(REG_FAIL_SAFE_INPUT_TRIGGER,FAIL_SAFE_INPUT_TRIGGER);
        FIVE_MIN_TIMER = RegistryUtils.getRegistryKey(REG_FIVE_MIN_TIMER, FIVE_MIN_TIMER);
        PRESHOW_LAMP_OUTPUT = RegistryUtils.getRegistryKey(REG_PRESHOW_LAMP_OUTPUT, PRESHOW_LAMP_OUTPUT);
        MOVIE_STATUS_OUTPUT = RegistryUtils.getRegistryKey(REG_MOVIE_STATUS_OUTPUT, MOVIE_STATUS_OUTPUT);
        PRESHOW_LOCK_OUTPUT = RegistryUtils.getRegistryKey(REG_PRESHOW_LOCK_OUTPUT, PRESHOW_LOCK_OUTPUT);
        PRESHOW_START_PUSHBUTTON_INPUT = RegistryUtils.getRegistryKey(REG_PRESHOW_START_PUSHBUTTON_INPUT, PRESHOW_START_PUSHBUTTON_INPUT);
        FEATURE_START_INPUT = RegistryUtils.getRegistryKey(REG_FEATURE_START_INPUT, FEATURE_START_INPUT);
        // These command strings are static fields on the handler class, so the values loaded here
        // apply to every handler and TCP connection.
        PreshowClientHandler.START_PRESHOW_COMMAND = RegistryUtils.getRegistryKey(REG_PRESHOW_START_COMMAND, 
        		PreshowClientHandler.START_PRESHOW_COMMAND);
        PreshowClientHandler.START_3D = RegistryUtils.getRegistryKey(REG_START_3D_COMMAND, 
        		PreshowClientHandler.START_3D);
        PreshowClientHandler.END_PRESHOW = RegistryUtils.getRegistryKey(REG_PRESHOW_END_COMMAND, 
        		PreshowClientHandler.END_PRESHOW);
        PRESHOW_START_MACRO = RegistryUtils.getRegistryKey(REG_PRESHOW_START_MACRO, PRESHOW_START_MACRO);
        START_3D_MACRO = RegistryUtils.getRegistryKey(REG_START_3D_MACRO, START_3D_MACRO);
        PRESHOW_END_MACRO = RegistryUtils.getRegistryKey(REG_PRESHOW_END_MACRO, PRESHOW_END_MACRO);
        LAMP_RELAY_OPEN_MACRO = RegistryUtils.getRegistryKey(REG_LAMP_RELAY_OPEN_MACRO, LAMP_RELAY_OPEN_MACRO);
        getMidPreshowMacro();
        getTimerConfig();
        ALLOW_QUERY = RegistryUtils.getRegistryKey("AppData/Cinema/Client/Query", ALLOW_QUERY);
        PRESHOW_START_SUCCESS_RESPONSE = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreshowStartSuccessResponse", PRESHOW_START_SUCCESS_RESPONSE);
        PRESHOW_START_FAILED_RESPONSE = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreshowStartFailedResponse", PRESHOW_START_FAILED_RESPONSE);
        START_3D_SUCCESS_RESPONSE = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/Start3dSuccessResponse", START_3D_SUCCESS_RESPONSE);
        START_3D_FAILED_RESPONSE = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/Start3dFailedResponse", START_3D_FAILED_RESPONSE);
        PRESHOW_END_SUCCESS_RESPONSE = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreshowEndSuccessResponse", PRESHOW_END_SUCCESS_RESPONSE);
        PRESHOW_END_FAILED_RESPONSE = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreshowEndFailedResponse", PRESHOW_END_FAILED_RESPONSE);
        PUSH_BOTTON_EXECUTE_MACROS = RegistryUtils.getRegistryKey("AppData/Cinema/Client/PushButtonMacroExecute", PUSH_BOTTON_EXECUTE_MACROS);
        START_PRESHOW_TEST_MACRO = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreshowStartTest", START_PRESHOW_TEST_MACRO);
        END_PRESHOW_TEST_MACRO = RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreshowEndTest", END_PRESHOW_TEST_MACRO);
        PUSH_BUTTON_DEBOUNCE_TIME = RegistryUtils.getRegistryKey("AppData/Cinema/Client/PushButtonDebounceDuration", PUSH_BUTTON_DEBOUNCE_TIME);
        PUSH_BUTTON_FAIL_SAFE_DURATION = RegistryUtils.getRegistryKey("AppData/Cinema/Client/PushButtonFailSafeDuration", PUSH_BUTTON_FAIL_SAFE_DURATION);
        // Falls back to NCM (0) when the key is missing, whatever VENDOR held before.
        VENDOR = RegistryUtils.getRegistryKey("AppData/Cinema/Client/Vendor", NCM);
    }
    /**
     * Returns the configured mid-preshow macro name, or "none" when the key is absent.
     */
    protected static String getMidPreshowMacro() {
    	return RegistryUtils.getRegistryKey("AppData/Cinema/MACROS/PreshowMidMacro", "none");
    }
    /**
     * Each frequency setting is read as an array with "none" as the default; registryModified also
     * calls this when a key under the timer path changes.
     */
    public void getTimerConfig() {
        MOVIE_OFF_STATUS_FREQ = RegistryUtils.getRegistryKeys("AppData/Cinema/Client/Timers/MovieOffStatusFrequency","none");
        MOVIE_ON_STATUS_FREQ = RegistryUtils.getRegistryKeys("AppData/Cinema/Client/Timers/MovieOnStatusFrequency","none");
        PRESHOW_INACTIVE_STATUS_FREQ = RegistryUtils.getRegistryKeys("AppData/Cinema/Client/Timers/PreshowInactiveStatusFrequency","none");
        PRESHOW_ACTIVE_STATUS_FREQ = RegistryUtils.getRegistryKeys("AppData/Cinema/Client/Timers/PreshowActiveStatusFrequency","none");
        FIRE_ALARM_STATUS_FREQ = RegistryUtils.getRegistryKeys("AppData/Cinema/Client/Timers/FireAlarmStatusFrequency","none");
        FIRE_ALARM_CLEAR_STATUS_FREQ = RegistryUtils.getRegistryKeys("AppData/Cinema/Client/Timers/FireAlarmClearStatusFrequency","none");
    }
    /**
     * Turns escape text into bytes. A backslash followed by 0, b, f, t, r or n becomes the
     * matching control character, and other characters are copied unchanged. A backslash followed
     * by any other character, a second backslash included, drops both characters, and a trailing
     * lone backslash is dropped too. Example: the text ETX then backslash-r gives E, T, X and byte
     * 13.
     */
    protected byte[] getTerminationBytes(String terminationString) {
        String newTermString = "";
        boolean backslashFound = false;
        for(int i=0;i < terminationString.length();i++) {
            // The !backslashFound test makes a second backslash in a row go to the escape branch
            // instead of starting a new escape.
            if(terminationString.charAt(i) == '\\' && !backslashFound) {
                backslashFound = true;
            }
            else {
                if(backslashFound == true) {
                    switch(terminationString.charAt(i)) {
                        case '0':
                            newTermString += '\0';
                        break;
                        case 'b':
                            newTermString += '\b';
                        break;
                        case 'f':
                            newTermString += '\f';
                        break;
                        case 't':
                            newTermString += '\t';
                        break;
                        case 'r':
                            newTermString += '\r';
                        break;
                        case 'n':
                            newTermString += '\n';
                        break;
                    }
                }
                else {
                    newTermString += terminationString.charAt(i);
                }
                // Resets the flag after every non-escape character, so each escape applies to
                // exactly one following character.
                backslashFound = false;
            }
        }

        // getBytes without a charset uses the platform default encoding.
        return(newTermString.getBytes());
    }
    /**
     * Only the TCP server is stopped here; an IOException from stopping it is logged, not thrown.
     */
    public void stop() {
    	if(_tcpServer != null) {
            try {
                _tcpServer.stop();
            } catch (IOException ex) {
                ExceptionHandler.logException(0,ex);
            }
        }
    }
    /**
     * Sends to serial first; if that throws, the exception propagates and the TCP server does not
     * get the message.
     */
    public void send(String message) throws IOException {
        if(m_serialHandler != null)
            m_serialHandler.send(message);

        if(_tcpServer != null)
            _tcpServer.send(message);
    }

    /**
     * Forwards the pause notice to each channel that exists; neither is required.
     */
    public void pauseReceivedFromCinemaServer() {
        if(m_serialHandler != null)
            m_serialHandler.pauseReceivedFromCinemaServer();

        if(_tcpServer != null)
            _tcpServer.pauseReceivedFromCinemaServer();
    }

    /**
     * Synchronized so macro sends from several callers are written one at a time. Only names
     * starting with "send", in any case, do anything; every other name returns true without
     * action.
     */
    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println("Preshow Client Macro Execute");
            String lower = macroName.toLowerCase();
            if(lower.startsWith("send")) {
                // Skips the four letters of "send" plus one separator character, so "send HELLO"
                // sends "HELLO".
                String send = macroName.substring(5);
                String data = null;

                // A non-null result from convertHexToString is sent in place of the raw text;
                // otherwise the text after the prefix is sent as written.
                String converted = convertHexToString(send);
                if(converted != null) {
                    data = converted;
                } else {
                    data = send;
                }
                if(data == null)
                {
                    FileLogger.info(Config.DEVICES_LOG, name+ " Send aborted: null string");
                    return false;
                }

                int dataLen = data.length();
                byte[] dataBytes = new byte[dataLen];

                // ISO-8859-1 maps each char to exactly one byte, so the byte count equals dataLen;
                // chars above 255 become '?'.
                ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);

                FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
                try {
                    // Converting back with the same charset keeps each byte value 0 to 255 as one
                    // char, so the message reaches send unchanged.
                    send(new String(dataBytes, StandardCharsets.ISO_8859_1));
                } catch (IOException ex) {
                    ExceptionHandler.logException(0,ex);
                    return false;
                }
            }
        return true;
    }

    /**
     * Keys outside the timer path are only printed; the frequency arrays are reloaded first, then
     * each existing channel is told to apply them.
     */
    @Override
    public void registryModified(String key) {
        System.out.println("Key Modified "+key);
        if(key.startsWith("AppData/Cinema/Client/Timers")) {
            getTimerConfig();
            if(m_serialHandler != null)
                m_serialHandler.timerConfigUpdated();
            
            if(_tcpServer != null)
                _tcpServer.timerConfigUpdated();
        }
    }
    
    
    /**
     * The logic rules of protocol commands, keyed by command
     */
    public static Hashtable _logicRulesByCommand= new Hashtable();
    /**
     * Set by getConfig from the ClientLog registry key, which defaults to true.
     */
    public static boolean CLIENT_USE_LOG;
    public PreshowClient() {
        super("Preshow_Client");
        
        super.setHost("0.0.0.0");
        
        PreshowStartMaskingMode.init();
    }

    /**
     * Stores the rule in the shared static table, so it is visible through every PreshowClient
     * instance.
     */
    public void addLogic(String command, Logic logic){
        _logicRulesByCommand.put(command, logic);
    }
    
}
