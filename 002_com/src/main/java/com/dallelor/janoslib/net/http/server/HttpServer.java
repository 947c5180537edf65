package com.dallelor.janoslib.net.http.server;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.net.http.HttpConnection;
import com.dallelor.janoslib.net.tcp.TcpServer;
import com.dallelor.janoslib.net.tcp.TcpServerEvent;
import com.dallelor.janoslib.net.tcp.TcpServerListener;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.threading.ThreadPool;

import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements a TCP socket-based HTTP server.
 *
 */
public class HttpServer extends TcpServer implements TcpServerListener {

	private static final QuickDateFormat DATE_FORMAT = new QuickDateFormat("MM-dd-yyyy HH:mm:ss zzz");

	/**
	 * Logger for the web server
	 */
	protected static final Logger WebServerLog = Logger.getLogger(Application.getAppName() + "_webserver.log");

	/**
	 * Stores the registered HttpListeners.
	 */
	private Vector<HttpListener> _listeners = new Vector<>();

	private final DecimalFormat DF = new DecimalFormat("0.000");

	/**
	 * Stores the connection attempts by IP.  Useful when we are attempting to block and slow down intruders.
	 */
	private final Hashtable<String, Integer> ConnectionsByIpAddress = new Hashtable<>();

	/**
	 * Stores the current blocklists by IP.
	 */
	private final Hashtable<String, Long> BlocklistByIpAddress = new Hashtable<>();

	/**
	 * Stores the number of times a host has been blocked.
	 */
	private final Hashtable<String, Integer> BlocksByIpAddress = new Hashtable<>();

	/**
	 * Constructor.
	 *
	 * @param port the TCP port that the HttpServer will run on.
	 */
	public HttpServer(int port) {
		super("HttpServer", port);
		// Registers this server as its own listener so accepted sockets arrive in clientConnected.
		super.setTcpServerListener(this);
	}

	@Override
	public void start() {
		super.start();
		WebServerLog.info("HttpServer started");
	}

	/**
	 * Adds an HttpListener to the server.
	 *
	 * @param httpListener An <code>HttpListener</code>.
	 */
	public void addListener(HttpListener httpListener) {
		_listeners.addElement(httpListener);
	}

	/**
	 * Gets the Vector of HttpListeners.
	 *
	 * @return the Vector of registered HttpListeners
	 */
	public Vector<HttpListener> getListeners() {
		return _listeners;
	}

	/**
	 * Flood protection code, processes TCP connections from clients.
	 */
	@Override
	public void clientConnected(TcpServerEvent evt) {
		Socket socket = evt.getSocket();

		String hostAddress = socket.getInetAddress().getHostAddress();
		WebServerLog.info(String.format("client connected from %s", hostAddress));

		/**
		 * Count the number of connections by host address.
		 */
		synchronized (ConnectionsByIpAddress) {
			// This count only feeds the debug log, and entries are never removed.
			if (!ConnectionsByIpAddress.containsKey(hostAddress)) {
				ConnectionsByIpAddress.put(hostAddress, 0);
			}

			int connections = ConnectionsByIpAddress.get(hostAddress);
			connections++;

			ConnectionsByIpAddress.put(hostAddress, connections);

			WebServerLog.debug(String.format("%s has connected %d times", hostAddress, connections));
		}

		/**
		 * Check if they are in the blocklist and send an HTTP response back.
		 */
		boolean blocked = false;
		synchronized (BlocklistByIpAddress) {
			if (BlocklistByIpAddress.containsKey(hostAddress)) {
				long expirationTime = BlocklistByIpAddress.get(hostAddress);

				// Only a time strictly before the expiry counts as blocked. At or after it, the
				// entry is dropped and the request is served normally.
				if (System.currentTimeMillis() < expirationTime) {
					// Called while this lock is held, and Java monitors are reentrant, so the
					// nested lock succeeds. Every connection from a still-blocked host raises its
					// block count and extends the block.
					blocklistHostAddress(hostAddress);
					blocked = true;
				}
				else {
					/**
					 * The blocklist expiration has expired, remove the address.
					 */
					BlocklistByIpAddress.remove(hostAddress);
					WebServerLog.warn(String.format("offending host %s removed from blocklist", hostAddress));
				}
			}
		}

		/**
		 * Answer a blocked host outside the lock: reading its request may take long.
		 */
		if (blocked) {
			try {
				/**
				 * Send a Too Many Requests message because they are blocked.
				 */
				HttpConnection httpConnection = new HttpConnection(this, socket);
				HttpRequest httpRequest = new HttpRequest(httpConnection);
				httpRequest.processFirstLine();
				HttpResponse httpResponse = new HttpResponse(httpRequest);

				httpResponse.sendResponse(429);

				WebServerLog.warn(String.format("close the connection to the offending host %s", hostAddress));

				try {
					socket.close();
				}
				catch (IOException ex) {
					WebServerLog.error("error closing socket", ex);
				}
				return;
			}
			catch (IOException ex) {
				// If answering the blocked host fails, execution falls through and the socket is
				// still handed to the thread pool.
				AppLog.error(ex);
			}
		}

		/**
		 * Create an AcceptHttpConnection object and add it to the thread pool.
		 */
		AcceptHttpConnection acceptHttpConnection = new AcceptHttpConnection(this, evt.getSocket());
		ThreadPool.execute(acceptHttpConnection);
	}

	public Logger getLog() {
		return WebServerLog;
	}

	/**
	 * Tells the HTTP server to block a particular mis-behaving IP address.
	 *
	 * @param offendingHost the IP address of the offending host.
	 */
	public void blocklistHostAddress(String offendingHost) {
		synchronized (BlocklistByIpAddress) {
			// BlocksByIpAddress is guarded by the BlocklistByIpAddress lock. It is only ever
			// incremented, so the count and the delay keep growing across expiries.
			if (!BlocksByIpAddress.containsKey(offendingHost)) {
				BlocksByIpAddress.put(offendingHost, 0);
			}

			int blockCount = BlocksByIpAddress.get(offendingHost);
			blockCount++;

			BlocksByIpAddress.put(offendingHost, blockCount);

			if (!BlocklistByIpAddress.containsKey(offendingHost)) {
				// Seeding with the current time lets the get below succeed for a first block.
				BlocklistByIpAddress.put(offendingHost, System.currentTimeMillis());
			}

			long expirationTime = BlocklistByIpAddress.get(offendingHost);
			// An unexpired block is extended from its current end, so penalties stack. An expired
			// one restarts from now.
			if (System.currentTimeMillis() > expirationTime) {
				expirationTime = System.currentTimeMillis();
			}

			/**
			 * Let's blocklist the offending host by 2^n seconds,
			 * n being the number of times they have been blocked.
			 *
			 */
			expirationTime += Math.pow(2.0, blockCount) * 1000;

			// The expiry has just been raised by 2^blockCount seconds, so a third block adds 8000
			// ms. The += casts the double sum back to long, so a very large count clamps at
			// Long.MAX_VALUE.
			BlocklistByIpAddress.put(offendingHost, expirationTime);

			WebServerLog.warn(String.format("offending host %s has been blocked %d time(s) and is blocked until %s", offendingHost, blockCount, DATE_FORMAT.format(expirationTime)));
		}
	}
}
