/*
 * Sends one HTTP/1.1 request over a plain or TLS socket, as HttpURL.isSecure picks. Calls must
 * come in order: connect, sendHeaders, sendData, then reading through getInputStream, then close.
 * Any of them before connect meets a null socket.
 */
package com.dallelor.janoslib.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP/1.1 request to a server: connect, send the headers, then the data, if any.
 */
public class HttpConnection {

	private final HttpURL _url;
	private String _method = "GET";
	private byte[] _data = new byte[0];
	private Socket _socket;

	public HttpConnection(HttpURL url) {
		_url = url;
	}

	public void setRequestMethod(String method) {
		_method = method;
	}

	void setData(byte[] data) {
		_data = data;
	}

	public void connect() throws IOException {
		_socket = _url.isSecure() ? SSLSocketFactory.getDefault().createSocket(_url.getHost(), _url.getPort())
				: new Socket(_url.getHost(), _url.getPort());
		// A read that waits over 10 seconds throws SocketTimeoutException instead of blocking.
		_socket.setSoTimeout(10000);
	}

	public void sendHeaders() throws IOException {
		// Connection: close lets HttpResponse read to the end of the stream when the server sends
		// no Content-Length.
		String headers = String.format("%s %s HTTP/1.1\r\nHost: %s:%d\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
				_method, _url.getFile(), _url.getHost(), _url.getPort(), _data.length);
		_socket.getOutputStream().write(headers.getBytes());
	}

	public void sendData() throws IOException {
		_socket.getOutputStream().write(_data);
		_socket.getOutputStream().flush();
	}

	InputStream getInputStream() throws IOException {
		return _socket.getInputStream();
	}

	public void close() throws IOException {
		_socket.close();
	}
}
