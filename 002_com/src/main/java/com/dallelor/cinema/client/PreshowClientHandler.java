/*
 * Serves one preshow client connection, either a TCP socket or a bare pair of streams with no
 * socket, by reading terminated text commands and answering them with single-line replies. run()
 * is the reader loop: it gathers printable characters until the parent's termination byte sequence
 * arrives, then hands the command to execute(). execute() dispatches the command to macro runs,
 * status queries, lamp relay changes, logic rules or internal IO actions. Macros run through
 * commandReceived() with this handler as the listener, so macroResponse() picks the reply from the
 * _macroCause set just before the run. IO state changes, fire alarm events, timer threads and
 * three MessageRepeaters that share one daemon Timer push unsolicited status messages, and all
 * output goes through the synchronized send().
 */
package com.dallelor.cinema.client;

import com.dallelor.cinema.CinemaIO;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Config;
import com.dallelor.cinema.InterProcess.InterProcessArgument;
import com.dallelor.cinema.InterProcess.InterProcessEvent;
import com.dallelor.cinema.Logic;
import com.dallelor.cinema.Monitor.IOStateListener;
import com.dallelor.cinema.Monitor.IOStateMonitor;
import com.dallelor.cinema.configuration.PreshowClientManualMaskingConfiguration;
import com.dallelor.cinema.devices.Barco;
import com.dallelor.cinema.devices.BarcoStatus;
import com.dallelor.cinema.devices.TheatreDevice;
import com.dallelor.cinema.firealarm.FireAlarm;
import com.dallelor.cinema.firealarm.FireAlarmListener;
import com.dallelor.cinema.macro.InternalIOAction;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.internalio.IOChangedListener;
import com.dallelor.janoslib.internalio.IOMonitor;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Timer;

/**
 * Implements several listener interfaces so that one instance receives IO state changes, macro
 * results, inter-process events, repeater send requests and fire alarm events, and answers all of
 * them through send().
 */
public class PreshowClientHandler implements Runnable, IOStateListener, MacroRequestListener, InterProcessEvent,
        MessageRepeaterListener, FireAlarmListener {

    /**
     * Pattern for the timestamp written before each outgoing message when the parent's
     * CLIENT_SEND_DATESTAMP is set, for example "03/14/24 18:05:09.250 ".
     */
    private static final QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("MM/dd/yy HH:mm:ss.fff");
    /**
     * Size of the read buffer in run(); when the write offset reaches this size it wraps back to
     * 0.
     */
    private final static int CLIENT_BUFFER_BYTES = 1024;
    /**
     * First word of a "run <macro>" line, which commandReceived() turns into a macro run.
     */
    private static final String RUN = "run"; //Macro Command
    /**
     * First word of a "get <query>" line, answered by commandReceived() only when the parent
     * allows queries.
     */
    private static final String GET = "get"; //Query Command
    /**
     * execute() compares the whole received line with equals(), so case and any extra spaces must
     * match exactly.
     */
    public static String START_PRESHOW_COMMAND = "start_preshow"; //Start Preshow Command
    public static String START_3D = "start_3d";
    private static final String MID_PRESHOW = "mid_preshow"; //Mid-Preshow Macro Command
    public static String END_PRESHOW = "end_preshow"; //End Preshow Macro Command
    private static final String LAMP_RELAY_CLOSE = "lamp_relay_close";
    private static final String LAMP_RELAY_OPEN = "lamp_relay_open";
    private static final String PRESHOW_STATUS = "preshow_status";
    private static final String FIRE_ALARM_STATUS = "fire_alarm_status";
    private static final String MOVIE_STATUS = "movie_status";
    private static final String PRESHOW_LAMP_STATUS = "preshow_lamp_status";
    private static final String PROJECTOR_STATUS = "projector_status";
    private static final String INVALID_COMMAND = "invalid_command";
    public static final String MOVIE_ON = "movie_on";
    public static final String MOVIE_OFF = "movie_off";
    /**
     * Sent when the five-minute preshow timer expires before end_preshow arrives.
     */
    private static final String PRESHOW_TIMER_EXPIRED = "exception_message_1"; //Preshow Timer Expired
    /**
     * Sent when the fail-safe timer expires before end_preshow arrives.
     */
    private static final String FAILSAFE_TIMER_EXPIRED = "exception_message_2"; //Failsafe Timer Expired
    public static final String FIRE_ALARM = "fire_alarm"; //Fire Alarm Active
    public final static String PUSH_BUTTON = "push_button";
    public final static String LAMP_RELAY_UNDEFINED = "lamp_relay_undefined";
    public final static String PRESHOW_LAMP_ON = "preshow_lamp_on";
    public final static String PRESHOW_LAMP_OFF = "preshow_lamp_off";
    public final static String PRESHOW_ENABLED = "preshow_enabled";
    public final static String PRESHOW_DISABLED = "preshow_disabled";
    public final static String FIRE_ALARM_ACTIVE = "fire_alarm_active";
    public final static String FIRE_ALARM_INACTIVE = "fire_alarm_inactive";
    /**
     * Supplies every configuration value read here: vendor, termination bytes, macro names, output
     * channels, repeat frequencies and response texts.
     */
    private PreshowClient m_parent = null;
    private InputStream m_inStream; //Instance of the input stream received from the client
    private OutputStream m_outStream; //Instance of the output stream sent to the client
    private Socket m_socket;  //Socket used for the outgoing and incoming data transmissions
    /**
     * Either "host:port" of the socket or the parent's CLIENT_METHOD, and used only in the connect
     * and disconnect log lines.
     */
    private String _clientInfo;
    /**
     * Reused for every message, which is safe only because both send() overloads are synchronized.
     */
    private StringBuffer sendBuffer = new StringBuffer(64); //buffer for sending messages to the client
    /**
     * Each of the three timer threads sets its own field back to null in a finally block, so a
     * non-null value means that thread is still sleeping or working.
     */
    private Thread _preshowTimer;
    private Thread _failSafeTimer;
    private Thread _pushButtonFailSafeTimer;
    /**
     * Checked by the five-minute preshow timer after its sleep; when true, the forced end of the
     * preshow is skipped.
     */
    private boolean gracefulEndOfPreshow = false;
    /**
     * Checked by the fail-safe timer after its sleep; the timer clears it when it starts, so only
     * an end_preshow received during the sleep counts.
     */
    private boolean gracefulEndOfPreshowPause = false;
    /**
     * Reported by "get preshow_status" and used by timerConfigUpdated() to choose the active or
     * inactive preshow repeater; it is set on a start and cleared on an end, on a movie start or
     * on a fire alarm.
     */
    private boolean m_preshowFlag = false;
    /**
     * Mirrors the last fire alarm event so that timerConfigUpdated() can restart the matching
     * repeater.
     */
    private boolean _fireAlarm = false;
    /**
     * Makes the push button alternate: a press while false starts the test preshow, and a press
     * while true ends it.
     */
    private boolean _pushButtonPreshowFlag = false;
    private MessageRepeater _movieStatusRepeater;
    private MessageRepeater _preshowClientStatusRepeater;
    private MessageRepeater _fireAlarmStatusRepeater;
    /**
     * Must be set immediately before each commandReceived(RUN, ...) whose reply should be
     * customised; macroResponse() resets it to "" after replying.
     */
    private String _macroCause = ""; //The reason that macro was executed.  Used in macro response (see function definition)
    PreshowClientTcpServer _server = null;
    /**
     * Daemon timer that drives all three repeaters, so it never keeps the JVM alive; run() cancels
     * it when the client disconnects.
     */
    private Timer _timer = new Timer(true);


    /**
     * The constructor for stream-only clients with no socket or server; unlike the five-argument
     * constructor, it also registers for fire alarm events.
     */
    public PreshowClientHandler(PreshowClient parent, InputStream inputStream,
            OutputStream outputStream) {
        this(parent, inputStream, outputStream, null, null);
        CinemaMain.INSTANCE.fireAlarm.addListener(this);
    }

    /**
     * Stores the streams and optional socket, registers with the state monitor, and creates the
     * repeaters; nothing is sent until run() starts.
     */
    public PreshowClientHandler(PreshowClient parent, InputStream inputStream, OutputStream outputStream,
            Socket sock, PreshowClientTcpServer server) {
        m_parent = parent;
        m_inStream = inputStream;
        m_outStream = outputStream;
        m_socket = sock;
        _server = server;

        // A socket client is logged by its remote address and port; a stream-only client is logged
        // by the parent's CLIENT_METHOD.
        if (m_socket != null) {
            _clientInfo = m_socket.getInetAddress().getHostAddress() + ":" + m_socket.getPort();
        } else {
            _clientInfo = parent.CLIENT_METHOD;
        }

        IOMonitor.addListener(new IOChangedListener() {
            public void ioChanged(EventObject event) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });


        // 0 = inputs, 1 = outputs
        for (int j = 1; j <= UnitConfig.getInputCount(); j++) {
            CinemaMain.INSTANCE.m_stateMonitor.addStateListener(this, IOStateMonitor.INPUT, j);
        }
        for (int j = 1; j <= 16; j++) {
            CinemaMain.INSTANCE.m_stateMonitor.addStateListener(this, IOStateMonitor.OUTPUT, j);
        }

        // The repeaters are only created here; they stay idle until start() is called from run(),
        // from an IO or fire alarm event, or from timerConfigUpdated().
        _movieStatusRepeater = new MessageRepeater(_timer, this);
        _preshowClientStatusRepeater = new MessageRepeater(_timer, this);
        _fireAlarmStatusRepeater = new MessageRepeater(_timer, this);
    }




    /**
     * Runs on the client's own thread until the connection ends. It greets the client, starts the
     * idle-status repeaters, then reads bytes and executes each complete command inline. On end of
     * stream, an IOException or any other exception, it closes the streams, removes the state
     * listeners and deregisters from the server. Finally it stops the repeaters and the shared
     * timer.
     */
    public void run() {
        FileLogger.info(PreshowClient.CLIENT_LOG, "Client Connected: " + _clientInfo);
        StringBuffer sb;
        int keyByte;
        int character; //contains keystrokes after filtering
        int offset = 0;
        byte[] bytes = new byte[CLIENT_BUFFER_BYTES];

        // The command terminator configured on the parent; it is matched one byte at a time
        // against the 7-bit masked input.
        byte[] TERMINATION_BYTES = m_parent.CLIENT_INCOMING_TERMINATION_BYTES;
        boolean execute = false; //set to true when a command needs executing
        int bytesRead = 0;
        // Counts how many terminator bytes have matched so far; it survives across reads, so a
        // terminator split over two reads still completes a command.
        int terminationStringOffset = 0;
        boolean quit = false;

        // Outer loop will always execute at least once.  If there is a connection
        // problem, it will loop more.
        while (!quit) {
            try {
                // Wait until the stream is initialized
                while (m_inStream == null || m_outStream == null) {
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        ExceptionHandler.logException(0, e);
                    }
                }
                sb = new StringBuffer(64); //buffer for Commands from the client
                offset = 0;
                execute = false;
                // A stream-only client first discards whatever bytes are already waiting, so stale
                // input is not taken as a command.
                if (m_socket == null) {
                    try {
                        m_inStream.skip(m_inStream.available());
                    } catch (IOException ex) {
                        ExceptionHandler.logException(0, ex);
                    }

                }
                try {
                    // Every vendor except BroadSign is greeted with client_connected.
                    if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send("client_connected");
                    }
                } catch (IOException ex) {
                    ExceptionHandler.logException(0, ex);
                }

                // A repeater starts only when its setting holds exactly two values, both parsed as
                // integers. Any other length leaves it idle, and a non-numeric value throws
                // NumberFormatException, which the outermost catch handles by closing the
                // connection.
                if (null != m_parent.MOVIE_OFF_STATUS_FREQ && m_parent.MOVIE_OFF_STATUS_FREQ.length == 2) {
                    _movieStatusRepeater.start(MOVIE_OFF, Integer.parseInt(m_parent.MOVIE_OFF_STATUS_FREQ[0]),
                            Integer.parseInt(m_parent.MOVIE_OFF_STATUS_FREQ[1]));
                }

                if (null != m_parent.PRESHOW_INACTIVE_STATUS_FREQ && m_parent.PRESHOW_INACTIVE_STATUS_FREQ.length == 2) {
                    _preshowClientStatusRepeater.start("preshow_inactive", Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[0]),
                            Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[1]));
                }

                // Inner loop continuously reads the bytes in the input stream and
                // executes each command once its termination bytes have been received.
                while (true) {
                    try {
                        // Each pass of the inner loop starts filling the buffer from the
                        // beginning.
                        offset = 0;
                        while (!execute) {
                            // Without a socket, input is polled every 250 ms until bytes are
                            // available, so read() is called only when data is waiting.
                            if (null == m_socket) {
                                while (m_inStream.available() == 0) {
                                    Thread.sleep(250);
                                }
                            }
                            // When a long run of bytes fills the buffer, the offset wraps to 0.
                            // Characters already copied into sb are kept, because sb holds the
                            // command separately from the byte array.
                            if (CLIENT_BUFFER_BYTES == offset) {
                                FileLogger.info("Assume client would have failed ");
                                offset = 0;
                            }

                            // Reads only into the space left after offset, so unprocessed
                            // positions are never overwritten before the loop below reaches them.
                            bytesRead = m_inStream.read(bytes, offset, CLIENT_BUFFER_BYTES - offset);

                            // A return of -1 means end of stream and is turned into an
                            // IOException, so the catch below tears the connection down.
                            if (-1 == bytesRead) {
                                throw new IOException("No bytes read");
                            }

                            for (int i = 0; i < bytesRead; i++) {
                                // A stored byte of 0xFF reads as -1. A socket client treats it as
                                // a broken connection, while a stream-only client just stops
                                // processing the rest of this chunk.
                                keyByte = bytes[offset++];
                                if (-1 == keyByte) {
                                    if (m_socket != null) {
                                        throw new IOException();
                                    }
                                    break;
                                }
                                // Keeps only the low 7 bits, so a byte 0xC1 (-63) becomes 65, the
                                // letter 'A'.
                                character = keyByte & 127;
                                // For a two-byte terminator, the input "go" followed by both
                                // terminator bytes appends 'g' and 'o', then moves the match count
                                // to 1 and then 2, which equals the length, so "go" is executed.
                                if (character == TERMINATION_BYTES[terminationStringOffset]) {
                                    terminationStringOffset++;
                                    if (terminationStringOffset == TERMINATION_BYTES.length) {
                                        // A terminator with no text in front of it completes
                                        // nothing, so empty lines are ignored.
                                        if (sb.length() != 0) {
                                            execute = true;
                                        }
                                        if (execute) {
                                            // The command runs on this reader thread, so no
                                            // further input is read until execute() returns.
                                            execute(sb);
                                            sb.setLength(0);
                                            execute = false;
                                            try {
                                                // Pauses 10 ms after every executed command before
                                                // processing resumes.
                                                Thread.sleep(10);
                                            } catch (InterruptedException e) {
                                                ExceptionHandler.logException(0, e);
                                            }
                                        }
                                        terminationStringOffset = 0;

                                        // The offset resets only when the terminator was the last
                                        // byte of this read. Otherwise the loop keeps going
                                        // through the remaining bytes, and the next read appends
                                        // after them.
                                        if (bytesRead == i + 1) {
                                            offset = 0;
                                            break;
                                        }
                                    }
                                } else {
                                    // A byte that breaks a partial terminator match resets the
                                    // count, and that byte is not re-tested as the start of a new
                                    // terminator.
                                    terminationStringOffset = 0;
                                    // Only printable ASCII (32 to 126) becomes part of the
                                    // command; other control bytes are dropped.
                                    if (character >= 32 && character <= 126) {
                                        sb.append((char) character);
                                    }
                                }
                            } //End for
                        } // End while
                    } catch (EOFException e) {
                        // Leaves the inner loop without closing anything here; the close block
                        // that follows the inner loop does the teardown.
                        quit = true;
                        break; // likely no network connection exists, break out of loop.
                    } catch (IOException e) {
                        // Closes and nulls each resource that is still open, removes the IO
                        // listeners, and deregisters from the server, then leaves the inner loop.
                        System.out.println("Client Comm Closed by Client");
                        System.out.println(sb.toString() + " was read");
                        try {
                            if (m_inStream != null) {
                                m_inStream.close();
                                m_inStream = null;
                            }
                            if (m_outStream != null) {
                                m_outStream.close();
                                m_outStream = null;
                            }
                            if (m_socket != null) {
                                m_socket.close();
                                m_socket = null;
                            }
                        } catch (IOException ex) {
                            ExceptionHandler.logException(0, ex);
                        }
                        if (_server != null) _server.removeClientHandler(this);
                        // Removes this handler for input and output channels 1 to 16 of the state
                        // monitor.
                        for (int j = 1; j <= 16; j++) {
                            CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.INPUT, j);
                            CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.OUTPUT, j);
                        }
                        quit = true;
                        break;
                    }
                } // End inner while

                // Close individual connections.
                try {
                    // Reached after either break from the inner loop. Resources already closed in
                    // the IOException path are null by now, so each close happens at most once.
                    if (m_inStream != null) {
                        m_inStream.close();
                        m_inStream = null;
                    }
                    if (m_outStream != null) {
                        m_outStream.close();
                        m_outStream = null;
                    }
                    if (m_socket != null) {
                        m_socket.close();
                        m_socket = null;
                    }
                    for (int j = 1; j <= 16; j++) {
                        CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.INPUT, j);
                        CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.OUTPUT, j);
                    }
                    if (_server != null) _server.removeClientHandler(this);
                    quit = true;
                    break; // likely no network connection exists, break out of loop.
                } catch (IOException e) {
                    ExceptionHandler.logException(0, e);

                }

            } catch (Exception e) {
                // Catches everything else, for example a NumberFormatException from a repeater
                // setting or a RuntimeException from command processing, and applies the same
                // teardown. If a close here throws, quit stays false and the outer loop starts
                // over.
                ExceptionHandler.logException(0, e);


                try {
                    if (m_inStream != null) {
                        m_inStream.close();
                        m_inStream = null;
                    }
                    if (m_outStream != null) {
                        m_outStream.close();
                        m_outStream = null;
                    }
                    if (m_socket != null) {
                        m_socket.close();
                        m_socket = null;
                    } else {
                        FileLogger.info("Client run: " + e.toString());
                    }
                    for (int j = 1; j <= 16; j++) {
                        CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.INPUT, j);
                        CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.OUTPUT, j);
                    }
                    if (_server != null) _server.removeClientHandler(this);
                    quit = true;
                    break; // likely no network connection exists, break out of loop.
                } catch (IOException ex) {
                    ExceptionHandler.logException(0, ex);
                }
            }
        } // End outer  loop

        // After the loop the repeaters are cancelled and nulled, and the shared Timer is
        // cancelled; a cancelled java.util.Timer accepts no further scheduling.
        FileLogger.info(PreshowClient.CLIENT_LOG, "Client Disconnected: " + _clientInfo);

        if (_movieStatusRepeater != null) {
            _movieStatusRepeater.cancel();
            _movieStatusRepeater = null;
        }

        if (_fireAlarmStatusRepeater != null) {
            _fireAlarmStatusRepeater.cancel();
            _fireAlarmStatusRepeater = null;
        }

        if (_preshowClientStatusRepeater != null) {
            _preshowClientStatusRepeater.cancel();
            _preshowClientStatusRepeater = null;
        }
        _timer.cancel();
    } //End of Run

    /**
     * Dispatches one complete command line. While the preshow lock is on or the fire alarm is
     * active, only "get" queries are processed and every other line is echoed back inside a
     * movie_on reply. Otherwise the line is matched in order against run/get, "::" IO actions, the
     * fixed preshow and lamp commands, and logic rules, and finally falls through to a generic
     * "<command> <params>" split.
     */
    public void execute(StringBuffer sb) throws IOException {
        String line = sb.toString();
        if (PreshowClient.CLIENT_USE_LOG) {
            FileLogger.info(PreshowClient.CLIENT_LOG, "From Client: " + line);
        }
        if (CinemaIO.getPreshowLock() == 1 || FireAlarm.m_fireAlarm == 1) {
            boolean get = false;
            // A line with no space, or one starting with a space, is never a query here and falls
            // to the movie_on echo below.
            int pos = line.indexOf(' ');
            if (pos > 0) {
                String t = line.substring(0, pos).trim();
                if (t.toLowerCase().equals(GET)) {
                    get = true;
                    String params = line.substring(pos + 1).trim();
                    commandReceived(t, params);
                }
            }

            if (!get) {
                if (CinemaIO.getMovieStatus() == 1) {
                    // For example, a start_preshow received while the movie runs is answered with
                    // "movie_on (start_preshow)". When the lock is set but neither movie status
                    // nor fire alarm is 1, nothing is sent.
                    send(MOVIE_ON + " (" + line + ")");
                } else if (FireAlarm.m_fireAlarm == 1) {
                    if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        // Under a fire alarm, non-BroadSign clients also get a second line,
                        // fire_alarm, inside the same message.
                        send(MOVIE_ON + " (" + line + ")\r\n" + FIRE_ALARM);
                    } else {
                        send(MOVIE_ON + " (" + line + ")");
                    }
                }
            }
        } else {
            // The command can be 'run' or 'get'
            if (m_parent.ALLOW_QUERY && (line.startsWith(GET) || line.startsWith(RUN))) {
                int pos = line.indexOf(' ');
                if (pos > 0) {
                    String t = line.substring(0, pos).trim();
                    String params = line.substring(pos + 1).trim();
                    commandReceived(t, params);
                } else {
                    // A bare "run" or "get" with no parameter is rejected, with the "- " prefix
                    // when acknowledgements are enabled.
                    if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(INVALID_COMMAND, false);
                    }
                }
            } else if (m_parent.CLIENT_IO_ENABLED && line.startsWith("::")) {
                // The text after the two colons goes to InternalIOAction as an IO command.
                InternalIOAction.parseCommand(line.substring(2));
            } else if (line.equals(START_PRESHOW_COMMAND)) {
                // Switches the preshow repeater to the active message before the start macro runs.
                if (null != m_parent.PRESHOW_ACTIVE_STATUS_FREQ && m_parent.PRESHOW_ACTIVE_STATUS_FREQ.length == 2) {
                    _preshowClientStatusRepeater.start("preshow_active", Integer.parseInt(m_parent.PRESHOW_ACTIVE_STATUS_FREQ[0]),
                            Integer.parseInt(m_parent.PRESHOW_ACTIVE_STATUS_FREQ[1]));
                }
                // The preshow counts as started here, whatever the macro's result, and any earlier
                // graceful-end marks are cleared so that new timers can fire.
                m_preshowFlag = true;
                gracefulEndOfPreshow = false;
                gracefulEndOfPreshowPause = false;
                _macroCause = "preshow_start";
                // The masking mode chooses the macro. FLAT and SCOPE use their manual masking
                // macro unless it is exactly "none" (case-sensitive); every other case, including
                // DISABLED, uses PRESHOW_START_MACRO.
                if (PreshowStartMaskingMode.getMaskingMode() == PreshowStartMaskingMode.MASKING_MODE.DISABLED) {
                    commandReceived(RUN, this.m_parent.PRESHOW_START_MACRO);
                } else if (PreshowStartMaskingMode.getMaskingMode() == PreshowStartMaskingMode.MASKING_MODE.FLAT
                        && !PreshowClientManualMaskingConfiguration.getPreshowStartFlatMacro().equals("none")) {
                    commandReceived(RUN, PreshowClientManualMaskingConfiguration.getPreshowStartFlatMacro());
                } else if (PreshowStartMaskingMode.getMaskingMode() == PreshowStartMaskingMode.MASKING_MODE.SCOPE
                        && !PreshowClientManualMaskingConfiguration.getPreshowStartScopeMacro().equals("none")) {
                    commandReceived(RUN, PreshowClientManualMaskingConfiguration.getPreshowStartScopeMacro());
                } else {
                    commandReceived(RUN, this.m_parent.PRESHOW_START_MACRO);
                }

            } else if (line.equals(START_3D)) {
                // Runs the 3D macro unless it is set to "none" in any case; _macroCause selects
                // the START_3D success or failure reply.
                if (!m_parent.START_3D_MACRO.equalsIgnoreCase("none")) {
                    _macroCause = "start_3d";
                    commandReceived(RUN, m_parent.START_3D_MACRO);
                }
            } else if (line.equals(MID_PRESHOW)) {
                // Each mid_preshow starts a new timer thread and overwrites _preshowTimer. An
                // earlier thread keeps sleeping, and end_preshow or a fire alarm can interrupt
                // only the latest one.
                if (m_parent.FIVE_MIN_TIMER) {
                    try {
                        // The timer runs for five minutes and ends the preshow if it has not ended gracefully by then
                        _preshowTimer = new Thread(new Runnable() {

                            public void run() {
                                try {
                                    FileLogger.info("Preshow timer STARTED");
                                    // 300000 ms is 5 x 60 x 1000, five minutes.
                                    Thread.sleep(300000); //waits 5 min while in a dedicated thread. Sends Exception Message 1 on expiry
                                    if (!gracefulEndOfPreshow) {
                                        if (m_parent.VENDOR != PreshowClient.BROADSIGN) {
                                            send(PRESHOW_TIMER_EXPIRED);
                                        }
                                        // Passes true, so the end macro runs with the preshow lock
                                        // checked.
                                        endPreshow(true);
                                    }
                                    FileLogger.info("Preshow timer FINISHED");
                                } catch (InterruptedException e) {
                                    FileLogger.info("Preshow timer ABORTED");
                                } catch (IOException e) {
                                    ExceptionHandler.logException(0, e);
                                } finally {
                                    // Clears the field however the thread ends, which lets
                                    // onInterProcessEvent() see that no preshow timer is running.
                                    _preshowTimer = null;
                                }
                            }
                        }, "Mid Preshow Timer");
                        _preshowTimer.start();

                    } catch (RuntimeException e) {
                        // Thread creation failures are logged, and the mid-preshow macro below
                        // still runs.
                        ExceptionHandler.logException(0, "Too many threads", e);
                    }
                }
                // Runs mid-preshow macro
                String macro = PreshowClient.getMidPreshowMacro();
                // Skipped when the configured macro is "none" in any case.
                if (!"none".equalsIgnoreCase(macro)) {
                    _macroCause = "mid_preshow";
                    commandReceived(RUN, macro);
                }

            } else if (line.equals(END_PRESHOW)) {
                // Both flags are set before the interrupts, so a timer that has already woken
                // still skips its forced end. The interrupts make sleeping timers log ABORTED and
                // exit.
                gracefulEndOfPreshow = true;
                gracefulEndOfPreshowPause = true;
                if (_preshowTimer != null) {
                    _preshowTimer.interrupt();
                }
                if (_failSafeTimer != null) {
                    _failSafeTimer.interrupt();
                }
                endPreshow(true);
            } else if (m_parent.ALLOW_QUERY && line.equals(LAMP_RELAY_CLOSE)) {
                // -1 means no lamp output is configured.
                if (m_parent.PRESHOW_LAMP_OUTPUT == -1) {
                    if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(LAMP_RELAY_UNDEFINED);
                    }
                } else {
                    int lampStatus = CinemaIO.getPreshowLamp();
                    // An already-lit lamp is only reported; otherwise the output is closed.
                    if (lampStatus == 1) {
                        if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                            send(PRESHOW_LAMP_ON);
                        }
                    } else {
                        // The value and the mask are the same single bit, so only the lamp channel
                        // changes; for output 3 both are 1 << 2 = 4. When the state monitor
                        // reports the change, ioStateChange() sends preshow_lamp_on.
                        CinemaMain.INSTANCE.cinemaio.setOutputStates(1 << (m_parent.PRESHOW_LAMP_OUTPUT - 1), 1 << (m_parent.PRESHOW_LAMP_OUTPUT - 1));
                    }
                }
            } else if (m_parent.ALLOW_QUERY && line.equals(LAMP_RELAY_OPEN)) {

                if (m_parent.PRESHOW_LAMP_OUTPUT == -1) {
                    if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(LAMP_RELAY_UNDEFINED);
                    }
                } else {
                    int lampStatus = CinemaIO.getPreshowLamp();
                    if (lampStatus == 1) {
                        // Value 0 with the lamp's bit as the mask clears only that channel; for
                        // output 3 the mask is 4.
                        CinemaMain.INSTANCE.cinemaio.setOutputStates(0, 1 << (m_parent.PRESHOW_LAMP_OUTPUT - 1));
                    } else if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(PRESHOW_LAMP_OFF);
                    }
                }

                // Runs whenever the macro name is non-empty, even when no lamp output is
                // configured. No _macroCause is set, so the reply is the macro's own reason text.
                if (!m_parent.LAMP_RELAY_OPEN_MACRO.equals("")) {
                    commandReceived(RUN, m_parent.LAMP_RELAY_OPEN_MACRO);
                }
            } else if (PreshowClient._logicRulesByCommand.containsKey(line)) {
                long t1 = JANOS.uptimeMillis();
                Logic logic = (Logic) PreshowClient._logicRulesByCommand.get(line);
                int r = logic.evaluate(JANOS.getInputStates(), JANOS.getOutputStates());
                if (r == 1) {
                    logic.execute();
                }
                long e = JANOS.uptimeMillis() - t1;

            } else {
                // The fallback splits at the first space. For example, "get movie_status" without
                // ALLOW_QUERY makes commandReceived() return false and produces invalid_command,
                // and a line with no space is always invalid_command.
                int pos = line.indexOf(' ');
                if (pos > 0) {
                    String t = line.substring(0, pos).trim();
                    String params = line.substring(pos + 1).trim();
                    // Main Command Flow comes here
                    if (!commandReceived(t, params)) {
                        send(INVALID_COMMAND, false);
                    }
                } else {
                    send(INVALID_COMMAND, false);
                }
            }
        }
    }

    /**
     * Executes a command with the preshow lock checked.
     *
     * @param cmd
     * @param params
     * @return - the result of the command
     */
    public boolean commandReceived(String cmd, String params) {
        return commandReceived(cmd, params, true);
    }

    /**
     * The command flow is received here and the commands are executed.
     *
     * @param cmd
     * @param params
     * @param checkPreshowLock - passed on to the macro run to tell whether the
     * preshow lock is checked
     * @return - false if the command fails to execute
     */
    public boolean commandReceived(String cmd, String params, boolean checkPreshowLock) {

        // Stays false for any command other than run, and for get when queries are disabled, so
        // execute() can answer invalid_command.
        boolean result = false;

        if (cmd.equals(RUN)) {
            // Passes this handler to the macro runner, which is how macroResponse() later receives
            // the outcome; the return value is the result of the MacroResult that runMacro()
            // returns.
            result = CinemaMain.MacroFile.runMacro(this, params, checkPreshowLock).getResult();
        } else if (m_parent.ALLOW_QUERY && cmd.equals(GET)) {
            if (params.equals(MOVIE_STATUS)) {
                try {
                    // Movie status takes priority over the fire alarm, matching the locked-path
                    // echo in execute().
                    if (CinemaIO.getMovieStatus() == 1) {
                        send(MOVIE_ON);
                    } else if (FireAlarm.m_fireAlarm == 1) {
                        if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                            send(MOVIE_ON + "\r\n" + FIRE_ALARM);
                        } else {
                            send(MOVIE_ON);
                        }
                    } else {
                        send(MOVIE_OFF);
                    }
                    result = true;
                } catch (IOException e) {
                    ExceptionHandler.logException(0, e);
                }
            } else if (params.equals(PRESHOW_STATUS)) {
                try {
                    if (m_preshowFlag == true) {
                        send(PRESHOW_ENABLED);
                    } else {
                        send(PRESHOW_DISABLED);
                    }
                    result = true;
                } catch (IOException e) {
                    ExceptionHandler.logException(0, e);
                }
            } else if (params.equals(FIRE_ALARM_STATUS)) {
                try {
                    if (FireAlarm.m_fireAlarm == 1) {
                        send(FIRE_ALARM_ACTIVE);
                    } else {
                        send(FIRE_ALARM_INACTIVE);
                    }
                    result = true;
                } catch (IOException e) {
                    ExceptionHandler.logException(0, e);
                }
            } else if (params.equals(PRESHOW_LAMP_STATUS)) {
                try {

                    // Reports lamp_relay_undefined when no lamp output is configured, and
                    // otherwise the lamp state kept by CinemaIO.
                    if (m_parent.PRESHOW_LAMP_OUTPUT == -1) {
                        send(LAMP_RELAY_UNDEFINED);
                    } else {
                        int lampStatus = CinemaIO.getPreshowLamp();
                        if (lampStatus == 1) {
                            send(PRESHOW_LAMP_ON);
                        } else {
                            send(PRESHOW_LAMP_OFF);
                        }
                    }
                    result = true;
                } catch (IOException e) {
                    ExceptionHandler.logException(0, e);
                }
            } else if (params.equals(PROJECTOR_STATUS)) {
                try {
                    System.out.println("projector_status");
                    // Status can be queried only when exactly one projector is configured and it
                    // is a Barco; a projector of another type is named by its table key in the
                    // reply.
                    Hashtable ht = TheatreDevice.getProjectors();
                    if (ht.size() > 1) {
                        send("Too many projectors.  Can not query", false);
                    } else if (ht.isEmpty()) {
                        send("No projector.  Can not query", false);
                    } else {
                        Enumeration e = ht.elements();
                        Barco projector = null;
                        try {
                            projector = (Barco) e.nextElement();
                        } catch (ClassCastException cce) {
                            send("Projector Status not implemented for " + ht.keys().nextElement(), false);
                        }
                        if (null != projector) {
                            BarcoStatus s = projector.getStatus();
                            if (null == s) {
                                send("Could not query projector.  Check devices.log", false);
                            } else {
                                String stati = "";
                                // With the lamp on and the dowser closed, the line reads
                                // "projector_lamp_on, projector_dowser_closed,
                                // projector_last_macro:" followed by the last macro name. The
                                // result becomes true only on this path.
                                stati += s.lampOn ? "projector_lamp_on" : "projector_lamp_off";
                                stati += s.dowserOpen ? ", projector_dowser_open" : ", projector_dowser_closed";
                                stati += ", projector_last_macro:" + s.lastMacroExecuted;
                                send(stati, true);
                                result = true;
                            }
                        }


                    }
                } catch (IOException e) {
                    ExceptionHandler.logException(0, e);
                }
            } else {
                try {
                    // An unknown query is answered with a failure-prefixed message but counts as
                    // handled, so execute() does not also send invalid_command.
                    send("Invalid Get Request", false);
                    result = true;
                } catch (IOException e) {
                    ExceptionHandler.logException(0, e);
                }
            }
        }
        return result;
    }

    /**
     * Sends a message to the client as a success.
     *
     * @param command Message string to be sent to the client
     * @throws IOException
     */
    public synchronized void send(String command) throws IOException {
        // Success form, which uses the "+ " prefix when acknowledgements are enabled.
        send(command, true);
    }

    /**
     *
     * @param command Message string to be sent to the client
     * @param success selects the "+ " or "- " acknowledgement prefix
     * @throws IOException
     */
    public synchronized void send(String command, boolean success) throws IOException {
        // Synchronized because the reader thread, the timer threads, the repeater timer and IO
        // event callbacks can all send at once. The timestamp is taken on entry. With acks and
        // datestamps on, a message goes out as the date, a space, "+ movie_on", then the outgoing
        // termination bytes.
        long ts = System.currentTimeMillis();
        sendBuffer.setLength(0);
        if (m_parent.CLIENT_SEND_ACK) {
            if (success) {
                sendBuffer.append("+ ");
            } else {
                sendBuffer.append("- ");
            }
        }
        sendBuffer.append(command);
        command = sendBuffer.toString();
        // Converted with the platform default charset.
        byte[] b = command.getBytes();
        if (m_outStream != null) {
            try {
                if (m_parent.CLIENT_SEND_DATESTAMP) {
                    m_outStream.write(QUICK_DATE_FORMAT.format(ts).getBytes());
                    m_outStream.write(' ');
                }
                m_outStream.write(b);
                m_outStream.write(m_parent.CLIENT_OUTGOING_TERMINATION_BYTES);
                m_outStream.flush();
                if (PreshowClient.CLIENT_USE_LOG) {
                    FileLogger.info(PreshowClient.CLIENT_LOG, "  To Client: " + command);
                }
            } catch (Exception e) {
                // Write failures are logged as a warning and not rethrown, so callers continue as
                // if the message had been sent.
                AppLog.warn("unable to write to cinema server client");
            }
        } else {
            if (PreshowClient.CLIENT_USE_LOG) {
                FileLogger.error(PreshowClient.CLIENT_LOG, "NO OUTPUT STREAM TO WRITE TO");
            }
            // Without an output stream, for example after a disconnect, all three repeaters are
            // cancelled and nulled, so no further periodic messages are generated.
            if (_movieStatusRepeater != null) {
                _movieStatusRepeater.cancel();
                _movieStatusRepeater = null;
            }
            if (_fireAlarmStatusRepeater != null) {
                _fireAlarmStatusRepeater.cancel();
                _fireAlarmStatusRepeater = null;
            }
            if (_preshowClientStatusRepeater != null) {
                _preshowClientStatusRepeater.cancel();
                _preshowClientStatusRepeater = null;
            }
        }
    }

    /**
     * Uptime in ms until which further push-button presses are ignored; 0 lets the first press
     * through.
     */
    private long _pushButtonDebounceClearTime = 0;

    /**
     * Reacts to four channels configured on the parent: the push-button input, the preshow lock
     * output (which stands for movie status), the preshow lamp output, and the fail-safe trigger
     * input. The branches are tested in that order and only the first match runs.
     */
    public void ioStateChange(int io, final byte channel, final byte state, long inputStateMask, long outputStateMask) {
        // io: 0 = inputs, 1 = outputs
        if (io == IOStateMonitor.INPUT && m_parent.PRESHOW_START_PUSHBUTTON_INPUT != -1
                && channel == m_parent.PRESHOW_START_PUSHBUTTON_INPUT) {
            try {
                // Presses count only while the movie is off, only on a state of 1, and only after
                // the debounce window has passed.
                if (CinemaIO.getMovieStatus() == 0) {
                    if (state == 1) {
                        if (JANOS.uptimeMillis() > _pushButtonDebounceClearTime) {
                            // The debounce setting is in seconds. With a setting of 5 and a press
                            // at uptime 10000 ms, the window ends at 15000 ms, and presses before
                            // then are ignored.
                            _pushButtonDebounceClearTime = JANOS.uptimeMillis() + (m_parent.PUSH_BUTTON_DEBOUNCE_TIME * 1000);
                            System.out.println("Push Button Debounce Time " + (m_parent.PUSH_BUTTON_DEBOUNCE_TIME * 1000) + " = " + _pushButtonDebounceClearTime);
                            send(PUSH_BUTTON);
                            // When enabled, presses alternate between the start and end test
                            // macros, and each reply is chosen by the _macroCause set just before
                            // the macro.
                            if (m_parent.PUSH_BOTTON_EXECUTE_MACROS) {
                                if (_pushButtonPreshowFlag == false) {
                                    _macroCause = "preshow_start";
                                    commandReceived(RUN, m_parent.START_PRESHOW_TEST_MACRO);
                                    m_preshowFlag = true;
                                    _pushButtonPreshowFlag = true;
                                    if (null != m_parent.PRESHOW_ACTIVE_STATUS_FREQ && m_parent.PRESHOW_ACTIVE_STATUS_FREQ.length == 2) {
                                        _preshowClientStatusRepeater.start("preshow_active", Integer.parseInt(m_parent.PRESHOW_ACTIVE_STATUS_FREQ[0]),
                                                Integer.parseInt(m_parent.PRESHOW_ACTIVE_STATUS_FREQ[1]));
                                    }
                                    // The start press also arms the push-button fail-safe, which
                                    // ends the test preshow if no second press arrives.
                                    startPushButtonFailSafeTimer();
                                } else {
                                    if (_pushButtonFailSafeTimer != null) {
                                        // The second press stops the pending fail-safe before
                                        // running the end macro itself, so the end macro does not
                                        // run twice.
                                        _pushButtonFailSafeTimer.interrupt();
                                    }
                                    _macroCause = "preshow_end";
                                    commandReceived(RUN, m_parent.END_PRESHOW_TEST_MACRO);
                                    m_preshowFlag = false;
                                    _pushButtonPreshowFlag = false;
                                    if (null != m_parent.PRESHOW_INACTIVE_STATUS_FREQ && m_parent.PRESHOW_INACTIVE_STATUS_FREQ.length == 2) {
                                        _preshowClientStatusRepeater.start("preshow_inactive", Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[0]),
                                                Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[1]));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                ExceptionHandler.logException(0, e);
            }
        } else if (io == IOStateMonitor.OUTPUT && channel == m_parent.PRESHOW_LOCK_OUTPUT) {
            try {
                // The lock output is copied into CinemaIO first, so that status queries and
                // execute() see the new movie state.
                CinemaIO.setPreshowLock(state);
                if (CinemaIO.getPreshowLock() == 1) {
                    if (m_parent.MOVIE_ON_STATUS_FREQ != null && m_parent.MOVIE_ON_STATUS_FREQ.length == 2) {
                        // A configured repeater sends movie_on periodically; otherwise a single
                        // movie_on goes to every vendor except BroadSign. The SNMP movie status is
                        // then set to 1.
                        _movieStatusRepeater.start(MOVIE_ON, Integer.parseInt(m_parent.MOVIE_ON_STATUS_FREQ[0]),
                                Integer.parseInt(m_parent.MOVIE_ON_STATUS_FREQ[1]));
                    } else if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(MOVIE_ON);
                    }
                    CinemaMain.INSTANCE.setSnmpOidValue(CinemaMain.MOVIE_STATUS_OID, 1, Config.COMMUNITY_NAME);
                    // A movie start ends the preshow state and switches the preshow repeater to
                    // inactive.
                    m_preshowFlag = false;
                    if (null != m_parent.PRESHOW_INACTIVE_STATUS_FREQ && m_parent.PRESHOW_INACTIVE_STATUS_FREQ.length == 2) {
                        _preshowClientStatusRepeater.start("preshow_inactive", Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[0]),
                                Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[1]));
                    }
                } else {
                    if (m_parent.MOVIE_OFF_STATUS_FREQ != null && m_parent.MOVIE_OFF_STATUS_FREQ.length == 2) {
                        _movieStatusRepeater.start(MOVIE_OFF, Integer.parseInt(m_parent.MOVIE_OFF_STATUS_FREQ[0]),
                                Integer.parseInt(m_parent.MOVIE_OFF_STATUS_FREQ[1]));
                    } else if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(MOVIE_OFF);
                    }
                    CinemaMain.INSTANCE.setSnmpOidValue(CinemaMain.MOVIE_STATUS_OID, 0, Config.COMMUNITY_NAME);
                }
            } catch (IOException e) {
                ExceptionHandler.logException(0, e);
            }
        } else if (io == IOStateMonitor.OUTPUT && channel == m_parent.PRESHOW_LAMP_OUTPUT) {
            // The lamp state is stored before the reply, and the SNMP lamp status follows the new
            // state.
            CinemaIO.setPreshowLamp(state);

            try {
                if (state == 1) {
                    if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(PRESHOW_LAMP_ON);
                    }
                    CinemaMain.INSTANCE.setSnmpOidValue(CinemaMain.PRESHOW_LAMP_STATUS_OID, 1, Config.COMMUNITY_NAME);
                } else {
                    if (this.m_parent.VENDOR != PreshowClient.BROADSIGN) {
                        send(PRESHOW_LAMP_OFF);
                    }
                    CinemaMain.INSTANCE.setSnmpOidValue(CinemaMain.PRESHOW_LAMP_STATUS_OID, 0, Config.COMMUNITY_NAME);
                }
            } catch (IOException e) {
                ExceptionHandler.logException(0, e);
            }
        } else if (io == IOStateMonitor.INPUT
                && channel == m_parent.FAIL_SAFE_INPUT_TRIGGER
                && state == 1) {
            // Starts the fail-safe on every rising edge, with no check for a duration or a running
            // timer. With a duration of 0 the thread sleeps 0 ms and, unless end_preshow arrived
            // in between, immediately sends exception_message_2 and ends the preshow.
            startFailSafeTimer();
        }
    }

    //Runs after a macro is executed.  The macroResult is what is used to send the responses back to the client.
    public void macroResponse(MacroResult macroResult) {
        // Picks a configured reply from the cause and the result. A reply set to "none" does not
        // silence it: every later branch then fails, and the final else sends the macro's reason
        // text. A failed end while the lock is on uses the aborted reply.
        try {
            FileLogger.info(macroResult.getReason());
            System.out.println(macroResult.getReason());
            System.out.println(macroResult.getResult());
            if (_macroCause.equals("preshow_start") && macroResult.getResult() && !m_parent.PRESHOW_START_SUCCESS_RESPONSE.equals("none")) {
                send(m_parent.PRESHOW_START_SUCCESS_RESPONSE, macroResult.getResult());
            } else if (_macroCause.equals("preshow_start") && !macroResult.getResult() && !m_parent.PRESHOW_START_FAILED_RESPONSE.equals("none")) {
                send(m_parent.PRESHOW_START_FAILED_RESPONSE, macroResult.getResult());
            } else if (_macroCause.equalsIgnoreCase("start_3d") && macroResult.getResult() && !m_parent.START_3D_SUCCESS_RESPONSE.equals("none")) {
                send(m_parent.START_3D_SUCCESS_RESPONSE, macroResult.getResult());
            } else if (_macroCause.equalsIgnoreCase("start_3d") && !macroResult.getResult() && !m_parent.START_3D_FAILED_RESPONSE.equals("none")) {
                send(m_parent.START_3D_FAILED_RESPONSE, macroResult.getResult());
            } else if (_macroCause.equals("preshow_end") && macroResult.getResult() && !m_parent.PRESHOW_END_SUCCESS_RESPONSE.equals("none")) {
                send(m_parent.PRESHOW_END_SUCCESS_RESPONSE, macroResult.getResult());
            } else if (_macroCause.equals("preshow_end") && !macroResult.getResult() && !m_parent.PRESHOW_END_FAILED_RESPONSE.equals("none")) {
                if (CinemaIO.getPreshowLock() == 1) {
                    send(m_parent.PRESHOW_END_ABORTED_RESPONSE, macroResult.getResult());
                } else {
                    send(m_parent.PRESHOW_END_FAILED_RESPONSE, macroResult.getResult());
                }
            } else {
                send(macroResult.getReason(), macroResult.getResult());
            }
            // Cleared only after a successful send, so that an unrelated later macro falls back to
            // its reason text.
            _macroCause = "";
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
        }
    }

    /**
     * The handler ignores progress updates and acts only on final results.
     */
    public void macroUpdate(Macro macro, String description, boolean finished) {
        //Not used here
    }

    /**
     * Runs the end macro with the end cause, switches the preshow repeater to inactive and clears
     * the preshow flag. checkPreshowLock is false only when called from the fail-safe timer.
     */
    private void endPreshow(boolean checkPreshowLock) throws IOException {
        _macroCause = "preshow_end";
        commandReceived(RUN, m_parent.PRESHOW_END_MACRO, checkPreshowLock);
        if (null != m_parent.PRESHOW_INACTIVE_STATUS_FREQ && m_parent.PRESHOW_INACTIVE_STATUS_FREQ.length == 2) {
            _preshowClientStatusRepeater.start("preshow_inactive", Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[0]),
                    Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[1]));
        }
        m_preshowFlag = false;
    }

    private void startPushButtonFailSafeTimer() {
        // The duration is in minutes, and 0 or less disables this timer. For example, 10 sleeps 10
        // x 60 x 1000 = 600000 ms.
        if (m_parent.PUSH_BUTTON_FAIL_SAFE_DURATION > 0) {
            try {
                _pushButtonFailSafeTimer = new Thread(new Runnable() {
                    public void run() {
                        try {

                            FileLogger.info("Push Button Fail Safe timer STARTED: " + m_parent.PUSH_BUTTON_FAIL_SAFE_DURATION);
                            Thread.sleep(m_parent.PUSH_BUTTON_FAIL_SAFE_DURATION * 60 * 1000);
                            // On expiry it repeats the steps of a second button press: the end
                            // test macro, both flags cleared and the inactive repeater.
                            _macroCause = "preshow_end";
                            commandReceived(RUN, m_parent.END_PRESHOW_TEST_MACRO);
                            m_preshowFlag = false;
                            _pushButtonPreshowFlag = false;
                            if (null != m_parent.PRESHOW_INACTIVE_STATUS_FREQ && m_parent.PRESHOW_INACTIVE_STATUS_FREQ.length == 2) {
                                _preshowClientStatusRepeater.start("preshow_inactive", Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[0]),
                                        Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[1]));
                            }
                            FileLogger.info("Push Button Fail Safe timer FINISHED");
                        } catch (InterruptedException e) {
                            FileLogger.info("Push Button Fail Safe timer ABORTED");
                        } catch (Exception e) {
                            ExceptionHandler.logException(0, e);
                        } finally {
                            // Cleared even after an interrupt, so the next start press can arm a
                            // new timer.
                            _pushButtonFailSafeTimer = null;
                        }
                    }
                }, "Push Button Fail Safe Timer");
                _pushButtonFailSafeTimer.start();
            } catch (RuntimeException e) {
                ExceptionHandler.logException(0, "Cinema.jnior: Pushbutton Timer Too Many Threads.", e);
            }
        }
    }

    /**
     * Starts a thread that sleeps FAIL_SAFE_TIMER_DURATION seconds and then ends the preshow
     * without the lock check, unless end_preshow arrived during the sleep. It does not check for
     * an existing timer; a new thread replaces the field, so only the latest can be interrupted.
     */
    private void startFailSafeTimer() {
        try {
            _failSafeTimer = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Cleared at thread start so that an end_preshow from an earlier cycle
                        // does not cancel this one.
                        gracefulEndOfPreshowPause = false;
                        FileLogger.info("Fail Safe timer STARTED: " + m_parent.FAIL_SAFE_TIMER_DURATION);
                        Thread.sleep(m_parent.FAIL_SAFE_TIMER_DURATION * 1000); // Fail Safe Timer
                        System.out.println("Graceful end? " + gracefulEndOfPreshowPause);
                        if (!gracefulEndOfPreshowPause) {
                            if (m_parent.VENDOR != PreshowClient.BROADSIGN) {
                                send(FAILSAFE_TIMER_EXPIRED);
                            }
                            endPreshow(false);
                        }
                        FileLogger.info("Fail Safe timer FINISHED");
                    } catch (InterruptedException e) {
                        FileLogger.info("Fail Safe timer ABORTED");
                    } catch (Exception e) {
                        ExceptionHandler.logException(0, e);
                    } finally {
                        _failSafeTimer = null;
                    }
                }
            }, "Fail Safe Timer");
            _failSafeTimer.start();
        } catch (RuntimeException e) {
            ExceptionHandler.logException(0, "Cinema.jnior: Fail Safe Timer Too Many Threads.", e);
        }
    }

    /**
     * Restarts each repeater with the message matching the current state so that new frequencies
     * take effect. When a setting does not have exactly two values, that repeater keeps its
     * previous schedule.
     */
    public void timerConfigUpdated() {
        System.out.println("Timer Config Updated");
        if (m_preshowFlag == true) {
            if (null != m_parent.PRESHOW_ACTIVE_STATUS_FREQ && m_parent.PRESHOW_ACTIVE_STATUS_FREQ.length == 2) {
                _preshowClientStatusRepeater.start("preshow_active", Integer.parseInt(m_parent.PRESHOW_ACTIVE_STATUS_FREQ[0]),
                        Integer.parseInt(m_parent.PRESHOW_ACTIVE_STATUS_FREQ[1]));
            }
        } else {
            if (null != m_parent.PRESHOW_INACTIVE_STATUS_FREQ && m_parent.PRESHOW_INACTIVE_STATUS_FREQ.length == 2) {
                _preshowClientStatusRepeater.start("preshow_inactive", Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[0]),
                        Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[1]));
            }
        }

        if (CinemaIO.getMovieStatus() == 1) {
            if (null != m_parent.MOVIE_ON_STATUS_FREQ && m_parent.MOVIE_ON_STATUS_FREQ.length == 2) {
                _movieStatusRepeater.start(MOVIE_ON, Integer.parseInt(m_parent.MOVIE_ON_STATUS_FREQ[0]),
                        Integer.parseInt(m_parent.MOVIE_ON_STATUS_FREQ[1]));
            }
        } else {
            if (null != m_parent.MOVIE_OFF_STATUS_FREQ && m_parent.MOVIE_OFF_STATUS_FREQ.length == 2) {
                _movieStatusRepeater.start(MOVIE_OFF, Integer.parseInt(m_parent.MOVIE_OFF_STATUS_FREQ[0]),
                        Integer.parseInt(m_parent.MOVIE_OFF_STATUS_FREQ[1]));
            }
        }

        if (_fireAlarm) {
            if (null != m_parent.FIRE_ALARM_STATUS_FREQ && m_parent.FIRE_ALARM_STATUS_FREQ.length == 2) {
                _fireAlarmStatusRepeater.start(FIRE_ALARM, Integer.parseInt(m_parent.FIRE_ALARM_STATUS_FREQ[0]),
                        Integer.parseInt(m_parent.FIRE_ALARM_STATUS_FREQ[1]));
            }
        } else {
            if (null != m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ && m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ.length == 2) {
                _fireAlarmStatusRepeater.start("fire_alarm_clear", Integer.parseInt(m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ[0]),
                        Integer.parseInt(m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ[1]));
            }
        }
    }

    public void pauseReceivedFromCinemaServer() {
        System.out.println(m_parent.FAIL_SAFE_TIMER_DURATION + " " + _failSafeTimer);
        // Starts the fail-safe only when a duration is configured and none is already running.
        if (m_parent.FAIL_SAFE_TIMER_DURATION > 0 && _failSafeTimer == null) {
            startFailSafeTimer();
        }
    }

    /**
     * Called when an inter process command is received. Starts the fail safe
     * timer when a fail safe duration is configured and no preshow timer is
     * running.
     *
     * @param evt
     * @param source
     * @param command
     * @param args
     */
    public void onInterProcessEvent(EventObject evt, byte[] source, String command, InterProcessArgument[] args) {
        System.out.println("Client Comm InterProcess Command " + command);
        System.out.println(m_parent.FAIL_SAFE_TIMER_DURATION + " " + _preshowTimer);
        // Checks _preshowTimer rather than _failSafeTimer. While the five-minute timer runs,
        // nothing starts; otherwise each event starts a new fail-safe thread.
        if (m_parent.FAIL_SAFE_TIMER_DURATION > 0 && _preshowTimer == null) {
            startFailSafeTimer();
        }
    }

    public void messageSendRequest(MessageEvent e) {
        try {
            // Called back by a repeater when its message is due; the message is sent with the
            // success prefix.
            send(e.getMessage());
            System.out.println(e.getMessage());
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
        }
    }

    public void fireAlarmActive(EventObject evt) {
        // A fire alarm ends the preshow state without running the end macro. The interrupted
        // timers log ABORTED and exit without a forced end; the push-button fail-safe is not
        // interrupted.
        m_preshowFlag = false;
        if (null != m_parent.PRESHOW_INACTIVE_STATUS_FREQ && m_parent.PRESHOW_INACTIVE_STATUS_FREQ.length == 2) {
            _preshowClientStatusRepeater.start("preshow_inactive", Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[0]),
                    Integer.parseInt(m_parent.PRESHOW_INACTIVE_STATUS_FREQ[1]));
        }
        if (_preshowTimer != null) {
            _preshowTimer.interrupt();
        }
        if (_failSafeTimer != null) {
            _failSafeTimer.interrupt();
        }
        if (null != m_parent.FIRE_ALARM_STATUS_FREQ && m_parent.FIRE_ALARM_STATUS_FREQ.length == 2) {
            _fireAlarmStatusRepeater.start(FIRE_ALARM, Integer.parseInt(m_parent.FIRE_ALARM_STATUS_FREQ[0]), Integer.parseInt(m_parent.FIRE_ALARM_STATUS_FREQ[1]));
        }
        // Recorded after the repeater switch so that timerConfigUpdated() restarts the fire alarm
        // message.
        _fireAlarm = true;

    }

    public void fireAlarmClear(EventObject evt) {
        // Switches the fire alarm repeater to fire_alarm_clear when that setting has two values;
        // the preshow state is left unchanged.
        if (null != m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ && m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ.length == 2) {
            _fireAlarmStatusRepeater.start("fire_alarm_clear", Integer.parseInt(m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ[0]), Integer.parseInt(m_parent.FIRE_ALARM_CLEAR_STATUS_FREQ[1]));
        }
        _fireAlarm = false;
    }
}
