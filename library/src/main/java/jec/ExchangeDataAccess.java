/*
 * Declares a mailbox access layer built on Exchange* DTOs: setters fix server URL, credentials,
 * domain, folder, mailbox, time zone, paging and flags, connect opens the session, and the other
 * methods list, search, create, update, move and delete emails, events, contacts, tasks, folders
 * and attachments. connect alone also declares AuthenticationException, ConnectException and
 * HttpException; other data methods declare only ExchangeGeneralException. Getters, processBatch
 * and most setters declare none, but setFolderPageSize and setFolderFilter do. Lists come back as
 * raw ArrayList, and ids are plain Strings named uid, url or id by method.
 */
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

public abstract interface ExchangeDataAccess
{
  public abstract void setDomain(String paramString);

  public abstract void setForcedSharingAddress(String paramString);

  public abstract void setUsername(String paramString);

  /**
   * setMaxResults, setPageLimit and setTimeout take bare ints; units and bounds are left to
   * implementations.
   */
  public abstract void setMaxResults(int paramInt);

  public abstract void setFolder(String paramString);

  public abstract void setServerUrl(String paramString);

  /**
   * Callers must be ready for four exception types here; isConnected and isSubscribed are the
   * state queries declared alongside.
   */
  public abstract void connect()
    throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException;

  public abstract ArrayList getTasks()
    throws ExchangeGeneralException;

  /**
   * Task, contact and event writes return void, unlike EWSConnectorInterface, whose create and
   * update methods return String[].
   */
  public abstract void updateTask(ExchangeTaskDTO task)
    throws ExchangeGeneralException;

  public abstract void createTask(ExchangeTaskDTO task)
    throws ExchangeGeneralException;

  public abstract void createContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  public abstract void setUseNTLMAuthentication(boolean paramBoolean);

  public abstract void createEvent(ExchangeEventDTO event)
    throws ExchangeGeneralException;

  /**
   * updateEventSendMode, createEventWithFlag and sendEmailWithFlag take an int sendMode;
   * ExchangeConstants defines no values for it.
   */
  public abstract void updateEventSendMode(ExchangeEventDTO event, int sendMode)
    throws ExchangeGeneralException;

  public abstract void setMailbox(String paramString);

  /**
   * deleteItem, deleteEvent and deleteTask take one uid, with no change key or delete type, unlike
   * the EWS-side deletes.
   */
  public abstract void deleteItem(String uid)
    throws ExchangeGeneralException;

  public abstract void sendEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  public abstract void saveContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllFolders()
    throws ExchangeGeneralException;

  public abstract void deleteEvent(String uid)
    throws ExchangeGeneralException;

  public abstract void deleteTask(String uid)
    throws ExchangeGeneralException;

  /**
   * Takes a start date but no end, raw HashSets of sender and recipient emails, and a count limit.
   */
  public abstract ArrayList getEventsInRange(Date start, HashSet senderEmails, HashSet recipEmails, int numEmails)
    throws ExchangeGeneralException;

  public abstract void setTimeZone(String paramString);

  public abstract void setEmailAddress(String paramString);

  public abstract ArrayList getEmailsByRange(Date start, Date end, int count)
    throws ExchangeGeneralException;

  public abstract ExchangeEventDTO getEventById(String itemId)
    throws ExchangeGeneralException;

  /**
   * Takes ExchangeSearchCriteria, so an OrSearchCriteria fits too; null subject, sender or
   * recipient strings in those criteria have already become ".*".
   */
  public abstract ArrayList getEventsBySearch(Date start, Date end, ExchangeSearchCriteria filter)
    throws ExchangeGeneralException;

  public abstract void updateContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  /**
   * deleteContact takes a whole DTO, whereas deleteEmail and deleteEmailById take a String id.
   */
  public abstract void deleteContact(ExchangeContactDTO contact)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts()
    throws ExchangeGeneralException;

  public abstract void updateEvent(ExchangeEventDTO event)
    throws ExchangeGeneralException;

  public abstract void setMailboxSharingType(int paramInt);

  public abstract void setDebugMode(boolean paramBoolean);

  /**
   * Returns a typed UserAvailabilityData rather than the String that EWSConnectorInterface
   * returns.
   */
  public abstract UserAvailabilityData getUserAvailabilityData(Date startTime, Date endTime, int interval, ExchangeEventAttendeeDTO attendee)
    throws ExchangeGeneralException;

  public abstract void cancelEvent(ExchangeEventDTO event)
    throws ExchangeGeneralException;

  public abstract void setTimeout(int paramInt);

  public abstract void saveEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  public abstract void deleteEmail(String emailId)
    throws ExchangeGeneralException;

  /**
   * getUserName has two separate setters, setUsername and setLogin.
   */
  public abstract String getUserName();

  public abstract void updateEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  public abstract void deleteEmailById(String itemId)
    throws ExchangeGeneralException;

  public abstract int getMailboxSharingType();

  /**
   * Takes one of the k_iSentReceivedType_* constants (1, 2 or 3).
   */
  public abstract void setSentReceivedType(int paramInt);

  /**
   * setIncludeAttachments, setMarkRead, setFetchBodies, setAutoSave, setTestMode and setDebugMode
   * are the boolean switches.
   */
  public abstract void setIncludeAttachments(boolean paramBoolean);

  public abstract void setMarkRead(boolean paramBoolean);

  public abstract boolean isConnected();

  /**
   * Read side of setUseNTLMAuthentication.
   */
  public abstract boolean isUseNTLM();

  public abstract void setSsl(boolean paramBoolean);

  public abstract void setPassword(String paramString);

  public abstract String getDomain();

  public abstract String getFolderName();

  public abstract void setLogin(String paramString);

  public abstract ArrayList getAllContacts()
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsByFolder(String folder)
    throws ExchangeGeneralException;

  public abstract void setFetchBodies(boolean paramBoolean);

  public abstract void setPageLimit(int paramInt);

  public abstract void processBatch(ArrayList paramArrayList);

  /**
   * getEmailById, getEmailByUid and getEmail each take a parameter named url.
   */
  public abstract ExchangeEmailDTO getEmailById(String url)
    throws ExchangeGeneralException;

  public abstract boolean isSubscribed();

  public abstract void setTestMode(boolean paramBoolean);

  public abstract void createEventWithFlag(ExchangeEventDTO event, int sendMode)
    throws ExchangeGeneralException;

  public abstract void sendEmailWithFlag(ExchangeEmailDTO email, int sendMode)
    throws ExchangeGeneralException;

  public abstract void moveEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  public abstract void forwardEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  public abstract void replyToEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException;

  public abstract ExchangeEventDTO getEventByUid(String uid)
    throws ExchangeGeneralException;

  /**
   * folderType is an int, like the FOLDER_TYPE_MAIL, FOLDER_TYPE_CALENDAR and FOLDER_TYPE_TASK
   * constants (0, 1, 2).
   */
  public abstract void setFolderPageSize(String folderUrl, int folderType)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsSince(Date start)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsBetween(Date start, Date end)
    throws ExchangeGeneralException;

  /**
   * Returns an array rather than an ArrayList.
   */
  public abstract AttachmentDTO[] getAttachments(String emailUrl)
    throws ExchangeGeneralException;

  public abstract ArrayList getSubFolders(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsPaged(Date start, Date end, int startIndex, int numEmails)
    throws ExchangeGeneralException;

  public abstract void setFolderFilter(String folder, ExchangeFolderSearchCriteria criteria)
    throws ExchangeGeneralException;

  /**
   * inPublic selects between the user's own and public contacts.
   */
  public abstract ExchangeContactDTO getContact(String contactId, boolean inPublic)
    throws ExchangeGeneralException;

  /**
   * ignoreRecipients is an int, not a boolean; searchEventsSince takes the same parameters plus a
   * trailing snapShot Date.
   */
  public abstract ArrayList searchEvents(Date start, Date end, HashSet senderEmails, HashSet recipEmails, String body, int startIndex, int numEmails, int ignoreRecipients, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  public abstract ExchangeTaskDTO getTaskById(String taskId)
    throws ExchangeGeneralException;

  /**
   * getEventsForPeriod, getEventsInRangeSince and searchEventsSince each add a snapshot Date to
   * their range.
   */
  public abstract ArrayList getEventsForPeriod(Date start, Date end, Date snapshot)
    throws ExchangeGeneralException;

  public abstract ArrayList getTasksSince(Date start)
    throws ExchangeGeneralException;

  public abstract ArrayList getContactsPaged(int start, int count)
    throws ExchangeGeneralException;

  public abstract ArrayList searchEventsSince(Date start, Date end, HashSet senderEmails, HashSet recipEmails, String body, int startIndex, int numEmails, int ignoreRecipients, EmailSortOrder sortOrder, Date snapShot)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsInRangeSince(Date start, Date end, EmailSortOrder sortOrder, Date snapshot)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsSorted(Date start, Date end, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  /**
   * getEventsSortedPaged and getEventsPagedSorted have identical signatures, so implementers must
   * supply both.
   */
  public abstract ArrayList getEventsSortedPaged(Date start, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllEventsSorted(EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  /**
   * Unlike getContactsPaged, this paged contact list also takes an EmailSortOrder.
   */
  public abstract ArrayList getContactsSorted(int start, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  /**
   * deleteFolder and deleteFolderById each take a single String.
   */
  public abstract void deleteFolder(String paramString)
    throws ExchangeGeneralException;

  public abstract void deleteAttachment(String paramString)
    throws ExchangeGeneralException;

  public abstract void deleteFolderById(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getFolders(String folder)
    throws ExchangeGeneralException;

  public abstract void moveItem(String itemUri, String folderUri)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllTasks()
    throws ExchangeGeneralException;

  /**
   * getTasksFiltered and getEmailsFiltered share filter, startIndex, count and sort order;
   * getEventsFiltered takes only the filter.
   */
  public abstract ArrayList getTasksFiltered(ExchangeSearchFilter filter, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsFiltered(ExchangeSearchFilter searchFilter)
    throws ExchangeGeneralException;

  public abstract ExchangeEmailDTO getEmailByUid(String url)
    throws ExchangeGeneralException;

  public abstract ExchangeEmailDTO getEmail(String url)
    throws ExchangeGeneralException;

  public abstract void setAutoSave(boolean paramBoolean);

  public abstract ArrayList getSubfolderItems(String folder)
    throws ExchangeGeneralException;

  public abstract ArrayList getFolderEmails(String folderUrl)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsFrom(Date date)
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsFiltered(ExchangeSearchFilter filter, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsPagedSorted(Date start, int startIndex, int count, EmailSortOrder sortOrder)
    throws ExchangeGeneralException;

  public abstract ExchangeTaskDTO getTask(String uid)
    throws ExchangeGeneralException;

  public abstract void setSearchFolder(String paramString);

  /**
   * Single-result lookups by uid, email or name; what comes back when nothing matches is up to
   * implementations.
   */
  public abstract ExchangeContactDTO getContactByUid(String uid)
    throws ExchangeGeneralException;

  public abstract ExchangeContactDTO getContactByEmail(String email)
    throws ExchangeGeneralException;

  public abstract ExchangeEventDTO getEventByName(String name)
    throws ExchangeGeneralException;

  public abstract ExchangeTaskDTO getTaskByUid(String uid)
    throws ExchangeGeneralException;
}
