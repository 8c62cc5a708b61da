/*
 * Tests folder listing, item deletion, the factory's license check, error reporting and sign-in
 * without NTLM for EWSConnector. It also holds Call and assertFails, shared with
 * EWSConnectorMailTest, which run a call and require an ExchangeGeneralException carrying an exact
 * message.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import jec.dto.EWSFolderDTO;
import jec.dto.EWSTaskDTO;
import jec.framework.exchange.exception.InvalidLicenseException;

import org.junit.Test;

public class EWSConnectorTest extends EwsTestBase {
	/**
	 * Display names of the seven folders directly under the top folder, in the order the server
	 * lists them.
	 */
	private static final List<String> WELL_KNOWN = Arrays.asList("Inbox", "Drafts", "Sent Items", "Deleted Items", "Calendar", "Contacts", "Tasks");

	@Test
	public void listsFolders() throws Exception {
		alice.createEvent(event("Standup", 7, 9, 10));

		List all = alice.getAllFolders();
		assertEquals("Top of Information Store", names(all).get(0));
		// subList(1, 8) takes the seven entries after "Top of Information Store"; a recursive
		// listing puts the top folder first.
		assertEquals(WELL_KNOWN, names(all).subList(1, 8));
		assertEquals(1, folder(all, "Calendar").getTotalCount());
		// A non-recursive listing of root yields only the top folder, and a recursive one with
		// "ROOT" matches the full list, so the parent name is matched ignoring case.
		assertEquals(Arrays.asList("Top of Information Store"), names(alice.getAllSubFoldersByParentFolderName("root", false)));
		assertEquals(names(all), names(alice.getAllSubFoldersByParentFolderName("ROOT", true)));
		String top = ((EWSFolderDTO) all.get(0)).getId();
		assertEquals(WELL_KNOWN, names(alice.getAllSubFoldersByParentFolderId(top, false)));
		assertEquals(WELL_KNOWN, names(alice.getAllSubFoldersByParentFolderId(top, true)));
	}

	@Test
	public void deletesItems() throws Exception {
		String[] first = alice.createEvent(event("First", 7, 9, 10));
		String[] second = alice.createEvent(event("Second", 7, 10, 11));
		String[] third = alice.createEvent(event("Third", 7, 11, 12));
		alice.createEvent(event("Kept", 7, 12, 13));
		EWSTaskDTO task = new EWSTaskDTO();
		task.setSubject("Chore");
		String[] chore = alice.createTask(task);

		// Per the count of 1 asserted below, only the MoveToDeletedItems deletion ends up in
		// Deleted Items; the two-argument delete and the two HardDelete calls leave nothing there.
		alice.deleteItem(first[0], first[1]);
		alice.deleteItem(second[0], second[1], "MoveToDeletedItems");
		alice.deleteEvent(third[0], third[1], "HardDelete", "SendToNone");
		alice.deleteTask(chore[0], chore[1], "HardDelete", "SendToNone");

		assertEquals(Arrays.asList("Kept"), names(alice.getAllEvents()));
		assertEquals(0, alice.getTasks().size());
		assertEquals(1, folder(alice.getAllFolders(), "Deleted Items").getTotalCount());
	}

	@Test(expected = InvalidLicenseException.class)
	public void factoryRefusesWithoutAValidLicence() {
		// No license is set up in the test, so creating a connector through the factory must throw
		// InvalidLicenseException.
		new EWSConnectorFactory().createEWSConnector(server.getBaseUrl(), "alice", "secret", "example.com", false, "Calendar");
	}

	@Test
	public void reportsFailedRequests() throws Exception {
		assertFails("status: 500", new Call() {
			public void run() throws Exception {
				alice.getEventFull("no-such-item");
			}
		});
		assertFails("status: 401", new Call() {
			public void run() throws Exception {
				connect("alice", "wrong").getAllEvents();
			}
		});
		// Points a connector at a path of the server that does not answer as EWS, so the reply
		// cannot be parsed.
		final EWSConnector notEws = new EWSConnector(server.getBaseUrl() + "psb/run_script/", "127.0.0.1", "alice", "secret", false, "exchange", false);
		notEws.setDomain("example.com");
		assertFails("response parse failed", new Call() {
			public void run() throws Exception {
				notEws.getAllEvents();
			}
		});
		// With the server stopped, later calls cannot connect; the @After stopServer then calls
		// stop a second time.
		server.stop();
		assertFails("can't connect to: 127.0.0.1", new Call() {
			public void run() throws Exception {
				alice.getAllEvents();
			}
		});
	}

	@Test
	public void signsInWithPreemptiveBasicWithoutNtlm() throws Exception {
		alice.setUseNTLMAuthentication(false);
		alice.createEvent(event("Standup", 7, 9, 10));
		assertEquals(Arrays.asList("Standup"), names(alice.getAllEvents()));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * fail throws AssertionError, which is not an Exception, so a call that returns normally
	 * escapes the catch and fails the test; a wrong exception type fails with its own message
	 * shown.
	 */
	static void assertFails(String message, Call call) {
		try {
			call.run();
			fail("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e instanceof ExchangeGeneralException);
			assertEquals(message, e.getMessage());
		}
	}
}
