/*
 * Serves one Modbus TCP client on its own thread. run reads each 7-byte MBAP header and the
 * function code, then hands off to a handler. The handler parses the rest of the request, checks
 * counts and addresses, and answers through sendResponse or sendExceptionResponse. Register and
 * coil data live in a byte store shared through ModbusServer.store, where register r occupies
 * bytes 2r and 2r+1. wordRead refreshes the low registers from live JANOS inputs, outputs,
 * counters and usage meters before copying out, while wordWrite and bitSet push written values
 * back to the hardware. External devices found at construction are mapped to register ranges;
 * handlers queue the devices a request touches and re-read them into the store first, and run
 * writes queued devices back after each dispatched request.
 */
package com.lanlarex.modbusserver;

import com.dallelor.janoslib.debug.DEBUG;
import com.dallelor.janoslib.debug.Stopwatch;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.janoslib.utils.RegistryUtils;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.Immutable;
import com.dallelor.system.JANOS;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ModbusComm implements Runnable {
	private static final Logger _connectionLog = Logger.getLogger(Application.getAppName() + "_connections.log");
	/**
	 * One port object is shared by every connection, and read7E synchronizes on it so that only
	 * one exchange uses the port at a time.
	 */
	private static final SensorPort SENSOR_PORT = new SensorPort();
	/**
	 * Fill bytes for the 20 reply bytes of a read7E exchange; the static block sets every byte to
	 * 0xff.
	 */
	private static final byte[] INIT_7E_DATA = new byte[20];

	static {
		for (int n = 0; n < INIT_7E_DATA.length; n++) {
			INIT_7E_DATA[n] = (byte) 0xff;
		}
	}


	public Socket theSocket;
	/**
	 * "host:port" text that prefixes every log line written for this connection.
	 */
	private String _socketInfo;

	private DataInputStream modbusIn;
	private OutputStream modbusOut;
	/**
	 * -1 means not logged in; User_Login100 sets it from the user lookup and turns a result of 255
	 * into -1.
	 */
	private int loginID = -1;
	/**
	 * When true (registry key AppData/ModbusServer/Login, default true), every function except 100
	 * is refused with exception 1 until a login succeeds.
	 */
	private boolean bLogin;
	/**
	 * True only while blocked waiting for the next MBAP header; the InterruptedIOException handler
	 * in run checks it.
	 */
	private boolean bWaiting;
	/**
	 * Fields of the request in progress. sendResponse and sendExceptionResponse echo the
	 * transaction ID, protocol ID, unit ID and function code, so these must stay set until the
	 * reply is written.
	 */
	private int TransactionID;
	private int ProtocolID;
	private int Length;
	private int UnitID;
	private int FunctionCode;
	/**
	 * Replaced in the constructor by the server's shared store, so a write made through one
	 * connection is seen by every other connection.
	 */
	private Immutable store = new Immutable();
	/**
	 * Maps a register number to a MappedDevice; every register covered by one device block points
	 * at the same MappedDevice object.
	 */
	private Hashtable mappings;
	/**
	 * Devices touched by the current request, each held at most once. It is emptied by
	 * ReadQueuedExternal(true) or by WriteQueuedExternal at the end of every dispatched request.
	 */
	private Vector devExternalQueue;
	/**
	 * Reusable reply body buffer; handlers replace it with a larger one when a reply needs more
	 * than the 128 initial bytes.
	 */
	private byte[] respbufr;
	/**
	 * Read buffer passed to bitRead and wordRead, which hand back a larger array when this one is
	 * null or too small.
	 */
	private byte[] respdata;
	private boolean _quit = false;
	/**
	 * Limits the Not Logged In warning to once per connection.
	 */
	private boolean _notLoggedInLogged = false;
	/**
	 * Started when a header arrives. Splits mark each step, and the total feeds the response time
	 * logging at the end of each loop pass in run.
	 */
	private Stopwatch _stopwatch = new Stopwatch("ResponseTime");
	/**
	 * Registers whose first request has already been logged, so each one is logged once per
	 * connection.
	 */
	private ArrayList<Integer> _registersRequested = new ArrayList<>();


	/**
	 * Builds the per-connection state. For each external device whose configured register base is
	 * 0..0xFFF, it reads the device block once to learn its size and maps one register per two
	 * bytes. A device with no base, an out-of-range base, a failed read or an empty block gets no
	 * mapping.
	 */
	public ModbusComm(Socket sock) {
		MappedDevice map;

		store = ModbusServer.store;

		theSocket = sock;
		_socketInfo = theSocket.getInetAddress().getHostAddress() + ":" + theSocket.getPort();

		respbufr = new byte[128];
		devExternalQueue = new Vector();
		bLogin = RegistryUtils.getRegistryKey("AppData/ModbusServer/Login", true);
		mappings = new Hashtable(1);

		// Stays empty if the device list cannot be read, so no external mappings are made.
		long[] addresses = new long[0];
		try {
			addresses = JANOS.getExternalDeviceList();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (addresses.length != 0) {
			for (int deviceIndex = 0; deviceIndex < addresses.length; deviceIndex++) {
				long address = addresses[deviceIndex];
				// Zero-pads the hex address to 16 digits before the lookup, e.g. 0x12AB becomes
				// "00000000000012ab".
				String addressString = "0000000000000000" + Long.toHexString(address);
				addressString = addressString.substring(addressString.length() - 16);

				int storeAddress = ExternalModuleConfig.getModbusAddressForModule(addressString);
				if ((storeAddress < 0) || (storeAddress >= 0x1000)) {
					continue;
				}

				byte[] data = new byte[0];
				try {
					// Devices whose low address byte is 0x7E are read through the sensor port
					// exchange in read7E; all other devices use a plain block read.
					if ((address & 0xFF) == 0x7E) {
						data = read7E(address);
					} else {
						data = JANOS.readDeviceBlock(address);
					}
					System.out.println(HexUtils.bytesToHex(data));
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				if (data.length > 0) {
					int nType = (int) (address & 0xFF);
					map = new MappedDevice();
					map.address = address;
					map.baseAddress = storeAddress;
					map.type = nType;

					// One register for each started pair of bytes: a 4-byte block maps
					// storeAddress and storeAddress+1, and a 5-byte block maps three registers.
					for (int i = 0; 2 * i < data.length; i++) {
						mappings.put(new Integer(storeAddress + i), map);
					}
				}
			}
		}
	}


	/**
	 * Sets _quit so the loop stops, logs the reason, drops this connection from the server list,
	 * and closes the streams and socket. Each stream is closed only if run got far enough to open
	 * it.
	 */
	public void close(String reason) throws IOException {
		_quit = true;
		_connectionLog.info(_socketInfo + " " + reason);
		AppLog.info(_socketInfo + " " + reason);

		if (ModbusServer.connections.contains(this)) {
			ModbusServer.connections.removeElement(this);
			System.out.println("--- CONNECTIONS: " + ModbusServer.connections.size());
		}
		if (modbusIn != null)
			modbusIn.close();
		if (modbusOut != null)
			modbusOut.close();
		if (theSocket != null)
			theSocket.close();

	}


	/**
	 * Handles requests until _quit is set or an exception ends the connection. Both exit paths
	 * call close and remove this object from ModbusServer.connections.
	 */
	public void run() {
		boolean firstRequest;
		byte[] mbap = new byte[7];
		long timeout;
		long checkTime;
		long lastActivity;
		long elapsed;
		long maxResponseTime = 0;

		_connectionLog.info(_socketInfo + " Modbus client connected");
		AppLog.info(_socketInfo + " Modbus client connected");

		try {
			modbusIn = new DataInputStream(new BufferedInputStream(theSocket.getInputStream()));
			modbusOut = theSocket.getOutputStream();
			lastActivity = JANOS.uptimeMillis();
			// Idle timeout in ms (default 90000). It is the socket timeout while waiting for a
			// header, and also the limit on time since lastActivity.
			timeout = RegistryUtils.getRegistryKey("AppData/ModbusServer/Timeout", 90000);
			checkTime = timeout;
			_connectionLog.info(_socketInfo + " - connection timeout: " + timeout);
			firstRequest = true;
			while (_quit == false) {
				try {
					try {
						theSocket.setSoTimeout((int) checkTime);
						bWaiting = true;

						int pos = 0;
						int bytesRead;
						// Loops because read may return fewer than 7 bytes; a return of 0 or -1
						// ends the connection through the thrown exception.
						while (7 > pos) {
							bytesRead = modbusIn.read(mbap, pos, 7 - pos);
							if ((0 == pos) && 7 > bytesRead) {
								_connectionLog.info(_socketInfo + " - partial MBAP read.  Read " + pos + " bytes");
							}
							pos += bytesRead;

							if (0 >= bytesRead) {
								throw new Exception("Unable to read MBAP header.  Not all bytes available.  Read " + pos + " bytes");
							}
						}

						TransactionID = ArrayUtils.getShort(mbap, 0) & 0xffff;
						_stopwatch.start();
						lastActivity = JANOS.uptimeMillis();
						JANOS.flashStatusLED();
						// Once a header has arrived, the rest of the request must come within 5
						// seconds, or the handler's read throws InterruptedIOException.
						theSocket.setSoTimeout(5000);
						bWaiting = false;

						ProtocolID = ArrayUtils.getShort(mbap, 2);
						// Length counts the unit ID byte plus the PDU, so Length-1 PDU bytes
						// follow the header; sendExceptionResponse skips exactly that many from
						// the mark set below.
						Length = ArrayUtils.getShort(mbap, 4);
						UnitID = mbap[6];
						modbusIn.mark(Length); // an exception response skips to the end of the request from here
						_stopwatch.split("MBAP received for " + TransactionID);
					} catch (IOException ex) {
						// End-of-stream always ends the connection. So does any error on the first
						// request, and any error that is not a socket timeout. A timeout ends it
						// only once the time since lastActivity passes the configured timeout.
						if (ex instanceof EOFException) {
							System.out.println("EOF!");
							throw ex;
						} else if (firstRequest == true)
							throw new Exception("Connection error on first request.  Please check client settings");
						else if (ex instanceof SocketTimeoutException == false)
							throw new Exception("Unable to read MBAP header " + ex.getMessage());
						else if (JANOS.uptimeMillis() > lastActivity + timeout)
							throw new IOException("Timeout");
					}
					firstRequest = false;

					// A request with a nonzero protocol ID or a zero length is logged and gets no
					// reply.
					if (ProtocolID != 0) {
						_connectionLog.warn(_socketInfo + " - protocol ID must be zero");
						continue;
					}

					if (Length == 0) {
						_connectionLog.warn(_socketInfo + " - MBAP length cannot be zero");
						continue;
					}

					FunctionCode = modbusIn.readByte();
					// The function code was read after the mark, so the exception path still skips
					// the whole PDU of a refused request.
					if (bLogin == true && loginID == -1 && FunctionCode != 100) {
						sendExceptionResponse(1);
						if (_notLoggedInLogged == false) {
							_connectionLog.warn(_socketInfo + " - Not Logged In");
							AppLog.warn(_socketInfo + " - Not Logged In");
							_notLoggedInLogged = true;
						}
						continue;
					}

					_stopwatch.split("process function code " + FunctionCode);
					// Function 2 shares the coil handler and function 3 the register handler.
					// Functions 43 and 14 both go to device identification, and any other code
					// gets exception 1.
					switch (FunctionCode) {
						case 1:
							ReadCoils1();
							break;
						case 2:
							ReadInputDiscrete2();
							break;
						case 3:
							ReadMultipleRegisters3();
							break;
						case 4:
							ReadInputRegister4();
							break;
						case 5:
							WriteSingleCoil5();
							break;
						case 6:
							WriteSingleRegister6();
							break;
						case 15:
							WriteMultipleCoils15();
							break;
						case 16:
							WriteMultipleRegisters16();
							break;
						case 22:
							MaskWriteRegister22();
							break;
						case 23:
							ReadWriteInputRegister23();
							break;
						case 100:
							User_Login100();
							break;
						case 101:
							User_PulseMultipleCoils101();
							break;
						case 104:
							User_PulseMultipleCoilsMask104();
							break;
						case 105:
							WriteMultipleCoilsMask105();
							break;
						case 102:
							User_ReadRegistryKeys102();
							break;
						case 103:
							User_WriteRegistryKeys103();
							break;
						case 43:
						case 14:
							ReadDeviceIdentification43();
							break;
						default:
							sendExceptionResponse(1);
							break;
					}

					// Writes store contents back to external devices left queued by a write
					// handler. Read handlers have already cleared the queue, so nothing is written
					// back for them.
					WriteQueuedExternal();
				} catch (InterruptedIOException iioe) {
					System.out.println(iioe.toString());
					if (bWaiting == true) {
						throw new IOException("Command Timeout");
					} else if (JANOS.uptimeMillis() > lastActivity + timeout) {
						throw new IOException("Timeout");
					}
				}

				_stopwatch.stop();
				elapsed = _stopwatch.getTotalDuration();

				// Read on every request, so the threshold (ms, default 2500) can change while the
				// client stays connected.
				int debugElapsedTimeTrigger = RegistryUtils.getRegistryKey("AppData/ModbusServer/Debug/ElapsedTimeTrigger", 2500);
				// A new maximum is always logged. Otherwise, a response at or above the trigger is
				// logged together with the stopwatch's split breakdown.
				if (elapsed > maxResponseTime) {
					maxResponseTime = elapsed;
					_connectionLog.info(_socketInfo + " - trans ID: " + TransactionID + ", max response time: " + maxResponseTime);
				} else if (debugElapsedTimeTrigger <= elapsed) {
					_connectionLog.info(_socketInfo + " - trans ID:  " + TransactionID + ", response time: " + elapsed);
					_connectionLog.warn(_stopwatch.toString());
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			try {
				if (ex instanceof EOFException)
					close("Modbus client disconnected");
				else if (ex.getMessage() != null)
					close("Modbus client disconnected: " + ex.getMessage());
				else
					close("Modbus client disconnected by exception: " + ex.getClass().toString());
			} catch (IOException e) {
				AppLog.error(e.toString());
			}
			ModbusServer.connections.removeElement(this);
			return;
		}
		try {
			close("client disconnected");
		} catch (IOException e) {
			AppLog.error(e.toString());
		}
		ModbusServer.connections.removeElement(this);
	}


	/**
	 * Also serves function 2. It reads Address and Count (Count 1..2000, Address+Count at most
	 * 65535) and refreshes any mapped external devices. It then unpacks the bits through bitRead
	 * and replies with a byte count followed by the packed bytes.
	 */
	private synchronized void ReadCoils1() throws IOException {
		int Address, Count, length;

		try {
			// readShort is signed, so values of 0x8000 and above arrive negative and fail the
			// range checks below.
			Address = modbusIn.readShort();
			Count = modbusIn.readShort();
		} catch (IOException ex) {
			throw new IOException("Unable to read Function " + FunctionCode);
		}

		if (Count < 1 || Count > 2000) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		} else if (Address < 0 || Address > 65535 || (Address + Count) > 65535) {
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			sendExceptionResponse(2);
			return;
		} else {
			if (QueueBitsExternal(Address, Count) == true)
				ReadQueuedExternal(true);

			respdata = bitRead(Address, Count, respdata);

			// Packed byte count, rounded up: Count 10 gives 1 + 9/8 = 2 bytes.
			length = 1 + (Count - 1) / 8;
			if (respbufr.length < 1 + length)
				respbufr = new byte[1 + length];

			respbufr[0] = (byte) length;
			ArrayUtils.arraycopy(respdata, 0, respbufr, 1, length);
			sendResponse(respbufr, 1 + length);
		}
	}


	private void ReadInputDiscrete2() throws IOException {
		ReadCoils1();
	}


	private void ReadMultipleRegisters3() throws IOException {
		ReadInputRegister4();
	}


	/**
	 * Serves functions 3 and 4 from the same store. It takes 1..125 registers with Address+Count
	 * at most 4095 and replies with the byte count 2*Count, then the big-endian register bytes.
	 */
	private synchronized void ReadInputRegister4() throws IOException {
		int Address, Count;

		Address = modbusIn.readShort();
		Count = modbusIn.readShort();

		if (Count < 1 || Count > 125) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		} else if (Address < 0 || Address > 4095 || (Address + Count) > 4095) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		}

		// Mapped external blocks are re-read into the store before wordRead copies them, and the
		// queue is cleared because a read has nothing to write back.
		if (QueueWordsExternal(Address, Count) == true)
			ReadQueuedExternal(true);

		respdata = wordRead(Address, Count, respdata);

		if (respbufr.length < 1 + 2 * Count)
			respbufr = new byte[1 + 2 * Count];
		respbufr[0] = (byte) (2 * Count);
		ArrayUtils.arraycopy(respdata, 0, respbufr, 1, 2 * Count);
		sendResponse(respbufr, 1 + 2 * Count);
	}


	/**
	 * Any nonzero value turns the coil on; the reply echoes the address and value as received.
	 */
	private synchronized void WriteSingleCoil5() throws IOException {
		int Address, Value;

		Address = modbusIn.readShort();
		Value = modbusIn.readShort();

		if (Address < 0 || Address > 65535) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		}

		// The device stays queued so WriteQueuedExternal sends the changed bit back after this
		// handler. Reading the device first keeps its other bits current in the store.
		if (QueueBitsExternal(Address, 1) == true)
			ReadQueuedExternal(false);

		bitSet(Address, Value != 0);

		ArrayUtils.setShort(respbufr, 0, (short) Address);
		ArrayUtils.setShort(respbufr, 2, (short) Value);
		sendResponse(respbufr, 4);
	}


	/**
	 * The reply echoes address and value only when wordWrite accepts the register; on rejection,
	 * wordWrite has already sent exception 2.
	 */
	private synchronized void WriteSingleRegister6() throws IOException {
		int Address, Value;

		Address = modbusIn.readShort();
		Value = modbusIn.readShort();

		if (Address < 0 || Address > 4095) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		} else {
			if (QueueWordsExternal(Address, 1) == true)
				ReadQueuedExternal(false);

			byte[] data = new byte[2];
			ArrayUtils.setShort(data, 0, (short) Value);

			if (wordWrite(data, Address) == true) {
				ArrayUtils.setShort(respbufr, 0, (short) Address);
				ArrayUtils.setShort(respbufr, 2, (short) Value);
				sendResponse(respbufr, 4);
			}
		}
	}


	/**
	 * ByteCount must equal the rounded-up Count/8, so 10 coils need 2 bytes. The coil bytes are
	 * read only after the checks pass, and a rejected request is skipped by the exception path.
	 */
	private synchronized void WriteMultipleCoils15() throws IOException {
		int Address, Count, ByteCount;

		Address = modbusIn.readShort();
		Count = modbusIn.readShort();
		ByteCount = modbusIn.readUnsignedByte();

		if (Count < 1 || Count > 2000 || ByteCount != (Count + 7) / 8) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		} else if (Address < 0 || Address > 65535 || (Address + Count) > 65535) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		} else {
			if (QueueBitsExternal(Address, Count) == true)
				ReadQueuedExternal(false);

			byte[] data = new byte[ByteCount];
			for (int i = 0; i < ByteCount; i++)
				data[i] = modbusIn.readByte();

			// Coil i is taken from bit i%8 of data byte i/8, least significant bit first.
			bitWrite(data, Address, Count);

			ArrayUtils.setShort(respbufr, 0, (short) Address);
			ArrayUtils.setShort(respbufr, 2, (short) Count);
			sendResponse(respbufr, 4);
		}
	}


	/**
	 * Takes 1..123 registers, and ByteCount must be exactly 2*Count. Values are packed big-endian
	 * in the order received and written as one block.
	 */
	private synchronized void WriteMultipleRegisters16() throws IOException {
		int Address, Count, ByteCount;

		Address = modbusIn.readShort();
		Count = modbusIn.readShort();
		ByteCount = modbusIn.readUnsignedByte();

		if (Count < 1 || Count > 123 || ByteCount != (2 * Count)) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		} else if (Address < 0 || Address > 4095 || (Address + Count) > 4095) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		} else {
			if (QueueWordsExternal(Address, Count) == true)
				ReadQueuedExternal(false);

			byte[] data = new byte[2 * Count];
			for (int i = 0; i < Count; i++) {
				int Value = modbusIn.readShort();
				ArrayUtils.setShort(data, 2 * i, (short) Value);
			}

			if (wordWrite(data, Address) == true) {
				ArrayUtils.setShort(respbufr, 0, (short) Address);
				ArrayUtils.setShort(respbufr, 2, (short) Count);
				sendResponse(respbufr, 4);
			}
		}
	}


	/**
	 * Reads the current register value, applies both masks, and writes the result back through
	 * wordWrite. On success the reply echoes the address and both masks.
	 */
	private synchronized void MaskWriteRegister22() throws IOException {
		int Address, And_Mask, Or_Mask, nData;

		Address = modbusIn.readShort();
		And_Mask = modbusIn.readShort();
		Or_Mask = modbusIn.readShort();

		if (Address < 0 || Address > 4095) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		} else {
			if (QueueWordsExternal(Address, 1) == true)
				ReadQueuedExternal(false);

			respdata = wordRead(Address, 1, null);

			nData = ArrayUtils.getShort(respdata, 0);
			// Current 0x12 with And 0xF2 and Or 0x25 gives (0x12 & 0xF2) | (0x25 & ~0xF2) = 0x12 |
			// 0x05 = 0x17.
			nData = (nData & And_Mask) | ((Or_Mask) & (~And_Mask));
			ArrayUtils.setShort(respdata, 0, (short) nData);

			if (wordWrite(respdata, Address) == true) {
				ArrayUtils.setShort(respbufr, 0, (short) Address);
				ArrayUtils.setShort(respbufr, 2, (short) And_Mask);
				ArrayUtils.setShort(respbufr, 4, (short) Or_Mask);
				sendResponse(respbufr, 6);
			}
		}
	}


	/**
	 * Reads Count registers at Address, then writes Count2 registers at Address2. The read values
	 * are copied into respbufr before the write, so the reply shows them as they were before this
	 * request's write. The reply is sent only if wordWrite accepts.
	 */
	private synchronized void ReadWriteInputRegister23() throws IOException {
		int Address, Count, Address2, Count2, ByteCount, Value;

		Address = modbusIn.readShort();
		Count = modbusIn.readShort();
		Address2 = modbusIn.readShort();
		Count2 = modbusIn.readShort();
		ByteCount = modbusIn.readUnsignedByte();

		if (Count < 1 || Count > 125 || Count2 < 1 || Count2 > 121 || ByteCount != (2 * Count2)) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		} else if (Address < 0 || Address > 4095 || (Address + Count) > 4095 || Address2 < 0 || Address2 > 4095 || (Address2 + Count2) > 4095) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		} else {
			if (QueueWordsExternal(Address, Count) == true)
				ReadQueuedExternal(false);

			if (respbufr.length < 1 + 2 * Count)
				respbufr = new byte[1 + 2 * Count];
			respbufr[0] = (byte) (2 * Count);
			respdata = wordRead(Address, Count, respdata);
			ArrayUtils.arraycopy(respdata, 0, respbufr, 1, 2 * Count);

			// A fresh array is needed because wordWrite writes data.length bytes, and respdata may
			// be longer than 2*Count2.
			respdata = new byte[2 * Count2];
			for (int i = 0; i < Count2; i++) {
				Value = modbusIn.readShort();
				ArrayUtils.setShort(respdata, 2 * i, (short) Value);
			}

			if (wordWrite(respdata, Address2) == true) {
				sendResponse(respbufr, 1 + 2 * Count);
			}
		}
	}


	/**
	 * Needs MEI type 0x0E, ReadDevice 1 or 4, and Object 0..2. Code 1 returns objects Object
	 * through 2 in one reply, while code 4 returns only the requested object.
	 */
	private synchronized void ReadDeviceIdentification43()
	  throws IOException {
		int MEItype;
		int ReadDevice;
		int Object;
		int ConformityLevel = 0x81;

		MEItype = modbusIn.readByte();
		ReadDevice = modbusIn.readByte();
		Object = modbusIn.readByte();

		if (MEItype != 0x0e) {
			sendExceptionResponse(1);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Wrong MEI Type: " + MEItype);
		} else if (Object < 0 || Object > 2) {
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Object out of range: " + Object);
			sendExceptionResponse(2);
		} else if (ReadDevice != 0x01 && ReadDevice != 0x04) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " ReadDevice out of range: " + ReadDevice);
		} else {
			String VendorName = "Sample Automation Co.";
			String ProductCode = "JNIOR " + JANOS.getRegistryString("$Model", "");
			String Revision = JANOS.getVersion();

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			buffer.write(0x0E);			// MEI Type
			buffer.write(ReadDevice);	// Read Device ID code
			buffer.write(ConformityLevel);	// Conformity Level
			buffer.write(0x0);			// more follows
			buffer.write(0x0);			// next object id

			// ReadDevice 1 with Object 1 announces 2 objects and then sends the product code and
			// revision.
			if (ReadDevice == 0x01)
				buffer.write(3 - Object);	// number of objects (do it in one pass)
			else
				buffer.write(0x01);			// number of objects (do it one at a time)

			if (Object == 0) {
				buffer.write(0x0);	// Object Id
				// Each object is an id byte, a one-byte length, then the string's bytes in the
				// default charset.
				buffer.write(VendorName.length());	// Object length
				buffer.write(VendorName.getBytes());
			}

			if ((ReadDevice == 0x1 && Object <= 1) || (ReadDevice == 0x4 && Object == 1)) {
				buffer.write(0x01);	// Object Id
				buffer.write(ProductCode.length());	// Object length
				buffer.write(ProductCode.getBytes());
			}

			if ((ReadDevice == 0x01) || (ReadDevice == 0x04 && Object == 0x02)) {
				buffer.write(0x02);	// Object Id
				buffer.write(Revision.length());	// Object length
				buffer.write(Revision.getBytes());
			}

			sendResponse(buffer.toByteArray(), buffer.size());

		}
	}


	/**
	 * The PDU is a length-prefixed username followed by a length-prefixed password. An empty
	 * username with a nonempty password is treated as one encoded authorization string handled by
	 * Utils; otherwise JANOS checks the name and password. The one-byte reply is the user ID,
	 * which is 0xFF on failure because -1 casts to 0xFF.
	 */
	private synchronized void User_Login100() throws IOException {
		int ByteCount;
		byte[] data;

		ByteCount = modbusIn.readUnsignedByte();
		data = new byte[ByteCount];
		modbusIn.read(data);
		String username = new String(data);

		ByteCount = modbusIn.readUnsignedByte();
		data = new byte[ByteCount];
		modbusIn.read(data);

		String password = new String(data);

		if (username.length() == 0 && password.length() > 0) {
			loginID = Utils.decodeAuthorization(password);
			username = Utils.decode64(password);
		} else
			loginID = JANOS.getUserID(username, password);

		if (loginID == 255)
			loginID = -1;

		if (loginID != -1)
			_connectionLog.info(_socketInfo + " - '" + username + "' Modbus login successful (ID = " + loginID + ")");
		else
			_connectionLog.warn(_socketInfo + " -  '" + username + "' Modbus login failed");

		respbufr[0] = (byte) loginID;

		sendResponse(respbufr, 1);
	}


	/**
	 * Processes Repeat entries, each made of address(2), count(2), byte count(1, must be 1),
	 * value(1) and duration(4). Address 8..15 with Address+Count at most 16 names output relays
	 * 0..7, as in bitSet. Repeat 0 is answered at once with 0.
	 */
	private synchronized void User_PulseMultipleCoils101() throws IOException {
		int Address, Count, ByteCount, Value, Duration, nData, nMask, Repeat;

		Repeat = modbusIn.readShort();

		if (Repeat == 0) {
			ArrayUtils.setShort(respbufr, 0, (short) Repeat);
			sendResponse(respbufr, 2);
			return;
		}

		for (int n = 0; n < Repeat; n++) {
			Address = modbusIn.readShort();
			Count = modbusIn.readShort();
			ByteCount = modbusIn.readByte();
			Value = modbusIn.readByte();
			Duration = modbusIn.readInt();

			if (Count < 1 || Count > 2000 || ByteCount != 1) {
				sendExceptionResponse(3);
				_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
				// An invalid entry stops the loop. Pulses from earlier entries have already
				// started, and the exception path skips the rest of the PDU.
				return;
			} else if (Address < 8 || Address > 15 || (Address + Count) > 16) {
				sendExceptionResponse(2);
				_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
				return;
			} else {
				// Shifts into output positions: Address 10, Count 2 and Value 3 give nData 0b1100
				// and nMask 0b1100.
				nData = Value << (Address - 8);
				nMask = ((1 << Count) - 1) << (Address - 8);

				JANOS.setOutputPulsed(nData, nMask, Duration);
			}
		}

		ArrayUtils.setShort(respbufr, 0, (short) Repeat);
		sendResponse(respbufr, 2);
	}


	/**
	 * Same layout as function 101 plus a mask byte before the value; only outputs whose mask bit
	 * is set are pulsed.
	 */
	private synchronized void User_PulseMultipleCoilsMask104() throws IOException {
		int Address, Count, ByteCount, Mask, Value, Duration, nData, nMask, Repeat;

		Repeat = modbusIn.readShort();

		if (Repeat == 0) {
			ArrayUtils.setShort(respbufr, 0, (short) Repeat);
			sendResponse(respbufr, 2);
			return;
		}
		for (int n = 0; n < Repeat; n++) {
			Address = modbusIn.readShort();
			Count = modbusIn.readShort();
			ByteCount = modbusIn.readByte();
			Mask = modbusIn.readByte();
			Value = modbusIn.readByte();
			Duration = modbusIn.readInt();

			if (Count < 1 || Count > 2000 || ByteCount != 1) {
				sendExceptionResponse(3);
				_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
				return;
			} else if (Address < 8 || Address > 15 || (Address + Count) > 16) {
				sendExceptionResponse(2);
				_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
				return;
			} else {
				// Cuts the mask to Count bits, e.g. Count 2 with Mask 0xFF leaves 0x03, which is
				// then shifted like the data.
				Mask = Mask & ((1 << Count) - 1);
				nData = Value << (Address - 8);
				nMask = Mask << (Address - 8);

				JANOS.setOutputPulsed(nData, nMask, Duration);
			}
		}

		ArrayUtils.setShort(respbufr, 0, (short) Repeat);
		sendResponse(respbufr, 2);
	}


	/**
	 * Each of the Count entries is a uID(2), a key length(1, nonzero) and the key bytes. The reply
	 * is a 2-byte found count, then for each existing key its uID, a content length byte and the
	 * content. Missing keys are left out, so the count can be below Count.
	 */
	private void User_ReadRegistryKeys102() throws IOException {
		int uID;
		int Count;
		int num = 0, ByteCount;
		byte[] data;

		Count = modbusIn.readShort();

		if (Count < 1) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Placeholder for the found-key count, filled in after the loop.
		buffer.write(0);
		buffer.write(0);

		for (int n = 0; n < Count; n++) {
			uID = modbusIn.readShort();

			ByteCount = modbusIn.readUnsignedByte();

			if (ByteCount == 0) {
				sendExceptionResponse(3);
				return;
			}

			data = new byte[ByteCount];
			modbusIn.read(data);

			String[] settings = JANOS.getRegistryKey(new String(data));

			if (settings != null) {
				byte[] content = JANOS.getRegistryString(new String(data), "").getBytes();
				buffer.write((uID >> 8) & 0xFF);
				buffer.write(uID & 0xFF);
				buffer.write(content.length);
				buffer.write(content);
				num++;
			}
		}


		byte[] response = buffer.toByteArray();

		response[0] = (byte) ((num >> 8) & 0xFF);
		response[1] = (byte) (num & 0xFF);
		sendResponse(response, response.length);
	}


	/**
	 * Each of the Count entries is a nonzero key length plus key, then a value length plus value.
	 * The reply is the number of keys that setRegistryString reported as set.
	 */
	private synchronized void User_WriteRegistryKeys103() throws IOException {
		int Count, ByteCount;
		int num = 0;
		byte[] data;

		Count = modbusIn.readShort();

		if (Count < 1) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		}

		for (int n = 0; n < Count; n++) {
			ByteCount = modbusIn.readUnsignedByte();

			if (ByteCount == 0) {
				sendExceptionResponse(3);
				return;
			}

			data = new byte[ByteCount];
			modbusIn.read(data);
			String key = new String(data);

			ByteCount = modbusIn.readUnsignedByte();
			data = new byte[ByteCount];
			modbusIn.read(data);
			String content = new String(data);

			if (JANOS.setRegistryString(key, content) == true)
				num++;
		}

		ArrayUtils.setShort(respbufr, 0, (short) num);
		sendResponse(respbufr, 2);
	}


	/**
	 * After the checks pass, reads ByteCount mask bytes and then ByteCount data bytes; only coils
	 * whose mask bit is set are changed.
	 */
	private synchronized void WriteMultipleCoilsMask105() throws IOException {
		int Address, Count, ByteCount;

		Address = modbusIn.readShort();
		Count = modbusIn.readShort();
		ByteCount = modbusIn.readUnsignedByte();

		if (Count < 1 || Count > 2000 || ByteCount != (Count + 7) / 8) {
			sendExceptionResponse(3);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Count out of range: " + Count);
			return;
		} else if (Address < 0 || Address > 65535 || (Address + Count) > 65535) {
			sendExceptionResponse(2);
			_connectionLog.warn("Modbus client - Function " + Long.toHexString(FunctionCode) + " Address out of range: " + Address);
			return;
		} else {
			if (QueueBitsExternal(Address, Count) == true)
				ReadQueuedExternal(false);

			byte[] mask = new byte[ByteCount];
			int i;
			for (i = 0; i < ByteCount; i++)
				mask[i] = modbusIn.readByte();
			
			byte[] data = new byte[ByteCount];
			for (i = 0; i < ByteCount; i++)
				data[i] = modbusIn.readByte();

			bitWrite(data, mask, Address, Count);

			ArrayUtils.setShort(respbufr, 0, (short) Address);
			ArrayUtils.setShort(respbufr, 2, (short) Count);
			sendResponse(respbufr, 4);
		}
	}


	private byte gcFlag = 0;
	private byte[] txbufr;
	/**
	 * Puts data behind an 8-byte header of transaction ID, protocol ID, length, unit ID and
	 * function code, with length = 2 + length. A 2-register read has 5 data bytes, so the header
	 * length is 7 and 13 bytes are sent.
	 */
	private synchronized void sendResponse(byte[] data, int length) throws IOException {
		try {
			_stopwatch.split("send response");

			// txbufr is reused across responses and only ever grows.
			if (txbufr == null || txbufr.length < 8 + length) {
				txbufr = new byte[8 + length];
			}
			
			ArrayUtils.setShort(txbufr, 0, (short) TransactionID);
			ArrayUtils.setShort(txbufr, 2, (short) ProtocolID);
			ArrayUtils.setShort(txbufr, 4, (short) (2 + length));
			txbufr[6] = (byte) UnitID;
			txbufr[7] = (byte) FunctionCode;
			ArrayUtils.arraycopy(data, 0, txbufr, 8, length);

			_stopwatch.split("sending response");
			modbusOut.write(txbufr, 0, 8 + length);
			modbusOut.flush();
			_stopwatch.split("response sent");
		} catch (IOException ex) {
			throw new IOException(JANOS.uptimeMillis() + "  " + TransactionID + " Unable to send Response");
		}
	}


	/**
	 * Sends 9 bytes: the echoed header with length 3, the function code with bit 0x80 set, and the
	 * code. It then rewinds to the mark set after the header and skips the Length-1 PDU bytes, so
	 * the stream lands on the next header however much of the request a handler had read.
	 */
	public void sendExceptionResponse(int ExceptionCode) throws IOException {
		try {
			byte[] response = new byte[9];
			ArrayUtils.setShort(response, 0, (short) TransactionID);	// Transaction ID
			ArrayUtils.setShort(response, 2, (short) ProtocolID);	// Protocol ID
			ArrayUtils.setShort(response, 4, (short) 3);	// Length
			response[6] = (byte) UnitID;	// Unit ID
			response[7] = (byte) (FunctionCode | 0x80);
			response[8] = (byte) ExceptionCode;

			modbusOut.write(response);
			modbusIn.reset();
			if (modbusIn.skipBytes(Length - 1) != (Length - 1)) {
				_connectionLog.warn("We didnt skip all the bytes we wanted to");
			}
		} catch (IOException ex) {
			throw new IOException("Unable to send Exception Response");
		}
	}


	/**
	 * Reads every register that holds a bit in the range and swaps each word's bytes so the low
	 * byte comes first. It then shifts the bit string right by address%16, so the first requested
	 * bit ends up as bit 0 of byte 0.
	 */
	public synchronized byte[] bitRead(int address, int count, byte[] data) {
		int hasfirstbit, haslastbit, numwords, rightshift, offset, cy;

		_stopwatch.split("bit read");

		// Address 20 with count 5 has both ends in register 1, so one word is read, with
		// rightshift 4 and offset 0.
		hasfirstbit = address / 16;
		haslastbit = ((address + count - 1) / 16);
		numwords = haslastbit - hasfirstbit + 1;

		data = wordRead(hasfirstbit, numwords, data);

		// need to reverse order of bytes after reading through wordRead
		for (int i = 0; i < data.length; i += 2) {
			byte temp = data[i];
			data[i] = data[i + 1];
			data[i + 1] = temp;
		}

		rightshift = address & 0x0F;
		// Whole bytes are moved with one copy: address 28 gives rightshift 12, so offset 1, and
		// then four single-bit shifts.
		offset = rightshift / 8;
		rightshift -= 8 * offset;

		if (offset > 0)
			ArrayUtils.arraycopy(data, offset, data, 0, data.length - offset);

		while (rightshift != 0) {			
			cy = 0;

			// Walks from the last byte down, so the low bit of each byte carries into the top bit
			// of the byte before it.
			for (int i = data.length - 1; i >= 0; i--) {
				if ((data[i] & 0x01) == 0) {
					data[i] = (byte) ((data[i] & 0xff) >> 1);
					data[i] |= cy;
					cy = 0;
				} else {
					data[i] = (byte) ((data[i] & 0xff) >> 1);
					data[i] |= cy;
					cy = (byte) 0x80;
				}
			}

			--rightshift;
		}

		return data;
	}


	/**
	 * Sets count coils starting at address from packed data, using bit i%8 of byte i/8 for coil i.
	 */
	public void bitWrite(byte[] data, int address, int count) throws IOException {
		boolean state;

		_stopwatch.split("bit write");

		for (int i = 0; i < count; i++) {
			int addr = i / 8;
			state = (data[addr] & (1 << (i & 7))) != 0;
			bitSet(address++, state);
		}
	}


	/**
	 * Coils whose mask bit is clear keep their value, but the address still advances past them.
	 */
	public void bitWrite(byte[] data, byte[] mask, int address, int count) throws IOException {
		_stopwatch.split("bit write for external");

		for (int i = 0; i < count; i++) {
			int addr = i / 8;
			int bit = 1 << (i & 7);
			if ((mask[addr] & bit) != 0) {
				bitSet(address, (data[addr] & bit) != 0);
			}
			address++;
		}
	}


	/**
	 * Coils 8..15 drive output relays 0..7 directly, and coils 1304..1311 set output channels
	 * 8..15 through an output-state mask. Every other coil is a bit in the store.
	 */
	public void bitSet(int address, boolean state) throws IOException {
		int mask, channel;

		if (address >= 8 && address < 16) {
			JANOS.setOutputRelay(address - 8, state);
		} else if (address >= 1304 && address < 1312) {
			// Coil 1304 gives channel 8 and mask 1<<8 = 0x100.
			channel = address - 1296;
			if (state == true) {
				JANOS.setOutputStates(1 << channel, 1 << channel);
			} else {
				JANOS.setOutputStates(0, 1 << channel);
			}
		} else {
			// Registers are big-endian, so the byte index is address/8 with its low bit flipped:
			// coil 3 lives in byte 1 and coil 8 in byte 0.
			int addr = address / 8;
			addr ^= 1;
			mask = 1 << (address & 7);

			if (state == true)
				store.write(addr, store.read(addr) | mask);
			else
				store.write(addr, store.read(addr) & ~mask);
		}
	}
	
	
	/**
	 * Walks the requested registers and refreshes the store from live I/O for those up to 255 that
	 * have a source. It then copies 2*count bytes from byte 2*address into data, allocating a new
	 * array when data is null or too small.
	 */
	public byte[] wordRead(int address, int count, byte[] data) {
		int addr, base, channel, i, status;
		long usage;
		int counts;

		_stopwatch.split("word read");

		for (addr = address; 
			  addr < address + count; 
			  addr++) {
			
			if (addr != (addr & 0xFF)) {
				// higher registers are served directly from the store
			} else if (addr == 0) {
				// Register 0 has output states in its high byte and input states in its low byte,
				// taking the latched state for latching inputs.
				if (_registersRequested.contains(addr) == false) {
					_registersRequested.add(addr);
					_connectionLog.info(_socketInfo + " - io states requested");
				}

				status = 0;
				for (i = 0; i < 8; i++) {
					if (JANOS.isLatching(i) == false)
						status |= (JANOS.isInputSet(i)) ? 1 << i : 0;	// current state for non-latching inputs
					else
						status |= (JANOS.isInputLatched(i)) ? 1 << i : 0;	// latched state for latching inputs
				}
				store.writeByte(1, (byte) (status & 0xFF));
				
				store.write(0, JANOS.getOutputStates() & 0xFF);

			} else if (addr >= 1 && addr < 17) {
				// Registers 1..16 hold eight 32-bit counters, two registers each. Only the first
				// register of a pair refreshes, so register 3 writes channel 1 into registers
				// 3..4; a read starting on a pair's second register returns the stored value.
				base = addr - 1;
				if ((base & 0x01) == 0) {
					channel = base / 2;
					if (_registersRequested.contains(addr) == false) {
						_registersRequested.add(addr);
						_connectionLog.info(_socketInfo + " - channel " + (channel + 1) + " counter requested");
					}

					counts = JANOS.getInputCounter(channel);
					store.writeInt(2 * addr, counts);
				}
			} else if (addr >= 17 && addr < 81) {
				// Registers 17..80 hold 64-bit usage meters, four registers each. Register 49
				// gives base 32, moved to 64, which is meter 16.
				base = addr - 17;
				if (base >= 32) {
					base += 32;		// skips $Meter8 to $Meter15
				}
				if ((base & 0x03) == 0) {
					channel = base / 4;
					if (_registersRequested.contains(addr) == false) {
						_registersRequested.add(addr);
						_connectionLog.info(_socketInfo + " - channel " + (channel + 1) + " usage meter requested");
					}

					usage = JANOS.getUsageMeter(base / 4);
					store.writeLong(2 * addr, usage);
				}
			} else if (addr == 81) {
				if (_registersRequested.contains(addr) == false) {
					_registersRequested.add(addr);
					_connectionLog.info(_socketInfo + " - external io states requested");
				}

				status = 0;
				for (i = 8; i < 16; i++) {
					if (JANOS.isLatching(i) == false)
						status |= (JANOS.isInputSet(i)) ? 1 << (i - 8) : 0;
					else
						status |= (JANOS.isInputLatched(i)) ? 1 << (i - 8) : 0;
				}
				store.write(0xA3, status & 0xFF);
				
				store.write(0xA2, (JANOS.getOutputStates() >> 8) & 0xFF);
			} else if (addr >= 82 && addr < 97) {
				// Counters continue from channel 8: register 82 gives base 16, which is counter 8.
				base = (addr - 82) + 16;
				if ((base & 0x01) == 0) {
					channel = base / 2;
					if (_registersRequested.contains(addr) == false) {
						_registersRequested.add(addr);
						_connectionLog.info(_socketInfo + " - channel " + (channel + 1) + " counter requested");
					}

					counts = JANOS.getInputCounter(base / 2);
					store.writeInt(2 * addr, counts);
				}
			} else if (addr >= 98 && addr < 161) {
				// Meters continue from 8: register 98 gives base 32, which is meter 8, and
				// register 130 gives base 64, moved to 96, which is meter 24.
				base = (addr - 98) + 32;
				if (base >= 64) {
					base += 32;		// skips $Meter16 to $Meter23
				}

				if ((base & 0x03) == 0) {
					channel = base / 4;
					if (_registersRequested.contains(addr) == false) {
						_registersRequested.add(addr);
						_connectionLog.info(_socketInfo + " - channel " + (channel + 1) + " usage meter requested");
					}

					usage = JANOS.getUsageMeter(base / 4);
					store.writeLong(2 * addr, usage);
				}
			}
		}

		if (data == null || data.length < 2 * count)
			data = new byte[2 * count];

		store.readBytes(2 * address, data, 0, 2 * count);
		return data;
	}


	/**
	 * Copies data into the store at 2*address first, then walks the written registers from last to
	 * first and applies their side effects. It returns false after sending exception 2 when a
	 * counter or meter index check fails, and the caller then sends no normal reply; the store
	 * keeps the written bytes either way.
	 */
	public boolean wordWrite(byte[] data, int address) throws IOException {
		int count, base, addr, outputstates;
		int index;
		boolean rc = true;
		long usage;
		int counts;

		_stopwatch.split("word write");

		store.writeBytes(2 * address, data, 0, data.length);
		// Number of registers covered, rounding an odd byte count up.
		count = (data.length + 1) / 2;

		for (addr = address + count - 1; addr >= address; addr--) {
			if (addr != (addr & 0xFF)) {
				// higher registers only live in the store
			} else if (addr == 0) {
				// The high byte of register 0 (byte 0) sets outputs 1..8; register 0x51's high
				// byte (0xA2) sets outputs 9..16 through mask 0xff00.
				JANOS.setOutputStates(store.read(0), 0xFF);
			} else if (addr == 0x51) {
				outputstates = store.read(0xA2) << 8;
				System.out.println("outputstates 9-16: " + "0x" + Long.toHexString(outputstates));
				JANOS.setOutputStates(outputstates, 0xff00);
			}

			if (addr >= 1 && addr < 17) {
				base = addr - 1;
				// A counter is set only when the second register of its pair is written, using the
				// 32-bit value starting at the pair's first register. Writing registers 1..2 sets
				// counter 0 from bytes 2..5.
				if ((base & 0x01) == 0x01) {
					try {
						index = base / 2;
						if ((1 << index & 0xFF) != 0) {
							counts = store.readInt(2 * (addr - 1));
							JANOS.setInputCounter(index, counts);
						} else {
							sendExceptionResponse(2);
							rc = false;
							break;
						}
					} catch (IOException ioe) {
						AppLog.error(ioe.toString());
					}
				}
			} else if (addr >= 17 && addr < 81) {
				base = addr - 17;
				if (base >= 32) {
					base += 32;		// skips $Meter8 to $Meter15
				}
				try {
					index = base / 4;
					if (((1 << index & 0xFF)) != 0 || ((1 << (index - 16) & 0xFF)) != 0) {
						usage = store.readLong(2 * addr);

						// A meter is reset only when the 64-bit value read at this register is
						// zero; no other value is passed to the meter.
						if (usage == 0)
							JANOS.resetUsageMeter(index);
					} else {
						sendExceptionResponse(2);
						rc = false;
						break;
					}
				} catch (IOException ioe) {
					AppLog.error(ioe.toString());
				}
			} else if (addr >= 82 && addr < 98) {
				base = (addr - 82) + 16;
				if ((base & 0x01) == 0x01) {
					try {
						index = base / 2;
						// Counters 8..15 follow the same pair rule: writing registers 82..83 sets
						// counter 8 from the value at register 82.
						if ((1 << index & 0xFF00) != 0) {
							counts = store.readInt(2 * (addr - 1));
							JANOS.setInputCounter(index, counts);
						} else {
							sendExceptionResponse(2);
							rc = false;
							break;
						}
					} catch (IOException ioe) {
						AppLog.error(ioe.toString());
					}
				}
			} else if (addr >= 98 && addr < 161) {
				base = (addr - 98) + 32;
				if (base >= 64) {
					base += 32;		// skips $Meter16 to $Meter23
				}
				try {
					index = base / 4;
					if (((1 << index & 0xFF00)) != 0 || ((1 << (index - 16) & 0xFF00)) != 0) {
						usage = store.readLong(2 * addr);

						if (usage == 0)
							JANOS.resetUsageMeter(index);
					} else {
						sendExceptionResponse(2);
						rc = false;
						break;
					}
				} catch (IOException ioe) {
					AppLog.error(ioe.toString());
				}
			}
		}
		return rc;
	}


	/**
	 * Queues each mapped device that owns a register holding one of the coils; coils 20..35 touch
	 * registers 1 and 2. Returns true when at least one register is mapped.
	 */
	private boolean QueueBitsExternal(int address, int count) {
		MappedDevice map;
		boolean status = false;

		for (int addr = address / 16; addr <= (address + count - 1) / 16; addr++) {
			map = (MappedDevice) (mappings.get(new Integer(addr)));

			if (map != null) {
				if (devExternalQueue.contains(map) == false)
					devExternalQueue.addElement(map);

				status = true;
			}
		}

		return status;
	}


	/**
	 * Register version of QueueBitsExternal: checks each register in the range once.
	 */
	private boolean QueueWordsExternal(int address, int count) {
		MappedDevice map;
		boolean status = false;

		for (int addr = address; addr < address + count; addr++) {
			map = (MappedDevice) (mappings.get(new Integer(addr)));

			if (map != null) {
				if (devExternalQueue.contains(map) == false)
					devExternalQueue.addElement(map);

				status = true;
			}
		}

		return status;
	}


	/**
	 * Re-reads each queued device and copies its block into the store at 2*baseAddress when the
	 * block ends before store.size(). clear empties the queue for read requests; write requests
	 * keep it for WriteQueuedExternal.
	 */
	private void ReadQueuedExternal(boolean clear) throws IOException {
		MappedDevice map;

		if (devExternalQueue.size() > 0) {
			Enumeration maps = devExternalQueue.elements();
			while (maps.hasMoreElements()) {
				map = (MappedDevice) maps.nextElement();

				if ((map.address & 0xFF) == 0x7E)
					map.array = read7E(map.address);
				else
					map.array = JANOS.readDeviceBlock(map.address);

				if (DEBUG.ON == true)
					System.out.println(HexUtils.bytesToHex(map.array));

				if (map.array.length > 0) {
					if ((2 * map.baseAddress + map.array.length) < store.size())
						store.writeBytes(2 * map.baseAddress, map.array, 0, map.array.length);
				}
			}

			if (clear == true)
				devExternalQueue.removeAllElements();
		}
	}


	/**
	 * Sends part of each queued device's store image back, with size and offset chosen by type: 2
	 * bytes from the base, 2 bytes starting one byte past it, 4 bytes from register base+4, or 10
	 * bytes from the base. Other types are not written, and the queue is emptied in every case.
	 */
	private void WriteQueuedExternal() throws IOException {
		MappedDevice map;

		if (devExternalQueue.size() > 0) {
			Enumeration maps = devExternalQueue.elements();
			while (maps.hasMoreElements()) {
				map = (MappedDevice) maps.nextElement();

				switch (map.type) {
					case 0x12:
						byte[] bufr = new byte[2];
						store.readBytes(2 * map.baseAddress, bufr, 0, bufr.length);
						JANOS.writeDeviceBlock(map.address, bufr);
						break;
					case 0x2c:
						bufr = new byte[2];
						store.readBytes(2 * map.baseAddress + 1, bufr, 0, bufr.length);
						JANOS.writeDeviceBlock(map.address, bufr);
						break;
					case 0xfd:
					case 0xfe:
						bufr = new byte[4];
						store.readBytes(2 * (map.baseAddress + 4), bufr, 0, bufr.length);
						JANOS.writeDeviceBlock(map.address, bufr);
						break;
					case 0xfb:
						bufr = new byte[10];
						store.readBytes(2 * map.baseAddress, bufr, 0, bufr.length);
						JANOS.writeDeviceBlock(map.address, bufr);
						break;
				}
			}
		}

		devExternalQueue.removeAllElements();
	}


	/**
	 * Builds a 23-byte buffer of two command bytes, a zero and 20 fill bytes. It runs the exchange
	 * on the shared port under its lock and takes the 20 reply bytes from the same buffer. The
	 * first two reply words are byte-swapped and divided by 16, and tempC, tempF and humidity are
	 * stored as float bit patterns in bytes 0..11. Any failure returns an empty array, and the
	 * port is closed either way.
	 */
	private byte[] read7E(long address) {
		int index = 34;
		int len = 20;
		byte[] data = new byte[len + 3];

		data[0] = (byte) 0xf0;
		data[1] = (byte) index;
		data[2] = 0;
		ArrayUtils.arraycopy(INIT_7E_DATA, 0, data, 3, len);
		
		synchronized(SENSOR_PORT) {
			try {
				SENSOR_PORT.open();
				SENSOR_PORT.select(address);
				SENSOR_PORT.data(data, 0, data.length);

				ArrayUtils.arraycopy(data, 3, data, 0, len);
				short s = ArrayUtils.getShort(data, 0);
				s = ArrayUtils.swapEndian(s);
				// A swapped value of 400 gives 25.0 for tempC and 77.0 for tempF.
				float tempC = (float) (s / 16.0);
				float tempF = (float) (tempC * 9.0F / 5.0 + 32.0);

				s = ArrayUtils.getShort(data, 2);
				s = ArrayUtils.swapEndian(s);
				float humidity = (float) (s / 16.0);

				ArrayUtils.setInt(data, 0, Float.floatToIntBits(tempC));
				ArrayUtils.setInt(data, 4, Float.floatToIntBits(tempF));
				ArrayUtils.setInt(data, 8, Float.floatToIntBits(humidity));

			} catch (Exception ex) {
				// callers treat an empty block as no data
				data = new byte[0];
			} finally {
				try {
					SENSOR_PORT.close();
				} catch (Exception e) {
				}
			}
		}

		return data;
	}


	/**
	 * One external device: its address, whose low byte is the type; the register where its block
	 * starts in the store; and the last block read.
	 */
	class MappedDevice {
		public long address;
		public byte[] array;
		int baseAddress;
		int type;
	}
}
