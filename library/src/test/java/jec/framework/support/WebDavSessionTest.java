/*
 * Checks that FormBasedAuth.fetchUserRootUrl logs on to the server in jec.fba.server and returns
 * the account's mailbox root; with no account properties it uses test1, whose mailbox is added
 * first, and a domain\ prefix drops from the root.
 */
package jec.framework.support;

import static org.junit.Assert.assertEquals;

import jec.WebDavTestBase;

import org.junit.Test;

public class WebDavSessionTest extends WebDavTestBase {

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

	@Test
	public void fetchUserRootUrlLogsOnWithTheConfiguredAccount() {
		System.setProperty("jec.fba.server", url);
		System.setProperty("jec.fba.username", "corp.example\\alice");
		System.setProperty("jec.fba.password", "secret");
		try {
			assertEquals(url + "exchange/alice/", FormBasedAuth.fetchUserRootUrl());
		} finally {
			System.clearProperty("jec.fba.server");
			System.clearProperty("jec.fba.username");
			System.clearProperty("jec.fba.password");
		}
	}
}
