package com.dallelor.janoslib.http.server;

import com.dallelor.janoslib.net.tcp.TcpServer;
import com.dallelor.janoslib.net.tcp.TcpServerEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Objects;

/**
 * A small HTTP server: each request goes to the WebHandler registered for its path (404 when none), which
 * gets the query parameters parsed. One request per connection.
 */
public class WebHandlerServer {

	private final Hashtable<String, WebHandler> _handlers = new Hashtable<>();

	public void addWebHandler(String path, WebHandler handler) {
		_handlers.put(path, handler);
	}

	public void start(int port) {
		TcpServer server = new TcpServer("Web Handler Server", port);
		server.setTcpServerListener(this::serve);
		server.start();
	}

	private void serve(TcpServerEvent evt) {
		try (Socket socket = evt.getSocket()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// A null line (the client closed) becomes "null", which splits into one part and so
			// gives 400.
			String[] requestLine = String.valueOf(in.readLine()).split(" ");
			while (!Objects.toString(in.readLine(), "").isEmpty()) {
				// the headers are not needed (a client that stops sending ends them too)
			}

			String status = "400 Bad Request";
			HttpResponse response = new HttpResponse();
			HttpRequest request = null;
			try {
				// Only a three-part request line (method, target, version) is parsed; the target
				// holds the path and query.
				request = 3 == requestLine.length ? new HttpRequest(socket, requestLine[1]) : null;
			} catch (IllegalArgumentException ex) {
				// a malformed percent escape in the query: a bad request
			}
			if (null != request) {
				HttpContext context = new HttpContext(request);
				WebHandler handler = _handlers.get(context.getRequest().getRequestedURI());
				// A parsed request whose path has no handler gets 404.
				status = "404 Not Found";
				if (null != handler) {
					handler.processRequest(context);
					status = "200 OK";
					response = context.getResponse();
				}
			}
			// For 400 and 404 the response is fresh, and its body is the status text as plain
			// text.
			if (!"200 OK".equals(status)) {
				response.setContentType("text/plain");
				response.getWriter().print(status);
			}
			if (socket.isClosed()) {
				return; // the handler dropped the connection
			}

			// Content-Length counts UTF-8 bytes rather than chars, so non-ASCII bodies get the
			// right length.
			byte[] body = response.getBody().getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			// Connection: close matches one request per connection, and the try block closes the
			// socket afterwards.
			out.write(String.format("HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
					status, response.getContentType(), body.length).getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
