/*
 * Listens for TCP connections on a background thread and gives each accepted socket its own
 * CinemaServerClientHandler on a daemon thread. Every handler is kept in a shared list, which send
 * broadcasts to and remove prunes. start must run first, because it creates the server socket and
 * the accept thread that getPort, stop and run rely on.
 */
package com.dallelor.cinema.client;

import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class CinemaServerClientTcpServer implements Runnable
{
	private ServerSocket _svrSocket;
	private Socket _socket;
	private int m_port;
	private Thread theServer;
	private boolean bServerRun = true;
	private CinemaServerClient m_parent;
	private Vector clients = new Vector();

	public CinemaServerClientTcpServer(CinemaServerClient parent, int port)
	{
		m_parent = parent;
		m_port = port;
	}

	public int getPort()
	{
		// Returns the port actually bound, so passing port 0 yields the ephemeral port the system
		// chose; throws if start failed or run has already set the socket to null.
		return _svrSocket.getLocalPort();
	}

	public void start()
	{
		FileLogger.info("Listen on port: " + m_port);
		try
		{
			_svrSocket = new ServerSocket(m_port);
			theServer = new Thread(this, "Cinema Server Client Server");
			theServer.start();
		} catch (Exception ex)
		{
			// On failure no thread is started and the socket stays null, so a later stop throws.
			ExceptionHandler.logException(0, ex);
		}
	}

	public void stop() throws IOException
	{
		bServerRun = false;
		// Closing the socket makes the blocked accept throw, which ends the run loop before join
		// waits on it.
		_svrSocket.close();
		try
		{
			theServer.interrupt();
			theServer.join();
		} catch (InterruptedException ex)
		{
			ExceptionHandler.logException(0, ex);
		}
	}

	public void run()
	{
		try
		{
			while (bServerRun)
			{
				try
				{
					System.out.println("Listening for clients on port " + m_port + ".");
					_socket = _svrSocket.accept();
					System.out.println("Client connected " + JANOS.uptimeMillis());
					CinemaServerClientHandler ch = new CinemaServerClientHandler(m_parent, _socket.getInputStream(), _socket.getOutputStream(), _socket);
					clients.addElement(ch);
					Thread thd = new Thread(ch, "Cinema Server Client Handler");
					thd.setDaemon(true);
					thd.start();
				} catch (IOException ex)
				{
					ExceptionHandler.logException(0, ex);
					// Any IOException, including the one caused by stop closing the socket, ends
					// the loop; other exceptions only retry the accept.
					bServerRun = false;
				} catch (Exception ex)
				{
					ExceptionHandler.logException(0, ex);
				}
			}
		} catch (Exception ex)
		{
			if (bServerRun)
				ExceptionHandler.logException(0, ex);
			bServerRun = false;
		}
		try
		{
			_svrSocket.close();
		} catch (IOException ex)
		{
			ExceptionHandler.logException(0, ex);
		}
		_svrSocket = null;
	}

	public void remove(CinemaServerClientHandler clientHandler)
	{
		if (!clients.removeElement(clientHandler))
			System.out.println("Unable to remove client");
	}

	void send(String message) throws IOException
	{
		for (Enumeration e = clients.elements(); e.hasMoreElements();)
		{
			CinemaServerClientHandler csch = (CinemaServerClientHandler) e.nextElement();
			// An IOException from one handler propagates out, so handlers later in the list get no
			// message.
			csch.send(message);
		}
	}
}
