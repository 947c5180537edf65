package com.dallelor.cinema.client;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.janoslib.net.tcp.TcpServer;
import com.dallelor.janoslib.net.tcp.TcpServerEvent;
import com.dallelor.janoslib.net.tcp.TcpServerListener;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class PreshowClientTcpServer implements TcpServerListener {
	
	private final PreshowClient	m_parent;
	private final TcpServer _tcpServer;
	
	// ClientHandlers of connected clients.
	private final Vector clients 			= new Vector();
		
	public PreshowClientTcpServer(PreshowClient parent, int port) {
		m_parent            = parent;
		_tcpServer          = new TcpServer("Preshow Client TCP Server", port);
		_tcpServer.setTcpServerListener(this);
		_tcpServer.start();
	}
	
	public void removeClientHandler(PreshowClientHandler handler) 
	{
		if (clients.contains(handler))
			clients.removeElement(handler);
	}

	public int getPort()
	{
		return _tcpServer.getPort();
	}

	// Stops the server
	public void stop() throws IOException 
	{
		_tcpServer.stop();
    }
	
	//
	// Listeners
	//
	
	// Called when remote client is connected to TCP Server port.
	public void clientConnected(TcpServerEvent evt) {
		try {
			// Retrieve socket of the remote client.
			Socket socket = evt.getSocket();
			// Create new client handler.
			System.out.println("Client connected");			
			PreshowClientHandler handler = new PreshowClientHandler(m_parent, socket.getInputStream(), socket.getOutputStream(), socket, this);
			// Put it to clients Vector.
			clients.addElement(handler);
			// Create it's own thread.
			Thread thd = new Thread(handler, "Preshow Client Handler");
			// Start the thread.
			thd.start();
            
            // Register this handler for the 90 second timer command
            try 
            {
                CinemaMain.ProtocolCommandMonitor.setLocalHook("90SecondTimer", handler);
                FileLogger.info("Register InterProcess 90 Second Timer Command");
            } 
            catch (Exception ex) 
            {
                ExceptionHandler.logException(0, ex);
            }
		} catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
		} catch (Exception ex) {
            ExceptionHandler.logException(0, ex);
		}
	}
	
	/**
	 * Sends data to all connected clients.
	 * 
	 * @param message
	 * @throws IOException
	 */
	void send(String message) throws IOException 
	{
		Enumeration elements = clients.elements();
    	while (elements.hasMoreElements()) {
    		PreshowClientHandler handler = (PreshowClientHandler)elements.nextElement();
    		handler.send(message);
    	}
    }

	public void pauseReceivedFromCinemaServer(){
    	Enumeration elements = clients.elements();
    	while (elements.hasMoreElements()) {
    		PreshowClientHandler handler = (PreshowClientHandler) elements.nextElement();
    		handler.pauseReceivedFromCinemaServer();
    	}
    }
	
	/**
	 * conveys info to any clients that are connected that the timers have been updated
	 * 
	 */
	public void timerConfigUpdated()
	{
		Enumeration elements = clients.elements();
		while (elements.hasMoreElements()) {
			PreshowClientHandler handler = (PreshowClientHandler)elements.nextElement();
			handler.timerConfigUpdated();
		}
	}
}
