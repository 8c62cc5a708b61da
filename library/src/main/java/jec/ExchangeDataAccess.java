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
  public abstract void setDomain(String paramString);

  public abstract void setForcedSharingAddress(String paramString);

  public abstract void setUsername(String paramString);

  /**
   * Caps how many results a call returns.
   */
  public abstract void setMaxResults(int paramInt);

  public abstract void setFolder(String paramString);

  public abstract void setServerUrl(String paramString);

  /**
   * Must succeed before any data call. Besides the general exception it throws authentication,
   * connection and HTTP exceptions.
   */
  public abstract void connect()
    throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException;

  public abstract ArrayList getTasks()
    throws ExchangeGeneralException;

  public abstract void updateTask(ExchangeTaskDTO paramExchangeTaskDTO)
    throws ExchangeGeneralException;

  public abstract void createTask(ExchangeTaskDTO paramExchangeTaskDTO)
    throws ExchangeGeneralException;

  public abstract void createContact(ExchangeContactDTO paramExchangeContactDTO)
    throws ExchangeGeneralException;

  public abstract void setUseNTLMAuthentication(boolean paramBoolean);

  public abstract void createEvent(ExchangeEventDTO paramExchangeEventDTO)
    throws ExchangeGeneralException;

  /**
   * The int chooses the send mode used for the update.
   */
  public abstract void updateEventSendMode(ExchangeEventDTO paramExchangeEventDTO, int paramInt)
    throws ExchangeGeneralException;

  /**
   * Sets the mailbox the calls act on, which can differ from the login user.
   */
  public abstract void setMailbox(String paramString);

  public abstract void deleteItem(String paramString)
    throws ExchangeGeneralException;

  public abstract void sendEmail(ExchangeEmailDTO paramExchangeEmailDTO)
    throws ExchangeGeneralException;

  public abstract void saveContact(ExchangeContactDTO paramExchangeContactDTO)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllFolders()
    throws ExchangeGeneralException;

  public abstract void deleteEvent(String paramString)
    throws ExchangeGeneralException;

  public abstract void deleteTask(String paramString)
    throws ExchangeGeneralException;

  /**
   * The two HashSets are passed as filters and the int as a limit.
   */
  public abstract ArrayList getEventsInRange(Date paramDate, HashSet paramHashSet1, HashSet paramHashSet2, int paramInt)
    throws ExchangeGeneralException;

  public abstract void setTimeZone(String paramString);

  public abstract void setEmailAddress(String paramString);

  /**
   * The int caps the number of emails returned between the two dates.
   */
  public abstract ArrayList getEmailsByRange(Date paramDate1, Date paramDate2, int paramInt)
    throws ExchangeGeneralException;

  public abstract ExchangeEventDTO getEventById(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsBySearch(Date paramDate1, Date paramDate2, ExchangeSearchCriteria paramExchangeSearchCriteria)
    throws ExchangeGeneralException;

  public abstract void updateContact(ExchangeContactDTO paramExchangeContactDTO)
    throws ExchangeGeneralException;

  public abstract void deleteContact(ExchangeContactDTO paramExchangeContactDTO)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts()
    throws ExchangeGeneralException;

  public abstract void updateEvent(ExchangeEventDTO paramExchangeEventDTO)
    throws ExchangeGeneralException;

  public abstract void setMailboxSharingType(int paramInt);

  public abstract void setDebugMode(boolean paramBoolean);

  /**
   * The int argument goes with the attendee when availability is requested.
   */
  public abstract UserAvailabilityData getUserAvailabilityData(Date paramDate1, Date paramDate2, int paramInt, ExchangeEventAttendeeDTO paramExchangeEventAttendeeDTO)
    throws ExchangeGeneralException;

  public abstract void cancelEvent(ExchangeEventDTO paramExchangeEventDTO)
    throws ExchangeGeneralException;

  /**
   * Sets the timeout the connection uses.
   */
  public abstract void setTimeout(int paramInt);

  public abstract void saveEmail(ExchangeEmailDTO paramExchangeEmailDTO)
    throws ExchangeGeneralException;

  public abstract void deleteEmail(String paramString)
    throws ExchangeGeneralException;

  public abstract String getUserName();

  public abstract void updateEmail(ExchangeEmailDTO paramExchangeEmailDTO)
    throws ExchangeGeneralException;

  public abstract void deleteEmailById(String paramString)
    throws ExchangeGeneralException;

  public abstract int getMailboxSharingType();

  /**
   * Takes one of the k_iSentReceivedType_* constants (1, 2 or 3).
   */
  public abstract void setSentReceivedType(int paramInt);

  public abstract void setIncludeAttachments(boolean paramBoolean);

  public abstract void setMarkRead(boolean paramBoolean);

  public abstract boolean isConnected();

  public abstract boolean isUseNTLM();

  public abstract void setSsl(boolean paramBoolean);

  public abstract void setPassword(String paramString);

  public abstract String getDomain();

  public abstract String getFolderName();

  public abstract void setLogin(String paramString);

  public abstract ArrayList getAllContacts()
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsByFolder(String paramString)
    throws ExchangeGeneralException;

  public abstract void setFetchBodies(boolean paramBoolean);

  /**
   * The page limit and page size govern how large paged fetches are.
   */
  public abstract void setPageLimit(int paramInt);

  /**
   * Takes a raw list of items to process as a batch.
   */
  public abstract void processBatch(ArrayList paramArrayList);

  public abstract ExchangeEmailDTO getEmailById(String paramString)
    throws ExchangeGeneralException;

  public abstract boolean isSubscribed();

  public abstract void setTestMode(boolean paramBoolean);

  /**
   * The int flag alters how the event is created or the email sent.
   */
  public abstract void createEventWithFlag(ExchangeEventDTO paramExchangeEventDTO, int paramInt)
    throws ExchangeGeneralException;

  public abstract void sendEmailWithFlag(ExchangeEmailDTO paramExchangeEmailDTO, int paramInt)
    throws ExchangeGeneralException;

  public abstract void moveEmail(ExchangeEmailDTO paramExchangeEmailDTO)
    throws ExchangeGeneralException;

  public abstract void forwardEmail(ExchangeEmailDTO paramExchangeEmailDTO)
    throws ExchangeGeneralException;

  public abstract void replyToEmail(ExchangeEmailDTO paramExchangeEmailDTO)
    throws ExchangeGeneralException;

  public abstract ExchangeEventDTO getEventByUid(String paramString)
    throws ExchangeGeneralException;

  /**
   * Sets the page size for a single folder, named by the string.
   */
  public abstract void setFolderPageSize(String paramString, int paramInt)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsSince(Date paramDate)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsBetween(Date paramDate1, Date paramDate2)
    throws ExchangeGeneralException;

  public abstract AttachmentDTO[] getAttachments(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getSubFolders(String paramString)
    throws ExchangeGeneralException;

  /**
   * The two ints are paging values applied to the date range.
   */
  public abstract ArrayList getEventsPaged(Date paramDate1, Date paramDate2, int paramInt1, int paramInt2)
    throws ExchangeGeneralException;

  public abstract void setFolderFilter(String paramString, ExchangeFolderSearchCriteria paramExchangeFolderSearchCriteria)
    throws ExchangeGeneralException;

  public abstract ExchangeContactDTO getContact(String paramString, boolean paramBoolean)
    throws ExchangeGeneralException;

  /**
   * Combined search: a date range, two HashSet filters, a string term, three ints and a sort
   * order.
   */
  public abstract ArrayList searchEvents(Date paramDate1, Date paramDate2, HashSet paramHashSet1, HashSet paramHashSet2, String paramString, int paramInt1, int paramInt2, int paramInt3, EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  public abstract ExchangeTaskDTO getTaskById(String paramString)
    throws ExchangeGeneralException;

  /**
   * The third date has a different role from the two that bound the range.
   */
  public abstract ArrayList getEventsForPeriod(Date paramDate1, Date paramDate2, Date paramDate3)
    throws ExchangeGeneralException;

  public abstract ArrayList getTasksSince(Date paramDate)
    throws ExchangeGeneralException;

  public abstract ArrayList getContactsPaged(int paramInt1, int paramInt2)
    throws ExchangeGeneralException;

  /**
   * Same as searchEvents, with a trailing date added.
   */
  public abstract ArrayList searchEventsSince(Date paramDate1, Date paramDate2, HashSet paramHashSet1, HashSet paramHashSet2, String paramString, int paramInt1, int paramInt2, int paramInt3, EmailSortOrder paramEmailSortOrder, Date paramDate3)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsInRangeSince(Date paramDate1, Date paramDate2, EmailSortOrder paramEmailSortOrder, Date paramDate3)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsSorted(Date paramDate1, Date paramDate2, EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  /**
   * A single date with two paging ints and a sort order.
   */
  public abstract ArrayList getEventsSortedPaged(Date paramDate, int paramInt1, int paramInt2, EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllEventsSorted(EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  public abstract ArrayList getContactsSorted(int paramInt1, int paramInt2, EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  public abstract void deleteFolder(String paramString)
    throws ExchangeGeneralException;

  public abstract void deleteAttachment(String paramString)
    throws ExchangeGeneralException;

  public abstract void deleteFolderById(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getFolders(String paramString)
    throws ExchangeGeneralException;

  public abstract void moveItem(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllTasks()
    throws ExchangeGeneralException;

  /**
   * Filter, two paging ints and a sort order; getEmailsFiltered uses the same form.
   */
  public abstract ArrayList getTasksFiltered(ExchangeSearchFilter paramExchangeSearchFilter, int paramInt1, int paramInt2, EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsFiltered(ExchangeSearchFilter paramExchangeSearchFilter)
    throws ExchangeGeneralException;

  public abstract ExchangeEmailDTO getEmailByUid(String paramString)
    throws ExchangeGeneralException;

  public abstract ExchangeEmailDTO getEmail(String paramString)
    throws ExchangeGeneralException;

  public abstract void setAutoSave(boolean paramBoolean);

  public abstract ArrayList getSubfolderItems(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getFolderEmails(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsFrom(Date paramDate)
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsFiltered(ExchangeSearchFilter paramExchangeSearchFilter, int paramInt1, int paramInt2, EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  public abstract ArrayList getEventsPagedSorted(Date paramDate, int paramInt1, int paramInt2, EmailSortOrder paramEmailSortOrder)
    throws ExchangeGeneralException;

  public abstract ExchangeTaskDTO getTask(String paramString)
    throws ExchangeGeneralException;

  public abstract void setSearchFolder(String paramString);

  public abstract ExchangeContactDTO getContactByUid(String paramString)
    throws ExchangeGeneralException;

  public abstract ExchangeContactDTO getContactByEmail(String paramString)
    throws ExchangeGeneralException;

  public abstract ExchangeEventDTO getEventByName(String paramString)
    throws ExchangeGeneralException;

  public abstract ExchangeTaskDTO getTaskByUid(String paramString)
    throws ExchangeGeneralException;
}
