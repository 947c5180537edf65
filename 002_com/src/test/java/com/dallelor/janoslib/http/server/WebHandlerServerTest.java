/*
 * Checks WebHandlerServer over real HTTP: one server per class on port 18080, whose /echo handler
 * writes back the request's URI and parsed query as plain text, and a raw socket shows a request
 * whose headers never end still gets its answer.
 */
package com.dallelor.janoslib.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebHandlerServerTest {

	static final int PORT = 18080;

	@BeforeAll
	static void startServer() {
		WebHandlerServer server = new WebHandlerServer();
		server.addWebHandler("/echo", context -> {
			context.getResponse().setContentType("text/plain");
			context.getResponse().getWriter().print(context.getRequest().getRequestedURI() + " " + context.getRequest().getQueryParams());
		});
		server.start(PORT);
	}

	static HttpResponse<String> get(String target) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + target)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void handsTheRequestToTheHandlerOfItsPathWithTheQueryParsed() throws Exception {
		HttpResponse<String> response = get("/echo?name=first%20show&device=temp&flag");
		assertEquals(200, response.statusCode());
		assertEquals("text/plain", response.headers().firstValue("Content-Type").get());
		// The params print in no fixed order, so the length is checked first, then the entries as
		// a set; substring(7, length - 1) drops "/echo {" and the closing brace, %20 comes out as
		// a space and the bare flag as flag=.
		assertEquals("/echo {name=first show, flag=, device=temp}".length(), response.body().length());
		assertEquals(java.util.Set.of("name=first show", "flag=", "device=temp"),
				java.util.Set.of(response.body().substring(7, response.body().length() - 1).split(", ")));
	}

	@Test
	void answersNotFoundForAPathWithoutHandler() throws Exception {
		assertEquals(404, get("/other?name=x").statusCode());
		try (Socket client = new Socket("127.0.0.1", PORT)) { // a client that stops before the blank line
			client.setSoTimeout(5000);
			client.getOutputStream().write("GET /other HTTP/1.1\r\nHost: x\r\n".getBytes());
			// shutdownOutput leaves the header block unfinished; readAllBytes then waits for the
			// server to close, bounded by the 5 s timeout.
			client.shutdownOutput();
			assertTrue(new String(client.getInputStream().readAllBytes()).startsWith("HTTP/1.1 404"));
		}
	}
}
