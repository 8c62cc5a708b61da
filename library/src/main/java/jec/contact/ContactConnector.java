package jec.contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jec.ExchangeGeneralException;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeSearchFilter;
import jec.exchange.calendar.EwsCalendarConnector;
import jec.framework.exchange.webdav.PropPatchMethod;
import jec.framework.support.ExchangeItemConnector;

import org.apache.webdav.lib.methods.DeleteMethod;

/**
 * The contacts of a mailbox's contacts folder, or of a public folder, over WebDAV.
 */
public class ContactConnector extends ExchangeItemConnector {
	/**
	 * Every contact property in the arrays below lives under this namespace; value and set prepend
	 * it, so the arrays hold bare names.
	 */
	private static final String CONTACTS = "urn:schemas:contacts:";
	private static final String NOTES = "urn:schemas:httpmail:textdescription";
	/**
	 * First name, middle name, surname, file-as, company, title, the three e-mail addresses and
	 * the business, home and mobile phones; then the business and the home address.
	 */
	private static final String[] NAMES = { "givenName", "middlename", "sn", "fileas", "o", "title", "email1", "email2", "email3",
			"telephoneNumber", "homePhone", "mobile" };
	/**
	 * Both address arrays hold street, city, state, postcode and country in that order; address
	 * reads indexes 0 to 4 and storeContact writes in the same order.
	 */
	private static final String[] BUSINESS_ADDRESS = { "street", "l", "st", "postalcode", "co" };
	private static final String[] HOME_ADDRESS = { "homeStreet", "homeCity", "homeState", "homePostalCode", "homeCountry" };

	private ArrayList extraProperties;

	public ContactConnector(String url, String prefix, String mailbox, String contactsFolder,
			String deletedItemsFolder, String user, String password, boolean useSSL) {
		super(url, prefix, mailbox, contactsFolder, deletedItemsFolder, user, password, useSSL);
	}

	/**
	 * Names (namespace + name) of further properties read with each contact.
	 */
	public void setExtraProperties(ArrayList extraProperties) {
		// The list is kept as given and properties reads it on every call, so later changes by the
		// caller affect the next read.
		this.extraProperties = extraProperties;
	}

	public ArrayList getContacts() throws ExchangeGeneralException {
		// Indexes of -1 mean no range: all rows, unsorted.
		return getContacts(null, -1, -1, null);
	}

	/**
	 * The contacts changed after modifiedSince (null: all), rows fromIndex to toIndex when
	 * fromIndex is 0 or more.
	 */
	public ArrayList getContacts(Date modifiedSince, int fromIndex, int toIndex, EmailSortOrder sort)
			throws ExchangeGeneralException {
		// The comparison is written as the XML entity &gt; because this condition is appended as
		// is, while a filter's clause goes through escapeXml first.
		String since = modifiedSince == null ? "" : " AND \"DAV:getlastmodified\" &gt; " + dateTime(modifiedSince);
		return find(folderUrl(), false, null, since, fromIndex, toIndex, sort);
	}

	public ArrayList getContactsByFilter(ExchangeSearchFilter filter, int fromIndex, int toIndex, EmailSortOrder sort)
			throws ExchangeGeneralException {
		return find(folderUrl(), false, EwsCalendarConnector.escapeXml(filter.buildWhereClause()), "", fromIndex, toIndex, sort);
	}

	public ArrayList getContactsFromFolder(String folderName, String subFolderName) throws ExchangeGeneralException {
		return find(folderUrl(folderName, subFolderName), false, null, "", -1, -1, null);
	}

	public ArrayList getFolderContacts(String folderUrl) throws ExchangeGeneralException {
		return find(folderUrl, false, null, "", -1, -1, null);
	}

	/**
	 * The contacts of the folder and of the folders below it.
	 */
	public ArrayList getSubfolderContacts(String folderUrl) throws ExchangeGeneralException {
		return find(folderUrl, true, null, "", -1, -1, null);
	}

	/**
	 * The first contact with the address as any of its three e-mail addresses, or null.
	 */
	public ExchangeContactDTO findContactByEmail(String email) throws ExchangeGeneralException {
		String address = literal(email);
		ArrayList contacts = find(folderUrl(), false, null, " AND (\"" + CONTACTS + "email1\"=" + address + " OR \"" + CONTACTS
				+ "email2\"=" + address + " OR \"" + CONTACTS + "email3\"=" + address + ")", -1, -1, null);
		// No sort is given, so the first match is whatever the search returns first.
		return contacts.isEmpty() ? null : (ExchangeContactDTO) contacts.get(0);
	}

	/**
	 * The contact of that id in the public folder folderName/subFolderName, or (null names) in
	 * the mailbox's contacts folder.
	 */
	public ExchangeContactDTO getContact(String id, String folderName, String subFolderName) throws ExchangeGeneralException {
		return contact(read(itemUrl(folderUrl(folderName, subFolderName), id), properties()));
	}

	/**
	 * Creates or updates the contact in the public folder folderName/subFolderName, or (null
	 * names) in the mailbox's contacts folder; with delete, deletes it from there.
	 */
	public void storeContact(ExchangeContactDTO contact, boolean delete, String folderName, String subFolderName)
			throws ExchangeGeneralException {
		// With delete, the item is removed by a WebDAV DELETE at its URL, not through delete(id)
		// as in deleteContact.
		String itemUrl = itemUrl(folderUrl(folderName, subFolderName), contact.getUniqueIdForUrl());
		if (delete) {
			store(new DeleteMethod(itemUrl));
			return;
		}
		PropPatchMethod patch = new PropPatchMethod(itemUrl);
		// Set on every store so that a new item is a person; find only returns items whose
		// contentclass is urn:content-classes:person.
		patch.addProperty("contentclass", "urn:content-classes:person", "D", "DAV:");
		patch.addProperty("outlookmessageclass", "IPM.Contact", "ex", "http://schemas.microsoft.com/exchange/");
		// Paired with NAMES by index: set writes values[i] under names[i], so this order must
		// match NAMES and hold at least as many entries.
		String[] values = { contact.getFirstName(), contact.getMiddleName(), contact.getSurname(), contact.getFileAs(),
				contact.getCompanyName(), contact.getJobTitle(), contact.getEmailAddress1(), contact.getEmailAddress2(),
				contact.getEmailAddress3(), contact.getBusinessPhone(), contact.getHomePhone(), contact.getMobilePhone() };
		set(patch, NAMES, values);
		ExchangeAddressDTO address = contact.getBusinessAddress();
		// With no address, none of its properties go into the PROPPATCH, so on an update the
		// stored address is left as it is.
		if (address != null) {
			set(patch, BUSINESS_ADDRESS, new String[] { address.getStreet(), address.getCity(), address.getProvinceOrState(),
					address.getPostcode(), address.getCountryOrRegion() });
		}
		address = contact.getHomeAddress();
		if (address != null) {
			set(patch, HOME_ADDRESS, new String[] { address.getStreet(), address.getCity(), address.getProvinceOrState(),
					address.getPostcode(), address.getCountryOrRegion() });
		}
		if (contact.getNotes() != null) {
			patch.addProperty("textdescription", contact.getNotes(), "m", "urn:schemas:httpmail:");
		}
		store(patch);
	}

	/**
	 * Deletes the contact as the mail client deletes mail (see ExchangeItemConnector.setForceDelete).
	 */
	public void deleteContact(String id) throws ExchangeGeneralException {
		delete(id);
	}

	private String folderUrl(String folderName, String subFolderName) {
		// A null folderName selects the mailbox's contacts folder whatever subFolderName is;
		// otherwise "Public" and "Sales" give url + "Public/Sales".
		return folderName == null ? folderUrl() : url + folderName + "/" + subFolderName;
	}

	private static void set(PropPatchMethod patch, String[] names, String[] values) {
		for (int i = 0; i < names.length; i++) {
			set(patch, CONTACTS + names[i], values[i]);
		}
	}

	/**
	 * 24 names: the uid, the notes and the 22 contact properties, then any extra ones; built
	 * afresh on each call.
	 */
	private String[] properties() {
		ArrayList names = new ArrayList();
		names.add("DAV:uid");
		names.add(NOTES);
		String[][] groups = { NAMES, BUSINESS_ADDRESS, HOME_ADDRESS };
		for (int i = 0; i < groups.length; i++) {
			for (int j = 0; j < groups[i].length; j++) {
				names.add(CONTACTS + groups[i][j]);
			}
		}
		if (extraProperties != null) {
			names.addAll(extraProperties);
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The contacts of the folder (deep: and of those below it) that meet the filter's WHERE clause
	 * (null: all not hidden) and the further condition, sorted when sort is given.
	 */
	private ArrayList find(String folderUrl, boolean deep, String where, String condition, int fromIndex, int toIndex,
			EmailSortOrder sort) throws ExchangeGeneralException {
		// A filter's clause replaces the default, so hidden items are excluded only if the filter
		// says so. where must begin with " WHERE" and condition be empty or begin with " AND",
		// since both are joined as is.
		String query = (where != null ? where : " WHERE \"DAV:ishidden\"=False")
				+ " AND \"DAV:contentclass\"='urn:content-classes:person'" + condition + (sort != null ? " " + sort.buildOrderBy() : "");
		ArrayList contacts = new ArrayList();
		for (Iterator items = search(folderUrl, deep, properties(), query, fromIndex, toIndex).iterator(); items.hasNext();) {
			contacts.add(contact((HashMap) items.next()));
		}
		return contacts;
	}

	private ExchangeContactDTO contact(HashMap item) throws ExchangeGeneralException {
		ExchangeContactDTO contact = new ExchangeContactDTO();
		contact.setUniqueIdForUrl(id(item));
		contact.setUid((String) item.get("DAV:uid"));
		contact.setFirstName(value(item, NAMES[0]));
		contact.setMiddleName(value(item, NAMES[1]));
		contact.setSurname(value(item, NAMES[2]));
		contact.setFileAs(value(item, NAMES[3]));
		contact.setCompanyName(value(item, NAMES[4]));
		contact.setJobTitle(value(item, NAMES[5]));
		contact.setEmailAddress1(value(item, NAMES[6]));
		contact.setEmailAddress2(value(item, NAMES[7]));
		contact.setEmailAddress3(value(item, NAMES[8]));
		contact.setBusinessPhone(value(item, NAMES[9]));
		contact.setHomePhone(value(item, NAMES[10]));
		contact.setMobilePhone(value(item, NAMES[11]));
		contact.setBusinessAddress(address(item, BUSINESS_ADDRESS));
		contact.setHomeAddress(address(item, HOME_ADDRESS));
		contact.setNotes((String) item.get(NOTES));
		// Each extra property is keyed by its full name; one absent from the item maps to null.
		if (extraProperties != null) {
			HashMap extra = new HashMap();
			for (Iterator names = extraProperties.iterator(); names.hasNext();) {
				String name = (String) names.next();
				extra.put(name, item.get(name));
			}
			contact.setExtraProperties(extra);
		}
		return contact;
	}

	private static ExchangeAddressDTO address(HashMap item, String[] names) {
		ExchangeAddressDTO address = new ExchangeAddressDTO();
		address.setStreet(value(item, names[0]));
		address.setCity(value(item, names[1]));
		address.setProvinceOrState(value(item, names[2]));
		address.setPostcode(value(item, names[3]));
		address.setCountryOrRegion(value(item, names[4]));
		return address;
	}

	private static String value(HashMap item, String name) {
		return (String) item.get(CONTACTS + name);
	}
}
