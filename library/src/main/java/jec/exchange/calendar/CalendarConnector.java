package jec.exchange.calendar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import jec.ExchangeGeneralException;
import jec.ExchangeSearchCriteria;
import jec.dto.AttachmentDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeFolderSearchCriteria;
import jec.dto.UserAvailabilityData;
import jec.framework.exchange.webdav.PropPatchMethod;
import jec.framework.support.ExchangeHelper;
import jec.framework.support.ExchangeItemConnector;
import jec.framework.support.ExchangeRequestHelper;
import jec.framework.support.ExchangeSession;
import jec.framework.support.XmlUtils;
import jec.httpclient.methods.GetMethod;
import jec.httpclient.methods.PostMethod;
import jec.httpclient.util.URIUtil;
import jec.utils.AppLogger;
import jec.utils.TextUtils;

import org.w3c.dom.Element;

/**
 * The WebDAV calendar of a mailbox: its appointments (read by SEARCH and PROPFIND, written by
 * PROPPATCH), meeting requests sent through the drafts folder or over SMTP, the web client's
 * answers to them and its free/busy, and mail sent through the drafts folder or over SMTP.
 */
public class CalendarConnector extends ExchangeItemConnector {
	private static final String CALENDAR = "urn:schemas:calendar:";
	private static final String MAIL = "urn:schemas:httpmail:";
	private static final String HEADER = "urn:schemas:mailheader:";

	/**
	 * What an event is read from.
	 */
	private static final String[] PROPERTIES = { "DAV:getlastmodified", MAIL + "subject", MAIL + "textdescription",
			MAIL + "importance", CALENDAR + "uid", CALENDAR + "dtstart", CALENDAR + "dtend", CALENDAR + "alldayevent",
			CALENDAR + "location", CALENDAR + "busystatus", CALENDAR + "organizer", CALENDAR + "reminderoffset",
			CALENDAR + "rrule", CALENDAR + "instancetype", HEADER + "to", HEADER + "cc", HEADER + "sensitivity" };

	private static final String[] BUSY_STATUS = { ExchangeEventDTO._calendarBusyStatus_BUSY,
			ExchangeEventDTO._calendarBusyStatus_FREE, ExchangeEventDTO._calendarBusyStatus_TENTATIVE,
			ExchangeEventDTO._calendarBusyStatus_OUT_OF_OFFICE };

	protected String inboxFolder;
	protected String draftsFolder = "Drafts";
	protected String timeZone;
	protected String impersonation;
	/**
	 * ExchangeConnector's version setting, kept as handed over.
	 */
	protected int exchangeVersion;

	public CalendarConnector(String url, String prefix, String mailbox, String calendarFolder,
			String inboxFolder, String deletedItemsFolder, String user, String password,
			String timeZone, boolean useSSL, int exchangeVersion) {
		super(url, prefix, mailbox, calendarFolder, deletedItemsFolder, user, password, useSSL);
		this.inboxFolder = inboxFolder;
		this.timeZone = timeZone;
		this.exchangeVersion = exchangeVersion;
	}

	/**
	 * The folder where mail and meeting requests are made before they are sent.
	 */
	public void setDraftsFolder(String draftsFolder) {
		this.draftsFolder = draftsFolder;
	}

	public void setImpersonation(String impersonation) {
		this.impersonation = impersonation;
	}

	/**
	 * Seconds the move of deleteEvent waits for the server's reply.
	 */
	public void setMoveTimeoutSeconds(int moveTimeoutSeconds) {
		this.moveTimeoutSeconds = moveTimeoutSeconds;
	}

	/**
	 * Milliseconds between the reads of the server's reply to the move of deleteEvent.
	 */
	public void setMovePollInterval(int movePollInterval) {
		this.movePollInterval = movePollInterval;
	}

	/**
	 * The appointments that start at or after start and end at or before end (a null date: no
	 * bound), last modified after modifiedSince (null: any time), in the sort's order (null: by
	 * start), at most count of them when count is above 0.
	 */
	public ArrayList findEvents(Date start, Date end, int count, EmailSortOrder sort,
			Date modifiedSince) throws ExchangeGeneralException {
		// Each clause starts with AND so it can follow the WHERE built by events. The ORDER BY
		// must come last, after every condition.
		String condition = (start != null ? " AND \"" + CALENDAR + "dtstart\" &gt;= " + dateTime(start) : "")
				+ (end != null ? " AND \"" + CALENDAR + "dtend\" &lt;= " + dateTime(end) : "")
				+ (modifiedSince != null ? " AND \"DAV:getlastmodified\" &gt; " + dateTime(modifiedSince) : "")
				+ (sort != null ? " " + sort.buildOrderBy() : " ORDER BY \"" + CALENDAR + "dtstart\"");
		return events(folderUrl(), condition, count);
	}

	/**
	 * The appointments of the window (as findEvents) whose subject, organizer and attendees (To)
	 * match the criteria's patterns, joined by its operator (AND, OR); from its start index on, at
	 * most its max count of them (-1: no limit).
	 */
	public ArrayList findEventsBySearch(Date start, Date end, ExchangeSearchCriteria criteria)
			throws ExchangeGeneralException {
		// Every appointment of the window is fetched, since the patterns are applied here and not
		// by the server.
		ArrayList events = findEvents(start, end, 0, null, null);
		ArrayList found = new ArrayList();
		for (int i = 0; i < events.size(); i++) {
			ExchangeEventDTO event = (ExchangeEventDTO) events.get(i);
			// String.matches needs the whole value to match, so a pattern meant to find a part
			// must be wrapped, as ".*x.*". A null value is tested as "", which ".*" still matches.
			boolean subject = matches(event.getSubject(), criteria.getSubjectSearchStr());
			boolean sender = matches(event.getOrganizer(), criteria.getSenderSearchStr());
			boolean recipient = matches(event.getToEmailAsStr(), criteria.getRecipientSearchStr());
			// Any operator other than "OR", null included, joins the three tests with AND.
			if ("OR".equals(criteria.getOperator()) ? subject || sender || recipient : subject && sender && recipient) {
				found.add(event);
			}
		}
		// Worked example: start index 5 and max count 10 over 8 matches give from 5 and to min(8,
		// 15) = 8, so 3 events. A negative start index counts as 0, and one past the end gives an
		// empty list.
		int from = Math.min(Math.max(criteria.getStartIndex(), 0), found.size());
		// A max count of 0 gives an empty list; only a negative one lifts the limit.
		int to = criteria.getMaxCount() < 0 ? found.size() : Math.min(found.size(), from + criteria.getMaxCount());
		return new ArrayList(found.subList(from, to));
	}

	/**
	 * Stores the event as the calendar's appointment of its uniqueIdForUrl, made when new.
	 */
	public void saveEvent(ExchangeEventDTO event) throws ExchangeGeneralException {
		store(patch(itemUrl(folderUrl(), event.getUniqueIdForUrl()), event, "urn:content-classes:appointment", "IPM.Appointment"));
	}

	/**
	 * Sends the event to its attendees as a meeting request, made in the drafts folder under the
	 * event's uniqueIdForUrl and submitted.
	 */
	public void sendMeetingRequest(ExchangeEventDTO event) throws ExchangeGeneralException {
		String draftsUrl = url + prefix + "/" + mailbox + "/" + TextUtils.encodeFolderName(draftsFolder);
		String itemUrl = itemUrl(draftsUrl, event.getUniqueIdForUrl());
		store(patch(itemUrl, event, "urn:content-classes:calendarmessage", "IPM.Schedule.Meeting.Request"));
		// The draft must be stored before it is submitted, because sendEmail works on the id of
		// the stored item.
		mailClient(draftsFolder).sendEmail(ExchangeHelper.getUniqueId(itemUrl));
	}

	/**
	 * Sends the event over SMTP to the exchange host as an iCalendar meeting request naming its
	 * attendees, with a reminder that many minutes before the start, its times in the time zone
	 * (null: UTC) and the note (null: the event's description).
	 */
	public void sendMeetingRequest(String exchangeHost, int reminderMinutes, String password,
			ExchangeEventDTO event, String timeZone, String note, boolean sendUpdates)
			throws ExchangeGeneralException {
		try {
			MimeMessage message = message(exchangeHost, event.getOrganizer(), event.getSubject(),
					event.getToEmailAsStr(), event.getCcEmailAsStr());
			// The ByteArrayDataSource made from a String can throw IOException, which is why that
			// exception is caught.
			message.setDataHandler(new DataHandler(new ByteArrayDataSource(iCalendar(event, reminderMinutes, timeZone, note),
					"text/calendar; method=REQUEST; charset=utf-8")));
			send(message, password);
		} catch (IOException e) {
			throw new ExchangeGeneralException("meeting request over SMTP to " + exchangeHost + " failed: " + e.getMessage(), e);
		} catch (MessagingException e) {
			throw new ExchangeGeneralException("meeting request over SMTP to " + exchangeHost + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the mail over SMTP to the exchange host, its attachments as parts of the message.
	 */
	public void sendMail(ExchangeEmailDTO email, String exchangeHost, boolean sendUpdates,
			int reminderMinutes) throws ExchangeGeneralException {
		try {
			MimeMessage message = message(exchangeHost, email.getFrom(), email.getSubject(), email.getTo(), email.getCc());
			message.setRecipients(Message.RecipientType.BCC, addresses(email.getBcc()));
			List attachments = email.getAttachmentsAsAttachmentDTOArrayList();
			// With no attachments, the text goes straight on the message. Otherwise it goes into a
			// part that becomes the first part of a multipart.
			MimePart body = attachments == null || attachments.isEmpty() ? message : new MimeBodyPart();
			// HTML is used only when there is no plain body. When both are null, an empty plain
			// text is sent.
			if (email.getBody() == null && email.getHtmlBody() != null) {
				body.setText(email.getHtmlBody(), "utf-8", "html");
			} else {
				body.setText(TextUtils.nullToEmpty(email.getBody()), "utf-8");
			}
			if (body != message) {
				MimeMultipart parts = new MimeMultipart();
				parts.addBodyPart((MimeBodyPart) body);
				// Attachments is neither null nor empty here, because body differs from message
				// only then.
				for (int i = 0; i < attachments.size(); i++) {
					AttachmentDTO attachment = (AttachmentDTO) attachments.get(i);
					MimeBodyPart part = new MimeBodyPart();
					// In-memory content is used first; the file at the attachment's path is used
					// only without it.
					part.setDataHandler(new DataHandler(attachment.getInputStreamContent() != null ? new ByteArrayDataSource(
							attachment.getInputStreamContent(), "application/octet-stream") : new FileDataSource(attachment.getPath())));
					part.setFileName(attachment.getName());
					parts.addBodyPart(part);
				}
				message.setContent(parts);
			}
			send(message, password);
		} catch (IOException e) {
			throw new ExchangeGeneralException("mail over SMTP to " + exchangeHost + " failed: " + e.getMessage(), e);
		} catch (MessagingException e) {
			throw new ExchangeGeneralException("mail over SMTP to " + exchangeHost + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the mail as it is made in the drafts folder.
	 */
	public void sendEmailDirect(ExchangeEmailDTO email) throws ExchangeGeneralException {
		mailClient(draftsFolder).saveEmail(email);
	}

	/**
	 * The web client's answer (accept, tentative, decline, removefromcalendar) to the meeting of
	 * the mail (a meeting request, or the appointment itself).
	 */
	public void respond(ExchangeEmailDTO email, String command) throws ExchangeGeneralException {
		ExchangeSession session = openSession();
		try {
			PostMethod post = new PostMethod(ExchangeHelper.unescapeUrl(email.getUrl()));
			post.setRequestHeader("Content-type", "application/x-www-form-urlencoded");
			post.setRequestBody("Cmd=" + command);
			ExchangeHelper.checkStatusCode(session.getHttpClient().executeMethod(post), email.getUrl());
		} catch (IOException e) {
			throw new ExchangeGeneralException("answer " + command + " to " + email.getUrl() + " failed: " + e.getMessage(), e);
		} finally {
			// The session is closed even when the request fails.
			session.close();
		}
	}

	/**
	 * Deletes the appointment of that id: moved to the deleted items folder, or deleted for good.
	 */
	public void deleteEvent(String id) throws ExchangeGeneralException {
		delete(id);
	}

	public ExchangeEventDTO getEventById(String id) throws ExchangeGeneralException {
		return event(read(itemUrl(folderUrl(), id), PROPERTIES));
	}

	/**
	 * The appointment with that calendar uid (the event's id), or null.
	 */
	public ExchangeEventDTO getEventByUid(String uid) throws ExchangeGeneralException {
		return first(events(folderUrl(), " AND \"" + CALENDAR + "uid\" = " + literal(uid), 0));
	}

	/**
	 * The appointment with that subject, or null.
	 */
	public ExchangeEventDTO getEventByName(String subject) throws ExchangeGeneralException {
		return first(events(folderUrl(), " AND \"" + MAIL + "subject\" = " + literal(subject), 0));
	}

	/**
	 * The appointments of the folder at that URL.
	 */
	public ArrayList getFolderEvents(String folderUrl) throws ExchangeGeneralException {
		return events(folderUrl, "", 0);
	}

	/**
	 * The free/busy of the attendee from start to end, one digit per interval of that many
	 * minutes, from the web client's free/busy page.
	 */
	public UserAvailabilityData getAvailability(Date start, Date end, int interval,
			ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException {
		ExchangeSession session = openSession();
		try {
			GetMethod get = new GetMethod(url + "public/?cmd=freebusy&start=" + ExchangeHelper.formatDate(start) + "&end="
					+ ExchangeHelper.formatDate(end) + "&interval=" + interval + "&u=SMTP:" + URIUtil.encodeWithinQuery(attendee.getEmailAddr()));
			ExchangeHelper.checkStatusCode(session.getHttpClient().executeMethod(get), "free/busy of " + attendee.getEmailAddr());
			Element reply = XmlUtils.parseXml(get.getResponseBodyAsString());
			UserAvailabilityData availability = new UserAvailabilityData();
			availability.setDisplayName(XmlUtils.findNode(reply, "a:displayname").getTextContent());
			availability.setEmailAddress(XmlUtils.findNode(reply, "a:email").getTextContent());
			availability.setFreeBusy(XmlUtils.findNode(reply, "a:fbdata").getTextContent());
			return availability;
		} catch (IOException e) {
			throw new ExchangeGeneralException("free/busy of " + attendee.getEmailAddr() + " failed: " + e.getMessage(), e);
		} finally {
			session.close();
		}
	}

	/**
	 * Makes the calendar's appointment of that id recur by the criteria: their rule and interval,
	 * for their count of times (no count: until their end date).
	 */
	public void setFolderFilter(String id, ExchangeFolderSearchCriteria criteria) throws ExchangeGeneralException {
		PropPatchMethod patch = new PropPatchMethod(itemUrl(folderUrl(), id));
		set(patch, CALENDAR + "rrule", criteria.getRule() + ";INTERVAL=" + criteria.getInterval() + (criteria.getCount() > 0
				? ";COUNT=" + criteria.getCount() : ";UNTIL=" + criteria.getEndDate().replaceAll("[-:]|\\.\\d*", "")));
		set(patch, CALENDAR + "instancetype", String.valueOf(ExchangeEventDTO.EVENT_INSTANCE_TYPE_MASTER_RECURRING));
		store(patch);
	}

	private ArrayList events(String folderUrl, String condition, int count) throws ExchangeGeneralException {
		// With count 10 the rows asked for are 0 to 9. With count 0 or below both range bounds are
		// -1.
		ArrayList items = search(folderUrl, false, PROPERTIES, "WHERE \"DAV:ishidden\" = False AND \"DAV:contentclass\" = "
				+ "'urn:content-classes:appointment'" + condition, count > 0 ? 0 : -1, count - 1);
		ArrayList events = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			events.add(event((HashMap) items.get(i)));
		}
		return events;
	}

	private static ExchangeEventDTO first(ArrayList events) {
		return events.isEmpty() ? null : (ExchangeEventDTO) events.get(0);
	}

	private static boolean matches(String value, String pattern) {
		return TextUtils.nullToEmpty(value).matches(pattern);
	}

	/**
	 * The PROPPATCH that stores the event at the URL as an item of the content and message class.
	 */
	private static PropPatchMethod patch(String itemUrl, ExchangeEventDTO event, String contentClass, String messageClass) {
		PropPatchMethod patch = new PropPatchMethod(itemUrl);
		set(patch, "DAV:contentclass", contentClass);
		set(patch, "http://schemas.microsoft.com/exchange/outlookmessageclass", messageClass);
		set(patch, MAIL + "subject", event.getSubject());
		set(patch, MAIL + "textdescription", event.getDescription());
		set(patch, MAIL + "importance", String.valueOf(event.getImportance()));
		set(patch, CALENDAR + "uid", event.getId() != null ? event.getId() : event.getUniqueIdForUrl());
		set(patch, CALENDAR + "dtstart", event.getFormattedStartDate());
		set(patch, CALENDAR + "dtend", event.getFormattedEndDate());
		set(patch, CALENDAR + "alldayevent", event.getFormattedAllDayEvent());
		set(patch, CALENDAR + "location", event.getLocation());
		set(patch, CALENDAR + "busystatus", event.getBusyStatus() == null ? null : event.getBusyStatus().toUpperCase());
		set(patch, CALENDAR + "organizer", event.getOrganizer());
		set(patch, CALENDAR + "reminderoffset", event.isReminderIsSet() ? String.valueOf(event.getReminderMinutesBeforeStart() * 60) : null);
		set(patch, CALENDAR + "rrule", event.getRrule());
		set(patch, CALENDAR + "instancetype", String.valueOf(event.getInstanceType()));
		set(patch, HEADER + "to", event.getToEmailAsStr());
		set(patch, HEADER + "cc", event.getCcEmailAsStr());
		set(patch, HEADER + "sensitivity", event.getSensitivity());
		return patch;
	}

	/**
	 * The event of a SEARCH or PROPFIND result.
	 */
	private static ExchangeEventDTO event(HashMap item) throws ExchangeGeneralException {
		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setUniqueIdForUrl(id(item));
		event.setId(value(item, CALENDAR + "uid"));
		event.setSubject(value(item, MAIL + "subject"));
		event.setDescription(value(item, MAIL + "textdescription"));
		event.setLocation(value(item, CALENDAR + "location"));
		event.setOrganizer(value(item, CALENDAR + "organizer"));
		event.setStartDate(ExchangeRequestHelper.parseExchangeDate(value(item, CALENDAR + "dtstart")));
		event.setEndDate(ExchangeRequestHelper.parseExchangeDate(value(item, CALENDAR + "dtend")));
		event.setLastModifiedDate(ExchangeRequestHelper.parseExchangeDate(value(item, "DAV:getlastmodified")));
		// Only "1" marks an all-day event; a missing value counts as not all day.
		event.setIsAllDayEvent("1".equals(value(item, CALENDAR + "alldayevent")));
		for (int i = 0; i < BUSY_STATUS.length; i++) {
			if (BUSY_STATUS[i].equalsIgnoreCase(value(item, CALENDAR + "busystatus"))) {
				event.setBusyStatus(BUSY_STATUS[i]);
			}
		}
		if (value(item, MAIL + "importance") != null) {
			// A value that is not a whole number throws NumberFormatException out of event.
			event.setImportance(Integer.parseInt(value(item, MAIL + "importance")));
		}
		if (value(item, CALENDAR + "reminderoffset") != null) {
			event.setReminderIsSet(true);
			// Seconds are turned back into minutes by integer division: 900 gives 15, and 90 gives
			// 1.
			event.setReminderMinutesBeforeStart(Integer.parseInt(value(item, CALENDAR + "reminderoffset")) / 60);
		}
		event.setRrule(value(item, CALENDAR + "rrule"));
		event.setIsRecurrent(event.getRrule() != null);
		if (value(item, CALENDAR + "instancetype") != null) {
			event.setInstanceType(Integer.parseInt(value(item, CALENDAR + "instancetype")));
			event.setRecurrenceMasterRecord(event.getInstanceType() == ExchangeEventDTO.EVENT_INSTANCE_TYPE_MASTER_RECURRING);
		}
		if (value(item, HEADER + "sensitivity") != null) {
			event.setSensitivity(value(item, HEADER + "sensitivity"));
		}
		// Both lists go through addTo, so getTo holds To attendees (type 1) and Cc attendees (type
		// 3). iCalendar writes type 3 as OPT-PARTICIPANT and every other type as REQ.
		addAttendees(event, value(item, HEADER + "to"), 1);
		addAttendees(event, value(item, HEADER + "cc"), 3);
		return event;
	}

	/**
	 * The property's value; null when the server has none (no or an empty element).
	 */
	private static String value(HashMap item, String property) {
		String value = (String) item.get(property);
		// An empty element becomes null, so callers only need the null check.
		return value == null || value.length() == 0 ? null : value;
	}

	private static void addAttendees(ExchangeEventDTO event, String addressList, int type) {
		EmailAddressDTO[] addresses = ExchangeEmailDTO.parseExchangeEmailField(addressList);
		// No attendees are added when the list parses to null.
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
			attendee.setEmailAddr(addresses[i].getEmailAddress());
			attendee.setDisplayName(addresses[i].getName());
			attendee.setType(type);
			event.addTo(attendee);
		}
	}

	/**
	 * A message to the host's SMTP server (the port: the mail.smtp.port setting).
	 */
	private static MimeMessage message(String host, String from, String subject, String to, String cc) throws MessagingException {
		// The copy keeps the host setting out of the system properties. Other mail.* system
		// properties, the port among them, still apply to this session.
		Properties properties = (Properties) System.getProperties().clone();
		properties.setProperty("mail.smtp.host", host);
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		if (from != null) {
			message.setFrom(new InternetAddress(from));
		}
		message.setSubject(subject, "utf-8");
		message.setRecipients(Message.RecipientType.TO, addresses(to));
		message.setRecipients(Message.RecipientType.CC, addresses(cc));
		return message;
	}

	private static InternetAddress[] addresses(String addressList) throws AddressException {
		// A null list is parsed as the empty string, not passed on as null.
		return InternetAddress.parse(TextUtils.nullToEmpty(addressList));
	}

	/**
	 * Sends the message, signed in as the user with the password when there is a user.
	 */
	private void send(MimeMessage message, String password) throws MessagingException {
		AppLogger.getLogger().debug("sending over SMTP: " + message.getSubject());
		// Without a user, the message is sent without signing in, and the password is not used.
		if (user != null) {
			Transport.send(message, user, password);
		} else {
			Transport.send(message);
		}
	}

	/**
	 * The iCalendar meeting request (METHOD:REQUEST) of the event.
	 */
	private static String iCalendar(ExchangeEventDTO event, int reminderMinutes, String timeZone, String note) {
		TimeZone zone = TimeZone.getTimeZone(timeZone == null ? "UTC" : timeZone);
		// Worked example: the offset is taken at the event's start, in minutes. +5:30 gives 330,
		// written "+0530", and -3:30 gives -210, written "-0330". The zone below is described by
		// this one offset alone.
		int offset = zone.getOffset(event.getStartDate().getTime()) / 60000;
		String zoneOffset = String.format("%s%02d%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
		// Start and end are written as local times without Z, each paired with the TZID. DTSTAMP
		// is written in UTC with a trailing Z.
		SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		local.setTimeZone(zone);
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Lines end in CRLF, as iCalendar requires.
		StringBuffer ical = new StringBuffer("BEGIN:VCALENDAR\r\nPRODID:-//jec//WebDAV calendar//EN\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\n");
		ical.append("BEGIN:VTIMEZONE\r\nTZID:" + zone.getID() + "\r\nBEGIN:STANDARD\r\nDTSTART:16010101T000000\r\nTZOFFSETFROM:" + zoneOffset
				+ "\r\nTZOFFSETTO:" + zoneOffset + "\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n");
		ical.append("BEGIN:VEVENT\r\nUID:" + (event.getId() != null ? event.getId() : event.getUniqueIdForUrl()));
		ical.append("\r\nDTSTAMP:" + utc.format(new Date()));
		ical.append("\r\nDTSTART;TZID=\"" + zone.getID() + "\":" + local.format(event.getStartDate()));
		ical.append("\r\nDTEND;TZID=\"" + zone.getID() + "\":" + local.format(event.getEndDate()));
		ical.append("\r\nSUMMARY:" + text(event.getSubject()));
		ical.append("\r\nLOCATION:" + text(event.getLocation()));
		ical.append("\r\nDESCRIPTION:" + text(note != null ? note : event.getDescription()));
		if (event.getOrganizer() != null) {
			ical.append("\r\nORGANIZER:mailto:" + event.getOrganizer());
		}
		for (int i = 0; i < event.getTo().size(); i++) {
			ExchangeEventAttendeeDTO attendee = (ExchangeEventAttendeeDTO) event.getTo().get(i);
			ical.append("\r\nATTENDEE;ROLE=" + (attendee.getType() == 3 ? "OPT" : "REQ") + "-PARTICIPANT;RSVP=TRUE:mailto:" + attendee.getEmailAddr());
		}
		// TRIGGER:-PT15M sets the alarm 15 minutes before the start; 0 sets it at the start. An
		// alarm is always written, whatever the event's own reminder setting.
		ical.append("\r\nBEGIN:VALARM\r\nTRIGGER:-PT" + reminderMinutes + "M\r\nACTION:DISPLAY\r\nDESCRIPTION:Reminder\r\nEND:VALARM");
		return ical.append("\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").toString();
	}

	/**
	 * The text as an iCalendar text value.
	 */
	private static String text(String text) {
		// Backslashes are doubled first, so the escapes added after them are not doubled again.
		// "a,b;c" becomes "a\,b\;c". CR is dropped and LF becomes \n, so a CRLF gives one \n.
		return TextUtils.nullToEmpty(text).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r", "").replace("\n", "\\n");
	}
}
