/*
 * Sends a POST to one URL. setData gives the body before sendRequest, which connects, writes the
 * headers and then the data, and hands the open connection to an HttpResponse.
 */
package com.dallelor.janoslib.http;

import java.io.IOException;

/**
 * An HTTP POST of some data.
 */
public class HttpPostRequest {

	private final HttpURL _url;
	private final HttpConnection _connection;
	private boolean _debug;

	public HttpPostRequest(HttpURL url) {
		_url = url;
		_connection = new HttpConnection(url);
		_connection.setRequestMethod("POST");
	}

	/** @param debug print each request sent */
	public void setDebug(boolean debug) {
		_debug = debug;
	}

	public void setData(byte[] data) {
		_connection.setData(data);
	}

	public HttpResponse sendRequest() throws IOException {
		if (_debug) {
			System.out.println("POST " + _url);
		}
		_connection.connect();
		try {
			_connection.sendHeaders();
			_connection.sendData();
		} catch (IOException ex) {
			_connection.close();
			throw ex;
		}
		return new HttpResponse(_connection);
	}
}
