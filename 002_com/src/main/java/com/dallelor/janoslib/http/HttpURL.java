/*
 * Parses an http or https address with java.net.URI after replacing spaces with %20, and rejects
 * bad syntax or a missing host as MalformedURLException. Its getters give HttpConnection the host,
 * port and request target.
 */
package com.dallelor.janoslib.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An http or https address; https when the scheme says so or the port is 443.
 */
public class HttpURL {

	private final URI _uri;

	public HttpURL(String url) throws IOException {
		try {
			_uri = new URI(url.replace(" ", "%20"));
		} catch (URISyntaxException ex) {
			throw new MalformedURLException(ex.getMessage());
		}
		if (null == _uri.getHost()) {
			throw new MalformedURLException("no host in " + url);
		}
	}

	public String getHost() {
		return _uri.getHost();
	}

	public boolean isSecure() {
		return "https".equalsIgnoreCase(_uri.getScheme()) || 443 == _uri.getPort();
	}

	public int getPort() {
		// An explicit port wins; otherwise https gets 443 and http gets 80.
		return -1 != _uri.getPort() ? _uri.getPort() : isSecure() ? 443 : 80;
	}

	/** @return the path and query */
	public String getFile() {
		String path = null == _uri.getRawPath() || _uri.getRawPath().isEmpty() ? "/" : _uri.getRawPath();
		return null == _uri.getRawQuery() ? path : path + "?" + _uri.getRawQuery();
	}

	@Override
	public String toString() {
		return _uri.toString();
	}
}
