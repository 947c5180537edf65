package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One of the protocols physical devices can use to connect to Cinema device
 * types. General rule is that physical devices communicate with their
 * corresponding Cinema device class using these defined protocols(Listener). If
 * a protocol(Listener) doesn't exist currently it is a simple matter to
 * implement one.
 * 
 * <br>
 * <br>
 * RawSerial - has the ability to send unstructured data to remote devices using
 * serial communication. The data is sent with out any manipulation of the
 * data.
 * 
 */
public class RawSerial extends TheatreSerialDevice {
	public RawSerial(String name) {
		super(name);
	}

	@Override
	public synchronized boolean macroExecute(String macroName) {
		try {
			// convert special characters to actual values
			String newTermString = "";

			// Same escape rules as the other raw devices: \0 \n \r \b \t \f become control
			// characters, and any other escaped character is dropped.
			boolean backslashFound = false;
			if (terminationString != null) {
				for (int i = 0; i < terminationString.length(); i++) {
					if (terminationString.charAt(i) == '\\'
							&& backslashFound != true) {
						backslashFound = true;
					}
					else {
						if (backslashFound) {
							// we have a backslash then check the following
							// licters
							switch (terminationString.charAt(i)) {
								case '0': {
									newTermString += (char) 0;
									break;
								}
								case 'n': {
									newTermString += '\n';
									break;
								}
								case 'r': {
									newTermString += '\r';
									break;
								}
								case 'b': {
									newTermString += '\b';
									break;
								}
								case 't': {
									newTermString += '\t';
								}
									break;
								case 'f': {
									newTermString += '\f';
								}
									break;
							}
						}
						else {
							newTermString += terminationString.charAt(i);
						}
						backslashFound = false;
					}
				}
			}

			if (macroName.startsWith("send")) {
				// Skips "send" plus one separator character. A macro of exactly "send" throws, and
				// the catch below handles it.
				String send = macroName.substring(5);

				String data = null;
				String converted = convertHexToString(send);
				if (converted != null) {
					data = converted;
				}
				else {
					data = send;
				}
				if (newTermString != null) {
					data += newTermString;
				}

				// Prints the payload unencoded, so control characters in it reach the console as
				// they are.
				System.out.println(portName + " " + data);

				if (data != null) {
					int dataLen = data.length();
					byte[] dataBytes = new byte[dataLen];
					ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
					FileLogger.info(Config.DEVICES_LOG, getName() + " Executing Macro - " + macroName);
					send(dataBytes);
					// Always true once send runs. Write errors inside send are only logged.
					return true;
				}
				else {
					FileLogger.warn(Config.DEVICES_LOG, getName() + " Send aborted: null string");
					return false;
				}
			}
			else {
				return true;
			}
		}
		catch (RuntimeException ex) {
			ExceptionHandler
					.logException(0,
							"Cinema.jnior: Raw Serial Execute Macro Too Many Threads.",
							ex);
			// This also catches the RuntimeException that connect throws when the port cannot be
			// opened. That case still returns true.
			return true;
		}
	}

	@Override
	public boolean login() {
		return false;
	}

	public void send(byte[] bytes) {
		// Open the port if it isn't open yet.
		if (serial == null) {
			ensureConnection();
		}
		try {
			if (out != null) {
				out.write(bytes);
			}
			else {
				// A null stream means the port could not be opened, and the bytes are dropped.
				System.out.println("output stream is null");
			}
		}
		catch (IOException ex) {
			ExceptionHandler.logException(0, ex);
		}
	}

}
