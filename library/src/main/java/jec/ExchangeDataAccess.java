package jec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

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
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.httpclient.HttpException;

/**
 * Older data-access contract, built on Exchange*DTO types rather than the EWS DTOs.
 */
public abstract interface ExchangeDataAccess
{
  void setDomain(String _contactsFolderName);

  void setForcedSharingAddress(String _inboxFolderName);

  void setUsername(String deletedItemsFolder);

  /**
   * Caps how many results a call returns.
   */
  void setMaxResults(int batchSize);

  void setFolder(String _calendarFolderName);

  void setServerUrl(String _tasksFolderName);

  /**
   * Must succeed before any data call. Besides the general exception it throws authentication,
   * connection and HTTP exceptions.
   */
  public abstract void connect()
    throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException;

  public abstract ArrayList getTasks()
    throws ExchangeGeneralException;

  void updateTask(ExchangeTaskDTO task)
    throws ExchangeGeneralException;

  void createTask(ExchangeTaskDTO task)
    throws ExchangeGeneralException;

  void createContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  void setUseNTLMAuthentication(boolean includeDetails);

  void createEvent(ExchangeEventDTO event)
    throws ExchangeGeneralException;

  /**
   * The int chooses the send mode used for the update.
   */
  void updateEventSendMode(ExchangeEventDTO event, int sendMode)
    throws ExchangeGeneralException;

  /**
   * Sets the mailbox the calls act on, which can differ from the login user.
   */
  void setMailbox(String folder);

  void deleteItem(String uid)
    throws ExchangeGeneralException;

  void sendEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  void saveContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllFolders()
    throws ExchangeGeneralException;

  void deleteEvent(String uid)
    throws ExchangeGeneralException;

  void deleteTask(String uid)
    throws ExchangeGeneralException;

  /**
   * The two HashSets are passed as filters and the int as a limit.
   */
  ArrayList getEventsInRange(Date start, HashSet senderEmails, HashSet recipEmails, int numEmails)
    throws ExchangeGeneralException;

  void setTimeZone(String domain);

  void setEmailAddress(String authPath);

  /**
   * The int caps the number of emails returned between the two dates.
   */
  ArrayList getEmailsByRange(Date start, Date end, int count)
    throws ExchangeGeneralException;

  ExchangeEventDTO getEventById(String itemId)
    throws ExchangeGeneralException;

  ArrayList getEventsBySearch(Date start, Date end, ExchangeSearchCriteria filter)
    throws ExchangeGeneralException;

  void updateContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  void deleteContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts()
    throws ExchangeGeneralException;

  void updateEvent(ExchangeEventDTO event)
    throws ExchangeGeneralException;

  void setMailboxSharingType(int depth);

  void setDebugMode(boolean includeCanceled);

  /**
   * The int argument goes with the attendee when availability is requested.
   */
  UserAvailabilityData getUserAvailabilityData(Date startTime, Date endTime, int interval, ExchangeEventAttendeeDTO attendee)
    throws ExchangeGeneralException;

  void cancelEvent(ExchangeEventDTO event)
    throws ExchangeGeneralException;

  /**
   * Sets the timeout the connection uses.
   */
  void setTimeout(int reminderMinutes);

  void saveEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  void deleteEmail(String emailId)
    throws ExchangeGeneralException;

  public abstract String getUserName();

  void updateEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  void deleteEmailById(String itemId)
    throws ExchangeGeneralException;

  public abstract int getMailboxSharingType();

  /**
   * Takes one of the k_iSentReceivedType_* constants (1, 2 or 3).
   */
  void setSentReceivedType(int exchangeVersion);

  void setIncludeAttachments(boolean sendMeetingRequests);

  void setMarkRead(boolean includeAttachments);

  public abstract boolean isConnected();

  public abstract boolean isUseNTLM();

  void setSsl(boolean checkCertificates);

  void setPassword(String meetingNote);

  public abstract String getDomain();

  public abstract String getFolderName();

  void setLogin(String draftsFolder);

  public abstract ArrayList getAllContacts()
    throws ExchangeGeneralException;

  ArrayList getEmailsByFolder(String folder)
    throws ExchangeGeneralException;

  void setFetchBodies(boolean forceAuth);

  /**
   * The page limit and page size govern how large paged fetches are.
   */
  void setPageLimit(int searchMode);

  /**
   * Takes a raw list of items to process as a batch.
   */
  void processBatch(ArrayList extraProperties);

  ExchangeEmailDTO getEmailById(String url)
    throws ExchangeGeneralException;

  public abstract boolean isSubscribed();

  void setTestMode(boolean sendUpdates);

  /**
   * The int flag alters how the event is created or the email sent.
   */
  void createEventWithFlag(ExchangeEventDTO event, int sendMode)
    throws ExchangeGeneralException;

  void sendEmailWithFlag(ExchangeEmailDTO email, int sendMode)
    throws ExchangeGeneralException;

  void moveEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  void forwardEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  void replyToEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  ExchangeEventDTO getEventByUid(String uid)
    throws ExchangeGeneralException;

  /**
   * Sets the page size for a single folder, named by the string.
   */
  void setFolderPageSize(String folderUrl, int folderType)
    throws ExchangeGeneralException;

  ArrayList getEventsSince(Date start)
    throws ExchangeGeneralException;

  ArrayList getEventsBetween(Date start, Date end)
    throws ExchangeGeneralException;

  AttachmentDTO[] getAttachments(String emailUrl)
    throws ExchangeGeneralException;

  ArrayList getSubFolders(String uid)
    throws ExchangeGeneralException;

  /**
   * The two ints are paging values applied to the date range.
   */
  ArrayList getEventsPaged(Date start, Date end, int startIndex, int numEmails)
    throws ExchangeGeneralException;

  void setFolderFilter(String folder, ExchangeFolderSearchCriteria criteria)
    throws ExchangeGeneralException;

  ExchangeContactDTO getContact(String contactId, boolean inPublic)
    throws ExchangeGeneralException;

  /**
   * Combined search: a date range, two HashSet filters, a string term, three ints and a sort
   * order.
   */
  ArrayList searchEvents(Date start, Date end, HashSet senderEmails, HashSet recipEmails, String body, int startIndex, int numEmails, int ignoreRecipients, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  ExchangeTaskDTO getTaskById(String taskId)
    throws ExchangeGeneralException;

  /**
   * The third date has a different role from the two that bound the range.
   */
  ArrayList getEventsForPeriod(Date start, Date end, Date snapshot)
    throws ExchangeGeneralException;

  ArrayList getTasksSince(Date start)
    throws ExchangeGeneralException;

  ArrayList getContactsPaged(int start, int count)
    throws ExchangeGeneralException;

  /**
   * Same as searchEvents, with a trailing date added.
   */
  ArrayList searchEventsSince(Date start, Date end, HashSet senderEmails, HashSet recipEmails, String body, int startIndex, int numEmails, int ignoreRecipients, EmailSortOrder sortOrder, Date snapShot)
    throws ExchangeGeneralException;

  ArrayList getEventsInRangeSince(Date start, Date end, EmailSortOrder sortOrder, Date snapshot)
    throws ExchangeGeneralException;

  ArrayList getEventsSorted(Date start, Date end, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  /**
   * A single date with two paging ints and a sort order.
   */
  ArrayList getEventsSortedPaged(Date start, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  ArrayList getAllEventsSorted(EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  ArrayList getContactsSorted(int start, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  void deleteFolder(String setting)
    throws ExchangeGeneralException;

  void deleteAttachment(String message)
    throws ExchangeGeneralException;

  void deleteFolderById(String signature)
    throws ExchangeGeneralException;

  ArrayList getFolders(String folder)
    throws ExchangeGeneralException;

  void moveItem(String itemUri, String folderUri)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllTasks()
    throws ExchangeGeneralException;

  /**
   * Filter, two paging ints and a sort order; getEmailsFiltered uses the same form.
   */
  ArrayList getTasksFiltered(ExchangeSearchFilter filter, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  ArrayList getEventsFiltered(ExchangeSearchFilter searchFilter)
    throws ExchangeGeneralException;

  ExchangeEmailDTO getEmailByUid(String url)
    throws ExchangeGeneralException;

  ExchangeEmailDTO getEmail(String url)
    throws ExchangeGeneralException;

  void setAutoSave(boolean enableCache);

  ArrayList getSubfolderItems(String folder)
    throws ExchangeGeneralException;

  ArrayList getFolderEmails(String folderUrl)
    throws ExchangeGeneralException;

  ArrayList getEventsFrom(Date date)
    throws ExchangeGeneralException;

  ArrayList getEmailsFiltered(ExchangeSearchFilter filter, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  ArrayList getEventsPagedSorted(Date start, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  ExchangeTaskDTO getTask(String uid)
    throws ExchangeGeneralException;

  void setSearchFolder(String timezone);

  ExchangeContactDTO getContactByUid(String uid)
    throws ExchangeGeneralException;

  ExchangeContactDTO getContactByEmail(String email)
    throws ExchangeGeneralException;

  ExchangeEventDTO getEventByName(String name)
    throws ExchangeGeneralException;

  ExchangeTaskDTO getTaskByUid(String uid)
    throws ExchangeGeneralException;
}
