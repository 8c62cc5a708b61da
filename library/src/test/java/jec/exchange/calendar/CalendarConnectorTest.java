package jec.exchange.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import jec.WebDavTestBase;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;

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
	public void answersMeetingRequestsWithEachCommand() throws Exception {
		calendar("alice").sendMeetingRequest(event("m1", "One", day(1), 60, "bob@example.com"));
		calendar("alice").sendMeetingRequest(event("m2", "Two", day(2), 60, "bob@example.com"));
		ArrayList requests = bobsMail();
		CalendarConnector bob = calendar("bob");
		bob.respond((ExchangeEmailDTO) requests.get(0), "accept");
		assertEquals("Busy", bob.getEventByName("One").getBusyStatus());
		bob.respond((ExchangeEmailDTO) requests.get(0), "tentative");
		assertEquals("Tentative", bob.getEventByName("One").getBusyStatus());
		bob.respond((ExchangeEmailDTO) requests.get(1), "removefromcalendar");
		assertEquals(Arrays.asList("One"), titles(bob.findEvents(null, null, 0, null, null)));
		bob.respond((ExchangeEmailDTO) requests.get(0), "decline");
		assertEquals(0, bob.findEvents(null, null, 0, null, null).size());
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
	public void sendsMailThroughDrafts() throws Exception {
		calendar("alice").sendEmailDirect(mail("Hello"));
		assertEquals(Arrays.asList("Hello"), subjects(bobsMail()));
	}

	@Test
	public void sendsMailOverSmtp() throws Exception {
		calendar("alice").sendMail(mail("Over SMTP"), "127.0.0.1", false, 25);
		MimeMessage received = server.getSmtp().getReceivedMessages()[0];
		assertEquals("Over SMTP", received.getSubject());
		assertEquals("bob@example.com", received.getRecipients(MimeMessage.RecipientType.TO)[0].toString());
		assertEquals("text", GreenMailUtil.getBody(received));
	}
}
