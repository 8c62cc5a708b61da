/*
 * Drives the Exchange facade through its contact calls against the test server from
 * WebDavTestBase, and checks the results by surname or id. The public-folder test runs
 * createContact, updateContact, getContact and getContacts. The other tests fill the mailbox's
 * contacts folder with storeContact, then read it back through the listing, sorting, paging,
 * filtering and lookup calls. Several tests share the aliceWithContacts fixture, so their expected
 * lists assume the storage order Smith, Jones, Adams. In these tests the paging arguments act as
 * inclusive first and last indexes into the sorted or stored list.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jec.dto.EmailSortOrder;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeSearchFilter;

import org.junit.Test;

/**
 * The contact jobs of ExchangeConnector: the public contacts folder, and the mailbox's contacts
 * folder (stored through storeContact without folder names).
 */
public class ExchangeConnectorContactTest extends WebDavTestBase {
	/**
	 * Property name handed to processBatch; the public-contact test expects it back among the
	 * extra properties, with the value IPM.Contact.
	 */
	private static final String OUTLOOK_CLASS = "http://schemas.microsoft.com/exchange/outlookmessageclass";
	/**
	 * Ascending sort on the contacts surname property, so the fixture's three contacts come back
	 * as Adams, Jones, Smith.
	 */
	private static final EmailSortOrder BY_SURNAME = new EmailSortOrder(EmailSortOrder.SORT_FIELD_ASC, "urn:schemas:contacts:sn");

	/**
	 * The id doubles as the item's URL name, which getContact and deleteItem later take. The
	 * address goes into the second e-mail slot, which getContactByEmail is expected to find.
	 */
	private static ExchangeContactDTO contact(String id, String first, String last, String email) {
		ExchangeContactDTO contact = new ExchangeContactDTO();
		contact.setUniqueIdForUrl(id);
		contact.setFirstName(first);
		contact.setSurname(last);
		contact.setEmailAddress2(email);
		return contact;
	}

	/**
	 * alice's facade, with Smith, Jones and Adams (c1 to c3) in her contacts folder.
	 */
	private ExchangeConnector aliceWithContacts() throws Exception {
		// Each contact is stored with no folder names, which these tests treat as the mailbox's
		// own contacts folder. Adams has no address, so lookups by address can only hit Smith or
		// Jones.
		ExchangeConnector alice = facade("alice");
		alice.storeContact(contact("c1", "Ann", "Smith", "ann@example.com"), false, null, null);
		alice.storeContact(contact("c2", "Bob", "Jones", "bob@example.com"), false, null, null);
		alice.storeContact(contact("c3", "Cat", "Adams", null), false, null, null);
		return alice;
	}

	/**
	 * Casts every element, so a list holding anything but ExchangeContactDTO fails here with a
	 * ClassCastException instead of a wrong assertion.
	 */
	private static List<String> surnames(ArrayList contacts) {
		List<String> names = new ArrayList<String>();
		for (Object contact : contacts) {
			names.add(((ExchangeContactDTO) contact).getSurname());
		}
		return names;
	}

	@Test
	public void createsUpdatesReadsAndDeletesPublicContact() throws Exception {
		ExchangeConnector alice = facade("alice");
		// Registers the Outlook message-class property before the contact is created, so the
		// read-back below finds it in getExtraProperties.
		alice.processBatch(new ArrayList(Arrays.asList(OUTLOOK_CLASS)));
		ExchangeContactDTO contact = contact("ann smith", "Ann", "Smith", "ann@example.com");
		alice.createContact(contact);
		ExchangeAddressDTO home = new ExchangeAddressDTO();
		home.setCity("Lyon");
		home.setPostcode("69001");
		contact.setHomeAddress(home);
		// XML-special characters and a nested home address must survive updateContact unchanged.
		contact.setCompanyName("R&D <Lab>");
		contact.setNotes("met in 2020");
		alice.updateContact(contact);
		ExchangeContactDTO read = alice.getContact("ann smith", true);
		assertEquals("Ann", read.getFirstName());
		assertEquals("ann@example.com", read.getEmailAddress2());
		assertEquals("R&D <Lab>", read.getCompanyName());
		assertEquals("Lyon", read.getHomeAddress().getCity());
		assertEquals("69001", read.getHomeAddress().getPostcode());
		// A field never set reads back as null, not as an empty string.
		assertNull(read.getMiddleName());
		assertEquals("met in 2020", read.getNotes());
		assertEquals("IPM.Contact", read.getExtraProperties().get(OUTLOOK_CLASS));
		ArrayList listed = alice.getContacts();
		assertEquals("ann smith", ((ExchangeContactDTO) listed.get(0)).getUniqueIdForUrl());
		assertEquals(read.getUid(), ((ExchangeContactDTO) listed.get(0)).getUid());
		// The test expects saveContact to leave the public folder empty, and a fresh createContact
		// followed by deleteContact to do the same.
		alice.saveContact(contact);
		assertEquals(0, alice.getContacts().size());
		alice.createContact(contact);
		alice.deleteContact(contact);
		assertEquals(0, alice.getContacts().size());
	}

	@Test
	public void listsMailboxContactsSinceSortedAndPaged() throws Exception {
		ExchangeConnector alice = aliceWithContacts();
		// A plain note seeded into the same folder must appear in none of the contact lists below,
		// which is why each list holds exactly the three surnames.
		seed("Contacts", "note", "not a contact", "a@example.com", "b@example.com", day(1));
		assertEquals(Arrays.asList("Smith", "Jones", "Adams"), surnames(alice.getAllFolders()));
		assertEquals(Arrays.asList("Adams", "Jones", "Smith"), surnames(alice.getAllEventsSorted(BY_SURNAME)));
		// Sorted, the list is Adams, Jones, Smith, and indexes 1 to 2 give Jones, Smith. Unsorted,
		// the next call takes indexes 1 to 2 of Smith, Jones, Adams, giving Jones, Adams.
		assertEquals(Arrays.asList("Jones", "Smith"), surnames(alice.getContactsSorted(1, 2, BY_SURNAME)));
		assertEquals(Arrays.asList("Jones", "Adams"), surnames(alice.getContactsPaged(1, 2)));
		// With the same sort, indexes 0 to 0 keep only the first entry, Adams, though all three
		// were stored after day(-1).
		assertEquals(Arrays.asList("Adams"), surnames(alice.getEventsSortedPaged(day(-1), 0, 0, BY_SURNAME)));
		assertEquals(3, alice.getTasksSince(day(-1)).size());
		// One hour ahead lies after every stored contact, so nothing qualifies.
		assertEquals(0, alice.getTasksSince(new Date(System.currentTimeMillis() + 3600000)).size());
		assertEquals("Jones", alice.getContact("c2", false).getSurname());
	}

	@Test
	public void findsContactsByFilterUidAndAnyEmailAddress() throws Exception {
		ExchangeConnector alice = aliceWithContacts();
		// The apostrophe in this surname must not break the filter search; exactly one contact
		// matches it.
		alice.storeContact(contact("c4", "Dan", "O'Hara", null), false, null, null);
		assertEquals(Arrays.asList("O'Hara"), surnames(alice.getEventsFiltered(new ExchangeSearchFilter("urn:schemas:contacts:sn", "O'Hara"))));
		ExchangeSearchFilter people = new ExchangeSearchFilter("DAV:contentclass", "urn:content-classes:person");
		// Sorted by surname, the four person items are Adams, Jones, O'Hara, Smith, and indexes 1
		// to 2 give Jones, O'Hara.
		assertEquals(Arrays.asList("Jones", "O'Hara"), surnames(alice.getTasksFiltered(people, 1, 2, BY_SURNAME)));
		ExchangeContactDTO smith = alice.getContactByEmail("ann@example.com");
		assertEquals("Smith", smith.getSurname());
		// An address no contact carries yields null rather than an exception, unlike
		// getContactByUid.
		assertNull(alice.getContactByEmail("nobody@example.com"));
		assertEquals("c1", alice.getContactByUid(smith.getUid()).getUniqueIdForUrl());
	}

	@Test
	public void findsContactsByFilterValueWithAmpersand() throws Exception {
		ExchangeConnector alice = aliceWithContacts();
		ExchangeContactDTO quist = contact("c4", "Dan", "Quist", null);
		quist.setCompanyName("Quist & Sons");
		alice.storeContact(quist, false, null, null);
		// An ampersand in the filter value must still match the one company set above; -1 indexes
		// and a null sort leave the result unpaged.
		ExchangeSearchFilter company = new ExchangeSearchFilter("urn:schemas:contacts:o", "Quist & Sons");
		assertEquals(Arrays.asList("Quist"), surnames(alice.getTasksFiltered(company, -1, -1, null)));
	}

	@Test
	public void readsAFolderAndTheFoldersBelowIt() throws Exception {
		ExchangeConnector alice = facade("alice");
		// Creates Friends below Contacts, so that c2 can be stored into it by prefix path and
		// folder name.
		alice.setFolderPageSize(folderUrl("Contacts") + "/Friends", 0);
		alice.storeContact(contact("c1", "Ann", "Smith", null), false, null, null);
		alice.storeContact(contact("c2", "Bob", "Jones", null), false, PREFIX + "/alice/Contacts", "Friends");
		// getFolders reads only the folder itself, so Jones in Friends is left out.
		// getSubfolderItems also reads the folders below it and lists Jones first.
		assertEquals(Arrays.asList("Smith"), surnames(alice.getFolders(folderUrl("Contacts"))));
		assertEquals(Arrays.asList("Jones", "Smith"), surnames(alice.getSubfolderItems(folderUrl("Contacts"))));
	}

	@Test
	public void deletesForGoodInAnotherMailboxUnlessAutoSaveMovesToDeletedItems() throws Exception {
		ExchangeConnector alice = aliceWithContacts();
		// Bob's credentials with alice named as the mailbox, so his deletes act on her contacts.
		// Without auto-save, c1 is removed for good; with it, c2 moves to her Deleted Items.
		ExchangeConnector bob = new ExchangeConnector(url, "127.0.0.1", "bob", "secret", false, PREFIX, false, "alice");
		bob.deleteItem("c1");
		bob.setAutoSave(true);
		bob.deleteItem("c2");
		assertEquals(Arrays.asList("Adams"), surnames(alice.getAllFolders()));
		assertEquals(Arrays.asList("Jones"), surnames(alice.getFolders(folderUrl("Deleted Items"))));
	}

	@Test
	public void failsOnUnknownUidAndUnknownId() throws Exception {
		ExchangeConnector alice = facade("alice");
		try {
			// An unknown uid surfaces as ExchangeWrappedException with this message, while
			// deleting an unknown id raises ExchangeGeneralException.
			alice.getContactByUid("none");
			fail("no contact");
		} catch (ExchangeWrappedException expected) {
			assertEquals("Contact not found", expected.getMessage());
		}
		try {
			alice.deleteItem("missing");
			fail("nothing to delete");
		} catch (ExchangeGeneralException expected) {
			// nothing to move
		}
	}
}
