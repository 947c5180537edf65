package com.dallelor.janoslib.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The server's answer to a request: its status line and its data.
 */
public class HttpResponse {

	private final HttpConnection _connection;
	private String _responseString = "";
	private String _data = "";

	HttpResponse(HttpConnection connection) {
		_connection = connection;
	}

	/** Reads the answer, its Content-Length bytes of data or else all until the end, and closes the connection. */
	public void processResponse() throws IOException {
		try {
			InputStream in = _connection.getInputStream();
			_responseString = readLine(in);
			int length = -1;
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(header.substring(15).trim());
				}
			}
			_data = new String(-1 == length ? in.readAllBytes() : in.readNBytes(length));
		} finally {
			_connection.close();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); -1 != c && '\n' != c; c = in.read()) {
			line.append((char) c);
		}
		return line.toString().trim();
	}

	/** @return the status line, such as "HTTP/1.1 200 OK" */
	public String getResponseString() {
		return _responseString;
	}

	public String getData() {
		return _data;
	}
}
