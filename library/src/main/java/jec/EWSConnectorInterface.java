/*
 * Declares what a connector offers on an Exchange mailbox through EWS: setters for domain,
 * authentication, folder and mailbox sharing, then reads, creates, updates and deletes of events,
 * contacts, emails, tasks and folders, plus meeting responses, availability lookups, custom
 * properties and pull notifications. Every data operation declares ExchangeGeneralException, while
 * the five setters declare none. List results are raw ArrayList, so element types are fixed by
 * implementations, not by this contract.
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

public abstract interface EWSConnectorInterface
{
  public abstract void setDomain(String domain);

  public abstract void setUseNTLMAuthentication(boolean value);

  public abstract void setFolder(String folder);

  /**
   * getAllEvents takes no range; the getEvents overloads narrow the result by search expression,
   * by start and end dates, or by expression plus an EWSSorter.
   */
  public abstract ArrayList getAllEvents()
    throws ExchangeGeneralException;

  public abstract ArrayList getEvents(EWSSearchExpression searchExp)
    throws ExchangeGeneralException;

  public abstract ArrayList getEvents(Date start, Date end)
    throws ExchangeGeneralException;

  /**
   * Fetches one event by id; a further overload also takes a changekey, as do getFullEmail and
   * getFullTask.
   */
  public abstract EWSEventDTO getEventFull(String id)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts()
    throws ExchangeGeneralException;

  /**
   * Public contacts have their own method, separate from getContacts and its search and sorted
   * overloads.
   */
  public abstract ArrayList getPublicContacts()
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsShallow()
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsShallow(EWSSearchExpression searchExp)
    throws ExchangeGeneralException;

  /**
   * Create and update methods return String[] rather than a DTO; createEvent also has an overload
   * with a sendMeetingInvitations flag.
   */
  public abstract String[] createEvent(EWSEventDTO eventInfoObj)
    throws ExchangeGeneralException;

  public abstract String[] updateEvent(EWSEventDTO eventInfoObj)
    throws ExchangeGeneralException;

  /**
   * deleteType and, on deleteEvent and deleteTask, sendToOption are plain Strings;
   * ExchangeConstants holds DELETE_TYPE_* and SEND_MEETING_CANCELLATIONS_* string values named
   * after them.
   */
  public abstract void deleteItem(String item, String changekey)
    throws ExchangeGeneralException;

  public abstract void deleteItem(String item, String changekey, String deleteType)
    throws ExchangeGeneralException;

  /**
   * deleteEvent and deleteTask share the same four-String signature.
   */
  public abstract void deleteEvent(String item, String changekey, String deleteType, String sendToOption)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllFolders()
    throws ExchangeGeneralException;

  /**
   * Sub-folders can be looked up by parent name or by parent id; both take the same recurse flag.
   */
  public abstract ArrayList getAllSubFoldersByParentFolderName(String parentFolderName, boolean recurse)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllSubFoldersByParentFolderId(String parentFolderId, boolean recurse)
    throws ExchangeGeneralException;

  public abstract EWSEmailDTO getFullEmail(String id)
    throws ExchangeGeneralException;

  public abstract AttachmentDTO getFullAttachment(String attachmentId)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts(EWSSearchExpression searchExp)
    throws ExchangeGeneralException;

  /**
   * Changing the read flag needs the item's changekey as well as its id.
   */
  public abstract void updateEmailReadFlag(String id, String changekey, boolean isRead)
    throws ExchangeGeneralException;

  /**
   * setMailboxSharingType takes an int; ExchangeConstants gives MAILBOX_SHARING_TYPE_IMPERSONATION
   * as 1 and MAILBOX_SHARING_TYPE_ACCESS_RIGHTS as 2.
   */
  public abstract void setForcedSharingAddress(String sharingAddress);

  public abstract void setMailboxSharingType(int mailboxSharingType);

  /**
   * Availability comes back as a String here, whereas ExchangeDataAccess returns a
   * UserAvailabilityData object for the same four parameters.
   */
  public abstract String getUserAvailabilityData(Date start, Date end, int interval, ExchangeEventAttendeeDTO user)
    throws ExchangeGeneralException;

  public abstract void sendEmail(EWSEmailDTO email)
    throws ExchangeGeneralException;

  /**
   * This overload adds a target folder id to the send.
   */
  public abstract void sendEmail(EWSEmailDTO email, String targetFolderId)
    throws ExchangeGeneralException;

  /**
   * The update overload takes an EWSUpdateEventConfiguration alongside the event.
   */
  public abstract String[] updateEvent(EWSEventDTO eventInfoObj, EWSUpdateEventConfiguration updateConfig)
    throws ExchangeGeneralException;

  public abstract String[] createContact(EWSContactDTO contact)
    throws ExchangeGeneralException;

  public abstract EWSContactDTO getFullContact(String contactId)
    throws ExchangeGeneralException;

  public abstract String[] createTask(EWSTaskDTO task)
    throws ExchangeGeneralException;

  /**
   * getRecurrentEvents exists with and without a query string, both bounded by start and end
   * dates.
   */
  public abstract ArrayList getRecurrentEvents(Date forEventsStart, Date forEventsEnd, String query)
    throws ExchangeGeneralException;

  public abstract ArrayList getRecurrentEvents(Date forEventsStart, Date forEventsEnd)
    throws ExchangeGeneralException;

  public abstract String[] createEvent(EWSEventDTO eventInfoObj, boolean sendMeetingInvitations)
    throws ExchangeGeneralException;

  public abstract String[] updateContact(EWSContactDTO contact)
    throws ExchangeGeneralException;

  public abstract void deleteTask(String item, String changekey, String deleteType, String sendToOption)
    throws ExchangeGeneralException;

  public abstract String[] updateTask(EWSTaskDTO newTask)
    throws ExchangeGeneralException;

  public abstract ArrayList getTasks()
    throws ExchangeGeneralException;

  public abstract ArrayList getTasks(EWSSearchExpression searchExp)
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsShallow(EWSSearchExpression searchExp, EWSSorter order)
    throws ExchangeGeneralException;

  public abstract EWSTaskDTO getFullTask(String taskId)
    throws ExchangeGeneralException;

  /**
   * Takes a script path, host, port and a trustAllCerts flag, and returns the result as a String.
   */
  public abstract String runRemotePowerShellScript(String path, String host, int port, boolean trustAllCerts)
    throws ExchangeGeneralException;

  /**
   * Custom properties are read by item id, name and type as Strings; updateCustomProperty writes
   * them with a changekey, a single val and a multiVal, returning String[].
   */
  public abstract String getCustomProperty(String exchId, String propertyName, String propertyType)
    throws ExchangeGeneralException;

  public abstract ArrayList getEvents(EWSSearchExpression searchExp, EWSSorter order)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts(EWSSearchExpression searchExp, EWSSorter order)
    throws ExchangeGeneralException;

  public abstract ArrayList getTasks(EWSSearchExpression searchExp, EWSSorter sorter)
    throws ExchangeGeneralException;

  public abstract void meetingReqAccept(String id, String changekey)
    throws ExchangeGeneralException;

  public abstract void meetingReqDecline(String id, String changekey)
    throws ExchangeGeneralException;

  public abstract void meetingReqTentativelyAccept(String id, String changekey)
    throws ExchangeGeneralException;

  /**
   * Pull-notification cycle: pullSubscriptionRequest takes an event type and a timeout and returns
   * a subscription DTO, which getNotificationEvents and unSubscriptionRequest both take.
   */
  public abstract EWSNotificationsSubscriptionDTO pullSubscriptionRequest(String eventType, int timeout)
    throws ExchangeGeneralException;

  public abstract void unSubscriptionRequest(EWSNotificationsSubscriptionDTO subscription)
    throws ExchangeGeneralException;

  public abstract ArrayList getNotificationEvents(EWSNotificationsSubscriptionDTO subscription)
    throws ExchangeGeneralException;

  /**
   * Builds an email DTO from XML text instead of fetching it by id.
   */
  public abstract EWSEmailDTO parseFullEmailRFC822MsgFromXMLString(String xmlString)
    throws ExchangeGeneralException;

  public abstract EWSEventDTO getEventFull(String id, String changekey)
    throws ExchangeGeneralException;

  public abstract EWSEmailDTO getFullEmail(String id, String changekey)
    throws ExchangeGeneralException;

  public abstract EWSTaskDTO getFullTask(String taskId, String changekey)
    throws ExchangeGeneralException;

  public abstract String[] updateCustomProperty(String id, String changekey, String propertyName, String val, String multiVal, String type)
    throws ExchangeGeneralException;
}
