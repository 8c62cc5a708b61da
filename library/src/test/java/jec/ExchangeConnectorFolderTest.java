/*
 * Exercises the facade's folder calls against the test server: listing the mailbox's folders and
 * their types, creating folders, moving items, reading attachments and writing web-client options.
 * setFolderPageSize is used here to create folders. setForcedSharingAddress points getAllTasks at
 * another folder, so a moved item can be listed where it landed. Failure cases check the HTTP
 * status or logon text carried by the exception.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.FolderDTO;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.support.ExchangeHelper;
import jec.framework.support.ExchangeSession;

import org.junit.Test;

/**
 * The WebDAV facade's folder, attachment and web-client option jobs.
 */
public class ExchangeConnectorFolderTest extends WebDavTestBase {

	/**
	 * Collects each folder's type when types is true and its display name otherwise, keeping list
	 * order.
	 */
	private static List<String> names(ArrayList folders, boolean types) {
		List<String> names = new ArrayList<String>();
		for (Object folder : folders) {
			names.add(types ? ((FolderDTO) folder).getType() : ((FolderDTO) folder).getName());
		}
		return names;
	}

	@Test
	public void listsCreatesAndMovesIntoFolders() throws Exception {
		ExchangeConnector alice = facade("alice");
		// A fresh mailbox holds these seven folders, listed in name order.
		assertEquals(Arrays.asList("Calendar", "Contacts", "Deleted Items", "Drafts", "Inbox", "Sent Items", "Tasks"), names(alice.getAllContacts(), false));
		alice.setFolderPageSize(folderUrl("Work"), 0);
		alice.setFolderPageSize(folderUrl("Trips"), 1);
		alice.setFolderPageSize(folderUrl("Todo"), 2);
		// A nested path creates Old under Work, and getEmailsByFolder on Work is expected to list
		// just that subfolder.
		alice.setFolderPageSize(folderUrl("Work") + "/Old", 0);
		assertEquals(Arrays.asList("urn:content-classes:taskfolder", "urn:content-classes:calendarfolder", "urn:content-classes:mailfolder"),
				names(alice.getAllContacts(), true).subList(7, 10));
		assertEquals(Arrays.asList("Old"), names(alice.getEmailsByFolder(folderUrl("Work")), false));
		// seed returns the item's URL, which moveItem takes with a bare target folder name; after
		// the move the inbox is empty.
		alice.moveItem(seed("Inbox", "m1", "moving", "ann@example.com", "alice@example.com", day(1)), "Work");
		assertEquals(0, alice.getAllTasks().size());
		// Points getAllTasks at Work instead of the inbox, where the moved mail must now be.
		alice.setForcedSharingAddress("Work");
		assertEquals(Arrays.asList("moving"), subjects(alice.getAllTasks()));
	}

	@Test
	public void movesAnItemWithALongNameAndFailsOnAMissingFolderAFailedLogonOrNoServer() throws Exception {
		ExchangeConnector alice = facade("alice");
		// A long non-ASCII id checks that saving and moving keep the name intact. saveEmail stores
		// the mail in the inbox under the id plus .EML.
		String id = "Протокол совещания отдела продаж по итогам третьего квартала и планы на четвёртый квартал";
		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setUniqueIdForUrl(id);
		mail.setSubject("minutes");
		alice.saveEmail(mail);
		alice.setFolderPageSize(folderUrl("Work"), 0);
		alice.moveItem(folderUrl("Inbox") + "/" + id + ".EML", "Work");
		alice.setForcedSharingAddress("Work");
		assertEquals(Arrays.asList("minutes"), subjects(alice.getAllTasks()));
		String item = seed("Inbox", "m1", "stays", "ann@example.com", "alice@example.com", day(1));
		try {
			// Moving into a folder that does not exist raises ExchangeGeneralException, with the
			// 409 status in its message.
			alice.moveItem(item, "Missing");
			fail("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("409"));
		}
		ExchangeConnector wrong = new ExchangeConnector(url, "127.0.0.1", "alice", "wrong", false, PREFIX, false);
		// With NTLM on, the wrong password fails at form-based logon instead of with a plain 401.
		wrong.setUseNTLMAuthentication(true);
		try {
			wrong.moveItem(item, "Work");
			fail("no AuthenticationException");
		} catch (AuthenticationException expected) {
			assertTrue(expected.getMessage().contains("form-based logon"));
		}
		try {
			// No server listens on port 1, so the connection error must surface as
			// ExchangeGeneralException.
			new ExchangeConnector("http://127.0.0.1:1/", "127.0.0.1", "alice", "secret", false, PREFIX, false)
					.moveItem("http://127.0.0.1:1/Exchange/alice/Inbox/m1.EML", "Work");
			fail("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			// no server on port 1
		}
	}

	@Test
	public void getsEveryAttachmentWithItsBytes() throws Exception {
		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setUniqueIdForUrl("a1");
		mail.setSubject("two files");
		mail.setAttachmentsAsAttachmentDTOArrayList(Arrays.asList(attachment("a.txt", "first"), attachment("b.txt", "second")));
		ExchangeConnector alice = facade("alice");
		alice.saveEmail(mail);
		// Attachments come back in the order they were added, each with its full bytes.
		AttachmentDTO[] attachments = alice.getAttachments(folderUrl("Inbox") + "/a1.EML");
		assertEquals(2, attachments.length);
		assertEquals("a.txt", attachments[0].getName());
		assertEquals("second", new String(attachments[1].getByteData(), "UTF-8"));
	}

	@Test
	public void keepsWebClientOptions() throws Exception {
		ExchangeConnector alice = facade("alice");
		// These three calls write web-client options and delete nothing. The test expects them to
		// set the signature text, the out-of-office reply and state, and the auto-add signature
		// flag, with percent escapes decoded.
		alice.deleteFolderById("Best%20regards");
		alice.deleteAttachment("Gone%20fishing");
		alice.deleteFolder("Cmd=options&http%3A%2F%2Fschemas.microsoft.com%2Fexchange%2Fautoaddsignature=0");
		// A separate session reads the options straight off the mailbox root, so the check does
		// not go through the facade; the returned keys carry the i: prefix.
		ExchangeSession session = ExchangeHelper.openSession(url, PREFIX, "alice", "", "alice", "secret", false, false, false, AUTH_PATH, null);
		Vector names = new Vector(Arrays.asList("http://schemas.microsoft.com/exchange/signaturetext", "http://schemas.microsoft.com/exchange/autoaddsignature",
				"http://schemas.microsoft.com/exchange/OofState", "http://schemas.microsoft.com/exchange/OofReply"));
		HashMap options = ExchangeHelper.getProperties(session.getHttpClient(), url + PREFIX + "/alice/", names);
		assertEquals("Best regards", options.get("i:signaturetext"));
		assertEquals("0", options.get("i:autoaddsignature"));
		assertEquals("1", options.get("i:OofState"));
		assertEquals("Gone fishing", options.get("i:OofReply"));
	}

	@Test
	public void listsNoAttachmentOfAMissingItemAndFailsOnAMissingFolder() throws Exception {
		ExchangeConnector alice = facade("alice");
		// A missing item yields an empty array, while a missing folder raises a 404 error.
		assertEquals(0, alice.getAttachments(folderUrl("Inbox") + "/missing.EML").length);
		try {
			alice.getEmailsByFolder(folderUrl("Missing"));
			fail("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
	}
}
