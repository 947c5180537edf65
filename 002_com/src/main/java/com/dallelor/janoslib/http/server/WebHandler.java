package com.dallelor.janoslib.http.server;

/**
 * Serves the requests for a path of the WebHandlerServer.
 */
public interface WebHandler {

	void processRequest(HttpContext httpContext);
}
