/*
 * Serves mail, calendar, contact, task and folder requests against an Exchange server by building
 * a new helper client for every call and delegating one operation to it. Connection data comes
 * from the inherited fields of ExchangeBaseConnector, and option fields in this class are copied
 * into each helper just before the call. Nothing is cached between calls, so a setter only affects
 * calls made after it. The form-auth flag, forced-auth flag, auth path and domain are applied to
 * every helper type, under whatever setter names that helper uses. updateEventSendMode picks
 * between saving, re-creating and inviting, and updateExistingEvent polls the server until a
 * freshly sent event shows up.
 */
package jec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

import jec.dto.AttachmentDTO;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeFolderSearchCriteria;
import jec.dto.ExchangeSearchFilter;
import jec.dto.ExchangeTaskDTO;
import jec.dto.UserAvailabilityData;
import jec.ews.WebDavConnector;
import jec.exchange.calendar.CalendarConnector;
import jec.contact.ContactConnector;
import jec.ews2.ExchangeMailClient;
import jec.ews.task.TaskConnector;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.framework.support.ExchangeHelper;
import jec.httpclient.HttpException;
import jec.utils.AppLogger;

/**
 * Each public method follows one pattern: construct a CalendarConnector, ExchangeMailClient,
 * ContactConnector, TaskConnector or WebDavConnector from the current fields, apply
 * includeDetails, forceAuth, authPath and _domain, then return that helper's result. Exceptions
 * from the helpers propagate unchanged.
 */
public class ExchangeConnector extends ExchangeBaseConnector
		implements ExchangeDataAccess {

	/**
	 * Written to the debug log by both constructors.
	 */
	protected static final String VERSION = "1.64_19t2";

	/**
	 * Passed to every CalendarConnector, ContactConnector and TaskConnector constructor, and again
	 * as the deleted-items folder in the delete methods; setUsername writes it.
	 */
	protected String deletedItemsFolder = "Deleted Items";
	/**
	 * Given to CalendarConnector.setDraftsFolder when mail is sent directly or a respond call is
	 * made, and used as the folder for updateEmail; written by setLogin, read by getFolderName.
	 */
	protected String draftsFolder = "drafts";
	/**
	 * First folder argument for storeContact, getContacts and getContact(id, true).
	 */
	protected String publicFolder = "public";

	/**
	 * Second folder argument wherever publicFolder is used; written by setMailbox.
	 */
	protected String publicContactsFolder = "Public%20Contacts";
	/**
	 * Passed to setMoveTimeoutSeconds in deleteEvent; written by setMailboxSharingType.
	 */
	protected int depth = 2;

	/**
	 * Passed to setMovePollInterval in deleteEvent; written by setMaxResults.
	 */
	protected int batchSize = 50;
	/**
	 * Applied to calendar connectors only when non-null, in the event create, update, invite and
	 * folder-filter methods.
	 */
	protected String impersonation = null;
	/**
	 * Sent to every helper as its auth path; written by setEmailAddress.
	 */
	protected String authPath = "/exchweb/bin/auth/owaauth.dll";
	/**
	 * Form-auth flag for every helper (setFormAuth or setUseFba) and for connect; written by
	 * setUseNTLMAuthentication.
	 */
	protected boolean includeDetails = false;
	/**
	 * Passed to the mail client's setUnreadOnly and to testConnection; written by setDebugMode.
	 */
	protected boolean includeCanceled = false;
	/**
	 * Passed to each CalendarConnector constructor; the value 2 makes updateEventSendMode
	 * re-create the event instead of inviting. Written by setSentReceivedType.
	 */
	private int exchangeVersion = 1;

	/**
	 * Only the value 2 changes behaviour, sending getEventsInRange to testConnection; written by
	 * setPageLimit and held at 2 during getEmailById.
	 */
	private int searchMode = 1;
	/**
	 * When false, createEventWithFlag and inviteAttendees send no meeting requests; written by
	 * setIncludeAttachments.
	 */
	protected boolean sendMeetingRequests = true;
	/**
	 * When false, the send and respond methods force form auth off after applying includeDetails;
	 * written by setSsl.
	 */
	protected boolean checkCertificates = true;

	/**
	 * Passed to the sendMode 0 meeting-request overload; written by setPassword, read by
	 * getDomain.
	 */
	private String meetingNote = null;
	/**
	 * Passed to sendMail and the sendMode 0 meeting-request overload; written by setTestMode, read
	 * by isSubscribed.
	 */
	private boolean sendUpdates = false;

	/**
	 * Passed to sendMail and the sendMode 0 meeting-request overload; written by setTimeout.
	 */
	private int reminderMinutes = 25;
	/**
	 * Passed to the mail client's setFetchFullEmail; written by setMarkRead, read by isConnected.
	 */
	private boolean includeAttachments = false;
	/**
	 * Forced-auth flag for every helper (setForceAuth, setTrustedAuth or setUseCookieAuth);
	 * written by setFetchBodies.
	 */
	protected boolean forceAuth = false;
	/**
	 * Handed to ContactConnector.setExtraProperties by the listing and single-contact lookups, but
	 * not by storeContact, deleteItem, getContacts, getContactByUid or getContactByEmail.
	 */
	private ArrayList extraProperties = null;
	/**
	 * Passed as setForceDelete by deleteItem, deleteTask, deleteEvent and deleteEmailById.
	 */
	private boolean enableCache = false;

	public boolean getEnableCache() {
		return enableCache;

	}

	/**
	 * Writes enableCache, the force-delete flag of the four delete methods.
	 */
	public void setAutoSave(boolean enableCache) {
		this.enableCache = enableCache;

	}

	/**
	 * Stores the list by reference; contact lookups made later pass it to their ContactConnector.
	 */
	public void processBatch(ArrayList extraProperties) {

		this.extraProperties = extraProperties;

	}

	/**
	 * Hands all connection settings to the base class, then logs VERSION.
	 */
	public ExchangeConnector(String _URL, String _exchangeServer, String _user,
			String _password, boolean _useSSL, String _domain, boolean forceBasic) {
		super(_URL, _exchangeServer, _user, _password, _useSSL, _domain,
				forceBasic);
		AppLogger.getLogger().debug("JEC Version: " + VERSION);
	}
	
	/**
	 * Same as the other constructor, with an extra host argument forwarded to the base class.
	 */
	public ExchangeConnector(String _URL, String _exchangeServer, String _user,
			String _password, boolean _useSSL, String _domain, boolean forceBasic, String host) {
		
		super(_URL, _exchangeServer, _user, _password, _useSSL, _domain,
				forceBasic, host);
		
		AppLogger.getLogger().debug("JEC Version: " + VERSION);
	}

	/**
	 * This method sends out an email to the given list of recipients
	 */

	public void sendEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {

		// Mode 1 takes the drafts-folder path through sendEmailDirect, not sendMail.
		sendEmailWithFlag(email, 1);

	}

	/**
	 * Any sendMode other than 0 behaves like 1.
	 */
	public void sendEmailWithFlag(ExchangeEmailDTO email, int sendMode)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		// Runs after setFormAuth(includeDetails), so a false checkCertificates overrides that flag
		// for this connector.
		if (!checkCertificates)
			calConn.setFormAuth(false);

		// Mode 0 hands the message to sendMail with the Exchange host, the update flag and
		// reminderMinutes.
		if (sendMode == 0) {
			calConn.sendMail(email, _exchangeHost, sendUpdates, reminderMinutes);
		} else {

			// The drafts folder is set only on this path, since sendEmailDirect is the only send
			// call that follows it.
			calConn.setDraftsFolder(draftsFolder);
			calConn.sendEmailDirect(email);
		}

	}

	/**
	 * Uses the calendar connector's respond call with the literal response "decline"; forwardEmail
	 * and replyToEmail differ only in that literal.
	 */
	public void moveEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		if (!checkCertificates)
			calConn.setFormAuth(false);
		calConn.setDraftsFolder(draftsFolder);

		// The email is passed as given; the response word is the only input chosen here.
		calConn.respond(email, "decline");

	}

	/**
	 * Same setup as moveEmail, responding with "tentative".
	 */
	public void forwardEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password,
				_timeZone, _useSSL, exchangeVersion);

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		if (!checkCertificates)
			calConn.setFormAuth(false);
		calConn.setDraftsFolder(draftsFolder);

		calConn.respond(email, "tentative");

	}

	/**
	 * Same setup as moveEmail, responding with "removefromcalendar".
	 */
	public void replyToEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password,
				_timeZone, _useSSL, exchangeVersion);

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		if (!checkCertificates)
			calConn.setFormAuth(false);

		calConn.setDraftsFolder(draftsFolder);
		calConn.respond(email, "removefromcalendar");

	}

	/**
	 * Passes no address sets and a count of 0, so it also follows the searchMode 2 branch of
	 * getEventsInRange.
	 */
	public ArrayList getEventsSince(Date start) throws ExchangeGeneralException {
		return getEventsInRange(start, null, null, 0);
	}

	/**
	 * Reads the inbox folder through an ExchangeMailClient and returns getEmailsForAddresses
	 * filtered by the sender and recipient sets and capped by numEmails.
	 */
	public ArrayList getEventsInRange(Date start, HashSet senderEmails,
			HashSet recipEmails, int numEmails) throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);

		// With searchMode 2 (setPageLimit), testConnection's result is returned before any auth
		// setting is applied.
		if (searchMode == 2)
			return emailClient.testConnection(_exchangeHost, _domain,
					authPath, numEmails, includeCanceled);

		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setFetchFullEmail(includeAttachments);
		emailClient.setUnreadOnly(includeCanceled);

		return emailClient.getEmailsForAddresses(start, senderEmails,
				recipEmails, numEmails);
	}

	/**
	 * The mail client decides between create and update in createOrUpdateEmail.
	 */
	public void saveEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);

		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.createOrUpdateEmail(email);

	}

	/**
	 * Builds the mail client from constructor arguments alone and passes emailId to its sendEmail
	 * method.
	 */
	public void deleteEmail(String emailId) throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);
		emailClient.sendEmail(emailId);

	}

	public void updateEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {
		// The mail client works on the drafts folder; this object's inbox folder name stays.
		String inboxFolderName = draftsFolder;

		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, inboxFolderName, _username,
				_password, _useSSL);
		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.saveEmail(email);

	}

	public void saveContact(ExchangeContactDTO contact)
			throws ExchangeGeneralException {

		addContactToFolder(contact, true);

	}

	public void addContactToFolder(ExchangeContactDTO contact, boolean save)
			throws ExchangeGeneralException {

		// The boolean is passed as storeContact's delete argument. saveContact and
		// deleteContact(contact) pass true; createContact and updateContact pass false. All of them
		// target publicFolder and publicContactsFolder.
		storeContact(contact, save, publicFolder, publicContactsFolder);

	}

	/**
	 * Passes false as storeContact's delete argument, the same as updateContact.
	 */
	public void createContact(ExchangeContactDTO contact)
			throws ExchangeGeneralException {
		addContactToFolder(contact, false);

	}

	/**
	 * Lists the contacts folder through ContactConnector.getContacts with no arguments.
	 */
	public ArrayList getAllFolders() throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		ArrayList contacts = cc.getContacts();

		return contacts;
	}

	/**
	 * The date goes in as the first argument to getContacts, and -1 is passed for index and count
	 * as in the other unpaged lookups here.
	 */
	public ArrayList getTasksSince(Date start) throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		ArrayList contacts = cc.getContacts(start, -1, -1, null);

		return contacts;

	}

	/**
	 * Paged contact listing with no date and no sort order.
	 */
	public ArrayList getContactsPaged(int start, int count)
			throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);

		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);
		ArrayList contacts = cc.getContacts(null, start, count, null);

		return contacts;
	}

	/**
	 * Contact listing with date, paging and sort order all forwarded.
	 */
	public ArrayList getEventsSortedPaged(Date start, int startIndex, int count,
			EmailSortOrder sortOrder) throws ExchangeGeneralException {
		
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);

		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);
		ArrayList contacts = cc.getContacts(start, startIndex, count, sortOrder);

		return contacts;

	}

	/**
	 * Filtered contact search with paging and sort order forwarded.
	 */
	public ArrayList getTasksFiltered(ExchangeSearchFilter filter, int startIndex,
			int count, EmailSortOrder sortOrder) throws ExchangeGeneralException {
		
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);
		ArrayList contacts = cc.getContactsByFilter(filter, startIndex, count,
				sortOrder);

		return contacts;
	}

	/**
	 * Filtered contact search with -1 index and count and no sort order.
	 */
	public ArrayList getEventsFiltered(ExchangeSearchFilter searchFilter)
			throws ExchangeGeneralException {
		
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);

		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		ArrayList contacts = cc.getContactsByFilter(searchFilter, -1, -1, null);

		return contacts;
	}

	/**
	 * Get the Contacts
	 * 
	 * @throws ExchangeGeneralException
	 */

	public ArrayList getAllEventsSorted(EmailSortOrder sortOrder) throws ExchangeGeneralException {

		// Returns every contact, sorted by sortOrder, with no date and -1 for index and count.
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);

		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);
		ArrayList contacts = cc.getContacts(null, -1, -1, sortOrder);

		return contacts;

	}

	/**
	 * Paged contact listing with a sort order and no date.
	 */
	public ArrayList getContactsSorted(int start, int count, EmailSortOrder sortOrder)
			throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);

		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);
		ArrayList contacts = cc.getContacts(null, start, count, sortOrder);

		return contacts;
	}

	/**
	 * Passes true as the delete argument, the same as saveContact.
	 */
	public void deleteContact(ExchangeContactDTO contact)
			throws ExchangeGeneralException {
		storeContact(contact, true, publicFolder, publicContactsFolder);

	}

	/**
	 * Passes false as the delete argument, the same as createContact.
	 */
	public void updateContact(ExchangeContactDTO contact)
			throws ExchangeGeneralException {
		storeContact(contact, false, publicFolder, publicContactsFolder);

	}

	/**
	 * This method creates a contact in the given folder
	 */

	public void storeContact(ExchangeContactDTO contact, boolean delete,
			String folderName, String targetFolderName)
			throws ExchangeGeneralException {

		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);

		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		// extraProperties is not applied on this path; the flag and both folder names go straight
		// through.
		cc.storeContact(contact, delete, folderName, targetFolderName);

	}

	/**
	 * Calendar search between start and end with at most count results, no sort order and no
	 * snapshot date.
	 */
	public ArrayList getEmailsByRange(Date start, Date end, int count)
			throws ExchangeGeneralException {
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password,
				_timeZone, _useSSL, exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		// A null start or end is forwarded as is; getEventsLimit passes both as null.
		return calConn.findEvents(start, end, count,null, null);
	}

	/**
	 * Uses a fixed cap of 999999 results and adds a snapshot date.
	 */
	public ArrayList getEventsForPeriod(Date start, Date end, Date snapshot)
			throws ExchangeGeneralException {
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		return calConn.findEvents(start, end, 999999, null, snapshot);
	}

	/**
	 * Same search as getEventsForPeriod with a sort order added.
	 */
	public ArrayList getEventsInRangeSince(Date start, Date end, EmailSortOrder sortOrder,
			Date snapshot) throws ExchangeGeneralException {
		
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		return calConn.findEvents(start, end, 999999, sortOrder, snapshot);

	}

	/**
	 * Same 999999 cap, with a sort order and no snapshot date.
	 */
	public ArrayList getEventsSorted(Date start, Date end, EmailSortOrder sortOrder)
			throws ExchangeGeneralException {
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		return calConn.findEvents(start, end, 999999, sortOrder, null);
	}

	/**
	 * Returns the WebDAV connector's folder list.
	 */
	public ArrayList getAllContacts() throws ExchangeGeneralException {
		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);

		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		return davCon.getFolders();
	}

	/**
	 * Returns the WebDAV connector's getAllFolders result for the given folder.
	 */
	public ArrayList getEmailsByFolder(String folder) throws ExchangeGeneralException {
		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);

		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		return davCon.getAllFolders(folder);
	}

	/**
	 * Integer.MAX_VALUE as the count leaves the range as the only bound.
	 */
	public ArrayList getEventsBetween(Date start, Date end)
			throws ExchangeGeneralException {
		return getEmailsByRange(start, end, Integer.MAX_VALUE);
	}

	/**
	 * Null start and end, so numEmails is the only limit passed on.
	 */
	public ArrayList getEventsLimit(int numEmails) throws ExchangeGeneralException {
		return getEmailsByRange(null, null, numEmails);

	}

	/**
	 * Criteria search with no date bounds.
	 */
	public ArrayList getEventsFiltered(ExchangeSearchCriteria filter)
			throws ExchangeGeneralException {

		return getEventsBySearch(null, null, filter);
	}

	/**
	 * Calendar search by subject-style criteria between two dates; updateExistingEvent polls
	 * through this method.
	 */
	public ArrayList getEventsBySearch(Date start, Date end, ExchangeSearchCriteria filter)
			throws ExchangeGeneralException {
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		return calConn.findEventsBySearch(start, end, filter);
	}

	/**
	 * Chooses how an event is written. With no recipients it is only saved; otherwise
	 * exchangeVersion 2 re-creates it through updateExistingEvent, and any other version saves it
	 * and sends invites. An event with two recipients and exchangeVersion 1 goes to
	 * inviteAttendees with the given sendMode.
	 */
	public void updateEventSendMode(ExchangeEventDTO event, int sendMode)
			throws ExchangeGeneralException {
		// A null recipient list and an empty one are treated the same.
		if (event.getTo() == null || event.getTo().size() < 1) {
			// nothing to invite, just update the event
			updateEvent(event);
		} else {
			if (exchangeVersion == 2) {

				updateExistingEvent(event);

			} else {

				inviteAttendees(event, sendMode);
			}
		}
	}

	/**
	 * Fixes sendMode at 1, so any invites go out through the one-argument sendMeetingRequest.
	 */
	public void createEvent(ExchangeEventDTO event) throws ExchangeGeneralException {
		updateEventSendMode(event, 1);
	}

	/**
	 * Sends a meeting request for the event without saving it first, unlike inviteAttendees.
	 */
	public void cancelEvent(ExchangeEventDTO event) throws ExchangeGeneralException {

		createEventWithFlag(event, 1);

	}

	/**
	 * Builds the calendar connector and, if sendMeetingRequests is set, sends the event as a
	 * meeting request; nothing is saved here.
	 */
	public void createEventWithFlag(ExchangeEventDTO event, int sendMode)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		if (impersonation != null) {
			calConn.setImpersonation(impersonation);
		}

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		AppLogger.getLogger().info("trying to send meeting requests");
		// With sendMeetingRequests false the method only logs, even though the log line says
		// requests are being sent.
		if (sendMeetingRequests) {
			// Mode 0 uses the full overload with host, reminder, password, this object's time
			// zone, note and update flag; other modes use the one-argument form.
			if (sendMode == 0) {
				calConn.sendMeetingRequest(_exchangeHost, reminderMinutes,
						_password, event, _timeZone, meetingNote, sendUpdates);
			} else {
				calConn.sendMeetingRequest(event);
			}
		}
	}

	public void updateEvent(ExchangeEventDTO event) throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);

		if (impersonation != null) {
			calConn.setImpersonation(impersonation);
		}

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		calConn.saveEvent(event);

	}

	/**
	 * Re-creates an event and applies the caller's times and flags to it. It sends the event with
	 * cancelEvent, searches that whole day span for the subject until the server returns a match,
	 * copies six fields onto the first match and saves it. Without the search, the save would have
	 * no server-side item to update.
	 */
	public void updateExistingEvent(ExchangeEventDTO event)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);

		if (impersonation != null) {
			calConn.setImpersonation(impersonation);
		}

		// Runs before the search, so the event is sent even if the date checks below then throw.
		cancelEvent(event);

		Date startTime = null;
		Date endTime = null;
		try {
			
			Date evtDate = event.getStartDate();
			Calendar cal = Calendar.getInstance();

			Calendar calEnd = Calendar.getInstance();
			// Only hour and minute are reset, so seconds and milliseconds remain: a start of
			// 14:30:15 gives a window start of 00:00:15 on the same day.
			cal.setTime(evtDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);

			calEnd.setTime(event.getEndDate());
			// Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day; an
			// end at 15:00 gives a window end at midnight after that day.
			calEnd.set(Calendar.HOUR_OF_DAY, 24);
			calEnd.set(Calendar.MINUTE, 0);

			// Both bounds are assigned only here, so if either date is null the exception is
			// logged and the update fails.
			startTime = cal.getTime();
			endTime = calEnd.getTime();

		} catch (Exception e) {

			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException("the event needs a start and an end date", e);
		}

		// If the criteria cannot be built the error is only logged, and the search runs with null
		// criteria.
		ExchangeSearchCriteria criteria = null;
		try {
			// Pattern.quote makes any regex characters in the subject match literally; the other
			// two patterns match anything.
			criteria = new ExchangeSearchCriteria(Pattern.quote(event.getSubject()),
					".*", ".*", -1, -1);
		} catch (InvalidSearchCriteriaException ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
		}

		// poll until Exchange returns the event, then copy the new times and flags onto it
		Date dt = new Date();
		ArrayList existingEvents = new ArrayList();
		// The loop ends when the search returns at least one event, or fails after 12 searches
		// (a minute). The 5 s sleep follows every search, including the one that finds the event,
		// so this call always takes at least 5 s.
		int searches = 0;
		while (existingEvents.size() < 1) {
			// The post-increment compares the old value: counts 0 through 11 allow a search, and
			// the thirteenth pass sees 12 and throws.
			if (searches++ == 12) {
				throw new ExchangeGeneralException("the server never returned the event " + event.getSubject());
			}

			existingEvents = getEventsBySearch(startTime, endTime, criteria);

			try {
				Thread.sleep(5000);
				AppLogger.getLogger().info(
						"wating for exchange to respond : "
								+ (new Date().getTime() - dt.getTime()) + " ms");
			} catch (InterruptedException e) {
				AppLogger.getLogger().error("this should not happen", e);
				// The interrupt flag is set again before throwing so that callers can still see
				// it.
				Thread.currentThread().interrupt();
				throw new ExchangeGeneralException("interrupted while waiting for the event", e);
			}

		}

		AppLogger.getLogger().info("Found event, updating...");

		// Only the first match is used, even when several events share the subject in the window.
		ExchangeEventDTO existingEvent = (ExchangeEventDTO) existingEvents
				.get(0);
		existingEvent.setIsAllDayEvent(event.getIsAllDayEvent());
		existingEvent.setImportance(event.getImportance());
		existingEvent.setPriority(event.getPriority());
		existingEvent.setBusyStatus(event.getBusyStatus());
		existingEvent.setStartDate(event.getStartDate());
		existingEvent.setEndDate(event.getEndDate());

		// Saves the server's copy, carrying its own identity, rather than the event that was
		// passed in.
		updateEvent(existingEvent);

	}

	/**
	 * Saves the event first and then, if enabled, sends meeting requests for it, so the invite
	 * refers to a stored item.
	 */
	public void inviteAttendees(ExchangeEventDTO event, int sendMode)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		if (impersonation != null) {
			calConn.setImpersonation(impersonation);
		}

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		calConn.saveEvent(event);
		AppLogger.getLogger().info("trying to send meeting requests");

		if (sendMeetingRequests) {
			if (sendMode == 0) {
				// Unlike createEventWithFlag, mode 0 here passes the fixed zone "GMT+00:00"
				// instead of _timeZone.
				calConn.sendMeetingRequest(_exchangeHost, reminderMinutes,
						_password, event, "GMT+00:00", meetingNote,
						sendUpdates);
			} else {
				calConn.sendMeetingRequest(event);
			}
		}

	}

	/**
	 * Deletes the item with the given id from the contacts folder.
	 */

	public void deleteItem(String uid) throws ExchangeGeneralException {

		// The contacts folder is the connector's base folder, and deletedItemsFolder is supplied
		// both to the constructor and to the setter.
		ContactConnector contactConnector = new ContactConnector(
				_url, _prefix, _mailbox, _contactsFolderName,
				deletedItemsFolder, _username, _password, _useSSL);
		contactConnector.setFormAuth(includeDetails);
		contactConnector.setForceAuth(forceAuth);
		contactConnector.setAuthPath(authPath);
		contactConnector.setDomain(_domain);
		contactConnector.setDeletedItemsFolder(deletedItemsFolder);
		// enableCache decides the force-delete flag.
		contactConnector.setForceDelete(enableCache);
		contactConnector.deleteContact(uid);
	}

	/**
	 * Deletes by uid through the mail client, using the same deleted-items folder and force flag
	 * as the other deletes.
	 */
	public void deleteTask(String uid) throws ExchangeGeneralException {
		
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);

		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setDeletedFolderName(deletedItemsFolder);
		emailClient.setForceDelete(enableCache);
		emailClient.deleteEmail(uid);

	}

	/**
	 * Deletes a calendar item by uid; only this delete also passes the move timeout and poll
	 * interval.
	 */
	public void deleteEvent(String uid) throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);

		// depth defaults to 2 and batchSize to 50; both are set only through setMailboxSharingType
		// and setMaxResults.
		calConn.setMoveTimeoutSeconds(depth);
		calConn.setMovePollInterval(batchSize);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);
		calConn.setDeletedItemsFolder(deletedItemsFolder);
		calConn.setForceDelete(enableCache);
		calConn.deleteEvent(uid);

	}

	/**
	 * Writes depth, the move timeout in deleteEvent.
	 */
	public void setMailboxSharingType(int depth) {
		this.depth = depth;
	}

	/**
	 * Writes batchSize, the move poll interval in deleteEvent.
	 */
	public void setMaxResults(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * Writes the inherited calendar folder name used by every CalendarConnector and by connect.
	 */
	public void setFolder(String _calendarFolderName) {
		super._calendarFolderName = _calendarFolderName;
	}

	/**
	 * Writes the inherited contacts folder name used by every ContactConnector.
	 */
	public void setDomain(String _contactsFolderName) {
		super._contactsFolderName = _contactsFolderName;
	}

	/**
	 * Writes publicContactsFolder, the second folder argument for public contact calls.
	 */
	public void setMailbox(String folder) {
		publicContactsFolder = folder;
	}

	public void setForcedSharingAddress(String _inboxFolderName) {
		// Sets the inbox folder read by the mail clients and calendar connectors.
		super._inboxFolderName = _inboxFolderName;
	}

	/**
	 * Returns the inherited inbox folder name.
	 */
	public String getUserName() {
		return _inboxFolderName;

	}

	/**
	 * Writes deletedItemsFolder.
	 */
	public void setUsername(String deletedItemsFolder) {
		this.deletedItemsFolder = deletedItemsFolder;
	}

	/**
	 * Writes the inherited tasks folder name used by every TaskConnector.
	 */
	public void setServerUrl(String _tasksFolderName) {

		super._tasksFolderName = _tasksFolderName;

	}

	/**
	 * Runs ExchangeHelper's connection check against the calendar folder with the current
	 * credentials and auth settings; failures come back as the declared exceptions.
	 */
	public void connect() throws ExchangeGeneralException, AuthenticationException,
			ConnectException, HttpException {

		ExchangeHelper.checkConnection(_url, _prefix, _mailbox,
				_calendarFolderName, _username, _password, _useSSL, includeDetails,
				forceAuth, authPath, _domain);

	}

	
	/**
	 * All tasks: no filter, no date, -1 index and count, no sort order.
	 */
	public ArrayList getTasks() throws ExchangeGeneralException{
		
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		
		return tc.getTasks(null, null, -1, -1, null);

	}

	/**
	 * Task query where the date is the only argument set.
	 */
	public ArrayList getEventsFrom(Date date) throws ExchangeGeneralException {

		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		
		return tc.getTasks(null, date, -1, -1, null);

	}

	/**
	 * Task query with a filter, paging and sort order.
	 */
	public ArrayList getEmailsFiltered(ExchangeSearchFilter filter,
			int startIndex, int count, EmailSortOrder sortOrder)
			throws ExchangeGeneralException {
		
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		
		return tc.getTasks(filter, null, startIndex, count, sortOrder);

	}

	/**
	 * Task query with a date, paging and sort order.
	 */
	public ArrayList getEventsPagedSorted(Date start, int startIndex, int count,
			EmailSortOrder sortOrder) throws ExchangeGeneralException {
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		
		return tc.getTasks(null, start, startIndex, count, sortOrder);

	}

	/**
	 * Looks a task up by filtering on the "DAV:uid" property.
	 */
	public ExchangeTaskDTO getTask(String uid) throws ExchangeGeneralException {

		ExchangeTaskDTO task = null;
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);

		ArrayList tasks = tc.getTasks(new ExchangeSearchFilter("DAV:uid", uid),
				null, -1, -1, null);

		// A null or empty result throws; with several matches the first is returned.
		if (tasks != null && tasks.size() > 0) {
			task = (ExchangeTaskDTO) tasks.get(0);
		} else {
			throw new ExchangeWrappedException("Task not found");
		}

		return task;
	}

	/**
	 * Shares saveTask with updateTask; they differ only in name.
	 */
	public void createTask(ExchangeTaskDTO task) throws ExchangeGeneralException {
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		tc.saveTask(task);
	}

	/**
	 * Deletes a task item through the TaskConnector with the usual deleted-items folder and force
	 * flag.
	 */
	public void deleteEmailById(String itemId) throws ExchangeGeneralException {
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		tc.setForceDelete(enableCache);
		tc.setDeletedItemsFolder(deletedItemsFolder);
		tc.deleteTask(itemId);

	}

	public void updateTask(ExchangeTaskDTO task) throws ExchangeGeneralException {
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		tc.saveTask(task);
	}

	/**
	 * Reads contacts from the public folder pair instead of the user's contacts folder.
	 */
	public ArrayList getContacts() throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		ArrayList contacts = cc.getContactsFromFolder(publicFolder,
				publicContactsFolder);

		return contacts;
	}

	/**
	 * Looks up one calendar item by item id.
	 */
	public ExchangeEventDTO getEventById(String itemId)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		return calConn.getEventById(itemId);
	}

	/**
	 * Looks up one calendar item by uid.
	 */
	public ExchangeEventDTO getEventByUid(String uid)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		return calConn.getEventByUid(uid);

	}

	/**
	 * Passes folderUrl and folderType to the WebDAV connector's createFolder.
	 */
	public void setFolderPageSize(String folderUrl, int folderType)
			throws ExchangeGeneralException {

		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);

		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		davCon.createFolder(folderUrl, folderType);

	}

	/**
	 * Writes authPath.
	 */
	public void setEmailAddress(String authPath) {
		this.authPath = authPath;

	}

	/**
	 * Writes the inherited _domain, which every helper and connect receive.
	 */
	public void setTimeZone(String domain) {
		_domain = domain;

	}

	/**
	 * Writes includeDetails, the form-auth flag.
	 */
	public void setUseNTLMAuthentication(boolean includeDetails) {
		this.includeDetails = includeDetails;

	}

	public boolean getIncludeCanceled() {
		return includeCanceled;

	}

	/**
	 * Writes includeCanceled, the mail client's unread-only flag.
	 */
	public void setDebugMode(boolean includeCanceled) {

		this.includeCanceled = includeCanceled;

	}

	/**
	 * Writes reminderMinutes.
	 */
	public void setTimeout(int reminderMinutes) {
		this.reminderMinutes = reminderMinutes;

	}

	/**
	 * Returns the calendar connector's availability for one attendee over the period at the given
	 * interval.
	 */
	public UserAvailabilityData getUserAvailabilityData(Date startTime,
			Date endTime, int interval, ExchangeEventAttendeeDTO attendee)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		return calConn.getAvailability(startTime, endTime, interval, attendee);

	}

	/**
	 * Returns exchangeVersion.
	 */
	public int getMailboxSharingType() {

		return exchangeVersion;
	}

	/**
	 * Writes exchangeVersion; 2 changes the path updateEventSendMode takes.
	 */
	public void setSentReceivedType(int exchangeVersion) {
		this.exchangeVersion = exchangeVersion;

	}

	public boolean getSendMeetingRequests() {
		
		return this.sendMeetingRequests;
	}

	/**
	 * Writes sendMeetingRequests, the gate on every meeting-request send.
	 */
	public void setIncludeAttachments(boolean sendMeetingRequests) {
		this.sendMeetingRequests = sendMeetingRequests;

	}

	/**
	 * Writes includeAttachments, the mail client's full-fetch flag.
	 */
	public void setMarkRead(boolean includeAttachments) {
		this.includeAttachments = includeAttachments;

	}

	/**
	 * Returns the includeAttachments flag and makes no contact with the server.
	 */
	public boolean isConnected() {
		return includeAttachments;
	}

	/**
	 * Returns checkCertificates.
	 */
	public boolean isUseNTLM() {
		return checkCertificates;
	}

	/**
	 * Writes checkCertificates.
	 */
	public void setSsl(boolean checkCertificates) {
		this.checkCertificates = checkCertificates;

	}

	/**
	 * Writes meetingNote; the credentials are left unchanged.
	 */
	public void setPassword(String meetingNote) {
		this.meetingNote = meetingNote;

	}

	/**
	 * Returns meetingNote.
	 */
	public String getDomain() {
		return meetingNote;
	}

	/**
	 * Returns draftsFolder.
	 */
	public String getFolderName() {
		return this.draftsFolder;
	}

	public void setLogin(String draftsFolder) {

		// Writes draftsFolder, which updateEmail hands its mail client as the folder.
		this.draftsFolder = draftsFolder;

	}

	/**
	 * Writes forceAuth.
	 */
	public void setFetchBodies(boolean forceAuth) {
		this.forceAuth = forceAuth;

	}

	/**
	 * Writes searchMode; 2 routes getEventsInRange to testConnection.
	 */
	public void setPageLimit(int searchMode) {
		this.searchMode = searchMode;

	}

	public ExchangeEmailDTO getEmailById(String url)
			throws ExchangeGeneralException {
		// searchMode is 2 during this call only; it is set back before returning. The client is
		// built with the no-argument constructor, so none of this object's connection fields are
		// given to it.
		int mode = searchMode;
		searchMode = 2;
		try {
		ExchangeMailClient emailClient = new ExchangeMailClient();
		return emailClient.fetchEmailByUrl(url);
		} finally {
			// Being in finally, the restore also happens when fetchEmailByUrl throws.
			searchMode = mode;
		}

	}

	/**
	 * Returns sendUpdates.
	 */
	public boolean isSubscribed() {
		return sendUpdates;
	}

	/**
	 * Writes sendUpdates.
	 */
	public void setTestMode(boolean sendUpdates) {
		this.sendUpdates = sendUpdates;

	}

	/**
	 * Returns the attachments that the WebDAV connector reads for the message URL.
	 */
	public AttachmentDTO[] getAttachments(String emailUrl)
			throws ExchangeGeneralException {
		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);

		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		return davCon.getAttachments(emailUrl);

	}

	/**
	 * Returns the mail client's getEmailByUid list for the uid, with the full-fetch and
	 * unread-only flags applied.
	 */
	public ArrayList getSubFolders(String uid)
			throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);

		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setFetchFullEmail(includeAttachments);
		emailClient.setUnreadOnly(includeCanceled);

		return emailClient.getEmailByUid(uid);
	}

	/**
	 * Date-bounded, paged mail read through getEmailsInRange.
	 */
	public ArrayList getEventsPaged(Date start, Date end, int startIndex,
			int numEmails) throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);
		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setFetchFullEmail(includeAttachments);
		emailClient.setUnreadOnly(includeCanceled);
		return emailClient.getEmailsInRange(start, end, startIndex, numEmails);
	}

	/**
	 * Hands the folder and criteria to the calendar connector, with impersonation applied when
	 * set.
	 */
	public void setFolderFilter(String folder,
			ExchangeFolderSearchCriteria criteria)
			throws ExchangeGeneralException {

		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		if (impersonation != null) {
			calConn.setImpersonation(impersonation);
		}

		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		calConn.setFolderFilter(folder, criteria);

	}

	/**
	 * Single contact lookup with extraProperties applied.
	 */
	public ExchangeContactDTO getContact(String contactId, boolean inPublic)
			throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);

		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		// false passes null for both folder names, leaving the connector on its own contacts
		// folder.
		if (inPublic)
			return cc.getContact(contactId, publicFolder, publicContactsFolder);
		else
			return cc.getContact(contactId, null, null);

	}

	/**
	 * Full mail search with a null snapshot; otherwise identical to searchEventsSince.
	 */
	public ArrayList searchEvents(Date start, Date end, HashSet senderEmails,
			HashSet recipEmails, String body, int startIndex, int numEmails,
			int ignoreRecipients, EmailSortOrder sortOrder)
			throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);

		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setFetchFullEmail(includeAttachments);
		emailClient.setUnreadOnly(includeCanceled);

		return emailClient.searchEmails(start, end, senderEmails, recipEmails,
				body, startIndex, numEmails, ignoreRecipients, sortOrder, null);

	}

	/**
	 * Same search as searchEvents, with the snapshot date as the last argument.
	 */
	public ArrayList searchEventsSince(Date start, Date end, HashSet senderEmails,
			HashSet recipEmails, String body, int startIndex, int numEmails,
			int ignoreRecipients, EmailSortOrder sortOrder, Date snapShot)
			throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);

		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setFetchFullEmail(includeAttachments);
		emailClient.setUnreadOnly(includeCanceled);

		return emailClient.searchEmails(start, end, senderEmails, recipEmails,
				body, startIndex, numEmails, ignoreRecipients, sortOrder,
				snapShot);

	}

	/**
	 * Looks a task up by id through TaskConnector.getTaskById.
	 */
	public ExchangeTaskDTO getTaskById(String taskId)
			throws ExchangeGeneralException {
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);

		return tc.getTaskById(taskId);
	}

	/**
	 * Passes the string to the WebDAV connector's setOptions.
	 */
	public void deleteFolder(String setting) throws ExchangeGeneralException {
		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);

		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		davCon.setOptions(setting);

	}

	/**
	 * Passes the string to the WebDAV connector's setAutoSignature.
	 */
	public void deleteFolderById(String signature) throws ExchangeGeneralException {
		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);

		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		davCon.setAutoSignature(signature);

	}

	/**
	 * Passes the string to the WebDAV connector's setOutOfOffice.
	 */
	public void deleteAttachment(String message) throws ExchangeGeneralException {
		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);

		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		davCon.setOutOfOffice(message);

	}

	/**
	 * Lists the contacts in the named folder, with extraProperties applied.
	 */
	public ArrayList getFolders(String folder) throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		ArrayList contacts = cc.getFolderContacts(folder);

		return contacts;
	}

	/**
	 * Hands both URIs to the WebDAV connector's deleteItem.
	 */
	public void moveItem(String itemUri, String folderUri) throws ExchangeGeneralException {
		WebDavConnector davCon = new WebDavConnector(_url, _prefix,
				_mailbox, _username, _password, _useSSL);
		davCon.setUseFba(includeDetails);
		davCon.setUseCookieAuth(forceAuth);
		davCon.setAuthPath(authPath);
		davCon.setAuthToken(_domain);
		davCon.deleteItem(itemUri, folderUri);

	}

	public ArrayList getAllTasks() throws ExchangeGeneralException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ArrayList tasks = null;
		try {
			Date outlookStart = null;
			outlookStart = df.parse("1970-03-05 00:00:00");

		} catch (ParseException e) {

			e.printStackTrace();
		}

		// Same call as getEventsSince(null), so it returns the inbox mail result and also follows
		// the searchMode 2 branch.
		tasks = getEventsInRange(null, null, null, 0);

		return tasks;
	}

	/**
	 * Fetches one message by URL with the mail client's full-fetch and unread-only flags applied.
	 */
	public ExchangeEmailDTO getEmailByUid(String url) throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);
		
		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setFetchFullEmail(includeAttachments);
		emailClient.setUnreadOnly(includeCanceled);

		return emailClient.getEmailByUrl(url);
	}

	/**
	 * Same as getEmailByUid but uses getEmailByEncodedUrl, so the caller passes the encoded form
	 * of the URL.
	 */
	public ExchangeEmailDTO getEmail(String url) throws ExchangeGeneralException {
		ExchangeMailClient emailClient = new ExchangeMailClient(
				_url, _prefix, _mailbox, _inboxFolderName, _username,
				_password, _useSSL);
		
		emailClient.setFormAuth(includeDetails);
		emailClient.setTrustedAuth(forceAuth);
		emailClient.setOwaAuthPath(authPath);
		emailClient.setAuthToken(_domain);
		emailClient.setFetchFullEmail(includeAttachments);
		emailClient.setUnreadOnly(includeCanceled);

		return emailClient.getEmailByEncodedUrl(url);
	}

	/**
	 * Lists contacts from the folder's subfolders, with extraProperties applied.
	 */
	public ArrayList getSubfolderItems(String folder)  throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		cc.setExtraProperties(extraProperties);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		ArrayList contacts = cc.getSubfolderContacts(folder);

		return contacts;
	}

	/**
	 * Returns the calendar connector's items for the given folder URL.
	 */
	public ArrayList getFolderEmails(String folderUrl) throws ExchangeGeneralException {
		
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		return calConn.getFolderEvents(folderUrl);

	}

	/**
	 * Writes the inherited _timeZone passed to calendar and task connectors and to the mode 0
	 * meeting request in createEventWithFlag.
	 */
	public void setSearchFolder(String timezone) {

		_timeZone = timezone;

	}

	/**
	 * Looks a contact up by "DAV:uid" in the contacts folder, with no paging or sort order.
	 */
	public ExchangeContactDTO getContactByUid(String uid) throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		ArrayList contacts = cc.getContactsByFilter(
		new ExchangeSearchFilter("DAV:uid",uid), -1, -1, null);
		// Returns the first match, and throws when the result is null or empty.
		if(contacts != null && contacts.size() >0) {
			return (ExchangeContactDTO)contacts.get(0);

		}
		else
			throw new ExchangeWrappedException("Contact not found");

	}
	
	/**
	 * Returns whatever findContactByEmail returns; this method adds no not-found check.
	 */
	public ExchangeContactDTO getContactByEmail(String email) throws ExchangeGeneralException {
		ContactConnector cc = new ContactConnector(_url, _prefix,
				_mailbox, _contactsFolderName, deletedItemsFolder, _username,
				_password, _useSSL);
		
		cc.setFormAuth(includeDetails);
		cc.setForceAuth(forceAuth);
		cc.setAuthPath(authPath);
		cc.setDomain(_domain);

		return cc.findContactByEmail(email);

	}

	/**
	 * Looks up a calendar item by name through the calendar connector.
	 */
	public ExchangeEventDTO getEventByName(String name) throws ExchangeGeneralException {
		CalendarConnector calConn = new CalendarConnector(_url, _prefix,
				_mailbox, _calendarFolderName, _inboxFolderName,
				deletedItemsFolder, _username, _password, _timeZone, _useSSL,
				exchangeVersion);
		calConn.setFormAuth(includeDetails);
		calConn.setForceAuth(forceAuth);
		calConn.setAuthPath(authPath);
		calConn.setDomain(_domain);

		return calConn.getEventByName(name);
	}
	
	/**
	 * Looks up a task by uid directly; getTask reaches the same property through a search filter.
	 */
	public ExchangeTaskDTO getTaskByUid(String uid) throws ExchangeGeneralException {
		
		TaskConnector tc = new TaskConnector(_url, _prefix,
				_mailbox, _tasksFolderName, deletedItemsFolder, _username,
				_password, _timeZone, _useSSL);
		tc.setFormAuth(includeDetails);
		tc.setForceAuth(forceAuth);
		tc.setAuthPath(authPath);
		tc.setDomain(_domain);
		
		return tc.getTaskByUid(uid);

	}

}
