package jec.exchange.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import jec.ExchangeGeneralException;
import jec.ExchangeSearchCriteria;
import jec.OrSearchCriteria;
import jec.WebDavTestBase;
import jec.dto.EmailSortOrder;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeFolderSearchCriteria;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The WebDAV calendar, built and set as ExchangeConnector builds it, against the stand-in server
 * and its SMTP server.
 */
public class CalendarConnectorTest extends WebDavTestBase {

	@Before
	public void pointSmtpAtStandIn() {
		System.setProperty("mail.smtp.port", String.valueOf(server.getSmtpPort()));
	}

	private CalendarConnector calendar(String user) {
		CalendarConnector calendar = new CalendarConnector(url, PREFIX, user, "Calendar", "Inbox", "Deleted Items", user, "secret", null, false, 1);
		calendar.setIncludeDetails(false);
		calendar.setForceAuth(false);
		calendar.setAuthPath(AUTH_PATH);
		calendar.setDomain(null);
		calendar.setDraftsFolder("drafts");
		return calendar;
	}

	private static ExchangeEventDTO event(String id, String subject, Date start, int minutes, String... attendees) {
		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setUniqueIdForUrl(id);
		event.setSubject(subject);
		event.setStartDate(start);
		event.setEndDate(new Date(start.getTime() + minutes * 60000L));
		for (String address : attendees) {
			event.addTo(attendee(address, 1));
		}
		return event;
	}

	private static ExchangeEventAttendeeDTO attendee(String address, int type) {
		ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
		attendee.setEmailAddr(address);
		attendee.setType(type);
		return attendee;
	}

	private static List<String> titles(ArrayList events) {
		List<String> titles = new ArrayList<String>();
		for (Object event : events) {
			titles.add(((ExchangeEventDTO) event).getSubject());
		}
		return titles;
	}

	private ArrayList bobsMail() throws Exception {
		return mailClient("bob", "Inbox", "bob", "secret").getEmailsInRange(null, null, -1, -1);
	}

	@Test
	public void findsEventsOfWindowByCountSortAndModifiedSince() throws Exception {
		CalendarConnector calendar = calendar("alice");
		for (int day = 1; day <= 4; day++) {
			calendar.saveEvent(event("e" + day, "day " + day, day(day == 4 ? 10 : day), 60));
		}
		assertEquals(Arrays.asList("day 1", "day 2", "day 3"), titles(calendar.findEvents(day(1), day(5), 0, null, null)));
		assertEquals(Arrays.asList("day 1", "day 2"), titles(calendar.findEvents(day(0), day(5), 2, null, null)));
		EmailSortOrder latestFirst = new EmailSortOrder(EmailSortOrder.SORT_FIELD_DESC, "urn:schemas:calendar:dtstart");
		assertEquals(Arrays.asList("day 4", "day 3", "day 2", "day 1"), titles(calendar.findEvents(null, null, 0, latestFirst, null)));
		assertEquals(4, calendar.findEvents(null, null, 0, null, new Date(System.currentTimeMillis() - 3600000)).size());
		assertEquals(0, calendar.findEvents(null, null, 0, null, new Date(System.currentTimeMillis() + 3600000)).size());
	}

	@Test
	public void searchesByCriteriaWithAndOrAndPaging() throws Exception {
		CalendarConnector calendar = calendar("alice");
		String[][] events = { { "Budget review", "ann@example.com", "bob@example.com" }, { "Budget plan", "carl@example.com", "dave@example.com" },
				{ "Lunch", "ann@example.com", "bob@example.com" } };
		for (int i = 0; i < events.length; i++) {
			ExchangeEventDTO event = event("e" + i, events[i][0], day(i + 1), 60, events[i][2]);
			event.setOrganizer(events[i][1]);
			calendar.saveEvent(event);
		}
		ExchangeSearchCriteria and = new ExchangeSearchCriteria("Budget.*", "ann@.*", ".*bob@.*", -1, -1);
		assertEquals(Arrays.asList("Budget review"), titles(calendar.findEventsBySearch(day(0), day(5), and)));
		ExchangeSearchCriteria or = new OrSearchCriteria("Lunch", "carl@.*", "nobody", -1, -1);
		assertEquals(Arrays.asList("Budget plan", "Lunch"), titles(calendar.findEventsBySearch(null, null, or)));
		ExchangeSearchCriteria page = new ExchangeSearchCriteria("Budget.*", null, null, 1, 1);
		assertEquals(Arrays.asList("Budget plan"), titles(calendar.findEventsBySearch(null, null, page)));
	}

	@Test
	public void savesEventAndReadsItBackByIdUidAndName() throws Exception {
		CalendarConnector calendar = calendar("alice");
		ExchangeEventDTO event = event("planning 1", "Planning", day(1), 90, "bob@example.com");
		event.addTo(attendee("carl@example.com", 3));
		event.setLocation("Room 1");
		event.setBusyStatus(ExchangeEventDTO._calendarBusyStatus_OUT_OF_OFFICE);
		event.setReminderIsSet(true);
		event.setReminderMinutesBeforeStart(30);
		event.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
		calendar.saveEvent(event);

		ExchangeEventDTO read = calendar.getEventById("planning 1");
		assertEquals("Room 1", read.getLocation());
		assertEquals(day(1), read.getStartDate());
		assertEquals(new Date(day(1).getTime() + 90 * 60000L), read.getEndDate());
		assertEquals("OOF", read.getBusyStatus());
		assertEquals(30, read.getReminderMinutesBeforeStart());
		assertEquals(ExchangeEventDTO.IMPORTANCE_HIGH, read.getImportance());
		assertEquals("bob@example.com", read.getToEmailAsStr());
		assertEquals("carl@example.com", read.getCcEmailAsStr());
		assertEquals("planning 1", calendar.getEventByUid(read.getId()).getUniqueIdForUrl());
		assertEquals(read.getId(), calendar.getEventByName("Planning").getId());
	}

	@Test
	public void updatesSavedEvent() throws Exception {
		CalendarConnector calendar = calendar("alice");
		calendar.saveEvent(event("e1", "Planning", day(1), 60));
		ExchangeEventDTO event = calendar.getEventById("e1");
		event.setLocation("Room 2");
		event.setIsAllDayEvent(true);
		calendar.saveEvent(event);
		ExchangeEventDTO updated = calendar.getEventByUid(event.getId());
		assertEquals("Room 2", updated.getLocation());
		assertTrue(updated.getIsAllDayEvent());
		assertEquals(1, calendar.findEvents(null, null, 0, null, null).size());
	}

	@Test
	public void sendsMeetingRequestThroughDrafts() throws Exception {
		calendar("alice").sendMeetingRequest(event("m1", "Kick-off", day(1), 60, "bob@example.com"));
		ExchangeEmailDTO request = (ExchangeEmailDTO) bobsMail().get(0);
		assertEquals("Kick-off", request.getSubject());
		assertTrue(request.isCalendarMessage());
		ExchangeEventDTO appointment = (ExchangeEventDTO) calendar("bob").findEvents(null, null, 0, null, null).get(0);
		assertEquals("Kick-off", appointment.getSubject());
		assertEquals("Tentative", appointment.getBusyStatus());
	}

	@Test
	public void sendsMeetingRequestOverSmtpAsICalendar() throws Exception {
		ExchangeEventDTO event = event("m1", "Kick-off", day(1), 60, "bob@example.com");
		calendar("alice").sendMeetingRequest("127.0.0.1", 25, "secret", event, "GMT+02:00", "Bring slides", false);
		MimeMessage request = server.getSmtp().getReceivedMessages()[0];
		assertTrue(request.getContentType().matches("text/calendar; ?method=REQUEST.*"));
		String ical = GreenMailUtil.getBody(request);
		for (String line : new String[] { "METHOD:REQUEST", "ATTENDEE;ROLE=REQ-PARTICIPANT;RSVP=TRUE:mailto:bob@example.com", "TRIGGER:-PT25M",
				"TZID:GMT+02:00", "DTSTART;TZID=\"GMT+02:00\":20231116T001320", "DESCRIPTION:Bring slides" }) {
			assertTrue(line, ical.contains(line + "\r\n"));
		}
	}

	@Test
	public void deletesEventToDeletedItems() throws Exception {
		CalendarConnector calendar = calendar("alice");
		calendar.saveEvent(event("e1", "Planning", day(1), 60));
		calendar.deleteEvent("e1");
		assertEquals(0, calendar.findEvents(null, null, 0, null, null).size());
		assertEquals(1, mailClient("Deleted%20Items").getEmailsInRange(null, null, -1, -1).size());
	}

	@Test
	public void readsAvailabilityFromAppointments() throws Exception {
		CalendarConnector calendar = calendar("alice");
		calendar.saveEvent(event("busy", "Busy", new Date(day(1).getTime() + 30 * 60000L), 30));
		ExchangeEventDTO tentative = event("tentative", "Tentative", new Date(day(1).getTime() + 60 * 60000L), 30);
		tentative.setBusyStatus(ExchangeEventDTO._calendarBusyStatus_TENTATIVE);
		calendar.saveEvent(tentative);
		Date end = new Date(day(1).getTime() + 120 * 60000L);
		assertEquals("0210", calendar("bob").getAvailability(day(1), end, 30, attendee("alice@example.com", 1)).getFreeBusy());
		assertEquals("4444", calendar("bob").getAvailability(day(1), end, 30, attendee("nobody@example.com", 1)).getFreeBusy());
	}

	@Test
	public void makesEventRecurByFolderFilter() throws Exception {
		CalendarConnector calendar = calendar("alice");
		calendar.saveEvent(event("e1", "Stand-up", day(1), 15));
		ExchangeFolderSearchCriteria criteria = new ExchangeFolderSearchCriteria();
		criteria.setCount(5);
		criteria.setInterval(2);
		calendar.setFolderFilter("e1", criteria);
		ExchangeEventDTO event = calendar.getEventById("e1");
		assertEquals("FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR;WKST=MO;INTERVAL=2;COUNT=5", event.getRrule());
		assertTrue(event.getIsRecurrent() && event.isRecurrenceMasterRecord());
		criteria.setCount(0);
		calendar.setFolderFilter("e1", criteria);
		assertTrue(calendar.getEventById("e1").getRrule().endsWith(";INTERVAL=2;UNTIL=99991231T050000Z"));
	}

	private static ExchangeEmailDTO mail(String subject) {
		ExchangeEmailDTO email = new ExchangeEmailDTO();
		email.setUniqueIdForUrl("m1");
		email.setSubject(subject);
		email.setTo("bob@example.com");
		email.setBody("text");
		return email;
	}

	@Test
	public void listsEventsOfFolderOnly() throws Exception {
		calendar("alice").saveEvent(event("e1", "One", day(1), 60));
		calendar("alice").saveEvent(event("e2", "Two", day(2), 60));
		seed("Calendar", "note", "a mail, not an event", "ann@example.com", "alice@example.com", day(1));
		assertEquals(Arrays.asList("One", "Two"), titles(calendar("alice").getFolderEvents(folderUrl("Calendar"))));
	}

	@Test
	public void failsOnUnknownIdWrongSmtpPasswordAndSmtpServerDown() throws Exception {
		CalendarConnector calendar = calendar("alice");
		try {
			calendar.getEventById("unknown");
			fail("no event");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		assertNull(calendar.getEventByUid("unknown"));
		try {
			calendar.sendMeetingRequest("127.0.0.1", 25, "wrong", event("m1", "Kick-off", day(1), 60, "bob@example.com"), null, null, false);
			fail("wrong password");
		} catch (ExchangeGeneralException expected) {
			assertEquals(0, server.getSmtp().getReceivedMessages().length);
		}
		server.getSmtp().stop();
		try {
			calendar.sendMail(mail("down"), "127.0.0.1", false, 25);
			fail("SMTP is down");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("SMTP"));
		}
	}
}
