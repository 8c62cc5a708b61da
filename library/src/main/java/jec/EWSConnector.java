/*
 * Exposes calendar, contact, mail, task, folder, notification-subscription and custom-property
 * operations against an Exchange Web Services endpoint behind one object, by handing each call to
 * a short-lived service object. Most public methods build a new calendar connector, contact
 * repository, email client, task service, subscription connector or generic client from the
 * connection settings inherited from the base connector. They copy four per-instance settings onto
 * it, make one call and return its result. Nothing is cached between calls, so the setters may be
 * called in any order and take effect on the next operation.
 */
package jec;

import java.util.ArrayList;
import java.util.Date;

import jec.dto.AttachmentDTO;
import jec.dto.EWSContactDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSEventDTO;
import jec.dto.EWSNotificationsSubscriptionDTO;
import jec.dto.EWSSorter;
import jec.dto.EWSTaskDTO;
import jec.dto.EWSUpdateEventConfiguration;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.ews.ExchangeClient;
import jec.ews.SubscriptionConnector;
import jec.exchange.calendar.EwsCalendarConnector;
import jec.contact.EwsContactRepository;
import jec.ews2.EwsEmailClient;
import jec.ews.task.TaskService;
import jec.utils.AppLogger;

/**
 * Every delegate receives the same four settings in the same order: shared mailbox address,
 * sharing type, domain and NTLM flag. A new operation should copy all four, or its delegate will
 * not see them.
 */
public class EWSConnector extends ExchangeBaseConnector implements
		EWSConnectorInterface {

	/**
	 * Written to the debug log by both constructors. It is static, so every instance reports the
	 * same string.
	 */
	private static String version = "1.20_26t8";
	/**
	 * Folder override set by setFolder and shared by all kinds of item. While it is null, each
	 * read method falls back to a default: the inherited calendar, contacts, tasks or inbox folder
	 * name, or the literal "inbox" for mail methods. Calendar writes, full-event fetches,
	 * availability, recurring searches and meeting responses never read it.
	 */
	private String folderName = null;
	/**
	 * Starts true and is handed to every delegate through setUseNtlmAuthentication. It is kept
	 * apart from the noNtlm constructor argument, which goes only to the base class.
	 */
	private boolean useNtlmAuthentication = true;

	/**
	 * Null until setForcedSharingAddress is called. Every delegate receives it as its shared
	 * mailbox.
	 */
	private String forcedSharingAddress = null;
	/**
	 * Holds -1 until setMailboxSharingType is called. The value is forwarded unchanged to each
	 * delegate.
	 */
	private int mailboxSharingType = -1;

	/**
	 * Passes every argument straight to the base connector in the same order, then logs the
	 * version.
	 */
	public EWSConnector(final String url, final String exchangeHost,
			final String username, final String password, final boolean useSSl,
			final String prefix, final boolean noNtlm) {
		super(url, exchangeHost, username, password, useSSl, prefix, noNtlm);
		AppLogger.getLogger().debug("EWSJ Version: " + version);
	}

	/**
	 * Same as the constructor above, except that the extra mailbox argument is forwarded to the
	 * base connector as well.
	 */
	public EWSConnector(final String url, final String exchangeHost,
			final String username, final String password, final boolean useSSl,
			final String prefix, final boolean noNtlm, final String _mailbox) {
		super(url, exchangeHost, username, password, useSSl, prefix, noNtlm,
				_mailbox);
		AppLogger.getLogger().debug("EWSJ Version: " + version);
	}

	/**
	 * Overwrites the inherited _domain field. Every later operation passes that field to its
	 * delegate as the mailbox domain.
	 */
	public void setDomain(final String domain) {
		_domain = domain;
	}

	/**
	 * Affects only operations started after this call, because each one reads the field when it
	 * builds its delegate.
	 */
	public void setUseNTLMAuthentication(final boolean value) {
		useNtlmAuthentication = value;
	}

	/**
	 * Passing null restores the per-kind default folders. Each later read operation reads the
	 * value afresh.
	 */
	public void setFolder(final String folder) {
		folderName = folder;
	}

	// Agenda

	public ArrayList getAllEvents() throws ExchangeGeneralException {
		EwsCalendarConnector cal;

		// An override set by setFolder wins over the inherited calendar folder name. Both branches
		// build the connector with the same other arguments.
		if (folderName == null) {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _calendarFolderName);
		} else {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		// No date range, search expression or sorter is supplied here, unlike the findEvents
		// overloads below.
		return cal.getEvents();
	}

	public ArrayList getEvents(final Date start, final Date end)
			throws ExchangeGeneralException {
		EwsCalendarConnector cal;

		if (folderName == null) {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _calendarFolderName);
		} else {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		// All three findEvents callers pass -1 as the first argument. Here only the two dates are
		// given, and the search expression and sorter are null.
		return cal.findEvents(-1, start, end, null, null);
	}

	public ArrayList getEvents(final EWSSearchExpression searchExp)
			throws ExchangeGeneralException {
		EwsCalendarConnector cal;

		if (folderName == null) {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _calendarFolderName);
		} else {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		// The dates are null, so the search expression alone narrows the result, and the sorter
		// stays null.
		return cal.findEvents(-1, null, null, searchExp, null);
	}

	public ArrayList getEvents(final EWSSearchExpression searchExp,
			final EWSSorter order) throws ExchangeGeneralException {
		EwsCalendarConnector cal;

		if (folderName == null) {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _calendarFolderName);
		} else {
			cal = new EwsCalendarConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		// Same as the one-argument form, except that the sorter is forwarded so the caller
		// controls the ordering.
		return cal.findEvents(-1, null, null, searchExp, order);
	}

	// Contacts

	public ArrayList getContacts(final EWSSearchExpression searchExp)
			throws ExchangeGeneralException {
		EwsContactRepository repo;

		// Falls back to the inherited contacts folder name. Because folderName is shared, a folder
		// chosen with setFolder for another kind of item also redirects contact lookups.
		if (folderName == null) {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _contactsFolderName);
		} else {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		repo.setSharedMailbox(forcedSharingAddress);
		repo.setMailboxSharingType(mailboxSharingType);
		repo.setMailboxDomain(_domain);
		repo.setUseNtlmAuthentication(useNtlmAuthentication);
		// A null sorter is passed, so any ordering is left to findContacts.
		return repo.findContacts(searchExp, null);
	}

	public ArrayList getContacts(final EWSSearchExpression searchExp,
			final EWSSorter order) throws ExchangeGeneralException {
		EwsContactRepository repo;

		if (folderName == null) {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _contactsFolderName);
		} else {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		repo.setSharedMailbox(forcedSharingAddress);
		repo.setMailboxSharingType(mailboxSharingType);
		repo.setMailboxDomain(_domain);
		repo.setUseNtlmAuthentication(useNtlmAuthentication);
		return repo.findContacts(searchExp, order);
	}

	/**
	 * Looks the contact up by id through getContact, with the same folder choice as the search
	 * methods.
	 */
	public EWSContactDTO getFullContact(final String contactId)
			throws ExchangeGeneralException {
		EwsContactRepository repo;

		if (folderName == null) {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _contactsFolderName);
		} else {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		repo.setSharedMailbox(forcedSharingAddress);
		repo.setMailboxSharingType(mailboxSharingType);
		repo.setMailboxDomain(_domain);
		repo.setUseNtlmAuthentication(useNtlmAuthentication);
		return repo.getContact(contactId);
	}

	public ArrayList getContacts() throws ExchangeGeneralException {
		// Delegates with a null search expression. The result then depends on how findContacts
		// handles null.
		return getContacts(null);
	}

	public ArrayList getPublicContacts() throws ExchangeGeneralException {
		// Built with a null folder name and never consults folderName, so setFolder has no effect
		// on this listing.
		final EwsContactRepository repo = new EwsContactRepository(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL, _mailbox,
				null);
		repo.setSharedMailbox(forcedSharingAddress);
		repo.setMailboxSharingType(mailboxSharingType);
		repo.setMailboxDomain(_domain);
		repo.setUseNtlmAuthentication(useNtlmAuthentication);
		return repo.listPublicContacts();
	}

	// Mail

	/**
	 * Retrieve items in the inbox (or folder previously selected) according
	 * to the search expression.
	 */
	public ArrayList getEmailsShallow(final EWSSearchExpression searchExp)
			throws ExchangeGeneralException {
		// Starts as null, but both branches assign it before use.
		EwsEmailClient em = null;

		// Mail falls back to the literal "inbox" rather than an inherited folder field, unlike
		// calendar, contacts, tasks and subscriptions.
		if (folderName == null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);

		// No sorter is passed here; the two-argument overload forwards the caller's.
		return em.searchEmails(searchExp, null);
	}

	public ArrayList getEmailsShallow(final EWSSearchExpression searchExp,
			final EWSSorter order) throws ExchangeGeneralException {
		EwsEmailClient em = null;

		if (folderName == null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);

		return em.searchEmails(searchExp, order);
	}

	public ArrayList getEmailsShallow() throws ExchangeGeneralException {
		// Forwards null as the search expression to the one-argument overload.
		return getEmailsShallow(null);
	}

	public EWSEmailDTO getFullEmail(final String id)
			throws ExchangeGeneralException {
		EwsEmailClient em = null;

		// Same folder choice as getEmailsShallow with the test written the other way round:
		// folderName when it is set, otherwise "inbox".
		if (folderName != null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);

		// Passes a null change key; the two-argument overload lets the caller supply one.
		return em.fetchEmail(id, null);
	}

	public EWSEmailDTO getFullEmail(final String id, final String changekey)
			throws ExchangeGeneralException {
		EwsEmailClient em = null;

		if (folderName != null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);

		return em.fetchEmail(id, changekey);
	}

	public AttachmentDTO getFullAttachment(final String attachmentId)
			throws ExchangeGeneralException {
		// No folder is involved. The generic client is built from the connection and sharing
		// settings only, and the attachment is requested by id.
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);
		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);

		return ec.getAttachment(attachmentId);
	}

	public String[] createEvent(final EWSEventDTO eventInfoObj)
			throws ExchangeGeneralException {
		// Always uses the inherited calendar folder name, so setFolder does not redirect event
		// creation.
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);

		// The two-argument overload goes through createEventWithOptions instead.
		return cal.createEvent(eventInfoObj);
	}

	public String[] createEvent(final EWSEventDTO eventInfoObj,
			final boolean sendMeetingInvitations) throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);

		// The sendMeetingInvitations flag is forwarded to createEventWithOptions unchanged.
		return cal.createEventWithOptions(eventInfoObj, sendMeetingInvitations);
	}

	/**
	 * Hard deletes the item.
	 */
	public void deleteItem(final String item, final String changekey)
			throws ExchangeGeneralException {
		// Traced: deleteItem(id, key) becomes deleteItem(id, key, "HardDelete"). That call becomes
		// deleteItemWithOptions(id, key, "HardDelete", "SendToNone", "SpecifiedOccurrenceOnly").
		deleteItem(item, changekey, "HardDelete");
	}

	public void deleteItem(final String item, final String changekey,
			final String deleteType) throws ExchangeGeneralException {
		// The caller picks the delete type, but no one is notified and only the specified
		// occurrence is affected.
		deleteItemWithOptions(item, changekey, deleteType, "SendToNone",
				"SpecifiedOccurrenceOnly");
	}

	public void deleteEvent(final String item, final String changekey,
			final String deleteType, final String sendToOption)
			throws ExchangeGeneralException {
		// Differs from deleteItem only in letting the caller choose the send-to option. The
		// occurrence scope stays SpecifiedOccurrenceOnly.
		deleteItemWithOptions(item, changekey, deleteType, sendToOption,
				"SpecifiedOccurrenceOnly");
	}

	public void deleteTask(final String item, final String changekey,
			final String deleteType, final String sendToOption)
			throws ExchangeGeneralException {
		// Tasks are deleted with AllOccurrences, so a recurring task is removed as a whole rather
		// than one instance at a time.
		deleteItemWithOptions(item, changekey, deleteType, sendToOption,
				"AllOccurrences");
	}

	/**
	 * Shared by the three public delete paths. The five strings reach ExchangeClient.deleteItem in
	 * the same order, and no folder is needed because the item is named by id and change key.
	 */
	private void deleteItemWithOptions(final String id,
			final String changekey, final String deleteType,
			final String sendToOption, final String affectedOccurrences)
			throws ExchangeGeneralException {
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);

		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);
		ec.deleteItem(id, changekey, deleteType, sendToOption,
				affectedOccurrences);
	}

	public String[] updateEvent(final EWSEventDTO eventInfoObj)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);

		// Passes a null configuration; the two-argument overload forwards the caller's.
		return cal.updateEvent(eventInfoObj, null);
	}

	public String[] updateEvent(final EWSEventDTO eventInfoObj,
			final EWSUpdateEventConfiguration updateConfig)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);

		return cal.updateEvent(eventInfoObj, updateConfig);
	}

	/**
	 * Returns a fully loaded event.
	 */
	public EWSEventDTO getEventFull(final String id)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);

		// Passes a null change key; the overload below forwards the caller's.
		return cal.getFullEvent(id, null);
	}

	public EWSEventDTO getEventFull(final String id, final String changekey)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);

		return cal.getFullEvent(id, changekey);
	}

	// Folder related

	public ArrayList getAllFolders() throws ExchangeGeneralException {
		// Folder listings use the generic client and ignore folderName.
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);
		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);

		// listRootFolders takes no arguments, so the result depends only on the connection and
		// sharing settings.
		return ec.listRootFolders();
	}

	public ArrayList getAllSubFoldersByParentFolderName(
			final String parentFolderName, final boolean recurse)
			throws ExchangeGeneralException {
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);
		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);

		// The parent is named here, while getAllSubFoldersByParentFolderId takes its id. The
		// recurse flag is forwarded unchanged in both cases.
		return ec.getFolders(parentFolderName, recurse);
	}

	public ArrayList getAllSubFoldersByParentFolderId(
			final String parentFolderId, final boolean recurse)
			throws ExchangeGeneralException {
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);
		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);

		return ec.getSubfolders(parentFolderId, recurse);
	}

	// Update email read flag.
	public void updateEmailReadFlag(final String id, final String changekey,
			boolean isRead) throws ExchangeGeneralException {
		EwsEmailClient em = null;

		if (folderName != null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);
		// The id, change key and flag go straight to setReadFlag. The folder choice only affects
		// how the client is built.
		em.setReadFlag(id, changekey, isRead);
	}

	public String getUserAvailabilityData(final Date start, final Date end,
			final int interval, final ExchangeEventAttendeeDTO user)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);

		// Start, end, interval and attendee are forwarded unchanged. The answer comes back as the
		// String returned by the connector.
		return cal.getUserAvailabilityData(start, end, interval, user);
	}

	public void sendEmail(final EWSEmailDTO email, final String targetFolderId)
			throws ExchangeGeneralException {
		EwsEmailClient em = null;

		if (folderName != null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);
		// targetFolderId is forwarded as given. The one-argument overload passes null for it.
		em.sendEmail(email, targetFolderId);
	}

	public void sendEmail(final EWSEmailDTO email)
			throws ExchangeGeneralException {
		EwsEmailClient em = null;

		if (folderName != null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);
		em.sendEmail(email, null);
	}

	/**
	 * Read by every operation started afterwards. While it is null, delegates receive a null
	 * shared mailbox.
	 */
	public void setForcedSharingAddress(String sharingAddress) {
		forcedSharingAddress = sharingAddress;
	}

	/**
	 * There is no range check; the value reaches each delegate as given.
	 */
	public void setMailboxSharingType(int mailboxSharingType) {
		this.mailboxSharingType = mailboxSharingType;
	}

	public String[] createContact(final EWSContactDTO contact)
			throws ExchangeGeneralException {
		EwsContactRepository repo;

		// Uses the same folder choice as the contact search methods, so a contact is created in
		// the overridden folder when one is set.
		if (folderName == null) {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _contactsFolderName);
		} else {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		repo.setSharedMailbox(forcedSharingAddress);
		repo.setMailboxSharingType(mailboxSharingType);
		repo.setMailboxDomain(_domain);
		repo.setUseNtlmAuthentication(useNtlmAuthentication);
		return repo.createContact(contact);
	}

	public String[] createTask(final EWSTaskDTO task)
			throws ExchangeGeneralException {
		TaskService ts;

		// Falls back to the inherited tasks folder name when no override is set.
		if (folderName == null) {
			ts = new TaskService(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, _tasksFolderName);
		} else {
			ts = new TaskService(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		}
		ts.setSharedMailbox(forcedSharingAddress);
		ts.setMailboxSharingType(mailboxSharingType);
		ts.setMailboxDomain(_domain);
		ts.setUseNtlmAuthentication(useNtlmAuthentication);
		return ts.createTask(task);
	}

	/**
	 * Search recurring events between the two dates.
	 * */
	public ArrayList getRecurrentEvents(final Date forEventsStart,
			final Date forEventsEnd, final String query)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		// The query string is forwarded unchanged to getRecurringMasters along with both dates.
		return cal.getRecurringMasters(forEventsStart, forEventsEnd, query);
	}

	/**
	 * Search recurring events between the two dates.
	 * */
	public ArrayList getRecurrentEvents(final Date forEventsStart,
			final Date forEventsEnd) throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		// Same as the overload above, but with a null query.
		return cal.getRecurringMasters(forEventsStart, forEventsEnd, null);
	}

	public String[] updateContact(final EWSContactDTO contact)
			throws ExchangeGeneralException {
		EwsContactRepository repo;

		// Folder choice mirrors createContact and the contact search methods.
		if (folderName == null) {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _contactsFolderName);
		} else {
			repo = new EwsContactRepository(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		repo.setSharedMailbox(forcedSharingAddress);
		repo.setMailboxSharingType(mailboxSharingType);
		repo.setMailboxDomain(_domain);
		repo.setUseNtlmAuthentication(useNtlmAuthentication);
		return repo.updateContact(contact);
	}

	public String[] updateTask(final EWSTaskDTO newTask)
			throws ExchangeGeneralException {
		final TaskService ts = new TaskService(_url, _exchangeHost, _username,
				_password, _prefix, _useSSL, _mailbox, _calendarFolderName);
		ts.setSharedMailbox(forcedSharingAddress);
		ts.setMailboxSharingType(mailboxSharingType);
		ts.setMailboxDomain(_domain);
		ts.setUseNtlmAuthentication(useNtlmAuthentication);
		return ts.updateTask(newTask);
	}

	public ArrayList getTasks() throws ExchangeGeneralException {
		// Forwards a null search expression; that overload in turn passes a null sorter.
		return getTasks(null);
	}

	/**
	 * Get tasks in the tasks folder (or the folder previously selected).
	 * 
	 * @param searchExp
	 *            a search expression to filter the tasks
	 */
	public ArrayList getTasks(final EWSSearchExpression searchExp)
			throws ExchangeGeneralException {
		TaskService tasksService;

		if (folderName == null) {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _tasksFolderName);
		} else {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		tasksService.setSharedMailbox(forcedSharingAddress);
		tasksService.setMailboxSharingType(mailboxSharingType);
		tasksService.setMailboxDomain(_domain);
		tasksService.setUseNtlmAuthentication(useNtlmAuthentication);
		// No sorter is passed; the two-argument overload forwards one.
		return tasksService.findTasks(searchExp, null);
	}

	/**
	 * Get tasks in the tasks folder (or the folder previously selected).
	 * 
	 * @param searchExp
	 *            a search expression to filter the tasks
	 * 
	 * @param sorter
	 *            you may pass a EWSSorter for sorting results.
	 */
	public ArrayList getTasks(final EWSSearchExpression searchExp,
			final EWSSorter sorter) throws ExchangeGeneralException {
		TaskService tasksService;

		if (folderName == null) {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _tasksFolderName);
		} else {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		tasksService.setSharedMailbox(forcedSharingAddress);
		tasksService.setMailboxSharingType(mailboxSharingType);
		tasksService.setMailboxDomain(_domain);
		tasksService.setUseNtlmAuthentication(useNtlmAuthentication);
		return tasksService.findTasks(searchExp, sorter);
	}

	public EWSTaskDTO getFullTask(final String taskId)
			throws ExchangeGeneralException {
		TaskService tasksService;

		if (folderName == null) {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _tasksFolderName);
		} else {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		tasksService.setSharedMailbox(forcedSharingAddress);
		tasksService.setMailboxSharingType(mailboxSharingType);
		tasksService.setMailboxDomain(_domain);
		tasksService.setUseNtlmAuthentication(useNtlmAuthentication);
		// Passes a null change key; the overload below forwards the caller's.
		return tasksService.getTask(taskId, null);
	}

	public EWSTaskDTO getFullTask(final String taskId, final String changekey)
			throws ExchangeGeneralException {
		TaskService tasksService;

		if (folderName == null) {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _tasksFolderName);
		} else {
			tasksService = new TaskService(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		tasksService.setSharedMailbox(forcedSharingAddress);
		tasksService.setMailboxSharingType(mailboxSharingType);
		tasksService.setMailboxDomain(_domain);
		tasksService.setUseNtlmAuthentication(useNtlmAuthentication);
		return tasksService.getTask(taskId, changekey);
	}

	public String runRemotePowerShellScript(final String path,
			final String host, final int port, final boolean trustAllCerts)
			throws ExchangeGeneralException {
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);
		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);
		// The script path, host, port and certificate flag are forwarded to runPsbScript, and its
		// String result is returned. The other settings configure the client as they do for every
		// other operation.
		return ec.runPsbScript(path, host, port, trustAllCerts);
	}

	public String getCustomProperty(final String exchId,
			final String propertyName, final String propertyType)
			throws ExchangeGeneralException {
		// The item is addressed by exchId alone, so no folder is involved.
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);
		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);
		// The property name and property type are forwarded as given to getPropertyValue.
		return ec.getPropertyValue(exchId, propertyName, propertyType);
	}

	/**
	 * Accept an invite / meeting request.
	 * */
	public void meetingReqAccept(final String id, final String changekey)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		// The three meeting-response methods differ only in the string handed to
		// respondToMeetingRequest: "accept" here, "decline" and "tentative" below.
		cal.respondToMeetingRequest(id, changekey, "accept");
	}

	/**
	 * Decline an invite / meeting request.
	 * */
	public void meetingReqDecline(final String id, final String changekey)
			throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		cal.respondToMeetingRequest(id, changekey, "decline");
	}

	/**
	 * TentativeAccept a meeting request.
	 * */
	public void meetingReqTentativelyAccept(final String id,
			final String changekey) throws ExchangeGeneralException {
		final EwsCalendarConnector cal = new EwsCalendarConnector(_url,
				_exchangeHost, _username, _password, _prefix, _useSSL,
				_mailbox, _calendarFolderName);
		cal.setSharedMailbox(forcedSharingAddress);
		cal.setMailboxSharingType(mailboxSharingType);
		cal.setMailboxDomain(_domain);
		cal.setUseNtlmAuthentication(useNtlmAuthentication);
		cal.respondToMeetingRequest(id, changekey, "tentative");
	}

	public EWSNotificationsSubscriptionDTO pullSubscriptionRequest(
			final String eventType, final int timeout)
			throws ExchangeGeneralException {
		SubscriptionConnector conn = null;

		// Subscriptions fall back to the inherited inbox folder name, not the literal "inbox" used
		// by the mail methods.
		if (folderName == null) {
			conn = new SubscriptionConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _inboxFolderName);
		} else {
			conn = new SubscriptionConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		conn.setSharedMailbox(forcedSharingAddress);
		conn.setMailboxSharingType(mailboxSharingType);
		conn.setMailboxDomain(_domain);
		conn.setUseNtlmAuthentication(useNtlmAuthentication);
		// The event type and timeout are forwarded unchanged. The returned subscription is what
		// getNotificationEvents and unSubscriptionRequest expect.
		return conn.subscribe(eventType, timeout);
	}

	public void unSubscriptionRequest(EWSNotificationsSubscriptionDTO subscription)
			throws ExchangeGeneralException {
		SubscriptionConnector conn = null;

		// Chooses the folder the same way as pullSubscriptionRequest.
		if (folderName == null) {
			conn = new SubscriptionConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, _inboxFolderName);
		} else {
			conn = new SubscriptionConnector(_url, _exchangeHost, _username,
					_password, _prefix, _useSSL, _mailbox, folderName);
		}
		conn.setSharedMailbox(forcedSharingAddress);
		conn.setMailboxSharingType(mailboxSharingType);
		conn.setMailboxDomain(_domain);
		conn.setUseNtlmAuthentication(useNtlmAuthentication);
		// The DTO returned by pullSubscriptionRequest is passed back as is.
		conn.unsubscribe(subscription);
	}

	public ArrayList getNotificationEvents(
			EWSNotificationsSubscriptionDTO subscription)
			throws ExchangeGeneralException {
		SubscriptionConnector conn = null;

		conn = new SubscriptionConnector(_url, _exchangeHost, _username,
				_password, _prefix, _useSSL, _mailbox, folderName);
		conn.setSharedMailbox(forcedSharingAddress);
		conn.setMailboxSharingType(mailboxSharingType);
		conn.setMailboxDomain(_domain);
		conn.setUseNtlmAuthentication(useNtlmAuthentication);
		// The caller passes the DTO from pullSubscriptionRequest, and the list comes from the
		// connector's getEvents.
		return conn.getEvents(subscription);
	}

	/**
	 * Intended for use with the pullSubscriptionRequest(<...>) and
	 * getNotificationEvents functions. Parses an RFC 822 MIME message given
	 * as an XML string.
	 */
	public EWSEmailDTO parseFullEmailRFC822MsgFromXMLString(String xmlString)
			throws ExchangeGeneralException {
		EwsEmailClient em = null;

		if (folderName != null) {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, folderName);
		} else {
			em = new EwsEmailClient(_url, _exchangeHost, _username, _password,
					_prefix, _useSSL, _mailbox, "inbox");
		}
		em.setSharedMailbox(forcedSharingAddress);
		em.setMailboxSharingType(mailboxSharingType);
		em.setMailboxDomain(_domain);
		em.setUseNtlmAuthentication(useNtlmAuthentication);

		// The XML string goes straight to parseEmailNode. The client is set up exactly as it is
		// for the other mail methods.
		return em.parseEmailNode(xmlString);
	}

	/**
	 * Sets a custom property on an item.
	 * */
	public String[] updateCustomProperty(final String id,
			final String changekey, final String propertyName, final String val,
			final String multiVal, final String type)
			throws ExchangeGeneralException {
		final ExchangeClient ec = new ExchangeClient(_url, _exchangeHost,
				_username, _password, _prefix, _useSSL, _mailbox);

		ec.setSharedMailbox(forcedSharingAddress);
		ec.setMailboxSharingType(mailboxSharingType);
		ec.setMailboxDomain(_domain);
		ec.setUseNtlmAuthentication(useNtlmAuthentication);
		// Both val and multiVal are forwarded unchanged along with the property name and type. The
		// String array returned by the client is passed back to the caller.
		return ec.updateCustomProperty(id, changekey, propertyName, val,
				multiVal, type);
	}
}
