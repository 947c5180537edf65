/*
 * Stand-in for the device runtime (JANOS): a serial port of the controller. Its wire is a TCP listener on
 * 127.0.0.1 (port in the registry key StandIn/<port name>TcpPort); the client connected there plays the device
 * at the other end of the cable. A new client takes the wire over; bytes written while none is connected are
 * lost, as on an unplugged cable.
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
import java.util.Vector;

public abstract class SerialPort {

	private final String _name;
	private final int _tcpPort;
	private ServerSocket _listener;
	private Socket _wire;
	private int _receiveTimeout;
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

	private synchronized Socket waitForWire() throws IOException {
		while (null == _wire) {
			try {
				wait();
			} catch (InterruptedException ex) {
				throw new InterruptedIOException();
			}
		}
		return _wire;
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
			public int read(byte[] b, int off, int len) throws IOException {
				while (true) {
					Socket wire = waitForWire();
					try {
						int count = wire.getInputStream().read(b, off, len);
						if (0 <= count) {
							return count;
						}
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
