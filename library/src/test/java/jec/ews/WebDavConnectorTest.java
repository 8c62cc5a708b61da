package jec.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.WebDavTestBase;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.FolderDTO;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.support.ExchangeHelper;
import jec.framework.support.ExchangeSession;

import org.junit.Test;

public class WebDavConnectorTest extends WebDavTestBase {

	private static List<String> names(ArrayList folders, boolean types) {
		List<String> names = new ArrayList<String>();
		for (Object folder : folders) {
			names.add(types ? ((FolderDTO) folder).getType() : ((FolderDTO) folder).getName());
		}
		return names;
	}

	@Test
	public void getsEveryAttachmentWithItsBytes() throws Exception {
		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setUniqueIdForUrl("a1");
		mail.setSubject("two files");
		mail.setAttachmentsAsAttachmentDTOArrayList(Arrays.asList(attachment("a.txt", "first"), attachment("b.txt", "second")));
		mailClient("Inbox").createOrUpdateEmail(mail);
		AttachmentDTO[] attachments = davConnector().getAttachments(folderUrl("Inbox") + "/a1.EML");
		assertEquals(2, attachments.length);
		assertEquals("a.txt", attachments[0].getName());
		assertEquals("second", new String(attachments[1].getByteData(), "UTF-8"));
	}

	@Test
	public void listsCreatesAndMovesIntoFolders() throws Exception {
		WebDavConnector dav = davConnector();
		assertEquals(Arrays.asList("Calendar", "Contacts", "Deleted Items", "Drafts", "Inbox", "Sent Items", "Tasks"), names(dav.getFolders(), false));
		dav.createFolder(folderUrl("Work"), 0);
		dav.createFolder(folderUrl("Trips"), 1);
		dav.createFolder(folderUrl("Todo"), 2);
		dav.createFolder(folderUrl("Work") + "/Old", 0);
		assertEquals(Arrays.asList("urn:content-classes:taskfolder", "urn:content-classes:calendarfolder", "urn:content-classes:mailfolder"),
				names(dav.getFolders(), true).subList(7, 10));
		assertEquals(Arrays.asList("Old"), names(dav.getAllFolders(folderUrl("Work")), false));
		dav.deleteItem(seed("Inbox", "m1", "moving", "ann@example.com", "alice@example.com", day(1)), "Work");
		assertEquals(Arrays.asList("moving"), subjects(mailClient("Work").getEmailsInRange(null, null, -1, -1)));
		assertEquals(0, mailClient("Inbox").getEmailsInRange(null, null, -1, -1).size());
	}

	@Test
	public void keepsWebClientOptions() throws Exception {
		WebDavConnector dav = davConnector();
		dav.setAutoSignature("Best%20regards");
		dav.setOutOfOffice("Gone%20fishing");
		dav.setOptions("Cmd=options&http%3A%2F%2Fschemas.microsoft.com%2Fexchange%2Fautoaddsignature=0");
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
	public void failsOnWrongPasswordAndMissingFolderAndListsNoAttachmentOfAMissingItem() throws Exception {
		assertEquals(0, davConnector().getAttachments(folderUrl("Inbox") + "/missing.EML").length);
		try {
			davConnector().getAllFolders(folderUrl("Missing"));
			throw new AssertionError("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		try {
			new WebDavConnector(url, PREFIX, "alice", "alice", "wrong", false).getFolders();
			throw new AssertionError("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// a 401
		}
	}
}
