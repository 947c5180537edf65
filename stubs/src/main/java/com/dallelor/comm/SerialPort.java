/*
 * Stand-in for the device runtime (JANOS): a serial port of the controller. Its wire is a TCP listener on
 * 127.0.0.1 (port in the registry key StandIn/<port name>TcpPort); the client connected there plays the device
 * at the other end of the cable. A new client takes the wire over; bytes written while none is connected are
 * lost, as on an unplugged cable. With a receive timeout a read that gets nothing in time answers 0 bytes.
 */
package com.dallelor.comm;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public abstract class SerialPort {

	private final String _name;
	private final int _tcpPort;
	private ServerSocket _listener;
	private Socket _wire;
	private int _receiveTimeout;
	private final int[] _parameters = { 9600, 8, 1, 0 };
	private final Vector<SerialPortEventListener> _listeners = new Vector<>();

	protected SerialPort(String name, int defaultTcpPort) {
		_name = name;
		_tcpPort = Integer.parseInt(JANOS.getRegistryString("StandIn/" + name + "TcpPort", String.valueOf(defaultTcpPort)));
	}

	public void open() throws PortInUseException, IOException {
		try {
			_listener = new ServerSocket(_tcpPort, 1, InetAddress.getLoopbackAddress());
		} catch (BindException ex) {
			throw new PortInUseException(_name + " port is in use");
		}
		Thread acceptor = new Thread(this::acceptWires, _name + " wire");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void acceptWires() {
		try {
			while (true) {
				Socket wire = _listener.accept();
				synchronized (this) {
					unplug(_wire);
					_wire = wire;
					notifyAll();
				}
			}
		} catch (IOException ex) {
			// the port was closed
		}
	}

	/** The wire, or null when none is plugged in before the receive timeout. */
	private synchronized Socket waitForWire() throws IOException {
		long end = System.currentTimeMillis() + _receiveTimeout;
		while (null == _wire && (0 == _receiveTimeout || System.currentTimeMillis() < end)) {
			try {
				wait(0 == _receiveTimeout ? 0 : Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException ex) {
				throw new InterruptedIOException();
			}
		}
		return _wire;
	}

	public void close() {
		try {
			_listener.close();
		} catch (IOException ex) {
			// already closed
		}
		unplug(_wire);
	}

	/** Baud rate, data bits (5-8), stop bits (1-2) and parity (0 none, 1 odd, 2 even, 3 mark, 4 space). */
	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		if (0 >= baud || 5 > dataBits || 8 < dataBits || 1 > stopBits || 2 < stopBits || 0 > parity || 4 < parity) {
			throw new UnsupportedCommOperationException(String.format("%d,%d,%d,%d not supported", baud, dataBits, stopBits, parity));
		}
		_parameters[0] = baud;
		_parameters[1] = dataBits;
		_parameters[2] = stopBits;
		_parameters[3] = parity;
	}

	public void enableReceiveTimeout(int milliseconds) throws UnsupportedCommOperationException {
		_receiveTimeout = milliseconds;
	}

	private synchronized void unplug(Socket wire) {
		if (null != wire) {
			try {
				wire.close();
			} catch (IOException ex) {
				// already closed
			}
			if (_wire == wire) {
				_wire = null;
			}
		}
	}

	public void disableReceiveTimeout() {
		_receiveTimeout = 0;
	}

	public void addEventListener(SerialPortEventListener listener) {
		_listeners.add(listener);
	}

	protected void notifyListeners(SerialPortEvent event) {
		for (SerialPortEventListener listener : _listeners) {
			listener.serialEvent(event);
		}
	}

	public InputStream getInputStream() throws IOException {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return -1 == read(b, 0, 1) ? -1 : b[0] & 0xFF;
			}

			@Override
			public int available() throws IOException {
				Socket wire = _wire;
				try {
					return null == wire ? 0 : wire.getInputStream().available();
				} catch (IOException ex) {
					return 0; // the wire was pulled
				}
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (true) {
					Socket wire = waitForWire();
					if (null == wire) {
						return 0;
					}
					try {
						wire.setSoTimeout(_receiveTimeout);
						int count = wire.getInputStream().read(b, off, len);
						if (0 <= count) {
							return count;
						}
					} catch (SocketTimeoutException ex) {
						return 0;
					} catch (IOException ex) {
						// the wire was pulled
					}
					unplug(wire);
				}
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				Socket wire = _wire;
				if (null != wire) {
					try {
						wire.getOutputStream().write(b, off, len);
					} catch (IOException ex) {
						unplug(wire);
					}
				}
			}
		};
	}
}
