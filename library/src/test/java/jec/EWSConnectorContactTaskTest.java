/*
 * Tests the contact and task calls of EWSConnector through the alice and bob connectors that
 * EwsTestBase sets up fresh for each test. Each test creates items, then either reads one back
 * with getFullContact or getFullTask or lists them, sometimes with a restriction and sorter.
 * Fields are joined into one string so a single assertion checks several values. Create calls
 * return a String array whose index 0 is the item id and index 1 its change key; update tests hand
 * both back in the change DTO.
 */
package jec;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jec.dto.EWSContactDTO;
import jec.dto.EWSContactShallowDTO;
import jec.dto.EWSTaskDTO;
import jec.dto.ExchangeAddressDTO;

import org.junit.Test;

public class EWSConnectorContactTaskTest extends EwsTestBase {

	/**
	 * Sets emailAddress1 to the lowercased first name plus a fixed domain, so contact("Ann",
	 * "Lee") reads back with the local part "ann", which the assertions expect.
	 */
	private static EWSContactDTO contact(String firstName, String surname) {
		EWSContactDTO contact = new EWSContactDTO();
		contact.setFirstName(firstName);
		contact.setSurname(surname);
		contact.setEmailAddress1(firstName.toLowerCase() + "@example.org");
		return contact;
	}

	/**
	 * Casts each element to EWSContactShallowDTO, so a list holding any other type throws
	 * ClassCastException; list order is kept, so callers check the server's order.
	 */
	private static List<String> firstNames(List contacts) {
		List<String> names = new ArrayList<String>();
		for (Object contact : contacts) {
			names.add(((EWSContactShallowDTO) contact).getFirstName());
		}
		return names;
	}

	/**
	 * The body is "Do " plus the subject, so task("Report", ...) reads back the body "Do Report";
	 * status may be null and is then left for the server to fill or omit.
	 */
	private static EWSTaskDTO task(String subject, String status) {
		EWSTaskDTO task = new EWSTaskDTO();
		task.setSubject(subject);
		task.setBody("Do " + subject);
		task.setStatus(status);
		return task;
	}

	@Test
	public void createsAndReadsAContact() throws Exception {
		EWSContactDTO contact = contact("Ann", "Lee");
		contact.setCompanyName("Acme");
		contact.setBusinessPhone("555-0100");
		contact.setBody("Met at the fair");
		contact.setBodyType(EWSContactDTO.BODY_TYPE_HTML);
		ExchangeAddressDTO address = new ExchangeAddressDTO();
		address.setStreet("1 Main St");
		address.setCity("Springfield");
		address.setProvinceOrState("IL");
		address.setCountryOrRegion("US");
		address.setPostcode("62701");
		contact.setBusinessAddress(address);
		// Only id[0] is needed to read the contact back; the change key is unused here.
		String[] id = alice.createContact(contact);

		EWSContactDTO read = alice.getFullContact(id[0]);
		// Joining with spaces turns any null field into the text "null", so a lost field shows up
		// in the failure message.
		assertEquals("Ann Lee Acme ann@example.org 555-0100", read.getFirstName() + " " + read.getSurname() + " " + read.getCompanyName()
				+ " " + read.getEmailAddress1() + " " + read.getBusinessPhone());
		assertEquals("Met at the fair", read.getBody());
		assertEquals("1 Main St Springfield IL US 62701", read.getBusinessAddress().getStreet() + " " + read.getBusinessAddress().getCity() + " "
				+ read.getBusinessAddress().getProvinceOrState() + " " + read.getBusinessAddress().getCountryOrRegion() + " "
				+ read.getBusinessAddress().getPostcode());
	}

	@Test
	public void keysEmailAddressesByTheirEntry() throws Exception {
		EWSContactDTO contact = contact("Ann", "Lee");
		contact.setCompanyName("Quist & Sons");
		contact.setEmailAddress3("ann@quist.example");
		String[] id = alice.createContact(contact);

		EWSContactDTO read = alice.getFullContact(id[0]);
		// emailAddress2 is never set, so it must read back null (rendered "null" by
		// concatenation), while address 3 keeps its own slot rather than moving up to slot 2; the
		// ampersand in the company name must survive the round trip.
		assertEquals("Quist & Sons ann@example.org null ann@quist.example", read.getCompanyName() + " " + read.getEmailAddress1() + " "
				+ read.getEmailAddress2() + " " + read.getEmailAddress3());
	}

	@Test
	public void listsContacts() throws Exception {
		alice.createContact(contact("Ann", "Lee"));
		alice.createContact(contact("Bea", "Ray"));
		alice.createContact(contact("Cid", "Lee"));

		assertEquals(Arrays.asList("Ann", "Bea", "Cid"), firstNames(alice.getContacts()));
		// The restriction value "lee" is lowercase yet both surname-"Lee" contacts match, so this
		// equality test is expected to ignore case; Bea Ray is excluded.
		assertEquals(Arrays.asList("Ann", "Cid"), firstNames(alice.getContacts(restriction(isEqualTo("contacts:Surname", "lee")))));
		// Descending given-name order puts Cid before Ann.
		assertEquals(Arrays.asList("Cid", "Ann"),
				firstNames(alice.getContacts(restriction(isEqualTo("contacts:Surname", "Lee")), sorter("contacts:GivenName", "Descending"))));
	}

	@Test
	public void updatesAContact() throws Exception {
		EWSContactDTO contact = contact("Ann", "Lee");
		ExchangeAddressDTO home = new ExchangeAddressDTO();
		home.setCity("Springfield");
		home.setStreet("1 Main St");
		contact.setHomeAddress(home);
		String[] id = alice.createContact(contact);

		// The change carries only the id, the change key and the fields to alter; the read-back
		// expects the unset first name and emailAddress1 to keep their created values.
		EWSContactDTO change = new EWSContactDTO();
		change.setId(id[0]);
		change.setChangeKey(id[1]);
		change.setCompanyName("Initech");
		change.setEmailAddress2("ann.lee@example.net");
		change.setMobilePhone("555-0199");
		// The new home address sets only the city, yet the street from the create must remain, so
		// address fields are expected to be merged one by one rather than replaced as a whole.
		ExchangeAddressDTO moved = new ExchangeAddressDTO();
		moved.setCity("Shelbyville");
		change.setHomeAddress(moved);
		alice.updateContact(change);

		EWSContactDTO read = alice.getFullContact(id[0]);
		assertEquals("Ann Initech ann@example.org ann.lee@example.net 555-0199", read.getFirstName() + " " + read.getCompanyName() + " "
				+ read.getEmailAddress1() + " " + read.getEmailAddress2() + " " + read.getMobilePhone());
		assertEquals("1 Main St Shelbyville", read.getHomeAddress().getStreet() + " " + read.getHomeAddress().getCity());
	}

	@Test
	public void listsPublicContacts() throws Exception {
		// folder returns null when no public Contacts folder exists, which would throw
		// NullPointerException here.
		String publicContacts = folder(alice.getAllSubFoldersByParentFolderName("publicfoldersroot", false), "Contacts").getId();
		alice.setFolder(publicContacts);
		alice.createContact(contact("Pat", "Doe"));
		bob.setFolder(publicContacts);
		bob.createContact(contact("Sam", "Roe"));
		// setFolder(null) sends alice back to her own default folder, so "Own One" must not show
		// up in the public list below.
		alice.setFolder(null);
		alice.createContact(contact("Own", "One"));

		// bob sees both public contacts, including the one alice created.
		assertEquals(Arrays.asList("Pat", "Sam"), firstNames(bob.getPublicContacts()));
	}

	@Test
	public void createsAndReadsTasks() throws Exception {
		EWSTaskDTO task = task("Report", "InProgress");
		task.setDueDate(at(9, 17));
		task.setPercentComplete("50");
		String[] id = alice.createTask(task);
		// A second task with a null status ensures getFullTask picks by id rather than returning
		// the first task.
		alice.createTask(task("Other", null));

		EWSTaskDTO read = alice.getFullTask(id[0]);
		assertEquals("Report Do Report InProgress 50", read.getSubject() + " " + read.getBody() + " " + read.getStatus() + " " + read.getPercentComplete());
		assertEquals(at(9, 17), read.getDueDate());
		// Reading with both the id and change key gives back the same change key.
		assertEquals(id[1], alice.getFullTask(id[0], id[1]).getChangeKey());
	}

	@Test
	public void readsATaskWithOnlyASubject() throws Exception {
		EWSTaskDTO task = new EWSTaskDTO();
		// Angle brackets and an ampersand in the subject must survive escaping; the body is never
		// set and must read back as an empty string, not null, to give "Call <R&D>: ".
		task.setSubject("Call <R&D>");
		String[] id = alice.createTask(task);

		EWSTaskDTO read = alice.getFullTask(id[0]);
		assertEquals("Call <R&D>: ", read.getSubject() + ": " + read.getBody());
	}

	@Test
	public void updatesATask() throws Exception {
		String[] id = alice.createTask(task("Report", null));

		EWSTaskDTO change = new EWSTaskDTO();
		change.setId(id[0]);
		change.setChangeKey(id[1]);
		change.setStatus("Completed");
		change.setPercentComplete("100");
		change.setStartDate(at(8, 9));
		// updateTask returns a fresh id and change key, and the read uses the returned id.
		id = alice.updateTask(change);

		EWSTaskDTO read = alice.getFullTask(id[0]);
		// The subject is absent from the change, so it must stay "Report".
		assertEquals("Report Completed 100", read.getSubject() + " " + read.getStatus() + " " + read.getPercentComplete());
		assertEquals(at(8, 9), read.getStartDate());
	}

	@Test
	public void listsTasks() throws Exception {
		alice.createTask(task("Write", "NotStarted"));
		alice.createTask(task("Review", "InProgress"));
		alice.createTask(task("Ship", "NotStarted"));

		assertEquals(Arrays.asList("Write", "Review", "Ship"), names(alice.getTasks()));
		assertEquals(Arrays.asList("Write", "Ship"), names(alice.getTasks(restriction(isEqualTo("task:Status", "NotStarted")))));
		// Ascending subject order puts "Ship" before "Write".
		assertEquals(Arrays.asList("Ship", "Write"),
				names(alice.getTasks(restriction(isEqualTo("task:Status", "NotStarted")), sorter("item:Subject", "Ascending"))));
	}
}
