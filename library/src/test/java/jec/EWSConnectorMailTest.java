/*
 * Tests the mail side of EWSConnector: bob sends mail to alice, and the tests read her inbox with
 * getEmailsShallow, getFullEmail and getFullAttachment. They also cover read flags, pull
 * notifications, custom properties, a remote script call and error reporting. mail builds a
 * message with one To recipient and at most one attachment, and firstInInbox takes the first
 * shallow item of a connector's current folder. Expected failures go through
 * EWSConnectorTest.assertFails, which demands an ExchangeGeneralException with an exact message.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import jec.dto.AttachmentDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSNotificationEventDTO;
import jec.dto.EWSNotificationsSubscriptionDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailShallowDTO;

import org.junit.Test;

public class EWSConnectorMailTest extends EwsTestBase {

	/**
	 * The attachment bytes are "content of " plus its name in the platform default charset, which
	 * fetchesAnAttachment decodes back the same way with new String.
	 */
	private static EWSEmailDTO mail(String subject, String to, String attachment) {
		EWSEmailDTO mail = new EWSEmailDTO();
		mail.setSubject(subject);
		mail.setBody("About " + subject);
		EmailAddressDTO address = new EmailAddressDTO();
		address.setEmailAddress(to);
		mail.setTo(new EmailAddressDTO[] { address });
		if (attachment != null) {
			AttachmentDTO file = new AttachmentDTO();
			file.setName(attachment);
			file.setByteData(("content of " + attachment).getBytes());
			mail.setAttachments(new AttachmentDTO[] { file });
		}
		return mail;
	}

	/**
	 * Reads the connector's current folder, the inbox unless setFolder changed it; an empty folder
	 * throws IndexOutOfBoundsException.
	 */
	private ExchangeEmailShallowDTO firstInInbox(EWSConnector connector) throws Exception {
		return (ExchangeEmailShallowDTO) connector.getEmailsShallow().get(0);
	}

	@Test
	public void listsMail() throws Exception {
		for (String subject : new String[] { "Alpha", "Beta", "Gamma" }) {
			bob.sendEmail(mail(subject, "alice@example.com", null));
		}

		List inbox = alice.getEmailsShallow();
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(inbox));
		ExchangeEmailShallowDTO first = (ExchangeEmailShallowDTO) inbox.get(0);
		// The shallow From and To hold mailbox names rather than full addresses, and freshly
		// delivered mail is unread.
		assertEquals("bob alice false", first.getFrom() + " " + first.getTo() + " " + first.isRead());
		assertNotNull(first.getDateReceived());
		// Wrapping the equality in t:Not turns it into an exclusion, leaving Beta and Gamma.
		String notAlpha = "<t:Not>" + isEqualTo("item:Subject", "Alpha") + "</t:Not>";
		assertEquals(Arrays.asList("Beta", "Gamma"), names(alice.getEmailsShallow(restriction(notAlpha))));
		assertEquals(Arrays.asList("Gamma", "Beta"), names(alice.getEmailsShallow(restriction(notAlpha), sorter("item:Subject", "Descending"))));
		// Switching bob to sentitems shows that each sent mail is also kept in his sent items in
		// send order.
		bob.setFolder("sentitems");
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(bob.getEmailsShallow()));
	}

	@Test
	public void readsMailWithRecipientsAndAttachments() throws Exception {
		EWSEmailDTO sent = mail("Report", "alice@example.com", "notes.txt");
		EmailAddressDTO cc = new EmailAddressDTO();
		cc.setEmailAddress("carol@elsewhere.example");
		sent.setCc(new EmailAddressDTO[] { cc });
		bob.sendEmail(sent);
		ExchangeEmailShallowDTO shallow = firstInInbox(alice);

		EWSEmailDTO read = alice.getFullEmail(shallow.getId());
		assertEquals("Report: About Report", read.getSubject() + ": " + read.getBody());
		assertEquals("bob@example.com", read.getFrom().getEmailAddress());
		assertEquals("alice@example.com", read.getTo()[0].getEmailAddress());
		assertEquals("carol@elsewhere.example", read.getCc()[0].getEmailAddress());
		assertTrue(read.isHasAttachment());
		assertEquals("notes.txt text/plain", read.getAttachments()[0].getName() + " " + read.getAttachments()[0].getContentType());
		// Reading with the change key must return the same change key as the shallow listing.
		assertEquals(shallow.getChangeKey(), alice.getFullEmail(shallow.getId(), shallow.getChangeKey()).getChangeKey());

		// This saved message is parsed locally without a server call; its body holds
		// entity-escaped HTML, so parsing must unescape it to "<b>hi</b>", and BodyType HTML must
		// set isHtmlBody.
		String xml = "<t:Message xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><t:ItemId Id=\"AAMk1\" ChangeKey=\"CQ1\"/>"
				+ "<t:Subject>Saved</t:Subject><t:Body BodyType=\"HTML\">&lt;b&gt;hi&lt;/b&gt;</t:Body><t:From><t:Mailbox><t:Name>bob</t:Name>"
				+ "<t:EmailAddress>bob@example.com</t:EmailAddress></t:Mailbox></t:From><t:IsRead>true</t:IsRead></t:Message>";
		EWSEmailDTO parsed = alice.parseFullEmailRFC822MsgFromXMLString(xml);
		assertEquals("AAMk1 CQ1 Saved <b>hi</b> bob@example.com", parsed.getId() + " " + parsed.getChangeKey() + " " + parsed.getSubject()
				+ " " + parsed.getBody() + " " + parsed.getFrom().getEmailAddress());
		assertTrue(parsed.isHtmlBody() && parsed.isRead());
	}

	@Test
	public void sendsTextThatIsMarkup() throws Exception {
		EWSEmailDTO sent = mail("R&D review", "alice@example.com", null);
		// Markup in the body and an ampersand in the subject must come back unchanged, so the text
		// is escaped on send and unescaped on read.
		sent.setBody("<p>Welcome, <b>Bob</b>!</p>");
		sent.setIsHtmlBody(true);
		bob.sendEmail(sent);

		EWSEmailDTO read = alice.getFullEmail(firstInInbox(alice).getId());
		assertEquals("R&D review: <p>Welcome, <b>Bob</b>!</p>", read.getSubject() + ": " + read.getBody());
	}

	@Test
	public void marksMailReadAndUnread() throws Exception {
		bob.sendEmail(mail("Note", "alice@example.com", null));
		ExchangeEmailShallowDTO note = firstInInbox(alice);

		alice.updateEmailReadFlag(note.getId(), note.getChangeKey(), true);
		assertTrue(firstInInbox(alice).isRead());
		// The second update uses the change key fetched after the first update instead of note's
		// original one.
		alice.updateEmailReadFlag(note.getId(), firstInInbox(alice).getChangeKey(), false);
		assertEquals(false, firstInInbox(alice).isRead());
	}

	@Test
	public void sendsMailWithAndWithoutAttachments() throws Exception {
		// Passing the Drafts folder id as the second argument of sendEmail routes the mail through
		// that folder.
		String drafts = folder(bob.getAllFolders(), "Drafts").getId();
		bob.sendEmail(mail("Plain", "alice@example.com", null));
		bob.sendEmail(mail("With file", "alice@example.com", "a.txt"), drafts);
		bob.sendEmail(mail("Draft folder", "alice@example.com", null), drafts);
		bob.sendEmail(mail("Default folder", "alice@example.com", "b.txt"));

		List<String> sent = Arrays.asList("Plain", "With file", "Draft folder", "Default folder");
		assertEquals(sent, names(alice.getEmailsShallow()));
		bob.setFolder("sentitems");
		assertEquals(sent, names(bob.getEmailsShallow()));
		// Drafts ends empty and all four mails reach alice in order, so sending through Drafts
		// leaves nothing behind there.
		assertEquals(0, folder(bob.getAllFolders(), "Drafts").getTotalCount());
	}

	@Test
	public void fetchesAnAttachment() throws Exception {
		bob.sendEmail(mail("Report", "alice@example.com", "notes.txt"));
		EWSEmailDTO read = alice.getFullEmail(firstInInbox(alice).getId());

		AttachmentDTO attachment = alice.getFullAttachment(read.getAttachments()[0].getId());
		assertEquals("notes.txt text/plain", attachment.getName() + " " + attachment.getContentType());
		assertEquals("content of notes.txt", new String(attachment.getByteData()));
	}

	@Test
	public void pullsNotificationsOfTheSubscribedFolder() throws Exception {
		// Subscribes alice to CreatedEvent with a timeout of 10; the new inbox mail is reported
		// but the calendar event created next is not, giving exactly one event.
		final EWSNotificationsSubscriptionDTO subscription = alice.pullSubscriptionRequest("CreatedEvent", 10);
		bob.sendEmail(mail("News", "alice@example.com", null));
		alice.createEvent(event("Elsewhere", 7, 9, 10));

		List events = alice.getNotificationEvents(subscription);
		assertEquals(1, events.size());
		EWSNotificationEventDTO created = (EWSNotificationEventDTO) events.get(0);
		assertEquals("CreatedEvent", created.getNotificationType());
		assertEquals(firstInInbox(alice).getId(), created.getItemId());
		assertEquals(folder(alice.getAllFolders(), "Inbox").getId(), created.getParentFolderId());
		alice.unSubscriptionRequest(subscription);
		// Once unsubscribed, polling the same subscription must fail with status 500.
		EWSConnectorTest.assertFails("status: 500", new EWSConnectorTest.Call() {
			public void run() throws Exception {
				alice.getNotificationEvents(subscription);
			}
		});
	}

	@Test
	public void setsAndReadsACustomProperty() throws Exception {
		String[] id = alice.createEvent(event("Tagged", 7, 9, 10));

		// Returns the new id and change key, with the id unchanged; the last argument names the
		// property type.
		String[] updated = alice.updateCustomProperty(id[0], id[1], "Project", "Apollo", null, "String");
		assertEquals(id[0], updated[0]);
		assertEquals("Apollo", alice.getCustomProperty(id[0], "Project", "String"));
		// A property never set reads back null rather than throwing.
		assertNull(alice.getCustomProperty(id[0], "Customer", "String"));
		// The second update must use updated[1], the change key produced by the first update, and
		// the ampersand in the value must survive.
		alice.updateCustomProperty(id[0], updated[1], "Customer", "Smith & Sons", null, "String");
		assertEquals("Smith & Sons", alice.getCustomProperty(id[0], "Customer", "String"));
	}

	@Test
	public void runsARemoteScript() throws Exception {
		File script = File.createTempFile("script", ".ps1");
		script.deleteOnExit();
		FileWriter writer = new FileWriter(script);
		writer.write("Get-Mailbox alice");
		writer.close();

		// The server replies with the script text sent to its port, so the result equals what was
		// written to the file.
		assertEquals("Get-Mailbox alice", alice.runRemotePowerShellScript(script.getPath(), "127.0.0.1", server.getPort(), true));
	}

	@Test
	public void reportsUnknownItemsAndAttachments() throws Exception {
		EWSConnectorTest.assertFails("status: 500", new EWSConnectorTest.Call() {
			public void run() throws Exception {
				alice.getFullEmail("no-such-item");
			}
		});
		EWSConnectorTest.assertFails("status: 500", new EWSConnectorTest.Call() {
			public void run() throws Exception {
				alice.updateEmailReadFlag("no-such-item", "ck", true);
			}
		});
		// Unlike the full-email and read-flag calls above, an unknown attachment id gives null
		// instead of an exception.
		assertNull(alice.getFullAttachment("no-such-attachment"));
	}
}
