package jec.framework.support;

import jec.httpclient.HttpClient;

/**
 * One signed-in WebDAV session on the server: the httpclient 2 client holding the host, the
 * credentials and the cookies of a form-based logon. Made by ExchangeHelper.openSession.
 */
public class ExchangeSession {
	private final HttpClient httpClient;

	ExchangeSession(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Closes the session's connection.
	 */
	public void close() {
		// The connection is looked up from the client's manager by the client's host
		// configuration.
		httpClient.getHttpConnectionManager().getConnection(httpClient.getHostConfiguration()).close();
	}
}
