/*
 * Runs one JSON message connection per socket, reading Json objects through a JsonReceiver and
 * answering through a JsonSender. Each message is dispatched by its "Message" field to info,
 * macro-list, macro-run or macro-abort handling, and other values get no reply. Macro progress
 * arrives through the MacroRequestListener callbacks and is sent as "MacroStatus" messages. Each
 * handler stays in a shared static list from construction until run ends, which lets
 * updateMacroList push the macro list to every connected client.
 */
package com.dallelor.cinema.client;

import com.dallelor.cinema.AssemblyInfo;
import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Json;
import java.util.Vector;

public class JsonClientHandler implements Runnable, MacroRequestListener
{
	public static String JSON_SERVER_LOG = "cinema_jsonserver.log";

	/**
	 * Shared by all connections. Vector's methods are synchronized, so concurrent adds and removes
	 * do not corrupt it.
	 */
	private static final Vector<JsonClientHandler> CLIENT_HANDLERS = new Vector<JsonClientHandler>();
	private final Socket _socket;
	private final String _clientInfo;
	/**
	 * Set when the peer disconnects or a send fails; the read loop checks it before reading each
	 * message.
	 */
	private boolean _quit = false;
	private final JsonReceiver _jsonRecevier;
	private final JsonSender _jsonSender;

	public JsonClientHandler(Socket socket) throws IOException
	{
		_socket = socket;
		_clientInfo = _socket.getInetAddress().getHostAddress() + ":" + _socket.getPort();
		_jsonRecevier = new JsonReceiver(_socket);
		_jsonSender = new JsonSender(_socket);
		CLIENT_HANDLERS.addElement(this);
	}

	public void run()
	{
		FileLogger.info(JSON_SERVER_LOG, "Client Connected: " + _clientInfo);

		try
		{
			// The loop ends on a null from getJson or on an exception. In both cases the receiver,
			// sender and socket are closed and the handler leaves CLIENT_HANDLERS.
			while (!_quit)
			{
				Json jsonMessage = _jsonRecevier.getJson();
				if (jsonMessage != null)
					messageReceived(jsonMessage);
				else
				{
					FileLogger.info(JSON_SERVER_LOG, "Client Disconnected");
					_quit = true;
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			ExceptionHandler.logException(0, ex);
		}

		try
		{
			_jsonRecevier.close();
			_jsonSender.close();
			if (_socket != null)
				_socket.close();
		} catch (IOException ex)
		{
			ExceptionHandler.logException(0, ex);
		}
		CLIENT_HANDLERS.removeElement(this);
		FileLogger.info(JSON_SERVER_LOG, "Client Disconnected: " + _clientInfo);
	}

	public boolean messageReceived(Json json) throws IOException
	{
		boolean result = false;

		FileLogger.info(JSON_SERVER_LOG, " <- " + json);

		String message = json.getString("Message");
		if ("GetInfo".equalsIgnoreCase(message))
		{
			Json jsonResponse = new Json();
			jsonResponse.put("Message", "GetInfoResponse");
			// The reply carries the program version and the unit's hostname from the registry as
			// Ident.
			jsonResponse.put("Information", "Cinema v" + AssemblyInfo.getVersion());
			String hostname = JANOS.getRegistryString("IpConfig/Hostname", "");
			jsonResponse.put("Ident", hostname);
			send(jsonResponse);
		}
		else if ("GetMacroList".equalsIgnoreCase(message))
		{
			sendMacroList();
		}
		else if ("RunMacro".equalsIgnoreCase(message))
		{
			String macroName = json.getString("MacroName");
			// No reply is sent here; this handler is passed as the listener for the macro's
			// results.
			CinemaMain.MacroFile.runMacro(this, macroName);
		}
		else if ("MacroAbort".equalsIgnoreCase(message))
		{
			String macroName = json.getString("MacroName");
			Hashtable macroNames = CinemaMain.MacroFile.getMacroNames();
			// The name is looked up lowercased. A found macro is told to abort and the reply says
			// "Aborting" at once, without waiting for it to stop; otherwise the reply says "Macro
			// not found".
			Macro macro = (Macro)macroNames.get(macroName.toLowerCase());
			if (null != macro)
			{
				macro.abort();
				Json jsonResponse = new Json();
				jsonResponse.put("Message", "MacroAbortResponse");
				jsonResponse.put("Result", "Aborting");
				send(jsonResponse);
			}
			else
			{
				Json jsonResponse = new Json();
				jsonResponse.put("Message", "MacroAbortResponse");
				jsonResponse.put("Result", "Macro not found");
				send(jsonResponse);
			}
		}

		return result;
	}

	/**
	 * Sends the current macro list to every registered handler, one after another, on the caller's
	 * thread.
	 */
	public static void updateMacroList()
	{
		for (int i = 0; i < CLIENT_HANDLERS.size(); i++)
		{
			JsonClientHandler client = CLIENT_HANDLERS.elementAt(i);
			client.sendMacroList();
		}
	}

	private void sendMacroList()
	{
		try
		{
			// Names are collected in the order getMacroNumbers returns them and sent as a string
			// array under "MacroList".
			Vector<Macro> macroList = CinemaMain.MacroFile.getMacroNumbers();
			String[] macroArray = new String[macroList.size()];
			for (int i = 0; i < macroList.size(); i++)
			{
				Macro macro = macroList.elementAt(i);
				macroArray[i] = macro.getName();
			}

			Json jsonResponse = new Json();
			jsonResponse.put("Message", "GetMacroListResponse");
			jsonResponse.put("MacroList", macroArray);
			send(jsonResponse);
		} catch (IOException ex)
		{
			FileLogger.error(JSON_SERVER_LOG, ex.toString());
		}
	}

	/**
	 * Synchronized so that messages from concurrent callers are not interleaved on the socket. A
	 * failed send is logged and sets _quit instead of throwing, and the read loop stops the next
	 * time it checks that flag.
	 */
	public synchronized void send(Json json) throws IOException
	{
		FileLogger.info(JSON_SERVER_LOG, " -> " + json.toString());
		try
		{
			_jsonSender.send(json);
		}
		catch (IOException ex)
		{
			ExceptionHandler.logException(0, ex);
			_quit = true;
		}
	}

	/**
	 * MacroRequestListener interface
	 */
	public void macroResponse(MacroResult macroResult)
	{
		try
		{
			Json jsonResponse = new Json();
			jsonResponse.put("Message", "MacroStatus");
			jsonResponse.put("Macro", null == macroResult.getMacro() ? null : macroResult.getMacro().getName());
			jsonResponse.put("Status", macroResult.getReason());
			// "Running" carries the result flag, and a false result also adds "Error": true. A
			// result without a macro reports Macro as null.
			jsonResponse.put("Running", macroResult.getResult());
			if (!macroResult.getResult())
				jsonResponse.put("Error", true);
			send(jsonResponse);
		} catch (IOException ex)
		{
			FileLogger.error(JSON_SERVER_LOG, ex.toString());
		}
	}

	@Override
	public void macroUpdate(Macro macro, String updateString, boolean running)
	{
		try
		{
			Json jsonResponse = new Json();
			jsonResponse.put("Message", "MacroStatus");
			jsonResponse.put("Macro", macro.getName());
			jsonResponse.put("Status", updateString);
			jsonResponse.put("Running", running);
			send(jsonResponse);
		} catch (IOException ex)
		{
			FileLogger.error(JSON_SERVER_LOG, ex.toString());
		}
	}
}
