package com.dallelor.janoslib.http;

import java.io.IOException;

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

	/** Reads the whole answer and closes the connection. */
	public void processResponse() throws IOException {
		try {
			String answer = new String(_connection.getInputStream().readAllBytes());
			int headersEnd = answer.indexOf("\r\n\r\n");
			_responseString = answer.split("\r\n", 2)[0];
			_data = -1 == headersEnd ? "" : answer.substring(headersEnd + 4);
		} finally {
			_connection.close();
		}
	}

	/** @return the status line, such as "HTTP/1.1 200 OK" */
	public String getResponseString() {
		return _responseString;
	}

	public String getData() {
		return _data;
	}
}
