/*
 * Tests the calendar side of EWSConnector against a test server holding the mailboxes of alice and
 * bob. The tests cover listing, filtering and sorting events, reading attendees, creating and
 * updating with change keys, finding recurring masters, meeting replies across mailboxes, merged
 * free/busy and reading another mailbox's calendar. Subjects are checked in the order the
 * connector returns them. Each update passes the change key from the step before, so the calls
 * within a test must run in sequence.
 */
package jec;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import jec.dto.EWSEmailDTO;
import jec.dto.EWSEventDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.EWSRecurrence;
import jec.dto.EWSUpdateEventConfiguration;
import jec.dto.ExchangeEmailShallowDTO;
import jec.dto.ExchangeEventAttendeeDTO;

import org.junit.Test;

public class EWSConnectorCalendarTest extends EwsTestBase {

	@Test
	public void listsEvents() throws Exception {
		alice.createEvent(event("Standup", 7, 9, 10));
		alice.createEvent(event("Review", 8, 14, 15));
		alice.createEvent(event("Retro", 20, 9, 10));

		assertEquals(Arrays.asList("Standup", "Review", "Retro"), names(alice.getAllEvents()));
		// The window from at(7, 0) to at(9, 0) takes the events of days 7 and 8 and leaves out
		// Retro on day 20.
		assertEquals(Arrays.asList("Standup", "Review"), names(alice.getEvents(at(7, 0), at(9, 0))));
		// The test expects "re" to match the capital "Re" of Review and Retro; Standup has no r at
		// all.
		assertEquals(Arrays.asList("Review", "Retro"), names(alice.getEvents(restriction(contains("item:Subject", "re")))));
		// With Standup excluded, a descending sort by start puts Retro (day 20) before Review (day
		// 8).
		assertEquals(Arrays.asList("Retro", "Review"), names(alice.getEvents(
				restriction("<t:Not>" + isEqualTo("item:Subject", "Standup") + "</t:Not>"), sorter("calendar:Start", "Descending"))));
	}

	@Test
	public void readsAnEventWithItsAttendees() throws Exception {
		EWSEventDTO event = event("Planning", 7, 9, 10);
		event.setDescription("agenda");
		event.addTo(attendee("bob@example.com", 1));
		event.addTo(attendee("carol@elsewhere.example", 3));
		String[] id = alice.createEvent(event);
		alice.createEvent(event("Other", 7, 11, 12));

		EWSEventDTO read = alice.getEventFull(id[0]);
		assertEquals("Planning", read.getSubject());
		assertEquals("agenda", read.getDescription());
		assertEquals(at(7, 9), read.getStartDate());
		assertEquals("alice@example.com", read.getOrganizer());
		ExchangeEventAttendeeDTO required = (ExchangeEventAttendeeDTO) read.getTo().get(0);
		ExchangeEventAttendeeDTO optional = (ExchangeEventAttendeeDTO) read.getTo().get(1);
		// Attendees come back in the order they were added, each with the type it was given; bob
		// also gets the display name "bob".
		assertEquals("bob@example.com 1 bob", required.getEmailAddr() + " " + required.getType() + " " + required.getDisplayName());
		assertEquals("carol@elsewhere.example 3", optional.getEmailAddr() + " " + optional.getType());
	}

	@Test
	public void createsEvents() throws Exception {
		EWSEventDTO first = event("Lunch", 7, 12, 13);
		first.setLocation("Canteen");
		first.setBusyStatus("Free");
		String[] firstId = alice.createEvent(first);
		String[] secondId = alice.createEvent(event("Meeting", 7, 14, 15), false);

		assertEquals("Canteen Free", alice.getEventFull(firstId[0]).getLocation() + " " + alice.getEventFull(firstId[0]).getBusyStatus());
		// The change key that createEvent returns at index 1 is the one the event carries when
		// read back by id and key.
		assertEquals(secondId[1], alice.getEventFull(secondId[0], secondId[1]).getChangeKey());
		assertEquals(Arrays.asList("Lunch", "Meeting"), names(alice.getAllEvents()));
	}

	@Test
	public void updatesEventsAndTheirAttendees() throws Exception {
		EWSEventDTO event = event("Draft", 7, 9, 10);
		event.addTo(attendee("carol@elsewhere.example", 1));
		String[] id = alice.createEvent(event);

		EWSEventDTO change = event("Final", 8, 10, 11);
		change.setId(id[0]);
		change.setChangeKey(id[1]);
		change.setLocation("Room 1");
		// updateEvent returns a new id and change key, and the next update must use that key.
		id = alice.updateEvent(change);
		// This DTO carries only the id, the change key and the attendees, yet the subject and
		// location set by the previous update survive, as the assertion at 922 shows.
		EWSEventDTO attendees = new EWSEventDTO();
		attendees.setId(id[0]);
		attendees.setChangeKey(id[1]);
		attendees.addTo(attendee("bob@example.com", 1));
		id = alice.updateEvent(attendees, new EWSUpdateEventConfiguration(EWSUpdateEventConfiguration.SET_ATTENDEES, "SendToNone"));
		// The append runs against the version the SET_ATTENDEES update produced.
		attendees.setChangeKey(id[1]);
		// After clearing, only dave is sent, so APPEND_ATTENDEES adds him behind bob instead of
		// replacing bob.
		attendees.getTo().clear();
		attendees.addTo(attendee("dave@elsewhere.example", 1));
		alice.updateEvent(attendees, new EWSUpdateEventConfiguration(EWSUpdateEventConfiguration.APPEND_ATTENDEES, "SendToNone"));

		EWSEventDTO read = alice.getEventFull(id[0]);
		assertEquals("Final Room 1", read.getSubject() + " " + read.getLocation());
		assertEquals(at(8, 10), read.getStartDate());
		// SET_ATTENDEES replaced carol with bob, then APPEND added dave: 2 attendees.
		assertEquals(2, read.getTo().size());
		assertEquals("bob@example.com", ((ExchangeEventAttendeeDTO) read.getTo().get(0)).getEmailAddr());
		assertEquals("dave@elsewhere.example", ((ExchangeEventAttendeeDTO) read.getTo().get(1)).getEmailAddr());
	}

	@Test
	public void findsRecurringMastersBetweenTwoDates() throws Exception {
		String daily = "<t:Recurrence><t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence>"
				+ "<t:NoEndRecurrence><t:StartDate>2030-01-07Z</t:StartDate></t:NoEndRecurrence></t:Recurrence>";
		EWSEventDTO standup = event("Standup", 7, 9, 10);
		standup.setRecurrenceRule(new EWSRecurrence(daily));
		alice.createEvent(standup);
		alice.createEvent(event("Once", 8, 9, 10));
		EWSEventDTO sync = event("Weekly sync", 9, 9, 10);
		sync.setRecurrenceRule(new EWSRecurrence(daily));
		alice.createEvent(sync);
		EWSEventDTO later = event("Later", 30, 9, 10);
		later.setRecurrenceRule(new EWSRecurrence(daily));
		alice.createEvent(later);

		// Between days 1 and 28, only the recurring Standup (day 7) and Weekly sync (day 9) match;
		// Once does not recur and Later starts on day 30.
		assertEquals(Arrays.asList("Standup", "Weekly sync"), names(alice.getRecurrentEvents(at(1, 0), at(28, 0))));
		// The third argument narrows the result by subject: "WEEK" still matches "Weekly sync".
		assertEquals(Arrays.asList("Weekly sync"), names(alice.getRecurrentEvents(at(1, 0), at(28, 0), "WEEK")));
		EWSEventDTO rnd = event("R&D \"sync\"", 10, 9, 10);
		rnd.setRecurrenceRule(new EWSRecurrence(daily));
		alice.createEvent(rnd);
		// A filter holding an ampersand and a double quote still finds the subject that contains
		// them.
		assertEquals(Arrays.asList("R&D \"sync\""), names(alice.getRecurrentEvents(at(1, 0), at(28, 0), "&D \"")));
	}

	@Test
	public void invitesAttendeesWhoAnswerFromTheirOwnMailbox() throws Exception {
		for (String subject : new String[] { "Planning", "Retro" }) {
			EWSEventDTO meeting = event(subject, 7, 9, 10);
			meeting.addTo(attendee("bob@example.com", 1));
			alice.createEvent(meeting);
		}
		// Each invitation reaches bob's inbox as a message, Planning first.
		final ExchangeEmailShallowDTO planning = (ExchangeEmailShallowDTO) bob.getEmailsShallow().get(0);
		EWSEmailDTO retro = bob.getFullEmail(((ExchangeEmailShallowDTO) bob.getEmailsShallow().get(1)).getId());
		assertEquals("Retro alice@example.com", retro.getSubject() + " " + retro.getFrom().getEmailAddress());
		// An invitation that bob has not answered puts a tentative item in his own calendar.
		assertEquals("Tentative", bob.getEventFull(retro.getAssociatedCalendarItemId()).getBusyStatus());

		// Only the invitee's own connector can answer, so alice's attempt on bob's message fails
		// with status 500.
		EWSConnectorTest.assertFails("status: 500", new EWSConnectorTest.Call() {
			public void run() throws Exception {
				alice.meetingReqAccept(planning.getId(), planning.getChangeKey());
			}
		});
		bob.meetingReqAccept(planning.getId(), planning.getChangeKey());
		// Bob accepts through the message id but declines through the calendar item id, so both
		// kinds of id are accepted.
		bob.meetingReqDecline(retro.getAssociatedCalendarItemId(), retro.getAssociatedCalendarItemChangeKey());

		assertEquals(Arrays.asList("Planning"), names(bob.getAllEvents()));
		assertEquals("Busy", ((EWSEventDTO) bob.getAllEvents().get(0)).getBusyStatus());
		// Alice receives one reply per answer, with the subject prefixed by the answer.
		assertEquals(Arrays.asList("Accepted: Planning", "Declined: Retro"), names(alice.getEmailsShallow()));
	}

	@Test
	public void mergesFreeBusyOfTheAttendeesCalendar() throws Exception {
		bob.createEvent(event("Busy", 7, 9, 10));
		EWSEventDTO tentative = event("Maybe", 7, 10, 11);
		tentative.setBusyStatus("Tentative");
		bob.createEvent(tentative);
		EWSEventDTO away = event("Away", 7, 12, 13);
		away.setBusyStatus("OOF");
		bob.createEvent(away);
		alice.createEvent(event("Alice's", 7, 11, 12));

		// Hourly slots from 9 to 13 in bob's calendar give 2 (busy), 1 (tentative), 0 (free, since
		// alice's event does not count) and 3 (OOF): "2103".
		assertEquals("2103", alice.getUserAvailabilityData(at(7, 9), at(7, 13), 60, attendee("bob@example.com", 1)));
	}

	@Test
	public void readsTheFolderAndMailboxTheSettingsName() throws Exception {
		alice.createEvent(event("Alice's", 7, 9, 10));
		bob.createEvent(event("Bob's", 7, 9, 10));
		EWSFolderDTO bobsCalendar = folder(bob.getAllFolders(), "Calendar");

		// Pointing alice's connector at bob's calendar folder id lists bob's events.
		alice.setFolder(bobsCalendar.getId());
		assertEquals(Arrays.asList("Bob's"), names(alice.getAllEvents()));

		EWSConnector shared = new EWSConnector(server.getBaseUrl(), "127.0.0.1", "alice", "secret", false, "exchange", false, "bob");
		shared.setDomain("example.com");
		shared.setMailboxSharingType(1);
		shared.setForcedSharingAddress("bob@example.com");
		// Sharing type 1 reads the calendar of the forced sharing address.
		assertEquals(Arrays.asList("Bob's"), names(shared.getAllEvents()));
		EWSConnector unshared = new EWSConnector(server.getBaseUrl(), "127.0.0.1", "alice", "secret", false, "exchange", false, "bob");
		unshared.setDomain("example.com");
		// Without sharing settings, the same constructor arguments read alice's own calendar.
		assertEquals(Arrays.asList("Alice's"), names(unshared.getAllEvents()));
		shared.setMailboxSharingType(2);
		shared.setForcedSharingAddress(null);
		// Sharing type 2 still reaches bob's calendar with the forced address cleared.
		assertEquals(Arrays.asList("Bob's"), names(shared.getAllEvents()));
		// A fresh connection for alice is unaffected by the other connectors' settings.
		assertEquals(Arrays.asList("Alice's"), names(connect("alice", "secret").getAllEvents()));
	}
}
