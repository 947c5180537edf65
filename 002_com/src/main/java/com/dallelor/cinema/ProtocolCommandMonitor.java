/*
 * Receives protocol command messages from the OS message pump and decodes a binary header holding
 * the sender's address, port and command name. It then passes the command to the hook registered
 * for that name. The class also serves as a hook for the macro, getOIDValues, app_registration and
 * macro_list commands. Macro and macro_list are answered by building a reply with writeEntry and
 * posting it back through the message pump to the same source bytes. The hook table is static, so
 * every instance dispatches to the same hooks.
 */
package com.dallelor.cinema;

import com.lanlarex.janoslib.messagepump.MessagePumpEngine;
import com.lanlarex.janoslib.messagepump.MessagePumpListener;
import com.lanlarex.janoslib.messagepump.SystemMsgTypes;
import com.dallelor.cinema.InterProcess.InterProcessArgument;
import com.dallelor.cinema.InterProcess.InterProcessEvent;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.SystemMsg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.EventObject;
import java.util.Hashtable;

public class ProtocolCommandMonitor implements MessagePumpListener, InterProcessEvent {

	private static Hashtable eventHooks = new Hashtable();
	
	/**
	 * Only the first hook registered for a command name is kept; later registrations for that name
	 * are ignored.
	 */
	public void setLocalHook(String command, InterProcessEvent hook) throws Exception {
		if (!eventHooks.containsKey(command)) {
			eventHooks.put(command, hook);
		}
	}
	
	/**
	 * Implements MessagePumpListener interface for a message receieved event from the OS
	 */
	@Override
	public void messageReceived( SystemMsg systemMsg )
	{
		switch (systemMsg.type)
		{
			case SystemMsgTypes.SM_PROTCMDMSG:
				try {
					FileLogger.info("MessagePump", "Protocol Command Message: " + HexUtils.hexDump(systemMsg.msg));
					ProcessSystemMsg(systemMsg);
				} catch(Exception ex) {
					AppLog.error(ex);
				}
				break;
		}
	}
	
	/**
	 * Layout: bytes 0 to 3 hold the address, 4 to 5 the port, 6 the name length n, and 7 up to 7+n
	 * the command name. Messages shorter than 7 bytes are dropped.
	 */
	private void ProcessSystemMsg(SystemMsg msg) throws Exception {
		try {
			InterProcessArgument[] arguments = null;
			if (msg.msg == null || msg.msg.length < 7) {
				return;
			}
			// first 6 bytes: source address (4 bytes) and port (2 bytes)
			byte[] source = new byte[6];
			ArrayUtils.arraycopy(msg.msg, 0, source, 0, 6);
			int port = ArrayUtils.getShort(source, 4) & 0xFFFF;			
			System.out.println("Message from " + source[0] + '.' + source[1] + '.' + source[2] + '.' + source[3] + ":" + port);
			// The length byte is signed, so a value above 127 reads as negative and is dropped,
			// the same as a name running past the end of the message.
			int commandNameLength = msg.msg[6];			
			if (commandNameLength < 0 || commandNameLength > msg.msg.length - 7) {
				return;
			}
			String commandName = new String(msg.msg, 7, commandNameLength);
			if("macro".equalsIgnoreCase(commandName))
			{
				// For the five-byte name macro, the type byte is at offset 12, the two-byte
				// payload length is at 13, and the macro name starts at 15, so at least 15 bytes
				// are required.
				if (msg.msg.length < 10 + commandNameLength) {
					return;
				}
				int type = msg.msg[7 + commandNameLength];
				int payloadLength = ArrayUtils.getShort(msg.msg, 8 + commandNameLength);
				
				// Only type 1 builds arguments; for any other type, arguments stays null and the
				// hook receives null.
				if (type == 1) { // object type for first variable
					if (payloadLength < 0 || payloadLength > msg.msg.length - (10 + commandNameLength)) {
						return;
					}
					// we have to send it back with the exact same length we got it in
					// the app will patch this on their end..
					String macroName = new String(msg.msg, 10 + commandNameLength, payloadLength);
					arguments = new InterProcessArgument[4];
					arguments[0] = new InterProcessArgument(commandName);
					arguments[1] = new InterProcessArgument(type);
					arguments[2] = new InterProcessArgument(payloadLength);
					arguments[3] = new InterProcessArgument(macroName.getBytes());
				}
			}
			else
			{
				arguments = new InterProcessArgument[] { new InterProcessArgument(commandName) };
			}
				System.out.println(commandName);
				// A command with no registered hook is printed and otherwise dropped.
				if (eventHooks.containsKey(commandName)) {
					InterProcessEvent event = (InterProcessEvent)eventHooks.get(commandName);
					event.onInterProcessEvent(new EventObject(this), source, commandName, arguments);
				}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onInterProcessEvent(EventObject evt, byte[] source, String command, InterProcessArgument[] args) {
		// The source is the monitor that decoded the message, because ProcessSystemMsg builds the
		// EventObject from itself; replies go out through its writeEntry.
		ProtocolCommandMonitor ipc = (ProtocolCommandMonitor)evt.getSource();
		FileLogger.info("InterProcess Command " + command);
		if (command.equals("macro")) {
			/*
				We only support a very basic case in this version.
				
				- Send Macro Number (string) { custom command : [type 1] [length int16] [value ASCII string non-terminated] } -> 
				Base: app_custom_command
					Object Type=1 -> int16 size <-> string data
					{macro_name}
			*/
			String customCommand = (String)args[0].getValue();
			int type = ((Integer)args[1].getValue()).intValue();
			int payloadLength = ((Integer)args[2].getValue()).intValue();
			byte[] value = (byte[])args[3].getValue(); // macro name
			
			if (customCommand.equals("macro")) { 
				// arguments[0] is the custom command name
				args = new InterProcessArgument[2];
				args[0] = new InterProcessArgument(customCommand);
			
				String macroName = new String(value);
				// The array is cloned while its second slot is still empty. The immediate reply
				// reports only this first result, with the reason when it is false.
				MacroResult macroResult = CinemaMain.MacroFile.runMacro(new InterprocessMacroResponse(source, macroName, args.clone()), macroName);

				/*
					Base: app_custom_command
					Object Type=1, [2..*] -> int16 size <-> string data
					{macro_name}
				*/
				try {
					if (macroResult.getResult() == true) { // should be true for the start..
						args[1] = new InterProcessArgument("Macro " + macroName + " Executing...");
					} else {
						args[1] = new InterProcessArgument("Macro " + macroName + " Failed: " + macroResult.getReason());
					}
					
					ipc.writeEntry(SystemMsgTypes.SM_PROTCMDRESP, source, "app_custom_command_response", args);
				} catch(Exception ex) {
					ExceptionHandler.logException(0, "Error responding to a run macro interprocess event", ex);
				}
			}
		} else if (command.equals("getOIDValues")) {
			CinemaMain.INSTANCE.getSnmpOidValues();
		} else if (command.equals("app_registration")) {
			System.out.println("Application Registration " + args[0].getValue());
		} else if (command.equals("macro_list")) {
			String customCommand = (String)args[0].getValue();
			
			StringBuffer sb = new StringBuffer();
			// For macros A and B the text is {"macros" : [, CRLF, "A",, CRLF, "B" and then ]}. An
			// empty macro list gives {"macros" : []}.
			sb.append("{\"macros\" : [");
			int nameCount = CinemaMain.MacroFile.getMacroNumbers().size();
			for (int i = 0; i < nameCount; i++) {
				Macro macro = CinemaMain.MacroFile.getMacroNumbers().elementAt(i);
				sb.append("\r\n");
				sb.append('"').append(macro.getName()).append('"');
				if ((i+1) < nameCount) {
					sb.append(',');
				}
			}
			sb.append("]}");
			
			try {
				args = new InterProcessArgument[2];
				args[0] = new InterProcessArgument(customCommand);
				
				/*
					Base: app_custom_command
					Object Type=1, [2..*] -> int16 size <-> string data
					{macro_name}
				*/
				args[1] = new InterProcessArgument(sb.toString());
				ipc.writeEntry(SystemMsgTypes.SM_PROTCMDRESP, source, "app_custom_command_response", args);
			} catch(Exception ex) {
				ExceptionHandler.logException(0, "Error responding to a macro_list interprocess event", ex);
			}
		} 
	}
		
	/**
	 * The reply holds the six source bytes, a 1, then the length byte (27) and the text
	 * app_custom_command_response, then a 2 for the argument count. For args[0] and args[1] in
	 * turn follow a type byte, a two-byte length and that many bytes of the String value. Both
	 * must hold Strings. The port is used only for logging, and failures are logged rather than
	 * thrown.
	 */
	public void writeEntry(int type, byte[] source, String command, InterProcessArgument[] args)
	{
		try {
			int port = ArrayUtils.getShort(source, 4) & 0xFFFF;
			SystemMsg msg = new SystemMsg();
			msg.type = type;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(source);		
			dos.writeByte(1); 
			dos.writeByte("app_custom_command_response".length()); // command length
			dos.writeBytes("app_custom_command_response");
			
			dos.writeByte(2);  // # of arguments after the base command
			
			// arg[0] is the same
			dos.writeByte(args[0].getType());
			dos.writeShort(args[0].getLength());
			dos.write(((String)args[0].getValue()).getBytes(), 0, args[0].getLength());
			
			// arg[1] is written with its own length
			dos.writeByte(args[1].getType());
			dos.writeShort(args[1].getLength());
			dos.write(((String)args[1].getValue()).getBytes(), 0, args[1].getLength());
			byte[] outBytes = baos.toByteArray();

			msg.msg = outBytes;
			
			System.out.println("Send to " + source[0] + '.' + source[1] + '.' + source[2] + '.' + source[3] + ":" + port);
			MessagePumpEngine.postMessage(msg);
		} catch(Exception ex) {
			AppLog.error(ex);
		}
	}
}
