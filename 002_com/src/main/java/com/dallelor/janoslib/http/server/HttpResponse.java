package com.dallelor.janoslib.http.server;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The answer to a request: its content type and what the handler writes, sent once the handler returns.
 */
public class HttpResponse {

	private String _contentType = "text/html";
	private final StringWriter _body = new StringWriter();
	private final PrintWriter _writer = new PrintWriter(_body);

	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	String getContentType() {
		return _contentType;
	}

	public PrintWriter getWriter() {
		return _writer;
	}

	String getBody() {
		_writer.flush();
		return _body.toString();
	}
}
