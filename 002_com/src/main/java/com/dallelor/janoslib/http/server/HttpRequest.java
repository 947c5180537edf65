/*
 * Splits a request target at the first '?' into the path and the query. Each pair in the query,
 * split on '&', is URL-decoded as UTF-8 into a table. The socket is kept only so that close can
 * drop the connection.
 */
package com.dallelor.janoslib.http.server;

import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * A request to the WebHandlerServer: its path and its query parameters, decoded.
 */
public class HttpRequest {

	private final Socket _socket;
	private final String _requestedURI;
	private final Hashtable<String, String> _queryParams = new Hashtable<>();

	HttpRequest(Socket socket, String target) {
		_socket = socket;
		int question = target.indexOf('?');
		_requestedURI = -1 == question ? target : target.substring(0, question);
		if (-1 != question) {
			for (String parameter : target.substring(question + 1).split("&")) {
				if (!parameter.isEmpty()) {
					// Splitting at the first '=' keeps later '=' in the value: a=b=c maps a to
					// b=c, and a bare name maps to "".
					String[] nameValue = parameter.split("=", 2);
					// Hashtable.put replaces, so a repeated name keeps its last value.
					_queryParams.put(decode(nameValue[0]), 2 == nameValue.length ? decode(nameValue[1]) : "");
				}
			}
		}
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** @return the path, without the query */
	public String getRequestedURI() {
		return _requestedURI;
	}

	public Hashtable<String, String> getQueryParams() {
		return _queryParams;
	}

	/** Drops the connection without an answer. */
	public void close() throws IOException {
		_socket.close();
	}
}
