package com.dallelor.janoslib.http.server;

/**
 * A request and the response that answers it.
 */
public class HttpContext {

	private final HttpRequest _request;
	private final HttpResponse _response = new HttpResponse();

	HttpContext(HttpRequest request) {
		_request = request;
	}

	public HttpRequest getRequest() {
		return _request;
	}

	public HttpResponse getResponse() {
		return _response;
	}
}
