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

/**
 * Contract for the EWS connector. Every data call may throw ExchangeGeneralException, and list
 * results come back as raw ArrayLists, so callers must cast the elements.
 */
public abstract interface EWSConnectorInterface
{
  /**
   * Domain, NTLM, folder and sharing settings are plain setters, so they must be called before the
   * data calls that rely on them.
   */
  public abstract void setDomain(String paramString);

  public abstract void setUseNTLMAuthentication(boolean paramBoolean);

  public abstract void setFolder(String paramString);

  /**
   * Returns every event in the current folder. The element type is not fixed by this signature.
   */
  public abstract ArrayList getAllEvents()
    throws ExchangeGeneralException;

  public abstract ArrayList getEvents(EWSSearchExpression paramEWSSearchExpression)
    throws ExchangeGeneralException;

  /**
   * The two dates bound the search window; which of them is the start and which the end is left to
   * the implementation.
   */
  public abstract ArrayList getEvents(Date paramDate1, Date paramDate2)
    throws ExchangeGeneralException;

  public abstract EWSEventDTO getEventFull(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts()
    throws ExchangeGeneralException;

  public abstract ArrayList getPublicContacts()
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsShallow()
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsShallow(EWSSearchExpression paramEWSSearchExpression)
    throws ExchangeGeneralException;

  /**
   * Create and update calls return a String array rather than a single id, so callers should read
   * its length before indexing into it.
   */
  public abstract String[] createEvent(EWSEventDTO paramEWSEventDTO)
    throws ExchangeGeneralException;

  public abstract String[] updateEvent(EWSEventDTO paramEWSEventDTO)
    throws ExchangeGeneralException;

  /**
   * Two-argument and three-argument deletes exist side by side; the extra string is passed through
   * to the implementation unchanged.
   */
  public abstract void deleteItem(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  public abstract void deleteItem(String paramString1, String paramString2, String paramString3)
    throws ExchangeGeneralException;

  /**
   * Events and tasks take four string arguments to delete, while other items take two or three.
   */
  public abstract void deleteEvent(String paramString1, String paramString2, String paramString3, String paramString4)
    throws ExchangeGeneralException;

  public abstract ArrayList getAllFolders()
    throws ExchangeGeneralException;

  /**
   * The boolean argument selects a variant of the subfolder lookup, which here is done by folder
   * name.
   */
  public abstract ArrayList getAllSubFoldersByParentFolderName(String paramString, boolean paramBoolean)
    throws ExchangeGeneralException;

  /**
   * This is the same lookup keyed by folder id instead of name.
   */
  public abstract ArrayList getAllSubFoldersByParentFolderId(String paramString, boolean paramBoolean)
    throws ExchangeGeneralException;

  public abstract EWSEmailDTO getFullEmail(String paramString)
    throws ExchangeGeneralException;

  public abstract AttachmentDTO getFullAttachment(String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts(EWSSearchExpression paramEWSSearchExpression)
    throws ExchangeGeneralException;

  public abstract void updateEmailReadFlag(String paramString1, String paramString2, boolean paramBoolean)
    throws ExchangeGeneralException;

  public abstract void setForcedSharingAddress(String paramString);

  /**
   * The int is expected to be one of the MAILBOX_SHARING_TYPE_* values in ExchangeConstants.
   */
  public abstract void setMailboxSharingType(int paramInt);

  /**
   * Availability data comes back as a String here, unlike ExchangeDataAccess, which returns a
   * UserAvailabilityData object.
   */
  public abstract String getUserAvailabilityData(Date paramDate1, Date paramDate2, int paramInt, ExchangeEventAttendeeDTO paramExchangeEventAttendeeDTO)
    throws ExchangeGeneralException;

  public abstract void sendEmail(EWSEmailDTO paramEWSEmailDTO)
    throws ExchangeGeneralException;

  /**
   * The second argument to sendEmail is an extra string that is passed through with the email.
   */
  public abstract void sendEmail(EWSEmailDTO paramEWSEmailDTO, String paramString)
    throws ExchangeGeneralException;

  public abstract String[] updateEvent(EWSEventDTO paramEWSEventDTO, EWSUpdateEventConfiguration paramEWSUpdateEventConfiguration)
    throws ExchangeGeneralException;

  public abstract String[] createContact(EWSContactDTO paramEWSContactDTO)
    throws ExchangeGeneralException;

  public abstract EWSContactDTO getFullContact(String paramString)
    throws ExchangeGeneralException;

  public abstract String[] createTask(EWSTaskDTO paramEWSTaskDTO)
    throws ExchangeGeneralException;

  public abstract ArrayList getRecurrentEvents(Date paramDate1, Date paramDate2, String paramString)
    throws ExchangeGeneralException;

  public abstract ArrayList getRecurrentEvents(Date paramDate1, Date paramDate2)
    throws ExchangeGeneralException;

  /**
   * The boolean argument picks a variant of createEvent that the single-argument overload does not
   * offer.
   */
  public abstract String[] createEvent(EWSEventDTO paramEWSEventDTO, boolean paramBoolean)
    throws ExchangeGeneralException;

  public abstract String[] updateContact(EWSContactDTO paramEWSContactDTO)
    throws ExchangeGeneralException;

  public abstract void deleteTask(String paramString1, String paramString2, String paramString3, String paramString4)
    throws ExchangeGeneralException;

  public abstract String[] updateTask(EWSTaskDTO paramEWSTaskDTO)
    throws ExchangeGeneralException;

  public abstract ArrayList getTasks()
    throws ExchangeGeneralException;

  public abstract ArrayList getTasks(EWSSearchExpression paramEWSSearchExpression)
    throws ExchangeGeneralException;

  public abstract ArrayList getEmailsShallow(EWSSearchExpression paramEWSSearchExpression, EWSSorter paramEWSSorter)
    throws ExchangeGeneralException;

  public abstract EWSTaskDTO getFullTask(String paramString)
    throws ExchangeGeneralException;

  /**
   * The script runner takes two strings, an int and a boolean, and returns its output as a String.
   */
  public abstract String runRemotePowerShellScript(String paramString1, String paramString2, int paramInt, boolean paramBoolean)
    throws ExchangeGeneralException;

  public abstract String getCustomProperty(String paramString1, String paramString2, String paramString3)
    throws ExchangeGeneralException;

  public abstract ArrayList getEvents(EWSSearchExpression paramEWSSearchExpression, EWSSorter paramEWSSorter)
    throws ExchangeGeneralException;

  public abstract ArrayList getContacts(EWSSearchExpression paramEWSSearchExpression, EWSSorter paramEWSSorter)
    throws ExchangeGeneralException;

  public abstract ArrayList getTasks(EWSSearchExpression paramEWSSearchExpression, EWSSorter paramEWSSorter)
    throws ExchangeGeneralException;

  public abstract void meetingReqAccept(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  public abstract void meetingReqDecline(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  public abstract void meetingReqTentativelyAccept(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  /**
   * Sets up a pull subscription. The DTO it returns is the handle that getNotificationEvents and
   * unSubscriptionRequest both take.
   */
  public abstract EWSNotificationsSubscriptionDTO pullSubscriptionRequest(String paramString, int paramInt)
    throws ExchangeGeneralException;

  public abstract void unSubscriptionRequest(EWSNotificationsSubscriptionDTO paramEWSNotificationsSubscriptionDTO)
    throws ExchangeGeneralException;

  public abstract ArrayList getNotificationEvents(EWSNotificationsSubscriptionDTO paramEWSNotificationsSubscriptionDTO)
    throws ExchangeGeneralException;

  /**
   * Parses an email from an XML string instead of fetching it from the server.
   */
  public abstract EWSEmailDTO parseFullEmailRFC822MsgFromXMLString(String paramString)
    throws ExchangeGeneralException;

  /**
   * The two-string overloads of getEventFull, getFullEmail and getFullTask take a second
   * identifier alongside the item id.
   */
  public abstract EWSEventDTO getEventFull(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  public abstract EWSEmailDTO getFullEmail(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  public abstract EWSTaskDTO getFullTask(String paramString1, String paramString2)
    throws ExchangeGeneralException;

  /**
   * Takes six string arguments and returns a String array, like the other update calls.
   */
  public abstract String[] updateCustomProperty(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6)
    throws ExchangeGeneralException;
}
