package jec.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jec.ExchangeGeneralException;
import jec.WebDavTestBase;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeSearchFilter;
import jec.framework.exchange.exception.AuthenticationException;

import org.junit.Test;

/**
 * The contact connector, built and set as ExchangeConnector builds it on alice's mailbox.
 */
public class ContactConnectorTest extends WebDavTestBase {
	private static final String OUTLOOK_CLASS = "http://schemas.microsoft.com/exchange/outlookmessageclass";

	private ContactConnector connector(String password) {
		return connector("alice", password);
	}

	private ContactConnector connector(String user, String password) {
		ContactConnector connector = new ContactConnector(url, PREFIX, "alice", "Contacts", "Deleted Items", user, password, false);
		connector.setExtraProperties(new ArrayList(Arrays.asList(OUTLOOK_CLASS)));
		connector.setIncludeDetails(false);
		connector.setForceAuth(false);
		connector.setAuthPath(AUTH_PATH);
		connector.setDomain(null);
		return connector;
	}

	private ExchangeContactDTO store(String id, String first, String last, String email, String folder, String subfolder)
			throws Exception {
		ExchangeContactDTO contact = new ExchangeContactDTO();
		contact.setUniqueIdForUrl(id);
		contact.setFirstName(first);
		contact.setSurname(last);
		contact.setEmailAddress2(email);
		connector("secret").storeContact(contact, false, folder, subfolder);
		return contact;
	}

	private static List<String> surnames(ArrayList contacts) {
		List<String> names = new ArrayList<String>();
		for (Object contact : contacts) {
			names.add(((ExchangeContactDTO) contact).getSurname());
		}
		return names;
	}

	@Test
	public void createsReadsUpdatesAndDeletesPublicContact() throws Exception {
		ExchangeContactDTO contact = store("ann smith", "Ann", "Smith", "ann@example.com", "public", "Public%20Contacts");
		ExchangeAddressDTO home = new ExchangeAddressDTO();
		home.setCity("Lyon");
		home.setPostcode("69001");
		contact.setHomeAddress(home);
		contact.setCompanyName("R&D <Lab>");
		contact.setNotes("met in 2020");
		connector("secret").storeContact(contact, false, "public", "Public%20Contacts");
		ExchangeContactDTO read = connector("secret").getContact("ann smith", "public", "Public%20Contacts");
		assertEquals("Ann", read.getFirstName());
		assertEquals("ann@example.com", read.getEmailAddress2());
		assertEquals("R&D <Lab>", read.getCompanyName());
		assertEquals("Lyon", read.getHomeAddress().getCity());
		assertEquals("69001", read.getHomeAddress().getPostcode());
		assertEquals("met in 2020", read.getNotes());
		assertEquals("IPM.Contact", read.getExtraProperties().get(OUTLOOK_CLASS));
		ArrayList listed = connector("secret").getContactsFromFolder("public", "Public%20Contacts");
		assertEquals("ann smith", ((ExchangeContactDTO) listed.get(0)).getUniqueIdForUrl());
		assertEquals(read.getUid(), ((ExchangeContactDTO) listed.get(0)).getUid());
		connector("secret").storeContact(contact, true, "public", "Public%20Contacts");
		assertEquals(0, connector("secret").getContactsFromFolder("public", "Public%20Contacts").size());
		assertEquals(0, connector("secret").getContacts().size());
	}

	@Test
	public void listsMailboxContactsSinceSortedAndPaged() throws Exception {
		store("c1", "Ann", "Smith", null, null, null);
		store("c2", "Bob", "Jones", null, null, null);
		store("c3", "Cat", "Adams", null, null, null);
		seed("Contacts", "note", "not a contact", "a@example.com", "b@example.com", day(1));
		assertEquals(Arrays.asList("Smith", "Jones", "Adams"), surnames(connector("secret").getContacts()));
		EmailSortOrder bySurname = new EmailSortOrder(EmailSortOrder.SORT_FIELD_ASC, "urn:schemas:contacts:sn");
		assertEquals(Arrays.asList("Jones", "Smith"), surnames(connector("secret").getContacts(null, 1, 2, bySurname)));
		assertEquals(Arrays.asList("Adams"), surnames(connector("secret").getContacts(day(-1), 0, 0, bySurname)));
		assertEquals(0, connector("secret").getContacts(new Date(System.currentTimeMillis() + 3600000), -1, -1, null).size());
	}

	@Test
	public void findsContactsByFilterAndByAnyEmailAddress() throws Exception {
		store("c1", "Ann", "Smith", "ann@example.com", null, null);
		store("c2", "Bob", "O'Hara", "bob@example.com", null, null);
		ArrayList found = connector("secret").getContactsByFilter(new ExchangeSearchFilter("urn:schemas:contacts:sn", "O'Hara"), -1, -1, null);
		assertEquals(Arrays.asList("O'Hara"), surnames(found));
		assertEquals("Smith", connector("secret").findContactByEmail("ann@example.com").getSurname());
		assertNull(connector("secret").findContactByEmail("nobody@example.com"));
		assertEquals(0, connector("secret").getContactsByFilter(new ExchangeSearchFilter("DAV:uid", "none"), -1, -1, null).size());
	}

	@Test
	public void readsAFolderAndTheFoldersBelowIt() throws Exception {
		davConnector().createFolder(folderUrl("Contacts") + "/Friends", 0);
		store("c1", "Ann", "Smith", null, null, null);
		store("c2", "Bob", "Jones", null, PREFIX + "/alice/Contacts", "Friends");
		assertEquals(Arrays.asList("Smith"), surnames(connector("secret").getFolderContacts(folderUrl("Contacts"))));
		assertEquals(Arrays.asList("Jones"), surnames(connector("secret").getFolderContacts(folderUrl("Contacts") + "/Friends")));
		assertEquals(2, connector("secret").getSubfolderContacts(folderUrl("Contacts")).size());
	}

	@Test
	public void deletesForGoodInAnotherMailboxUnlessEnableCacheMovesToDeletedItems() throws Exception {
		store("c1", "Ann", "Smith", null, null, null);
		store("c2", "Bob", "Jones", null, null, null);
		connector("bob", "secret").deleteContact("c1");
		ContactConnector moving = connector("bob", "secret");
		moving.setDeletedItemsFolder("Deleted Items");
		moving.setEnableCache(true);
		moving.deleteContact("c2");
		assertEquals(0, connector("secret").getContacts().size());
		assertEquals(Arrays.asList("Jones"), surnames(connector("secret").getFolderContacts(folderUrl("Deleted Items"))));
	}

	@Test
	public void failsOnUnknownIdAndWrongPassword() throws Exception {
		try {
			connector("secret").getContact("missing", null, null);
			throw new AssertionError("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		try {
			connector("secret").deleteContact("missing");
			throw new AssertionError("no ExchangeGeneralException");
		} catch (ExchangeGeneralException expected) {
			// nothing to move
		}
		try {
			connector("wrong").getContacts();
			throw new AssertionError("no AuthenticationException");
		} catch (AuthenticationException expected) {
			// a 401
		}
	}
}
