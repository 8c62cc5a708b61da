/*
 * Runs the facade's mail, connection and meeting-answer calls against the test server, whose
 * GreenMail SMTP side receives mail sent over SMTP. Most tests seed Alice's inbox, then read it
 * back through getAllTasks and the range, paging and search calls, comparing subjects or ids. A
 * second facade on Bob's mailbox checks delivery. Sending through drafts, saving, deleting and
 * moving mail are followed into Sent Items and Deleted Items. Setters such as setFolder, setLogin,
 * setPageLimit, setDebugMode and setAutoSave are tested by the change they make to later calls,
 * and logon failures by exception type and message.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jec.dto.AttachmentDTO;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.framework.exchange.exception.AuthenticationException;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The WebDAV facade's connection, mail and meeting-answer jobs, and the setters that change them.
 */
public class ExchangeConnectorMailTest extends WebDavTestBase {

	/**
	 * Three inbox mails one day apart. m1 and m2 share the subject report, and m1 and m3 come from
	 * Ann, but only m1 goes from Ann to Bob. The addresses mix display-name, bracketed and bare
	 * forms.
	 */
	private void seedThree() throws Exception {
		seed("Inbox", "m1", "report", "\"Ann\" <ann@example.com>", "bob@example.com", day(1));
		seed("Inbox", "m2", "report", "carl@example.com", "<bob@example.com>", day(2));
		seed("Inbox", "m3", "other", "ann@example.com", "dave@example.com", day(3));
	}

	/**
	 * Minimal mail to Bob with a text body; the id becomes its URL name.
	 */
	private static ExchangeEmailDTO mail(String id, String subject) {
		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setUniqueIdForUrl(id);
		mail.setSubject(subject);
		mail.setTo("bob@example.com");
		mail.setBody("text");
		return mail;
	}

	/**
	 * The facade on the user's own mailbox with that folder as its inbox folder.
	 */
	private ExchangeConnector folder(String user, String folder) {
		ExchangeConnector facade = facade(user);
		facade.setForcedSharingAddress(folder);
		return facade;
	}

	@Test
	public void connectsWithBasicOrFormLogonToTheCalendarFolderSet() throws Exception {
		ExchangeConnector alice = facade("alice");
		// Basic logon first, then the same facade with NTLM, which the failure test shows runs as
		// form-based logon.
		alice.connect();
		alice.setUseNTLMAuthentication(true);
		alice.connect();
		// connect checks the folder named here, so a missing one fails with 404.
		alice.setFolder("Missing");
		try {
			alice.connect();
			fail("no such calendar folder");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
	}

	@Test
	public void sendsMailThroughTheDraftsFolderSetOrOverSmtp() throws Exception {
		ExchangeConnector alice = facade("alice");
		// Mail sent through the drafts folder lands in Bob's inbox. With flag 0, the next mail
		// goes over SMTP instead and is read from GreenMail.
		alice.sendEmail(mail("m1", "Through drafts"));
		assertEquals(Arrays.asList("Through drafts"), subjects(facade("bob").getAllTasks()));
		alice.sendEmailWithFlag(mail("m2", "Over SMTP"), 0);
		MimeMessage received = server.getSmtp().getReceivedMessages()[0];
		assertEquals("Over SMTP", received.getSubject());
		assertEquals("bob@example.com", received.getRecipients(MimeMessage.RecipientType.TO)[0].toString());
		assertEquals("text", GreenMailUtil.getBody(received));
		// Naming a missing folder here makes the next send fail, and Bob's inbox must still hold
		// only the first mail.
		alice.setLogin("Missing");
		try {
			alice.sendEmail(mail("m3", "Nowhere"));
			fail("no such drafts folder");
		} catch (ExchangeGeneralException expected) {
			assertEquals(1, facade("bob").getAllTasks().size());
		}
	}

	@Test
	public void savesMailInTheInboxAndSubmitsIt() throws Exception {
		ExchangeConnector alice = facade("alice");
		ExchangeEmailDTO mail = mail("d1", "first draft");
		mail.setImportance("High");
		mail.setHtmlBody("<body><b>hi</b></body>");
		// Saving the same id twice overwrites the draft, so the second subject, XML-special
		// characters included, is the one read back. The HTML body returns without its body
		// element.
		alice.saveEmail(mail);
		mail.setSubject("R&D <second> draft");
		alice.saveEmail(mail);
		ExchangeEmailDTO stored = alice.getEmail("d1");
		assertEquals("R&D <second> draft", stored.getSubject());
		assertEquals("High", stored.getImportance());
		assertEquals("<b>hi</b>", stored.getHtmlBody());
		// The test expects deleteEmail to submit the draft: the inbox empties, and the mail shows
		// up in Alice's Sent Items and in Bob's inbox.
		alice.deleteEmail("d1");
		assertEquals(0, alice.getAllTasks().size());
		assertEquals(Arrays.asList("R&D <second> draft"), subjects(folder("alice", "Sent Items").getAllTasks()));
		assertEquals(Arrays.asList("R&D <second> draft"), subjects(facade("bob").getAllTasks()));
	}

	@Test
	public void updateEmailSendsTheMailWithItsAttachmentFromTheDraftsFolder() throws Exception {
		ExchangeEmailDTO mail = mail("s1", "with file");
		mail.setTo("\"Bob\" <bob@example.com>");
		mail.setAttachmentsAsAttachmentDTOArrayList(Collections.singletonList(attachment("note.txt", "attached")));
		seed("Inbox", "m1", "kept", "ann@example.com", "alice@example.com", day(1));
		ExchangeConnector alice = facade("alice");
		// updateEmail sends a new mail from the drafts folder and leaves the seeded inbox mail
		// alone. The sent copy appears under the encoded Sent%20Items name, and Bob's copy carries
		// Alice as sender along with the attachment.
		alice.updateEmail(mail);
		assertEquals(Arrays.asList("kept"), subjects(alice.getAllTasks()));
		assertEquals(Arrays.asList("with file"), subjects(folder("alice", "Sent%20Items").getAllTasks()));
		ExchangeEmailDTO delivered = (ExchangeEmailDTO) facade("bob").getAllTasks().get(0);
		assertEquals("with file", delivered.getSubject());
		assertEquals("alice@example.com", delivered.getFrom());
		assertTrue(delivered.hasAttachment());
	}

	@Test
	public void updateEmailSendsMailWhoseIdAndAttachmentNameNeedEncodingAndSubmitFailuresReachTheCaller() throws Exception {
		// An id with a space and a hash, plus a stream attachment with a spaced name, must still
		// be sent; Bob reads the attachment name back unescaped.
		ExchangeEmailDTO mail = mail("my draft #1", "spaced");
		AttachmentDTO inMemory = new AttachmentDTO();
		inMemory.setName("my note.txt");
		inMemory.setInputStreamContent(new ByteArrayInputStream("attached".getBytes("UTF-8")));
		mail.setAttachmentsAsAttachmentDTOArrayList(Collections.singletonList(inMemory));
		ExchangeConnector alice = facade("alice");
		alice.updateEmail(mail);
		ExchangeEmailDTO delivered = (ExchangeEmailDTO) facade("bob").getAllTasks().get(0);
		assertEquals("spaced", delivered.getSubject());
		assertEquals("my note.txt", facade("bob").getAttachments(delivered.getUrl())[0].getName());
		try {
			// Deleting a missing id reaches the caller as a 404 error.
			alice.deleteEmail("missing");
			fail("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
	}

	@Test
	public void sendsMailWithItsAttachmentOverSmtp() throws Exception {
		ExchangeEmailDTO mail = mail("s1", "with file");
		mail.setAttachmentsAsAttachmentDTOArrayList(Collections.singletonList(attachment("note.txt", "attached")));
		facade("alice").sendEmailWithFlag(mail, 0);
		// Over SMTP the mail arrives as a multipart: the body text first, then the attachment with
		// its name and content.
		MimeMultipart parts = (MimeMultipart) server.getSmtp().getReceivedMessages()[0].getContent();
		assertEquals("text", parts.getBodyPart(0).getContent());
		assertEquals("note.txt", parts.getBodyPart(1).getFileName());
		assertEquals("attached", GreenMailUtil.getBody(parts.getBodyPart(1)));
	}

	@Test
	public void deletesMailToDeletedItemsOrInAnotherMailboxForGoodUnlessAutoSave() throws Exception {
		seedThree();
		// Alice's own delete moves m1 to Deleted Items. Bob, acting on Alice's mailbox, removes m2
		// for good, then with auto-save moves m3 there too, so Deleted Items ends up with report
		// and other.
		facade("alice").deleteTask("m1");
		ExchangeConnector bobOnAlice = new ExchangeConnector(url, "127.0.0.1", "bob", "secret", false, PREFIX, false, "alice");
		bobOnAlice.deleteTask("m2");
		bobOnAlice.setAutoSave(true);
		bobOnAlice.deleteTask("m3");
		assertEquals(0, facade("alice").getAllTasks().size());
		assertEquals(Arrays.asList("report", "other"), subjects(folder("alice", "Deleted%20Items").getAllTasks()));
	}

	@Test
	public void findsMailBySenderRecipientDateAndUnreadOnly() throws Exception {
		seedThree();
		ExchangeConnector alice = facade("alice");
		HashSet senders = new HashSet(Arrays.asList("ann@example.com"));
		HashSet recipients = new HashSet(Arrays.asList("bob@example.com"));
		// Only m1 is from Ann and to Bob, and the display name and brackets around the addresses
		// must not stop the match. A limit of 0 cuts nothing.
		assertEquals(Arrays.asList("report"), subjects(alice.getEventsInRange(null, senders, recipients, 0)));
		// A limit of 2 keeps the first two of the three mails, m1 and m2.
		assertEquals(Arrays.asList("report", "report"), subjects(alice.getEventsInRange(null, null, null, 2)));
		// m1 dates exactly from day(1) and is left out, so the lower bound is exclusive.
		assertEquals(Arrays.asList("report", "other"), subjects(alice.getEventsSince(day(1))));
		ExchangeEmailDTO read = mail("r1", "read");
		read.setIsRead(true);
		alice.saveEmail(read);
		assertEquals(Arrays.asList("report", "report", "other", "read"), subjects(alice.getAllTasks()));
		// The read mail r1 is listed until setDebugMode(true); after that, getAllTasks is expected
		// to skip it.
		alice.setDebugMode(true);
		assertEquals(Arrays.asList("report", "report", "other"), subjects(alice.getAllTasks()));
		// m4 names Ann's address under another display name and is still matched, along with m1.
		seed("Inbox", "m4", "initial", "A <ann@example.com>", "bob@example.com", day(4));
		assertEquals(Arrays.asList("report", "initial"), subjects(alice.getEventsInRange(null, senders, recipients, 0)));
	}

	@Test
	public void pageLimitTwoListsTheFolderOnTheHostThroughTestConnection() throws Exception {
		seedThree();
		String host = url.replaceAll("http://|/$", "");
		ExchangeConnector alice = new ExchangeConnector(url, host, "alice", "secret", false, PREFIX, false);
		// With pages of two, all three mails still come back, so the pages are expected to be
		// joined. A limit of 1 still cuts the result to one.
		alice.setPageLimit(2);
		assertEquals(Arrays.asList("report", "report", "other"), subjects(alice.getAllTasks()));
		assertEquals(Arrays.asList("report"), subjects(alice.getEventsInRange(null, null, null, 1)));
	}

	@Test
	public void pagesMailOfARange() throws Exception {
		seedThree();
		ExchangeConnector alice = facade("alice");
		// The range from day(1) to just past day(3) excludes m1 at its lower end, leaving m2 then
		// m3. Indexes 1 to 2 of all three mails give the same two.
		ArrayList inRange = alice.getEventsPaged(day(1), new Date(day(3).getTime() + 1000), -1, -1);
		assertEquals("m2", ((ExchangeEmailDTO) inRange.get(0)).getUniqueIdForUrl());
		assertEquals(Arrays.asList("report", "other"), subjects(inRange));
		assertEquals(Arrays.asList("report", "other"), subjects(alice.getEventsPaged(null, null, 1, 2)));
	}

	@Test
	public void searchesBySubjectSortedAndModifiedSince() throws Exception {
		seedThree();
		ExchangeConnector alice = facade("alice");
		EmailSortOrder newestFirst = new EmailSortOrder(EmailSortOrder.SORT_DATE_DESC);
		// From day(0) to day(5), subject report, newest first, indexes 0 to 0: of m2 and m1, only
		// the newest, m2, remains. Modified since day(-1) excludes nothing.
		ArrayList found = alice.searchEventsSince(day(0), day(5), null, null, "report", 0, 0, -1, newestFirst, day(-1));
		assertEquals(1, found.size());
		assertEquals("m2", ((ExchangeEmailDTO) found.get(0)).getUniqueIdForUrl());
		// Unpaged, both report mails come back newest first, m2 then m1.
		found = alice.searchEvents(null, null, null, null, "report", -1, -1, -1, newestFirst);
		assertEquals("m2", ((ExchangeEmailDTO) found.get(0)).getUniqueIdForUrl());
		assertEquals("m1", ((ExchangeEmailDTO) found.get(1)).getUniqueIdForUrl());
		Date future = new Date(System.currentTimeMillis() + 3600000);
		// Nothing was modified after an hour from now, so the search is empty.
		assertEquals(0, alice.searchEventsSince(null, null, null, null, null, -1, -1, -1, null, future).size());
	}

	@Test
	public void readsMailByUrlIdUidAndUrlWithUser() throws Exception {
		// Seeding with an escaped space lets getEmail find the same mail by the unescaped id, and
		// getEmailById accepts the URL with credentials embedded.
		String itemUrl = seed("Inbox", "my%20mail", "hello", "\"Ann\" <ann@example.com>", "bob@example.com", day(1));
		ExchangeConnector alice = facade("alice");
		alice.setMarkRead(true);
		ExchangeEmailDTO mail = alice.getEmailByUid(itemUrl);
		assertEquals("hello", mail.getSubject());
		assertEquals("bob@example.com", mail.getTo());
		assertTrue(mail.getEmailStr().contains("Subject: hello"));
		assertEquals(mail.getUid(), alice.getEmail("my mail").getUid());
		// Given a mail's uid, getSubFolders returns a list with that mail first.
		assertEquals("my mail", ((ExchangeEmailDTO) alice.getSubFolders(mail.getUid()).get(0)).getUniqueIdForUrl());
		assertEquals("hello", alice.getEmailById(itemUrl.replace("http://", "http://alice:secret@")).getSubject());
		assertEquals(Arrays.asList("hello"), subjects(alice.getAllTasks()));
	}

	@Test
	public void answersMeetingRequestsTentativeDeclineAndRemove() throws Exception {
		ExchangeConnector alice = facade("alice");
		for (int day = 1; day <= 2; day++) {
			ExchangeEventDTO event = new ExchangeEventDTO();
			event.setUniqueIdForUrl("m" + day);
			event.setSubject("day " + day);
			event.setStartDate(day(day));
			event.setEndDate(day(day));
			ExchangeEventAttendeeDTO bob = new ExchangeEventAttendeeDTO();
			bob.setEmailAddr("bob@example.com");
			event.addTo(bob);
			// Flag 1 sends each event to Bob as a meeting request, one per day.
			alice.createEventWithFlag(event, 1);
		}
		ExchangeConnector bob = facade("bob");
		ArrayList requests = bob.getAllTasks();
		// each request left a tentative appointment; bob marks the first busy
		ExchangeEventDTO first = bob.getEventByName("day 1");
		first.setBusyStatus(ExchangeEventDTO._calendarBusyStatus_BUSY);
		bob.updateEvent(first);
		// forwardEmail on the day 1 request sets its appointment back to Tentative. replyToEmail
		// on the day 2 request removes that appointment. moveEmail on the day 1 request then
		// leaves getEventsLimit(0) empty.
		bob.forwardEmail((ExchangeEmailDTO) requests.get(0));
		assertEquals("Tentative", bob.getEventByName("day 1").getBusyStatus());
		bob.replyToEmail((ExchangeEmailDTO) requests.get(1));
		assertNull(bob.getEventByName("day 2"));
		bob.moveEmail((ExchangeEmailDTO) requests.get(0));
		assertEquals(0, bob.getEventsLimit(0).size());
	}

	@Test
	public void failsOnWrongPasswordAndUnknownId() throws Exception {
		// Under basic logon, a wrong password raises AuthenticationException both on connect and
		// on a later call.
		ExchangeConnector wrong = new ExchangeConnector(url, "127.0.0.1", "alice", "wrong", false, PREFIX, false);
		try {
			wrong.connect();
			fail("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// a 401
		}
		try {
			wrong.getAllTasks();
			fail("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// a 401
		}
		// Under form-based logon, the same failure names that logon in its message.
		wrong.setUseNTLMAuthentication(true);
		try {
			wrong.connect();
			fail("no AuthenticationException");
		} catch (AuthenticationException expected) {
			assertTrue(expected.getMessage().contains("form-based logon"));
		}
		try {
			wrong.deleteTask("m1");
			fail("no AuthenticationException");
		} catch (AuthenticationException expected) {
			assertTrue(expected.getMessage().contains("form-based logon"));
		}
		ExchangeConnector alice = facade("alice");
		try {
			alice.getEmail("missing");
			fail("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		try {
			alice.deleteTask("missing");
			fail("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		// An unknown uid yields an empty list, not an error.
		assertEquals(0, alice.getSubFolders("unknown").size());
	}
}
