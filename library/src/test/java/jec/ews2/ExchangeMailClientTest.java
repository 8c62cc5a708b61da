package jec.ews2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import jec.ExchangeGeneralException;
import jec.WebDavTestBase;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeEmailDTO;
import jec.framework.exchange.exception.AuthenticationException;

import org.junit.Test;

public class ExchangeMailClientTest extends WebDavTestBase {

	private void seedThree() throws Exception {
		seed("Inbox", "m1", "report", "\"Ann\" <ann@example.com>", "bob@example.com", day(1));
		seed("Inbox", "m2", "report", "carl@example.com", "<bob@example.com>", day(2));
		seed("Inbox", "m3", "other", "ann@example.com", "dave@example.com", day(3));
	}

	@Test
	public void findsMailBySenderAndRecipient() throws Exception {
		seedThree();
		HashSet senders = new HashSet(Arrays.asList("ann@example.com"));
		HashSet recipients = new HashSet(Arrays.asList("bob@example.com"));
		assertEquals(Arrays.asList("report"), subjects(mailClient("Inbox").getEmailsForAddresses(null, senders, recipients, 0)));
		assertEquals(Arrays.asList("report", "report"), subjects(mailClient("Inbox").getEmailsForAddresses(day(0), null, recipients, 0)));
	}

	@Test
	public void findsMailInRangeAndPage() throws Exception {
		seedThree();
		ArrayList inRange = mailClient("Inbox").getEmailsInRange(day(1), new Date(day(3).getTime() + 1000), -1, -1);
		assertEquals("m2", ((ExchangeEmailDTO) inRange.get(0)).getUniqueIdForUrl());
		assertEquals(Arrays.asList("report", "other"), subjects(inRange));
		assertEquals(Arrays.asList("report", "other"), subjects(mailClient("Inbox").getEmailsInRange(null, null, 1, 2)));
	}

	@Test
	public void searchesBySubjectSortedAndModifiedSince() throws Exception {
		seedThree();
		ExchangeMailClient client = mailClient("Inbox");
		EmailSortOrder newestFirst = new EmailSortOrder(EmailSortOrder.SORT_DATE_DESC);
		ArrayList found = client.searchEmails(day(0), day(5), null, null, "report", 0, 0, -1, newestFirst, day(-1));
		assertEquals(Arrays.asList("m2"), Arrays.asList(((ExchangeEmailDTO) found.get(0)).getUniqueIdForUrl()));
		found = client.searchEmails(null, null, null, null, "report", -1, -1, -1, newestFirst, null);
		assertEquals("m2", ((ExchangeEmailDTO) found.get(0)).getUniqueIdForUrl());
		assertEquals("m1", ((ExchangeEmailDTO) found.get(1)).getUniqueIdForUrl());
		assertEquals(0, client.searchEmails(null, null, null, null, null, -1, -1, -1, null, new Date(System.currentTimeMillis() + 3600000)).size());
	}

	@Test
	public void testConnectionListsTheFolderOnTheHost() throws Exception {
		seedThree();
		String host = url.replaceAll("http://|/$", "");
		assertEquals(Arrays.asList("report", "report", "other"), subjects(mailClient("Inbox").testConnection(host, null, AUTH_PATH, 0, false)));
	}

	@Test
	public void readsMailByUrlEncodedIdUidAndBareUrl() throws Exception {
		String itemUrl = seed("Inbox", "my%20mail", "hello", "\"Ann\" <ann@example.com>", "bob@example.com", day(1));
		ExchangeMailClient client = mailClient("Inbox");
		client.setFetchFullEmail(true);
		ExchangeEmailDTO mail = client.getEmailByUrl(itemUrl);
		assertEquals("hello", mail.getSubject());
		assertEquals("bob@example.com", mail.getTo());
		assertTrue(mail.getEmailStr().contains("Subject: hello"));
		assertEquals(mail.getUid(), client.getEmailByEncodedUrl("my mail").getUid());
		ArrayList byUid = client.getEmailByUid(mail.getUid());
		assertEquals("my mail", ((ExchangeEmailDTO) byUid.get(0)).getUniqueIdForUrl());
		String withUser = itemUrl.replace("http://", "http://alice:secret@");
		assertEquals("hello", new ExchangeMailClient().fetchEmailByUrl(withUser).getSubject());
	}

	@Test
	public void createsUpdatesAndSubmitsMail() throws Exception {
		ExchangeMailClient drafts = mailClient("Drafts");
		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setUniqueIdForUrl("d1");
		mail.setSubject("first <draft> & more");
		mail.setTo("bob@example.com");
		mail.setImportance("High");
		mail.setHtmlBody("<body><b>hi</b></body>");
		drafts.createOrUpdateEmail(mail);
		mail.setSubject("second draft");
		drafts.createOrUpdateEmail(mail);
		ExchangeEmailDTO stored = drafts.getEmailByEncodedUrl("d1");
		assertEquals("second draft", stored.getSubject());
		assertEquals("High", stored.getImportance());
		assertEquals("<b>hi</b>", stored.getHtmlBody());
		drafts.sendEmail("d1");
		assertEquals(0, drafts.getEmailsInRange(null, null, -1, -1).size());
		assertEquals(Arrays.asList("second draft"), subjects(mailClient("Sent%20Items").getEmailsInRange(null, null, -1, -1)));
	}

	@Test
	public void saveEmailSendsItWithItsAttachment() throws Exception {
		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setUniqueIdForUrl("s1");
		mail.setSubject("with file");
		mail.setTo("\"Bob\" <bob@example.com>");
		mail.setAttachmentsAsAttachmentDTOArrayList(Collections.singletonList(attachment("note.txt", "attached")));
		mailClient("Drafts").saveEmail(mail);
		assertEquals(0, mailClient("Drafts").getEmailsInRange(null, null, -1, -1).size());
		assertEquals(Arrays.asList("with file"), subjects(mailClient("Sent%20Items").getEmailsInRange(null, null, -1, -1)));
		ArrayList received = mailClient("bob", "Inbox", "bob", "secret").getEmailsInRange(null, null, -1, -1);
		ExchangeEmailDTO delivered = (ExchangeEmailDTO) received.get(0);
		assertEquals("with file", delivered.getSubject());
		assertEquals("alice@example.com", delivered.getFrom());
		assertTrue(delivered.hasAttachment());
	}

	@Test
	public void deletesToDeletedItemsOrForGood() throws Exception {
		seedThree();
		mailClient("Inbox").deleteEmail("m1");
		assertEquals(Arrays.asList("report"), subjects(mailClient("Deleted%20Items").getEmailsInRange(null, null, -1, -1)));
		ExchangeMailClient bobOnAlice = mailClient("alice", "Inbox", "bob", "secret");
		bobOnAlice.deleteEmail("m2");
		bobOnAlice.setForceDelete(true);
		bobOnAlice.deleteEmail("m3");
		assertEquals(0, mailClient("Inbox").getEmailsInRange(null, null, -1, -1).size());
		assertEquals(Arrays.asList("report", "other"), subjects(mailClient("Deleted%20Items").getEmailsInRange(null, null, -1, -1)));
	}

	@Test
	public void failsOnWrongPasswordAndMissingMailAndFindsNothingInEmptyFolder() throws Exception {
		try {
			mailClient("alice", "Inbox", "alice", "wrong").getEmailsInRange(null, null, -1, -1);
			throw new AssertionError("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// a 401
		}
		try {
			mailClient("Inbox").getEmailByEncodedUrl("missing");
			throw new AssertionError("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		assertFalse(mailClient("Inbox").getEmailsInRange(null, null, -1, -1).iterator().hasNext());
	}
}
