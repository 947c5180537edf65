/*
 * Serves one line-based control connection for the cinema server, over a socket or over a plain
 * stream pair. run hands the input to a ClientHandler that splits it into messages, and passes
 * each message to execute, which tries I/O control, input and output queries, pause, logic rules
 * and macro runs in turn. Replies, unsolicited I/O changes and macro results all go out through
 * the synchronized send. When CLIENT_UNSOLICITED_IO is set, the constructor registers with the
 * state monitor, and run unregisters after the connection closes.
 */
package com.dallelor.cinema.client;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Logic;
import com.dallelor.cinema.Monitor.IOStateListener;
import com.dallelor.cinema.Monitor.IOStateMonitor;
import com.dallelor.cinema.macro.InternalIOAction;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CinemaServerClientHandler implements Runnable, IOStateListener, MacroRequestListener
{
	private static final QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("MM/dd/yy HH:mm:ss.fff");
	/**
	 * Finds "run " followed by a name that runs to the end of the line, made of word characters,
	 * spaces, dots, hyphens and parentheses; "run Intro (2)" yields "Intro (2)".
	 */
	private static final Pattern RUN_PATTERN = Pattern.compile("run ([\\w \\.\\-_\\(\\)]+)$", Pattern.UNIX_LINES);
	/**
	 * Finds "::" at the end of a line, followed by a command of c, o, p, t, '+', digits or '*'
	 * with an optional "=number"; group 1 holds the whole command including that suffix.
	 */
	private static final Pattern IO_CONTROL_PATTERN = Pattern.compile("\\s*::([copt\\+\\d\\*]+(=\\d+)?)\\s*$", Pattern.UNIX_LINES);
	/**
	 * "din3?" asks for the state of input 3; ROUT_QUERY_PATTERN does the same for outputs.
	 */
	private static final Pattern DIN_QUERY_PATTERN = Pattern.compile("din(\\d+)\\?$", Pattern.UNIX_LINES);
	private static final Pattern ROUT_QUERY_PATTERN = Pattern.compile("rout(\\d+)\\?$", Pattern.UNIX_LINES);
	/**
	 * Set when run finishes or when a write in send fails.
	 */
	private boolean _quit = false;

	private static final String RUN = "run";
	private static String INVALID_COMMAND = "invalid_command";

	private CinemaServerClient m_parent = null;
	private InputStream m_inStream;
	private OutputStream m_outStream;
	private Socket m_socket;
	private String _clientInfo;
	private String _disconnectReason = "";

	private int _incommingByteArraySize = 1024;
	private byte[] _bytes = new byte[_incommingByteArraySize];
	private int _offset = 0;

	/**
	 * Reused by every send to build one complete frame, so each message reaches the stream in a
	 * single write; send is synchronized because this buffer is shared.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public CinemaServerClientHandler(CinemaServerClient parent)
	{
		m_parent = parent;
	}

	public CinemaServerClientHandler(CinemaServerClient parent, InputStream inputStream, OutputStream outputStream)
	{
		this(parent, inputStream, outputStream, null);
	}

	/**
	 * Without a socket, the handler identifies itself by the parent's CLIENT_METHOD and discards
	 * any bytes already waiting, so stale input is not read as commands.
	 */
	public CinemaServerClientHandler(CinemaServerClient parent, InputStream inputStream, OutputStream outputStream, Socket socket)
	{
		m_parent = parent;
		m_inStream = inputStream;
		m_outStream = outputStream;
		System.out.println("outstream: " + m_outStream);
		m_socket = socket;
		if (m_socket != null)
			_clientInfo = m_socket.getInetAddress().getHostAddress() + ":" + m_socket.getPort();
		else
		{
			_clientInfo = parent.CLIENT_METHOD;
			try
			{
				m_inStream.skip(m_inStream.available());
			} catch (IOException ex)
			{
				ExceptionHandler.logException(0, ex);
			}
		}

		// Registers for every configured input and for outputs 1 to 16, so ioStateChange pushes
		// their changes without being asked.
		if (m_parent.CLIENT_UNSOLICITED_IO)
		{
			for (int i = 1; i <= UnitConfig.getInputCount(); i++)
				CinemaMain.INSTANCE.m_stateMonitor.addStateListener(this, IOStateMonitor.INPUT, i);

			for (int i = 1; i <= 16; i++)
				CinemaMain.INSTANCE.m_stateMonitor.addStateListener(this, IOStateMonitor.OUTPUT, i);
		}
	}

	public void run()
	{
		CinemaServerClient.CINEMA_SERVER_LOG.info("Client Connected: " + _clientInfo);
		// Socket input blocks in read, while other streams are polled.
		ClientHandler ch = new ClientHandler(m_inStream, m_socket != null);
		ch.setTerminationBytes(m_parent.CLIENT_INCOMING_TERMINATION_BYTES);

		boolean quit = false;
		while (!quit)
		{
			try
			{
				// Blocks until a terminated message arrives. Null means the stream ended with
				// nothing pending, which ends the loop.
				String message = ch.getMessage();
				System.out.println("message = " + message);
				if (message != null)
				{
					CinemaServerClient.CINEMA_SERVER_LOG.info("From Server: " + message);
					execute(message);
				} else
				{
					CinemaServerClient.CINEMA_SERVER_LOG.info("Client Disconnected");
					quit = true;
				}
			} catch (Throwable ex)
			{
				// Any failure, including one thrown while a command runs, ends the connection, and
				// its message becomes the disconnect reason.
				ExceptionHandler.logException(0, ex);
				quit = true;
				_disconnectReason = ex.getMessage();
			}
		}

		// Streams are nulled as they are closed, and send skips the write when m_outStream is
		// null, so a state change arriving after this point is not written.
		try
		{
			if (m_inStream != null)
			{
				m_inStream.close();
				m_inStream = null;
			}
			if (m_outStream != null)
			{
				m_outStream.close();
				m_outStream = null;
			}
			if (m_socket != null)
			{
				m_socket.close();
				m_socket = null;
			}
		} catch (IOException ex)
		{
			ExceptionHandler.logException(0, ex);
		}

		if (m_parent.CLIENT_UNSOLICITED_IO)
		{
			for (int i = 1; i <= 16; i++)
			{
				CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.INPUT, i);
				CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, IOStateMonitor.OUTPUT, i);
			}
		}
		_quit = true;
		CinemaServerClient.CINEMA_SERVER_LOG.info("Client Disconnected: " + _clientInfo + " : " + _disconnectReason);
		// Removes this handler from the parent's TCP server, when one exists.
		if (m_parent._tcpServer != null)
			m_parent._tcpServer.remove(this);
	}

	private Matcher getMatcherFor(Pattern pattern, String input)
	{
		return pattern.matcher(input);
	}

	/**
	 * Parses a line and executes the first matching command.
	 *
	 * @param line the line to parse for a command
	 */
	public void execute(String line) throws IOException
	{
		System.out.println(line + " (" + line.length() + ")");
		// Trimming spaces lets the end-anchored patterns and the exact logic-rule lookup see the
		// bare command.
		line = StringUtils.trim(line, ' ');

		Matcher matcher;
		// The checks run in a fixed order and the first match wins. A line that matches none gets
		// invalid_command.
		if ((matcher = getMatcherFor(IO_CONTROL_PATTERN, line)).find())
		{
			if (1 < matcher.groupCount())
			{
				InternalIOAction.parseCommand(matcher.group(1));
			}
		} else if ((matcher = getMatcherFor(DIN_QUERY_PATTERN, line)).find())
		{
			int channelNumber = Integer.parseInt(matcher.group(1));
			// The shift binds before the mask, so bit channel-1 is read. With a mask of 0b0100,
			// "din3?" gives (4 >> 2) & 1 = 1 and the reply is "din3=1".
			int state = (JANOS.getInputStates() >> ((channelNumber) - 1) & 0x01);
			send("din" + channelNumber + "=" + state, true);
		} else if ((matcher = getMatcherFor(ROUT_QUERY_PATTERN, line)).find())
		{
			int channelNumber = Integer.parseInt(matcher.group(1));
			int state = (JANOS.getOutputStates() >> ((channelNumber) - 1) & 0x01);
			send("rout" + channelNumber + "=" + state, true);
		} else if (line.equalsIgnoreCase("pause"))
		{
			try
			{
				// The pause is forwarded first, then the optional PAUSE_DELAY wait in milliseconds
				// runs, and only then is "pause" echoed. If the wait is interrupted, that is
				// logged and the echo is still sent.
				CinemaMain.INSTANCE.clientComm.pauseReceivedFromCinemaServer();
				if (CinemaServerClient.PAUSE_DELAY > 0)
					Thread.sleep(CinemaServerClient.PAUSE_DELAY);
			} catch (InterruptedException ex)
			{
				ExceptionHandler.logException(0, ex);
			}
			send("pause");

		} else if (CinemaServerClient._logicRulesByCommand.containsKey(line))
		{
			// The trimmed line must equal a configured key exactly. The rule runs only when it
			// evaluates to 1 against the current input and output masks, and no reply is sent
			// either way.
			Logic logic = (Logic) CinemaServerClient._logicRulesByCommand.get(line);
			int result = logic.evaluate(JANOS.getInputStates(), JANOS.getOutputStates());
			if (result == 1)
				logic.execute();
		} else
		{
			matcher = RUN_PATTERN.matcher(line);
			boolean found = matcher.find();
			System.out.println("RUN_PATTERN.find(): " + found);
			if (found)
			{
				if (0 < matcher.groupCount())
				{
					// The acknowledgement goes out before the macro starts. The name is trimmed,
					// and a false result from runMacro is answered with invalid_command marked as
					// a failure.
					send("executing_macro " + matcher.group(1), true);
					System.out.println("executing_macro " + matcher.group(1));
					boolean result = CinemaMain.MacroFile.runMacro(this, matcher.group(1).trim(), false).getResult();
					if (!result)
						send(INVALID_COMMAND, false);
				} else
				{
					send(INVALID_COMMAND, false);
				}
			} else
			{
				send(INVALID_COMMAND, false);
			}
		}
	}

	/**
	 * Acts only on "run", starting the macro named by params with this handler as listener. Any
	 * other command returns false without a reply.
	 */
	public boolean commandReceived(String command, String params) throws IOException
	{
		boolean result = false;

		System.out.println("Command Received from client: " + command + " (" + params + ")");

		System.out.println(command + "=" + RUN + " ?" + command.equals(RUN));

		if (command.equals(RUN))
		{
			send("executing_macro " + params, true);
			System.out.println("executing_macro " + params);
			result = CinemaMain.MacroFile.runMacro(this, params, false).getResult();
		}

		return result;
	}

	public synchronized void send(String s) throws IOException {
        send(s, true);
	}

	/**
	 * Frames one message in this order: an optional timestamp and a space, then an optional "+"
	 * (ack true) or "-" (ack false) and a space, then the text, then the parent's outgoing
	 * termination bytes. With both options on, send("pause", true) writes the timestamp followed
	 * by "+ pause" and the terminator.
	 */
	public synchronized void send(String s, boolean ack) {
		System.out.println("outstream: " + m_outStream);
		long  ts = System.currentTimeMillis();
		try {
			baos.reset();

			if (m_parent.CLIENT_SEND_DATESTAMP) {
				baos.write(QUICK_DATE_FORMAT.format(ts).getBytes());
				baos.write(' ');
			}

			if (m_parent.CLIENT_SEND_ACK) {
				if (ack) {
					baos.write('+');
				} else {
					baos.write('-');
				}
				baos.write(' ');
			}

			baos.write(s.getBytes());
			baos.write(m_parent.CLIENT_OUTGOING_TERMINATION_BYTES);

			if (m_outStream != null) {
				m_outStream.write(baos.toByteArray());
				m_outStream.flush();
				CinemaServerClient.CINEMA_SERVER_LOG.info("  To Server: " + s);
			}
		} catch (IOException ex) {
			// A failed write is only logged. The unsent text becomes the disconnect reason and
			// _quit is set, and no exception reaches the caller.
			AppLog.warn("unable to write to cinema server client");
			_disconnectReason = s;
			_quit = true;
		}
	}

	/**
	 * IOStateListener interface
	 */
	public void ioStateChange(int io, byte channel, byte state, long inputStateMask, long outputStateMask)
	{
		try
		{
			// Inputs report "IN<channel>=<state>", with ",<count>" appended when
			// CLIENT_SEND_COUNTS is set. The counter is read at channel - 1 because counters start
			// at 0 while channels start at 1. Any other io reports "OUT<channel>=<state>".
			if (io == IOStateMonitor.INPUT)
			{
				if (m_parent.CLIENT_SEND_COUNTS)
				{
					int count = JANOS.getInputCounter(channel - 1);
					send( "IN" + channel + "=" + state + "," + count, true);
				} else
					send( "IN" + channel + "=" + state, true);
			} else
				send( "OUT" + channel + "=" + state, true);
		} catch (Exception ex)
		{
			// If reporting fails, the handler stops listening to that one channel, so the same
			// failure does not recur on every change.
			ExceptionHandler.logException(0, ex);
			CinemaMain.INSTANCE.m_stateMonitor.removeStateListener(this, io, channel);
		}
	}

	/**
	 * MacroRequestListener interface
	 */
	public void macroResponse(MacroResult macroResult)
	{
		// The macro's reason text is sent with "+" on success and "-" on failure, when acks are
		// enabled.
		send( macroResult.getReason(), macroResult.getResult());
	}

	@Override
	public void macroUpdate(Macro macro, String updateString, boolean running)
	{
		// do nothing
	}
}
