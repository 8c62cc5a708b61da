package jec.exchange.calendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.ExchangeWrappedException;
import jec.InternalException;
import jec.dto.AttendeeList;
import jec.dto.EWSEventDTO;
import jec.dto.EWSRecurrence;
import jec.dto.EWSSorter;
import jec.dto.EWSUpdateEventConfiguration;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.ews.EwsRequestBuilder;
import jec.ews.ExchangeClient;
import jec.framework.support.ExchangeRequestHelper;
import jec.framework.support.XmlUtils;
import jec.httpclient3.HttpClient;
import jec.httpclient3.methods.PostMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * serverUrl, exchangeHost, the credentials, proxy and NTLM flags and mailboxDomain are not
 * declared here; they are inherited from ExchangeClient, and every request method reads them to
 * build its HTTP client.
 */
public class EwsCalendarConnector extends ExchangeClient {

	/**
	 * Holds either a folder name or a folder id; each request decides which it is through
	 * ExchangeRequestHelper.exceedsLimit, and the value is also handed to createHttpClient.
	 */
	private String calendarFolderName;

	/**
	 * All connection settings go to ExchangeClient; only the calendar folder is stored here and
	 * reused by every later request.
	 */
	public EwsCalendarConnector(String serverUrl, String exchangeHost, String userName, String password, String domain,
	        boolean useSsl, String mailboxName, String calendarFolderName) {
		super(serverUrl, exchangeHost, userName, password, domain, useSsl, mailboxName);
		this.calendarFolderName = calendarFolderName;

	}

	/**
	 * parse the response and extract the events
	 * 
	 * @param body
	 * @return the events, or null if the response holds no items element
	 */
	private ArrayList parseEvents(String body) {
		// Stays null when the response has no Items element, so callers can tell "nothing parsed"
		// (null) apart from "no events" (empty list).
		ArrayList list = null;
		Element root = XmlUtils.parseXml(body);

		// The Items element is searched first with the t: prefix, then with m:, so either prefix
		// in the response is accepted.
		Node nItemsList = XmlUtils.findNode(root, "t:Items");
		if (nItemsList == null)
			nItemsList = XmlUtils.findNode(root, "m:Items");

		if (nItemsList != null) {
			list = new ArrayList();
			NodeList events = nItemsList.getChildNodes();
			AppLogger.getLogger().debug("number of events: " + events.getLength());
			// Each child of Items becomes one DTO, built from a fresh map of its own child
			// elements, so values never leak from one item to the next.
			for (int i = 0; i < events.getLength(); i++) {
				Node event = events.item(i);
				NodeList eventProps = event.getChildNodes();
				HashMap map = new HashMap();
				for (int j = 0; j < eventProps.getLength(); j++) {
					Node eventProp = eventProps.item(j);
					//extract attributes from t:ItemId element
					if (eventProp.getNodeName().equals("t:ItemId")) {
						// Attributes are taken by position: the second is read as Id and the first
						// as ChangeKey, each through its printed name="value" form rather than
						// getNodeValue.
						String idStr = eventProp.getAttributes().item(1).toString();
						String changeKeyStr = eventProp.getAttributes().item(0).toString();

						AppLogger.getLogger().debug(idStr);
						AppLogger.getLogger().debug(changeKeyStr);

						// The substring offsets strip the printed prefix and the closing quote: 4
						// is the length of Id=" and 11 the length of ChangeKey=", so Id="AAMk"
						// yields AAMk.
						idStr = idStr.substring(4, idStr.length() - 1);
						changeKeyStr = changeKeyStr.substring(11, changeKeyStr.length() - 1);

						map.put("Id", idStr);
						map.put("ChangeKey", changeKeyStr);
					}

					// The body text is stored, and the first attribute is read as the body type;
					// 10 is the length of BodyType=", so BodyType="HTML" yields HTML for
					// toEventDTO.
					if (eventProp.getNodeName().equals("t:Body")) {
						map.put("t:Body", eventProp.getTextContent());
						String typeStr = eventProp.getAttributes().item(0).toString();
						typeStr = typeStr.substring(10, typeStr.length() - 1);

						AppLogger.getLogger().debug(typeStr);
						map.put("bodyType", typeStr);
					}

					// Categories and Recurrence are stored as their whole XML under separate keys,
					// because text content alone would lose the nested structure that
					// EWSRecurrence and the categories string need.
					if (eventProp.getNodeName().equals("t:Categories")) {
						//parse the entire Categories string
						map.put("t:CategoriesStr", XmlUtils.toXmlString(eventProp));
					}
					if (eventProp.getNodeName().equals("t:Recurrence")) {
						//parse the entire recurrence string
						map.put("t:RecurrenceStr", XmlUtils.toXmlString(eventProp));
					}

					// Every child is also stored under its own element name with its text, which
					// is where toEventDTO finds t:Subject, t:Start and the others; a repeated
					// element name keeps only the last value.
					map.put(eventProp.getNodeName(), eventProp.getTextContent());
				}
				list.add(toEventDTO(map));
			}

		}

		return list;
	}

	/**
	 *  Turn parse results into bean
	 * 
	 * @param map
	 * @return
	 */
	EWSEventDTO toEventDTO(HashMap map) {
		// Reads only the keys parseEvents can put in the map; a missing key leaves that DTO
		// property at its default, so a partial response still yields a DTO.
		EWSEventDTO dto = new EWSEventDTO();
		Date date = null;

		if (map.get("Id") != null)
			dto.setId(map.get("Id").toString());

		if (map.get("ChangeKey") != null)
			dto.setChangeKey(map.get("ChangeKey").toString());

		// Only the exact value Text marks a plain-text description; any other body type, including
		// HTML, sets the HTML flag.
		if (map.get("bodyType") != null) {
			if (map.get("bodyType").equals("Text"))
				dto.setHtmlDescription(false);
			else
				dto.setHtmlDescription(true);
		}

		if (map.get("t:Sensitivity") != null)
			dto.setSensitivity(map.get("t:Sensitivity").toString());

		if (map.get("t:CategoriesStr") != null)
			dto.setCategoriesStr(map.get("t:CategoriesStr").toString());

		// Both dates go through ExchangeRequestHelper.parseExchangeDate; the local variable is
		// reused and only the value passed to each setter matters.
		if (map.get("t:End") != null) {
			date = ExchangeRequestHelper.parseExchangeDate(map.get("t:End").toString());
			dto.setEndDate(date);
		}

		if (map.get("t:Start") != null) {
			date = ExchangeRequestHelper.parseExchangeDate(map.get("t:Start").toString());
			dto.setStartDate(date);
		}

		if (map.get("t:Subject") != null) {
			dto.setSubject(map.get("t:Subject").toString());
		}

		if (map.get("t:Location") != null) {
			dto.setLocation(map.get("t:Location").toString());
		}

		//<t:IsRecurring>boolean<t:IsRecurring>

		if (map.get("t:IsRecurring") != null) {
			// Only the exact string false clears the flag; any other text, such as true or 1,
			// marks the event recurrent.
			if (map.get("t:IsRecurring").toString().equals("false"))
				dto.setRecurrent(false);
			else
				dto.setRecurrent(true);
		}

		if (map.get("t:CalendarItemType") != null) {
			// Only the RecurringMaster item type sets the master flag; getRecurringMasters relies
			// on this flag to filter its results.
			if (map.get("t:CalendarItemType").toString().equals("RecurringMaster"))
				dto.setRecurrenceMasterRecord(true);
			else
				dto.setRecurrenceMasterRecord(false);
		}

		if (map.get("t:IsAllDayEvent") != null) {
			if (map.get("t:IsAllDayEvent").toString().equals("false"))
				dto.setAllDayEvent(false);
			else
				dto.setAllDayEvent(true);
		}

		if (map.get("t:Importance") != null) {
			String importStr = map.get("t:Importance").toString();
			// Normal and High map directly; every other value, Low included, becomes
			// IMPORTANCE_LOW.
			if (importStr.equals("Normal"))
				dto.setImportance(ExchangeEventDTO.IMPORTANCE_NORMAL);
			else if (importStr.equals("High"))
				dto.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
			else
				dto.setImportance(ExchangeEventDTO.IMPORTANCE_LOW);
		}

		//<t:LegacyFreeBusyStatus>Busy</t:LegacyFreeBusyStatus>

		if (map.get("t:LegacyFreeBusyStatus") != null) {
			dto.setBusyStatus(map.get("t:LegacyFreeBusyStatus").toString());
		}

		// <t:Body>
		if (map.get("t:Body") != null) {
			dto.setDescription(map.get("t:Body").toString());
		}

		// <t:Recurrence> </t:Recurrence>
		if (map.get("t:RecurrenceStr") != null) {
			// The full Recurrence XML kept by parseEvents is handed to EWSRecurrence, so the rule
			// can be written back unchanged through getXmlStr on create or update.
			String recurrenceXml = map.get("t:RecurrenceStr").toString();

			//create the recurrence rule from its XML
			EWSRecurrence recurrenceRule = new EWSRecurrence(recurrenceXml);
			dto.setRecurrenceRule(recurrenceRule);
		}

		return dto;
	}

	/** 
	 * Obtain events from exchange server for the user defined in this instance
	 * 
	 * @return ArrayList of EWSEventDTO
	 */
	public ArrayList getEvents() throws ExchangeGeneralException {
		// Searches with no date window, search expression or sorter, leaving findEvents to build
		// an unrestricted folder query.
		return findEvents(-1, null, null, null, null);
	}

	/**
	 * Obtain events from exchange server for the user defined in this instance
	 * Allows specifying the time interval to search in. 
	 * 
	 * @param offset
	 * @param startDate
	 * @param endDate
	 * @param searchExpr
	 * @param sortExpr
	 * @return ArrayList of EWSEventDTO
	 * @throws ExchangeGeneralException
	 */
	public ArrayList findEvents(int offset, Date startDate, Date endDate, EWSSearchExpression searchExpr, EWSSorter sortExpr)
	        throws ExchangeGeneralException {
		String command = null;
		try {

			String ewsUrl = serverUrl + "ews/Exchange.asmx";
			HttpClient httpClient = ExchangeRequestHelper.createHttpClient(ewsUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName,
			        password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod httpMethod = new PostMethod(ewsUrl);
			httpMethod.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			String startDateStr = null;
			String endDateStr = null;
			// Both bounds are formatted only when startDate is set, and endDate is converted in
			// the same step; with no startDate both strings stay null and the builder gets no
			// window.
			if (startDate != null) {
				startDateStr = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(startDate,null));
				endDateStr = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(endDate, null));
			}

			//determine if the calendar folder is an Id or a Name
			boolean calendarFolderNameIsId = false;
			// The folder value is treated as an id when exceedsLimit returns true and as a name
			// otherwise; the two builder calls below differ only in that boolean.
			if (ExchangeRequestHelper.exceedsLimit(calendarFolderName)) {
				calendarFolderNameIsId = true;
				AppLogger.getLogger().debug("_calendarFolderName: " + calendarFolderName + " is Id");
			}
			if (!calendarFolderNameIsId) {
				command = EwsRequestBuilder.getInstance().buildCalendarFindItemRequest(-1, startDateStr, endDateStr, calendarFolderName,
				        false, searchExpr, sortExpr);
			}
			else {
				command = EwsRequestBuilder.getInstance().buildCalendarFindItemRequest(-1, startDateStr, endDateStr, calendarFolderName,
				        true, searchExpr, sortExpr);
			}

			httpMethod.setRequestBody(command);
			httpClient.executeMethod(httpMethod);
			int iCode = httpMethod.getStatusCode();

			// Only 200 is accepted; for any other code the response body is logged and the
			// exception carries just the code, for example "status: 500".
			if (iCode == 200) {
				String body = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);

				ArrayList list = parseEvents(body);

				// A null list means the response had no Items element; an empty list (Items with
				// no children) is returned as a valid empty result.
				if (list != null) {
					return list;
				}
				else {
					throw new ExchangeGeneralException("response parse failed");
				}

			}
			else {
				String error = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(error);
				throw new ExchangeGeneralException("status: " + iCode);
			}

		} catch (IOException e) {
			// The original IOException is not attached; the message names only exchangeHost.
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
	}

	/**
	 * obtain series master events from exchange server
	 * 
	 * @param startDate
	 * @param endDate
	 * @param view
	 * @return ArrayList of EWSEventDTO
	 * @throws ExchangeGeneralException
	 */
	public ArrayList getRecurringMasters(Date startDate, Date endDate, String view) throws ExchangeGeneralException {
		// Same request flow as findEvents, but the query comes from buildFindCalendarItemsRequest
		// with the caller's view string passed through unchanged.
		String command = null;
		try {

			String ewsUrl = serverUrl + "ews/Exchange.asmx";
			HttpClient httpConn = ExchangeRequestHelper.createHttpClient(ewsUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName,
			        password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);
			PostMethod httpMethod = new PostMethod(ewsUrl);
			httpMethod.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			String startDateStr = null;
			String endDateStr = null;

			if (startDate != null) {
				startDateStr = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(startDate,null));
				endDateStr = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(endDate, null));
			}

			//determine if the calendar folder is an Id or a Name
			boolean calendarFolderNameIsId = false;
			// Same id-or-name decision as in findEvents, driven by the same exceedsLimit check on
			// calendarFolderName.
			if (ExchangeRequestHelper.exceedsLimit(calendarFolderName)) {
				calendarFolderNameIsId = true;
				AppLogger.getLogger().debug("_calendarFolderName: " + calendarFolderName + " is Id");
			}

			//recurring master events
			if (!calendarFolderNameIsId) {
				command = EwsRequestBuilder.getInstance().buildFindCalendarItemsRequest(startDateStr, endDateStr, calendarFolderName,
				        false, view);
			}
			else {
				command = EwsRequestBuilder.getInstance().buildFindCalendarItemsRequest(startDateStr, endDateStr, calendarFolderName,
				        true, view);
			}

			httpMethod.setRequestBody(command);
			httpConn.executeMethod(httpMethod);

			int iCode = httpMethod.getStatusCode();

			if (iCode == 200) {
				String body = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);
				ArrayList eventList = parseEvents(body);

				if (eventList != null) {
					//iterate and ditch all events that are not of type RecurringMaster
					Iterator iter = eventList.iterator();
					while (iter.hasNext()) {
						EWSEventDTO event = (EWSEventDTO) iter.next();
						if (!event.isRecurrenceMasterRecord()) {
							iter.remove();
						}
					}

					return eventList;
				}
				else {
					throw new ExchangeGeneralException("response parse failed");
				}

			}
			else {
				String error = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(error);
				throw new ExchangeGeneralException("status: " + iCode);
			}

		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
	}

	public String[] createEvent(EWSEventDTO event) throws ExchangeGeneralException {
		// Always asks the server to send meeting invitations; use createEventWithOptions to
		// control that.
		return createEventWithOptions(event, true);
	}

	public String[] createEventWithOptions(EWSEventDTO event, boolean sendMeetingInvitations) throws ExchangeGeneralException {
		String command = null;
		try {

			String ewsUrl = serverUrl + "ews/Exchange.asmx";
			HttpClient httpConn = ExchangeRequestHelper.createHttpClient(ewsUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName,
			        password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);
			PostMethod httpMethod = new PostMethod(ewsUrl);
			httpMethod.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			String eventStartDatestr = null;
			String eventEndDatestr = null;

			// Unlike updateEvent, start and end are converted without a null check, so a DTO
			// passed here is expected to carry both dates.
			Date eventStartDate = DateUtils.convertDate(event.getStartDate(),null);
			Date eventEndDate = DateUtils.convertDate(event.getEndDate(), null);
			eventStartDatestr = ExchangeRequestHelper.formatUtcDate(eventStartDate);
			eventEndDatestr = ExchangeRequestHelper.formatUtcDate(eventEndDate);

			// The request is three pieces joined in order: the builder prefix, the Items XML from
			// buildCreateItemXml, and the closing tags below, which must close what the prefix
			// opened.
			command = EwsRequestBuilder.getInstance().buildCreateItemRequest(sendMeetingInvitations);

			command += buildCreateItemXml(event, eventStartDatestr, eventEndDatestr);

			command += "</CreateItem></soap:Body></soap:Envelope>";

			httpMethod.setRequestBody(command);
			httpConn.executeMethod(httpMethod);
			int iCode = httpMethod.getStatusCode();

			if (iCode == 200) {
				String body = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);
				// On success the result is {itemId, changeKey} from the first t:ItemId in the
				// response; a 200 response without one raises InternalException carrying the body.
				String[] eventId = parseItemId2(body);
				if (eventId != null)
					return eventId;
				else
					throw new InternalException(httpMethod.getResponseBodyAsString());

			}
			else {
				AppLogger.getLogger().error("status: " + iCode);
				String error = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(error);
				throw new ExchangeGeneralException("status: " + iCode);
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
	}

	/**
	 * 
	 * @param event the modified event
	 * @param updateConfiguration may be null
	 * @return the item id and change key returned by the server
	 * @throws ExchangeGeneralException
	 */
	public String[] updateEvent(EWSEventDTO event, EWSUpdateEventConfiguration updateConfiguration) throws ExchangeGeneralException {
		String command = null;
		try {

			String ewsUrl = serverUrl + "ews/Exchange.asmx";
			HttpClient httpConn = ExchangeRequestHelper.createHttpClient(ewsUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName,
			        password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);
			PostMethod httpMethod = new PostMethod(ewsUrl);
			httpMethod.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			// With no configuration the plain UpdateItem prefix is used; otherwise the send mode
			// for invitations or cancellations comes from the configuration.
			if (updateConfiguration == null)
				command = EwsRequestBuilder.getInstance().buildUpdateItemStartRequest();
			else
				command = EwsRequestBuilder.getInstance().buildUpdateItemWithSendModeRequest(
				        updateConfiguration.getSendMeetingInvitationsOrCancellations());

			String startDateStr = null;
			// A null start or end date leaves its string null, which makes buildUpdateItemXml skip
			// that field so the server keeps its current value.
			if (event.getStartDate() != null)
				startDateStr = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(event.getStartDate(),null));
			String endDateStr = null;
			if (event.getEndDate() != null)
				endDateStr = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(event.getEndDate(), null));

			// When the DTO lacks an id or change key, buildUpdateItemXml returns the text
			// missingID instead of item change XML, and that text is what gets appended here.
			command += buildUpdateItemXml(event, startDateStr, endDateStr, updateConfiguration);

			// The closing tags must match the elements opened by the builder prefix; the prefix
			// plus buildUpdateItemXml supply the single item change between them.
			command += "</ItemChanges></UpdateItem></soap:Body></soap:Envelope>";

			httpMethod.setRequestBody(command);
			httpConn.executeMethod(httpMethod);
			int iCode = httpMethod.getStatusCode();

			if (iCode == 200) {
				String body = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);

				String[] eventId = parseItemId2(body);

				if (eventId != null)
					return eventId;
				else
					throw new InternalException(httpMethod.getResponseBodyAsString());

			}
			else {
				AppLogger.getLogger().error("status: " + iCode);
				String error = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(error);
				throw new ExchangeGeneralException("status: " + iCode);
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
	}

	/**
	 * SOAP xml generator 
	 * 
	 * @param event
	 * @param dateFromStr
	 * @param dateToStr
	 * @return
	 */
	private String buildCreateItemXml(EWSEventDTO event, String dateFromStr, String dateToStr) {
		// Writes one CalendarItem inside Items; optional fields are written only when set, while
		// ReminderIsSet, Start, End and IsAllDayEvent are always written.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Items>");
		// The default namespace on CalendarItem places the unprefixed child elements such as
		// Subject and Start in the EWS types namespace.
		buffer.append("<t:CalendarItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

		if (event.getSubject() != null) {
			buffer.append("<Subject>");
			buffer.append(escapeXml(event.getSubject()));
			buffer.append("</Subject>");
		}

		//<t:Sensitivity>Normal</t:Sensitivity>
		if (event.getSensitivity() != null) {
			buffer.append("<t:Sensitivity>");
			buffer.append(escapeXml(event.getSensitivity()));
			buffer.append("</t:Sensitivity>");
		}

		if (event.getDescription() != null) {
			if (!event.isHtmlDescription()) {
				buffer.append("<Body BodyType=\"Text\">");
			}

			else {
				buffer.append("<Body BodyType=\"HTML\">");
			}

			buffer.append(escapeXml(event.getDescription()));
			buffer.append("</Body>");
		}

		// ReminderMinutesBeforeStart is written only when a reminder is set; otherwise just
		// ReminderIsSet with false is sent.
		if (event.isReminderIsSet()) {
			buffer.append("<ReminderIsSet>");
			buffer.append(event.isReminderIsSet());
			buffer.append("</ReminderIsSet>");

			buffer.append("<ReminderMinutesBeforeStart>");
			buffer.append(event.getReminderMinutesBeforeStart());
			buffer.append("</ReminderMinutesBeforeStart>");

		}
		else {
			buffer.append("<ReminderIsSet>");
			buffer.append(event.isReminderIsSet());
			buffer.append("</ReminderIsSet>");
		}

		// The dates are inserted as already formatted by the caller and are not escaped.
		buffer.append("<Start>");
		buffer.append(dateFromStr);
		buffer.append("</Start>");

		buffer.append("<End>");
		buffer.append(dateToStr);
		buffer.append("</End>");

		// The flag is written out as the literal text true or false.
		buffer.append("<IsAllDayEvent>");
		if (event.isAllDayEvent())
			buffer.append("true");
		else
			buffer.append("false");
		buffer.append("</IsAllDayEvent>");

		if (event.getBusyStatus() != null) {
			buffer.append("<LegacyFreeBusyStatus>");
			buffer.append(escapeXml(event.getBusyStatus()));
			buffer.append("</LegacyFreeBusyStatus>");
		}

		if (event.getLocation() != null) {
			buffer.append("<Location>");
			buffer.append(escapeXml(event.getLocation()));
			buffer.append("</Location>");
		}

		// Attendees come from the DTO's To list; appendAttendees writes the required and optional
		// groups from it.
		if (event.getTo() != null) {
			appendAttendees(buffer, event.getTo());
		}

		// The recurrence rule's XML is inserted verbatim, without escaping, since it is already
		// markup.
		if (event.getRecurrenceRule() != null)
			buffer.append(event.getRecurrenceRule().getXmlStr());

		// All-day events always get their own time zone XML. Other events get a meeting time zone
		// only when a time zone string (a time zone id such as Europe/Berlin) is set: its base
		// offset is UTC minus the zone's standard time, e.g. PT300M for UTC-5.
		if (event.isAllDayEvent())
			buffer.append(ExchangeRequestHelper.buildTimeZoneXml(event.getAllDayEventTimeZoneStr()));
		else {
			if (event.getTimezoneStr() != null) {
				// getRawOffset gives the standard offset in milliseconds, ignoring daylight
				// saving; for Europe/Berlin it is 3600000, so the bias is -60 and the element
				// reads -PT60M. An unknown id makes TimeZone.getTimeZone return GMT, giving PT0M.
				int bias = -TimeZone.getTimeZone(event.getTimezoneStr()).getRawOffset() / 60000;
				buffer.append("<t:MeetingTimeZone><t:BaseOffset>" + (bias < 0 ? "-PT" : "PT") + Math.abs(bias) + "M</t:BaseOffset></t:MeetingTimeZone>");
			}
		}

		buffer.append("</t:CalendarItem></Items>");
		return buffer.toString();

	}

	/**
	 * Each group is opened only when the list reports such members, then the loop writes just the
	 * entries of that type, so one list can feed both groups; entries of any other type are not
	 * written.
	 */
	private void appendAttendees(StringBuffer buffer, AttendeeList attendeeList) {
		if (attendeeList.hasRequired()) {
			buffer.append("<RequiredAttendees>");
			for (int i = 0; i < attendeeList.size(); i++) {
				ExchangeEventAttendeeDTO attendee = (ExchangeEventAttendeeDTO) attendeeList.get(i);
				// type 1: required attendee
				if (attendee.getType() == 1) {
					buffer.append("<Attendee><Mailbox><EmailAddress>");
					buffer.append(escapeXml(attendee.getEmailAddr()));
					buffer.append("</EmailAddress></Mailbox></Attendee>");
				}
			}
			buffer.append("</RequiredAttendees>");
		}
		if (attendeeList.hasOptional()) {
			buffer.append("<OptionalAttendees>");
			for (int i = 0; i < attendeeList.size(); i++) {
				ExchangeEventAttendeeDTO attendee = (ExchangeEventAttendeeDTO) attendeeList.get(i);
				// type 3: optional attendee
				if (attendee.getType() == 3) {
					buffer.append("<Attendee><Mailbox><EmailAddress>");
					buffer.append(escapeXml(attendee.getEmailAddr()));
					buffer.append("</EmailAddress></Mailbox></Attendee>");
				}
			}
			buffer.append("</OptionalAttendees>");
		}
	}

	/**
	 * Builds the update form of the attendee groups: with no configuration or SET_ATTENDEES each
	 * group replaces the server's list through SetItemField, and with APPEND_ATTENDEES it is added
	 * through AppendToItemField.
	 */
	private void appendAttendeeUpdates(StringBuffer buffer, AttendeeList attendeeList, EWSUpdateEventConfiguration updateConfiguration) {

		if (attendeeList.hasRequired()) {

			// The opening and closing wrapper checks use the same condition, so each group's
			// wrapper tags stay paired.
			if (updateConfiguration == null
			        || updateConfiguration.getType() == EWSUpdateEventConfiguration.SET_ATTENDEES) {
				buffer.append("<t:SetItemField><t:FieldURI FieldURI=\"calendar:RequiredAttendees\"/><t:CalendarItem>");
			}
			else if (updateConfiguration.getType() == EWSUpdateEventConfiguration.APPEND_ATTENDEES) {
				buffer.append("<t:AppendToItemField><t:FieldURI FieldURI=\"calendar:RequiredAttendees\"/><t:CalendarItem>");
			}

			buffer.append("<t:RequiredAttendees>");
			// Required attendees are type 1 here, the same code appendAttendees and parseAttendees
			// use.
			for (int i = 0; i < attendeeList.size(); i++) {
				ExchangeEventAttendeeDTO attendee = (ExchangeEventAttendeeDTO) attendeeList.get(i);
				if (attendee.getType() == 1) {
					buffer.append("<t:Attendee><t:Mailbox><t:EmailAddress>");
					buffer.append(escapeXml(attendee.getEmailAddr()));
					buffer.append("</t:EmailAddress></t:Mailbox></t:Attendee>");
				}
			}
			buffer.append("</t:RequiredAttendees>");

			if (updateConfiguration == null
			        || updateConfiguration.getType() == EWSUpdateEventConfiguration.SET_ATTENDEES) {
				buffer.append("</t:CalendarItem></t:SetItemField>");
			}
			else if (updateConfiguration.getType() == EWSUpdateEventConfiguration.APPEND_ATTENDEES) {
				buffer.append("</t:CalendarItem></t:AppendToItemField>");
			}

		}

		if (attendeeList.hasOptional()) {

			if (updateConfiguration == null
			        || updateConfiguration.getType() == EWSUpdateEventConfiguration.SET_ATTENDEES) {
				buffer.append("<t:SetItemField><t:FieldURI FieldURI=\"calendar:OptionalAttendees\"/><t:CalendarItem>");
			}
			else if (updateConfiguration.getType() == EWSUpdateEventConfiguration.APPEND_ATTENDEES) {
				buffer.append("<t:AppendToItemField><t:FieldURI FieldURI=\"calendar:OptionalAttendees\"/><t:CalendarItem>");
			}

			buffer.append("<t:OptionalAttendees>");
			for (int i = 0; i < attendeeList.size(); i++) {
				ExchangeEventAttendeeDTO attendee = (ExchangeEventAttendeeDTO) attendeeList.get(i);
				if (attendee.getType() == 3) {
					buffer.append("<t:Attendee><t:Mailbox><t:EmailAddress>");
					buffer.append(escapeXml(attendee.getEmailAddr()));
					buffer.append("</t:EmailAddress></t:Mailbox></t:Attendee>");
				}
			}
			buffer.append("</t:OptionalAttendees>");
			if (updateConfiguration == null
			        || updateConfiguration.getType() == EWSUpdateEventConfiguration.SET_ATTENDEES) {
				buffer.append("</t:CalendarItem></t:SetItemField>");
			}
			else if (updateConfiguration.getType() == EWSUpdateEventConfiguration.APPEND_ATTENDEES) {
				buffer.append("</t:CalendarItem></t:AppendToItemField>");
			}
		}
	}

	/**
	 * Returns {Id, ChangeKey} from the t:ItemId node that XmlUtils.findNode returns, or null when
	 * the response has none; create and update both use this to report the saved item.
	 */
	private String[] parseItemId2(String body) {
		Element root = XmlUtils.parseXml(body);
		Node nItemId = XmlUtils.findNode(root, "t:ItemId");
		String[] itemId = null;

		if (nItemId != null) {
			//extract attributes from t:ItemId element
			String idStr = nItemId.getAttributes().item(1).toString();
			String changeKeyStr = nItemId.getAttributes().item(0).toString();

			AppLogger.getLogger().debug(idStr);
			AppLogger.getLogger().debug(changeKeyStr);

			// The same offsets as in parseEvents: 4 strips Id=" and 11 strips ChangeKey=", and the
			// last character, the closing quote, is cut in both.
			idStr = idStr.substring(4, idStr.length() - 1);
			changeKeyStr = changeKeyStr.substring(11, changeKeyStr.length() - 1);

			AppLogger.getLogger().debug(idStr);
			AppLogger.getLogger().debug(changeKeyStr);

			itemId = new String[2];
			itemId[0] = idStr;
			itemId[1] = changeKeyStr;
		}

		return itemId;

	}

	/**
	 * Produces the inner part of one item change: the item id with its change key, then a
	 * t:Updates list with one update per non-null DTO field, so null fields are left unchanged on
	 * the server.
	 */
	public String buildUpdateItemXml(EWSEventDTO dto, String dateFromStr, String dateToStr, EWSUpdateEventConfiguration updateConfiguration) {
		StringBuffer buffer = new StringBuffer();

		// Both id and change key are required, since the server needs the change key to match the
		// item's current version.
		if (dto.getId() != null && dto.getChangeKey() != null) {
			buffer.append("<t:ItemId Id=\"" + escapeXml(dto.getId()) + "\" ChangeKey=\"" + escapeXml(dto.getChangeKey()) + "\"/>");
			buffer.append("<t:Updates>");

			// Fields under the item: URI go through appendSetItemField and are wrapped in
			// t:Message; calendar: fields go through appendCalendarItemField and are wrapped in
			// t:CalendarItem.
			if (dto.getSensitivity() != null) {
				appendSetItemField(buffer, "item:Sensitivity", "t:Sensitivity", dto.getSensitivity());
			}

			if (dto.getSubject() != null) {
				appendSetItemField(buffer, "item:Subject", "t:Subject", dto.getSubject());
			}

			if (dto.getLocation() != null) {
				appendCalendarItemField(buffer, "calendar:Location", "t:Location", dto.getLocation());
			}

			// The body goes through SetItemField, replacing it, or through AppendToItemField when
			// the DTO asks for the description to be appended; the closing tag below follows the
			// same flag.
			if (dto.getDescription() != null) {
				// Replace the entire body unless the description is to be appended
				if (!dto.isAppendDescription()) {
					buffer.append("<t:SetItemField>");
				}

				else {
					buffer.append("<t:AppendToItemField>");
				}

				buffer.append("<t:FieldURI FieldURI=\"item:Body\"/>");
				buffer.append("<t:Message>");

				//If this is a plain text event we send plain text back
				if (!dto.isHtmlDescription()) {
					// The body type written back follows the DTO's HTML flag, which toEventDTO set
					// from the BodyType the server returned.
					buffer.append("<" + "t:Body BodyType=\"Text\">" + escapeXml(dto.getDescription()) + "</" + "t:Body" + ">");
				}

				else {
					buffer.append("<" + "t:Body BodyType=\"HTML\">" + escapeXml(dto.getDescription()) + "</" + "t:Body" + ">");
				}

				buffer.append("</t:Message>");

				if (!dto.isAppendDescription()) {
					buffer.append("</t:SetItemField>");
				}

				else {
					buffer.append("</t:AppendToItemField>");
				}

			}

			if (dto.getBusyStatus() != null) {
				// Written inline with the same shape appendCalendarItemField produces for
				// calendar: fields.
				buffer.append("<t:SetItemField>");
				buffer.append("<t:FieldURI FieldURI=\"calendar:LegacyFreeBusyStatus\"/>");
				buffer.append("<t:CalendarItem>");
				buffer.append("<t:LegacyFreeBusyStatus>");
				buffer.append(escapeXml(dto.getBusyStatus()));
				buffer.append("</t:LegacyFreeBusyStatus>");
				buffer.append("</t:CalendarItem>");
				buffer.append("</t:SetItemField>");

			}

			//support for EXCHANGE RECURRENT EVENTS
			if (dto.getRecurrenceRule() != null) {
				// The recurrence rule's XML goes in unescaped, replacing the whole recurrence
				// pattern.
				buffer.append("<t:SetItemField>");
				buffer.append("<t:FieldURI FieldURI=\"calendar:Recurrence\"/>");
				buffer.append("<t:CalendarItem>");
				buffer.append(dto.getRecurrenceRule().getXmlStr());
				buffer.append("</t:CalendarItem>");
				buffer.append("</t:SetItemField>");
			}

			//set the start and end date 
			if (dateFromStr != null) {
				appendCalendarItemField(buffer, "calendar:Start", "t:Start", dateFromStr);
			}

			if (dateToStr != null) {
				appendCalendarItemField(buffer, "calendar:End", "t:End", dateToStr);
			}

			// Attendee updates follow the other fields; the configuration decides whether they
			// replace or add to the existing attendees.
			if (dto.getTo() != null) {
				appendAttendeeUpdates(buffer, dto.getTo(), updateConfiguration);
			}
			buffer.append("</t:Updates>");
			// No ItemChange opening tag is written in this method; this closing tag follows the
			// XML appended after the builder prefix in updateEvent.
			buffer.append("</t:ItemChange>");

			return buffer.toString();
		}
		// The missingID text is returned when either the id or the change key is null.
		return "missingID";
	}

	/**
	 * Only the value is escaped; fieldUri and element go in as given. For example, item:Subject,
	 * t:Subject and A&B give a SetItemField whose t:Message holds <t:Subject>A&amp;B</t:Subject>.
	 */
	private void appendSetItemField(StringBuffer buffer, String fieldUri, String element, String value) {
		buffer.append("<t:SetItemField>");
		buffer.append("<t:FieldURI FieldURI=\"" + fieldUri + "\"/>");
		buffer.append("<t:Message>");
		buffer.append("<" + element + ">" + escapeXml(value) + "</" + element + ">");
		buffer.append("</t:Message>");
		buffer.append("</t:SetItemField>");
	}

	/**
	 * Same shape as appendSetItemField, but the new value is wrapped in t:CalendarItem for
	 * calendar: field URIs.
	 */
	private void appendCalendarItemField(StringBuffer buffer, String fieldUri, String element, String value) {
		buffer.append("<t:SetItemField>");
		buffer.append("<t:FieldURI FieldURI=\"" + fieldUri + "\"/>");
		buffer.append("<t:CalendarItem>");
		buffer.append("<" + element + ">" + escapeXml(value) + "</" + element + ">");
		buffer.append("</t:CalendarItem>");
		buffer.append("</t:SetItemField>");
	}

	/**
	 * Null stays null. Each character is replaced on its own, so existing entities are escaped
	 * again. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	public static String escapeXml(String value) {
		if (value == null)
			return null;
		// The buffer starts at the input length and grows as entities make the output longer.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			// Both quote kinds are replaced, so the result can be placed inside attribute values
			// delimited by either quote.
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** 
	 * Fetch the full event details
	 * 
	 * @param eventId
	 * @param changeKey
	 * @return the event, or null if none was found
	 * @throws ExchangeGeneralException
	 */
	public EWSEventDTO getFullEvent(String eventId, String changeKey) throws ExchangeGeneralException {
		// Fetches one item with all its properties, parses it with parseEvents, then adds
		// attendees and the organizer from the same response body.
		String command = null;
		EWSEventDTO event = null;
		PostMethod httpMethod = null;
		String body = null;
		ArrayList list = null;

		try {
			AppLogger.getLogger().debug("getting full event: " + eventId);
			String ewsUrl = serverUrl + "ews/Exchange.asmx";
			HttpClient httpConn = ExchangeRequestHelper.createHttpClient(ewsUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName,
			        password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);
			httpMethod = new PostMethod(ewsUrl);
			httpMethod.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			// The item is addressed by the id and change key the caller supplies, usually taken
			// from a findEvents result.
			command = EwsRequestBuilder.getInstance().buildGetItemAllPropertiesRequest(eventId, changeKey);

			httpMethod.setRequestBody(command);

			httpConn.executeMethod(httpMethod);
			int iCode = httpMethod.getStatusCode();

			if (iCode == 200) {
				body = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);

				list = parseEvents(body);

			}
			else {
				String error = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(error);
				throw new ExchangeGeneralException("status: " + iCode);
			}

		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException(e.getMessage());
		}

		// This takes the event only when exactly one item came back; a null or empty list falls
		// through and the method returns null.
		if (list != null && list.size() > 0 && list.size() < 2) {
			event = (EWSEventDTO) list.get(0);

			//get the TO list
			parseAttendees(body, event);

		}
		else if (list != null && list.size() > 1) {
			// Thrown outside the try block, so it reaches the caller without being rewrapped.
			throw new ExchangeWrappedException("more then one event, use the connector.getEventFull(id, changeKey)");
		}

		return event;
	}

	/**
	 * Adds every required and optional attendee to the event's To list, and sets the organizer's
	 * email address, from nodes found anywhere in the body.
	 */
	private void parseAttendees(String body, EWSEventDTO event) {
		Element root = XmlUtils.parseXml(body);
		Node nRequiredAttendees = XmlUtils.findNode(root, "t:RequiredAttendees");

		if (nRequiredAttendees != null) {
			NodeList requiredList = nRequiredAttendees.getChildNodes();
			AppLogger.getLogger().debug("number of req attendees: " + requiredList.getLength());
			for (int i = 0; i < requiredList.getLength(); i++) {
				Node attendee = requiredList.item(i);
				// Each attendee's first child is read as its mailbox, whose first two children are
				// taken by position as name and email address.
				NodeList attendeeProps = attendee.getFirstChild().getChildNodes();
				Node attendeeName = attendeeProps.item(0);
				Node attendeeAddress = attendeeProps.item(1);

				ExchangeEventAttendeeDTO attendeeObj = new ExchangeEventAttendeeDTO();
				attendeeObj.setDisplayName(attendeeName.getTextContent());
				attendeeObj.setEmailAddr(attendeeAddress.getTextContent());
				// Required attendees get type 1 and optional ones type 3, the same codes the
				// create and update writers filter on, so a fetched event can be written back.
				attendeeObj.setType(1);

				event.addTo(attendeeObj);
			}

		}

		Node nOptionalAttendees = XmlUtils.findNode(root, "t:OptionalAttendees");

		if (nOptionalAttendees != null) {
			NodeList optionalList = nOptionalAttendees.getChildNodes();
			AppLogger.getLogger().debug("number of req attendees: " + optionalList.getLength());
			for (int i = 0; i < optionalList.getLength(); i++) {
				Node attendee = optionalList.item(i);
				NodeList attendeeProps = attendee.getFirstChild().getChildNodes();
				Node attendeeName = attendeeProps.item(0);
				Node attendeeAddress = attendeeProps.item(1);

				ExchangeEventAttendeeDTO attendeeObj = new ExchangeEventAttendeeDTO();
				attendeeObj.setDisplayName(attendeeName.getTextContent());
				attendeeObj.setEmailAddr(attendeeAddress.getTextContent());
				attendeeObj.setType(3);

				event.addTo(attendeeObj);
			}

		}

		Node nOrganizer = XmlUtils.findNode(root, "t:Organizer");

		if (nOrganizer != null) {
			// The organizer's mailbox children are read by the same positions as attendees, but
			// only the email address is stored on the event.
			NodeList organizerProps = nOrganizer.getFirstChild().getChildNodes();
			Node organizerName = organizerProps.item(0);
			Node organizerEmail = organizerProps.item(1);

			event.setOrganizer(organizerEmail.getTextContent());
		}

	}

	/**
	 * Submit a GetUserAvailability request for the given attendee
	 * 
	 * @param start must not be null
	 * @param end must not be null
	 * @param timeIntervals
	 * @param attendee
	 * @return the availability data of the attendee in a text based format
	 * @throws ExchangeGeneralException
	 */
	public String getUserAvailabilityData(Date start, Date end, int timeIntervals, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException {
		String command = null;
		String startStr = null;
		String endStr = null;
		try {
			AppLogger.getLogger().debug("getting user availability data for: " + attendee.getEmailAddr());
			// Both dates are required; the exception for a missing one is thrown inside the try,
			// so the generic handler rewraps it with the same message.
			if (start != null && end != null) {
				// Unlike the calendar queries, the window is formatted with formatLocalDate rather
				// than formatUtcDate.
				startStr = ExchangeRequestHelper.formatLocalDate(DateUtils.convertDate(start,null));
				endStr = ExchangeRequestHelper.formatLocalDate(DateUtils.convertDate(end, null));

			}
			else {
				throw new ExchangeGeneralException("Invalid parameters for getUserAvailabilityData, null startDate or endDate");
			}

			String ewsUrl = serverUrl + "ews/Exchange.asmx";
			HttpClient httpConn = ExchangeRequestHelper.createHttpClient(ewsUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName,
			        password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);
			PostMethod httpMethod = new PostMethod(ewsUrl);
			httpMethod.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			// The number of time intervals and the attendee go to the builder unchanged.
			command = EwsRequestBuilder.getInstance().buildGetUserAvailabilityRequest(startStr, endStr, timeIntervals, attendee);
			httpMethod.setRequestBody(command);
			httpConn.executeMethod(httpMethod);
			int iCode = httpMethod.getStatusCode();
			String body = null;
			if (iCode == 200) {
				body = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);
				// The result is the text of the MergedFreeBusy element, returned as is without
				// further parsing.
				return parseAvailabilityData(body);

			}
			else {
				String error = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(error);
				throw new ExchangeGeneralException("status: " + iCode);
			}

		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException(e.getMessage());
		}

	}

	/**
	 * Extract the merged free/busy string from the availability response.
	 * 
	 * @param body 
	 * @return the text of the MergedFreeBusy element
	 */
	private String parseAvailabilityData(String body) {
		Element root = XmlUtils.parseXml(body);
		Node nAvailabilityData = XmlUtils.findNode(root, "MergedFreeBusy");
		// When no MergedFreeBusy node is found, findNode's null result makes this call fail with a
		// NullPointerException, which reaches getUserAvailabilityData's generic handler.
		String availabilityDataStr = nAvailabilityData.getTextContent();

		AppLogger.getLogger().debug("availabilityDataStr: " + availabilityDataStr);
		return availabilityDataStr;
	}

	/**
	 * Send the given response operation for a meeting request
	 * 
	 * @param meetingReqId
	 * @param changeKey
	 * @param meetingReqOperation
	 * @throws ExchangeGeneralException
	 */
	public void respondToMeetingRequest(String meetingReqId, String changeKey, String meetingReqOperation) throws ExchangeGeneralException {

		// Sends the response named by meetingReqOperation for the given meeting request; the
		// caller learns of success only by the method returning without an exception.
		String command = null;
		PostMethod httpMethod = null;
		String body = null;

		try {
			AppLogger.getLogger().debug("meetingReqOperation: " + meetingReqOperation + " meetingReqId: " + meetingReqId
			        + " changeKey: " + changeKey);
			String ewsUrl = serverUrl + "ews/Exchange.asmx";
			HttpClient httpConn = ExchangeRequestHelper.createHttpClient(ewsUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName,
			        password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);
			httpMethod = new PostMethod(ewsUrl);
			httpMethod.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			// The id, change key and operation string go to the builder unchanged.
			command = EwsRequestBuilder.getInstance().buildMeetingResponseRequest(meetingReqId, changeKey, meetingReqOperation);

			httpMethod.setRequestBody(command);

			httpConn.executeMethod(httpMethod);
			int iCode = httpMethod.getStatusCode();

			// Only the status code decides success; the response body is read and logged but not
			// parsed.
			if (iCode == 200) {
				body = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);

			}
			else {
				String error = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(error);
				throw new ExchangeGeneralException("status: " + iCode);
			}

		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException(e.getMessage());
		}
	}
}
