/*
 * Bridges bytes between one serial port and one TCP socket. After init renames old log files and
 * prepares the registry settings, run starts a TCP server (only when no host address is set),
 * starts a daemon thread for serialPortLoop, and then blocks in runForever. Serial data goes to
 * the shared socket field. In active mode, getSocket opens that socket on demand. Socket data
 * flows back to the serial port through ethernetLoop, which runs either on the server's client
 * thread or on a thread started after a serial write. closeSocket nulls the field, and that ends
 * ethernetLoop.
 */
package com.lanlarex.serialtoethernet;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.SerialPortEvent;
import com.dallelor.comm.SerialPortEventListener;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.net.tcp.TcpServer;
import com.dallelor.janoslib.net.tcp.TcpServerEvent;
import com.dallelor.janoslib.net.tcp.TcpServerListener;
import com.dallelor.janoslib.system.JanosApplication;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Bridges data between a serial port and a TCP connection.
 */
public class SerialEthernetMain extends JanosApplication implements TcpServerListener, SerialPortEventListener {

	public static void main(String[] args) {
		SerialEthernetMain.exec(new SerialEthernetMain(), new AssemblyInfo(), args);
	}

	private static SerialEthernetMain INSTANCE = null;
	/**
	 * spin and spout are set by serialPortLoop; until then ethernetLoop drops incoming socket
	 * data.
	 */
	private InputStream spin;
	private OutputStream spout;
	/**
	 * Shared by the serial thread and the relay thread; it is set by getSocket or clientConnected
	 * and cleared only by closeSocket.
	 */
	private Socket socket;

	private SerialPort _serial;
	/**
	 * Non-null marks a relay loop as running, so serialPortLoop starts another only after a loop
	 * has cleared this on end-of-stream or error.
	 */
	private Thread _ethernetLoopThread = null;

	@Override
	public boolean shouldPreventDuplicateInstance() {
		return true;
	}

	@Override
	public void init(String[] args) {
		FileUtils.moveFile("tcp_to_serial.log", "serialtoethernet.log");
		FileUtils.moveFile("tcp_to_serial.log.bak", "serialtoethernet.log.bak");
		FileUtils.moveFile("tcp_to_serial_boot.log", "serialtoethernet_boot.log");
		FileUtils.moveFile("tcp_to_serial_boot.log.bak", "serialtoethernet_boot.log.bak");

		AppLog.info("Initializing...");

		Config.init();
	}

	@Override
	public void run() throws InterruptedException {

		// Passive mode applies when HostAddress is "none", in any letter case, which is also its
		// default.
		if (!Config.useActiveConnection()) {
			try {
				int port = Config.getTcpServerPort();
				TcpServer server = new TcpServer("Serial Ethernet Tcp Server", port);
				server.setTcpServerListener(this);
				server.start();
			} catch (Exception ex) {
				// A failed server is only logged; the serial thread still starts, but with no
				// socket its data is discarded.
				AppLog.error("error setting up tcp server", ex);
				JANOS.logfile("errors.log", String.format("[%s] %s", AssemblyInfo.getName(), ex.getMessage()));
			}

		}
		Thread thd = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					serialPortLoop();
				} catch (Exception ex) {
					AppLog.error("Error getting serial port", ex);
				}
			}
		});

		thd.setDaemon(true);
		thd.start();

		super.runForever();

	}

	private void serialPortLoop() throws Exception {
		AppLog.info("Open serial port...");
		// A name other than AUX or COM throws; run's thread logs it and the bridge never reads
		// serial data.
		if (Config.getSerialPortName().equalsIgnoreCase("AUX")) {
			_serial = new AUXSerialPort();
		} else if (Config.getSerialPortName().equalsIgnoreCase("COM")) {
			_serial = new COMSerialPort();

		} else {
			throw new Exception("Invalid Serial Port Name");
		}

		_serial.open();
		// With no receive timeout, the read below blocks until bytes arrive.
		_serial.disableReceiveTimeout();
		_serial.addEventListener(this);

		spin = _serial.getInputStream();
		spout = _serial.getOutputStream();

		AppLog.info("Listen for serial data...");
		byte[] inbuf = new byte[1024];

		while (true) {
			try {
				// Each pass forwards at most 1024 bytes; a result of 0 or -1 just loops again.
				int bytesRead = spin.read(inbuf, 0, inbuf.length);
				System.out.println("_ethernetLoop = " + _ethernetLoopThread);
				if (bytesRead > 0) {
					try {
						// In passive mode this is the client from clientConnected, or null, in
						// which case the bytes are dropped.
						Socket s = getSocket();
						if (null != s) {
							System.out.println("S > E: " + bytesRead);
							s.getOutputStream().write(inbuf, 0, bytesRead);

							if (!Config.shouldMaintainConnection()) {
								System.out.println("Disconnect from " + s.getInetAddress().getHostAddress() + ":"
										+ s.getPort());
								// if ephemeral connection (should not maintain connection), close the
								// connection after writing to the ethernet connection
								closeSocket();
							} else {
								// In passive mode clientConnected has already set this to its own
								// thread, so no second reader starts.
								if (null == _ethernetLoopThread) {
									_ethernetLoopThread = new Thread(new Runnable() {
										@Override
										public void run() {
											ethernetLoop();
										}
									});
									_ethernetLoopThread.setDaemon(true);
									_ethernetLoopThread.start();
								}
							}
						}
					} catch (IOException ex) {
						AppLog.error("Error writing to ethernet connection", ex);
						// Clearing the socket lets active mode reconnect on the next serial data.
						closeSocket();
					}
				}
			} catch (IOException ex) {
				AppLog.error("Error reading from serial port", ex);
				closeSocket();
			}
		}
	}

	private void ethernetLoop() {
		byte[] inbuf = new byte[1024];
		// The field is re-read on each pass, so a closeSocket from the serial thread ends the
		// loop.
		while (socket != null) {
			try {
				int bytesRead = socket.getInputStream().read(inbuf, 0, inbuf.length);

				if (bytesRead > 0) {
					if (null != spin) {
						try {
							System.out.println("E > S: " + bytesRead);

							// if we are using the AUX port and RTS mode is turned on,
							// set RTS as active before writing to the serial port
							if (Config.useRTSLine() && _serial instanceof AUXSerialPort) {
								((AUXSerialPort) _serial).setRTS(true);
							}
							// flush runs before RTS is set back to inactive.
							spout.write(inbuf, 0, bytesRead);
							spout.flush();

							// if we are using the AUX port and RTS mode is turned on,
							// set RTS as inactive after writing to the serial port
							if (Config.useRTSLine() && _serial instanceof AUXSerialPort) {
								((AUXSerialPort) _serial).setRTS(false);
							}
						} catch (Exception ex) {
							AppLog.error("error writing to serial port");
						}
					}
				} else if (bytesRead == -1) {
					// connection has been closed by the remote end, clean up the connection
					closeSocket();
					// Clearing this lets serialPortLoop start a reader for the next active
					// connection.
					_ethernetLoopThread = null;
				}
			} catch (Exception ex) {
				AppLog.error("Error reading from ethernet connection", ex);
				closeSocket();
				_ethernetLoopThread = null;
			}
		}

	}

	private Socket getSocket() {

		Socket s = socket;

		if (socket == null) {
			// The active connection uses the same TcpPort setting as the server, connecting to
			// HostAddress; a failed connect returns null and is retried on the next serial read.
			if (Config.useActiveConnection()) {
				if (s == null) {
					String hostAddress = Config.getHostAddress();
					int port = Config.getTcpServerPort();

					try {
						System.out.println("Connect to " + hostAddress + ":" + port);
						s = new Socket(hostAddress, port);
					} catch (IOException ex) {
						AppLog.error("Error connecting to active host", ex);
					}

				}
			}
		}
		socket = s;
		return socket;
	}

	/**
	 * Both threads call this; synchronization plus the null check make a second call a no-op.
	 */
	private synchronized void closeSocket() {
		if (socket != null) {
			// The address is captured before close so the error message can name the peer.
			String hostInfo = String.format("%s:%d", socket.getInetAddress().getHostAddress(), socket.getPort());

			try {
				socket.close();
			} catch (IOException ex) {
				AppLog.error("Error closing connection to " + hostInfo, ex);
			}
			socket = null;
		}
	}

	@Override
	public void clientConnected(TcpServerEvent evt) {

		socket = evt.getSocket();
		// Marks this server thread as the relay so serialPortLoop does not start another.
		_ethernetLoopThread = Thread.currentThread(); // this thread relays the client to the serial port
		String hostInfo = String.format("%s:%d", socket.getInetAddress().getHostAddress(), socket.getPort());
		AppLog.info(String.format("client connected: %s", hostInfo));

		try {
			ethernetLoop();
		} catch (Exception ex) {
			AppLog.warn(String.format("client disconnected: %s", hostInfo));
			closeSocket();
		}
	}

	public void serialEvent(SerialPortEvent event) {

		// Only CTS changes are logged; other event types are ignored.
		switch (event.getEventType()) {

			case SerialPortEvent.CTS:
				AppLog.debug("CTS is now " + event.getNewValue());
				break;
		}
	}
}
