/*
 * Tests the calendar calls of ExchangeConnector. Events are stored with updateEvent, createEvent
 * or updateEventSendMode under an id given by setUniqueIdForUrl, then read back by time window,
 * count, sort order, modification time, search criteria, id, uid and subject. Invitations are
 * checked in bob's mailbox and in the messages received by the test server's SMTP side, whose
 * bodies are read as iCalendar text with CRLF line ends. Tests that call setSentReceivedType(2)
 * expect updateEventSendMode in mode 1 to change an existing event whose subject matches, instead
 * of storing a new one.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import jec.dto.EmailSortOrder;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeFolderSearchCriteria;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The calendar jobs of ExchangeConnector against the stand-in server and its SMTP server.
 */
public class ExchangeConnectorCalendarTest extends WebDavTestBase {

	/**
	 * The end is the start plus minutes in milliseconds, so 90 gives start + 5400000 ms; attendees
	 * are added with type 1, which reads back through getToEmailAsStr, while type 3 reads back
	 * through getCcEmailAsStr.
	 */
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

	/**
	 * Keeps the list order, so assertions also check the order the connector returns.
	 */
	private static List<String> titles(ArrayList events) {
		List<String> titles = new ArrayList<String>();
		for (Object event : events) {
			titles.add(((ExchangeEventDTO) event).getSubject());
		}
		return titles;
	}

	/**
	 * Calls getEventsPaged on bob's connector with no window and -1 for both paging values; the
	 * tests treat the result as bob's received mail, where invitations appear as ExchangeEmailDTO
	 * entries.
	 */
	private ArrayList bobsMail() throws Exception {
		return facade("bob").getEventsPaged(null, null, -1, -1);
	}

	/**
	 * Relative to the wall clock, so an hour back lies before the items were written in the test
	 * and an hour ahead lies after.
	 */
	private static Date hoursFromNow(int hours) {
		return new Date(System.currentTimeMillis() + hours * 3600000L);
	}

	@Test
	public void findsEventsOfWindowByCountSortAndModifiedSince() throws Exception {
		ExchangeConnector alice = facade("alice");
		for (int day = 1; day <= 4; day++) {
			// Event 4 is put on day 10, outside the day 1 to day 5 window, so window queries
			// return three events while the unbounded sorted query returns four.
			alice.updateEvent(event("e" + day, "day " + day, day(day == 4 ? 10 : day), 60));
		}
		assertEquals(Arrays.asList("day 1", "day 2", "day 3"), titles(alice.getEventsBetween(day(1), day(5))));
		// Within the day 0 to day 5 window the limit of 2 keeps only the first two by start.
		assertEquals(Arrays.asList("day 1", "day 2"), titles(alice.getEmailsByRange(day(0), day(5), 2)));
		// Of the four events, the limit keeps the first three by start.
		assertEquals(Arrays.asList("day 1", "day 2", "day 3"), titles(alice.getEventsLimit(3)));
		EmailSortOrder latestFirst = new EmailSortOrder(EmailSortOrder.SORT_FIELD_DESC, "urn:schemas:calendar:dtstart");
		assertEquals(Arrays.asList("day 4", "day 3", "day 2", "day 1"), titles(alice.getEventsSorted(null, null, latestFirst)));
		// All events changed within the last hour, so only the window drops day 4, and the
		// descending start sort reverses the rest.
		assertEquals(Arrays.asList("day 3", "day 2", "day 1"), titles(alice.getEventsInRangeSince(day(1), day(5), latestFirst, hoursFromNow(-1))));
		assertEquals(Arrays.asList("day 1", "day 2", "day 3"), titles(alice.getEventsForPeriod(day(1), day(5), hoursFromNow(-1))));
		// Nothing changed after an hour from now, so the result is empty even with no window.
		assertEquals(0, alice.getEventsForPeriod(null, null, hoursFromNow(1)).size());
	}

	@Test
	public void searchesByCriteriaWithAndOrAndPaging() throws Exception {
		ExchangeConnector alice = facade("alice");
		String[][] events = { { "Budget review", "ann@example.com", "bob@example.com" }, { "Budget plan", "carl@example.com", "dave@example.com" },
				{ "Lunch", "ann@example.com", "bob@example.com" } };
		for (int i = 0; i < events.length; i++) {
			ExchangeEventDTO event = event("e" + i, events[i][0], day(i + 1), 60, events[i][2]);
			event.setOrganizer(events[i][1]);
			alice.updateEvent(event);
		}
		// The three values are regular expressions for subject, organizer and attendees, and all
		// must match: only "Budget review" has organizer ann and attendee bob; -1, -1 turns paging
		// off.
		ExchangeSearchCriteria and = new ExchangeSearchCriteria("Budget.*", "ann@.*", ".*bob@.*", -1, -1);
		assertEquals(Arrays.asList("Budget review"), titles(alice.getEventsBySearch(day(0), day(5), and)));
		// OrSearchCriteria needs any one field to match: "Lunch" by subject and "Budget plan" by
		// organizer carl, while "nobody" matches no attendee.
		ExchangeSearchCriteria or = new OrSearchCriteria("Lunch", "carl@.*", "nobody", -1, -1);
		assertEquals(Arrays.asList("Budget plan", "Lunch"), titles(alice.getEventsFiltered(or)));
		// With paging values 1 and 1, the two Budget matches shrink to one result, the second one,
		// "Budget plan".
		ExchangeSearchCriteria page = new ExchangeSearchCriteria("Budget.*", null, null, 1, 1);
		assertEquals(Arrays.asList("Budget plan"), titles(alice.getEventsFiltered(page)));
	}

	@Test
	public void updatesEventAndReadsItBackByIdUidAndName() throws Exception {
		ExchangeConnector alice = facade("alice");
		ExchangeEventDTO event = event("planning 1", "Planning", day(1), 90, "bob@example.com");
		event.addTo(attendee("carl@example.com", 3));
		event.setLocation("Room 1");
		event.setBusyStatus(ExchangeEventDTO._calendarBusyStatus_OUT_OF_OFFICE);
		event.setReminderIsSet(true);
		event.setReminderMinutesBeforeStart(30);
		event.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
		alice.updateEvent(event);

		ExchangeEventDTO read = alice.getEventById("planning 1");
		assertEquals("Room 1", read.getLocation());
		assertEquals(day(1), read.getStartDate());
		assertEquals(new Date(day(1).getTime() + 90 * 60000L), read.getEndDate());
		// An out-of-office busy status reads back as "OOF".
		assertEquals("OOF", read.getBusyStatus());
		assertEquals(30, read.getReminderMinutesBeforeStart());
		assertEquals(ExchangeEventDTO.IMPORTANCE_HIGH, read.getImportance());
		assertEquals("bob@example.com", read.getToEmailAsStr());
		assertEquals("carl@example.com", read.getCcEmailAsStr());
		read.setLocation("Room 2");
		read.setIsAllDayEvent(true);
		alice.updateEvent(read);
		// getEventByUid takes the uid from read.getId(), which differs from the id "planning 1"
		// that the update keeps in the URL.
		ExchangeEventDTO updated = alice.getEventByUid(read.getId());
		assertEquals("planning 1", updated.getUniqueIdForUrl());
		assertEquals("Room 2", updated.getLocation());
		assertTrue(updated.getIsAllDayEvent());
		assertEquals(read.getId(), alice.getEventByName("Planning").getId());
		// A limit of 0 returns every event; the count of 1 shows that updating the read event
		// replaced it rather than adding a second one.
		assertEquals(1, alice.getEventsLimit(0).size());
	}

	@Test
	public void createsEventAndInvitesThroughDraftsOrOverSmtp() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.createEvent(event("e0", "Alone", day(1), 60));
		alice.createEvent(event("e1", "Kick-off", day(2), 60, "bob@example.com"));
		// Mode 0 sends this invitation over SMTP, so only "Kick-off", the createEvent with an
		// attendee, reaches bob's mailbox, while exactly one SMTP message arrives.
		alice.updateEventSendMode(event("e2", "Review", day(3), 60, "bob@example.com"), 0);
		assertEquals(Arrays.asList("Alone", "Kick-off", "Review"), titles(alice.getEventsLimit(0)));
		assertEquals(Arrays.asList("Kick-off"), subjects(bobsMail()));
		// The invitation also leaves a tentative copy in bob's calendar.
		assertEquals("Tentative", facade("bob").getEventByName("Kick-off").getBusyStatus());
		MimeMessage[] overSmtp = server.getSmtp().getReceivedMessages();
		assertEquals(1, overSmtp.length);
		String ical = GreenMailUtil.getBody(overSmtp[0]);
		// With the default time zone the iCalendar names a TZID of GMT+00:00.
		assertTrue(ical, ical.contains("SUMMARY:Review\r\n") && ical.contains("TZID:GMT+00:00\r\n"));
	}

	@Test
	public void cancelsAndUpdatesFoundEventInVersion2() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.updateEvent(event("e1", "Planning", day(1), 30));
		alice.setSentReceivedType(2);
		Date later = new Date(day(1).getTime() + 10 * 60000L);
		// The request starts ten minutes later under a different id; in this mode it moves the
		// existing "Planning" event e1, which keeps its id, and no second event appears.
		alice.updateEventSendMode(event("request", "Planning", later, 30, "bob@example.com"), 1);
		assertEquals(Arrays.asList("Planning"), subjects(bobsMail()));
		ArrayList events = alice.getEventsLimit(0);
		assertEquals(1, events.size());
		assertEquals("e1", ((ExchangeEventDTO) events.get(0)).getUniqueIdForUrl());
		assertEquals(later, ((ExchangeEventDTO) events.get(0)).getStartDate());
	}

	@Test(timeout = 30000)
	public void movesEventWhoseSubjectHasRegexCharactersInVersion2() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.updateEvent(event("e0", "Budget (Q2) review", day(1), 30));
		alice.updateEvent(event("e1", "Budget (Q2)", day(1), 30));
		alice.setSentReceivedType(2);
		// The subject contains regex metacharacters; only e1, whose subject is exactly equal, gets
		// the new 60-minute end, while e0, whose subject merely contains it, keeps 30 minutes.
		alice.updateEventSendMode(event("request", "Budget (Q2)", day(1), 60, "bob@example.com"), 1);
		assertEquals(new Date(day(1).getTime() + 60 * 60000L), alice.getEventById("e1").getEndDate());
		assertEquals(new Date(day(1).getTime() + 30 * 60000L), alice.getEventById("e0").getEndDate());
	}

	@Test(timeout = 90000)
	public void version2UpdateFailsWhenTheServerNeverReturnsTheEvent() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.setIncludeAttachments(false);
		alice.setSentReceivedType(2);
		try {
			// With no event of this subject to change, the call must throw
			// ExchangeGeneralException and leave alice's calendar empty.
			alice.updateEventSendMode(event("request", "Never sent", day(1), 60, "bob@example.com"), 1);
			fail("no event to update");
		} catch (ExchangeGeneralException expected) {
			assertEquals(0, alice.getEventsLimit(0).size());
		}
	}

	@Test
	public void invitationWithoutUidGivesBobsCopyAlicesUid() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.createEvent(event("e1", "Kick-off", day(1), 60, "bob@example.com"));
		// Bob's copy of the invitation carries the same uid as alice's event.
		assertEquals(alice.getEventById("e1").getId(), facade("bob").getEventByName("Kick-off").getId());
	}

	@Test
	public void cancelsEventThroughDraftsAndSendsRequestOverSmtpAsICalendar() throws Exception {
		ExchangeConnector alice = facade("alice");
		// Cancelling leaves alice's calendar empty, yet bob still receives a calendar message with
		// the subject and a tentative copy in his calendar.
		alice.cancelEvent(event("m1", "Kick-off", day(1), 60, "bob@example.com"));
		assertEquals(0, alice.getEventsLimit(0).size());
		ExchangeEmailDTO request = (ExchangeEmailDTO) bobsMail().get(0);
		assertEquals("Kick-off", request.getSubject());
		assertTrue(request.isCalendarMessage());
		assertEquals("Tentative", facade("bob").getEventByName("Kick-off").getBusyStatus());

		// Going by the lines expected below, the value given to setSearchFolder appears as the
		// TZID and the one given to setPassword as the DESCRIPTION of the iCalendar.
		alice.setSearchFolder("GMT+02:00");
		alice.setPassword("Bring slides");
		alice.createEventWithFlag(event("m2", "Kick-off", day(1), 60, "bob@example.com"), 0);
		MimeMessage overSmtp = server.getSmtp().getReceivedMessages()[0];
		// The content type must be text/calendar with method REQUEST, with or without a space
		// after the semicolon.
		assertTrue(overSmtp.getContentType().matches("text/calendar; ?method=REQUEST.*"));
		String ical = GreenMailUtil.getBody(overSmtp);
		for (String line : new String[] { "METHOD:REQUEST", "ATTENDEE;ROLE=REQ-PARTICIPANT;RSVP=TRUE:mailto:bob@example.com", "TRIGGER:-PT25M",
				"TZID:GMT+02:00", "DTSTART;TZID=\"GMT+02:00\":20231116T001320", "DESCRIPTION:Bring slides" }) {
			// Each expected line must appear followed by CRLF, so a bare LF line end fails.
			assertTrue(line, ical.contains(line + "\r\n"));
		}
	}

	@Test
	public void deletesEventToDeletedItems() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.updateEvent(event("e1", "Planning", day(1), 60));
		alice.deleteEvent("e1");
		assertEquals(0, alice.getEventsLimit(0).size());
		// Deleting moves the event to Deleted Items, where a mail client sees exactly one item.
		assertEquals(1, mailClient("Deleted%20Items").getEmailsInRange(null, null, -1, -1).size());
	}

	@Test
	public void listsEventsOfFolderOnly() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.updateEvent(event("e1", "One", day(1), 60));
		alice.updateEvent(event("e2", "Two", day(2), 60));
		seed("Calendar", "note", "a mail, not an event", "ann@example.com", "alice@example.com", day(1));
		// The plain mail seeded into the Calendar folder must not be listed as an event.
		assertEquals(Arrays.asList("One", "Two"), titles(alice.getFolderEmails(folderUrl("Calendar"))));
	}

	@Test
	public void readsAvailabilityFromAppointments() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.updateEvent(event("busy", "Busy", new Date(day(1).getTime() + 30 * 60000L), 30));
		ExchangeEventDTO tentative = event("tentative", "Tentative", new Date(day(1).getTime() + 60 * 60000L), 30);
		tentative.setBusyStatus(ExchangeEventDTO._calendarBusyStatus_TENTATIVE);
		alice.updateEvent(tentative);
		Date end = new Date(day(1).getTime() + 120 * 60000L);
		// One digit per 30-minute slot over two hours: free 0, busy 2 for the 0:30 event,
		// tentative 1 for the 1:00 event, free 0, giving "0210"; an unknown attendee gets 4 in
		// every slot.
		assertEquals("0210", facade("bob").getUserAvailabilityData(day(1), end, 30, attendee("alice@example.com", 1)).getFreeBusy());
		assertEquals("4444", facade("bob").getUserAvailabilityData(day(1), end, 30, attendee("nobody@example.com", 1)).getFreeBusy());
	}

	@Test
	public void makesEventRecurByFolderFilter() throws Exception {
		ExchangeConnector alice = facade("alice");
		alice.updateEvent(event("e1", "Stand-up", day(1), 15));
		ExchangeFolderSearchCriteria criteria = new ExchangeFolderSearchCriteria();
		criteria.setCount(5);
		criteria.setInterval(2);
		// Count 5 and interval 2 make the event a weekday daily recurrence master, as the rule
		// string shows; a count of 0 then replaces COUNT with an UNTIL end.
		alice.setFolderFilter("e1", criteria);
		ExchangeEventDTO event = alice.getEventById("e1");
		assertEquals("FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR;WKST=MO;INTERVAL=2;COUNT=5", event.getRrule());
		assertTrue(event.getIsRecurrent() && event.isRecurrenceMasterRecord());
		criteria.setCount(0);
		alice.setFolderFilter("e1", criteria);
		assertTrue(alice.getEventById("e1").getRrule().endsWith(";INTERVAL=2;UNTIL=99991231T050000Z"));
	}

	@Test
	public void failsOnUnknownIdWrongSmtpPasswordAndSmtpServerDown() throws Exception {
		ExchangeConnector alice = facade("alice");
		try {
			// An unknown id makes getEventById throw with 404 in the message, while getEventByUid
			// returns null instead.
			alice.getEventById("unknown");
			fail("no event");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		assertNull(alice.getEventByUid("unknown"));
		try {
			// With a wrong password the call fails before any SMTP message goes out.
			new ExchangeConnector(url, "127.0.0.1", "alice", "wrong", false, PREFIX, false).createEventWithFlag(
					event("m1", "Kick-off", day(1), 60, "bob@example.com"), 0);
			fail("wrong password");
		} catch (ExchangeGeneralException expected) {
			assertEquals(0, server.getSmtp().getReceivedMessages().length);
		}
		// With SMTP stopped, sending must fail with a message that mentions SMTP.
		server.getSmtp().stop();
		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setSubject("down");
		mail.setTo("bob@example.com");
		try {
			alice.sendEmailWithFlag(mail, 0);
			fail("SMTP is down");
		} catch (ExchangeGeneralException expected) {
			assertTrue(expected.getMessage().contains("SMTP"));
		}
	}
}
