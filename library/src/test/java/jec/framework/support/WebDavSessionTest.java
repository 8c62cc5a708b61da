package jec.framework.support;

import static org.junit.Assert.assertEquals;

import jec.WebDavTestBase;
import jec.framework.exchange.exception.AuthenticationException;
import jec.httpclient.Cookie;
import jec.httpclient.HttpClient;

import org.apache.webdav.lib.methods.PropFindMethod;
import org.junit.Test;

public class WebDavSessionTest extends WebDavTestBase {

	@Test
	public void checkConnectionPassesOrRefusesTheWrongPassword() throws Exception {
		ExchangeHelper.checkConnection(url, PREFIX, "alice", "Calendar", "alice", "secret", false, false, false, AUTH_PATH, null);
		try {
			ExchangeHelper.checkConnection(url, PREFIX, "alice", "Calendar", "alice", "wrong", false, false, false, AUTH_PATH, "corp");
			throw new AssertionError("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// a 401
		}
	}

	@Test
	public void formBasedLogonKeepsTheSessionCookies() throws Exception {
		ExchangeSession session = ExchangeHelper.openSession(url, PREFIX, "alice", "Inbox", "alice", "secret", false, true, false, AUTH_PATH, "corp");
		Cookie[] cookies = session.getHttpClient().getState().getCookies();
		assertEquals("sessionid", cookies[0].getName());
		HttpClient cookiesOnly = new HttpClient();
		cookiesOnly.getState().addCookies(cookies);
		assertEquals(207, cookiesOnly.executeMethod(new PropFindMethod(url + PREFIX + "/alice/Inbox", 0)));
		try {
			ExchangeHelper.openSession(url, PREFIX, "alice", "Inbox", "alice", "wrong", false, true, false, AUTH_PATH, null);
			throw new AssertionError("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// the logon form was refused
		}
	}

	@Test
	public void fetchUserRootUrlLogsOnToTheConfiguredServer() {
		server.addMailbox("test1", "PASSWORD", "test1@example.com");
		System.setProperty("jec.fba.server", url);
		try {
			assertEquals(url + "exchange/test1/", FormBasedAuth.fetchUserRootUrl());
		} finally {
			System.clearProperty("jec.fba.server");
		}
	}
}
