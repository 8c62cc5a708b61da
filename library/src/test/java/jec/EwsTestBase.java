/*
 * Gives every test a fresh server with two mailboxes and one EWSConnector per mailbox, started
 * before and stopped after each test, so no items carry over between tests. Static helpers build
 * event and attendee DTOs and the XML fragments that EWSConnector queries take as restrictions and
 * sort orders. Other helpers map listed items to their names or find a folder by display name.
 */
package jec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jec.dto.EWSDTO;
import jec.dto.EWSEventDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.ExchangeEventAttendeeDTO;

import org.junit.After;
import org.junit.Before;

import stubs.exchange.StandInExchangeServer;

/**
 * Starts the stand-in Exchange server on a free port with the mailboxes alice@example.com and
 * bob@example.com, and gives an EWSConnector for each.
 */
public abstract class EwsTestBase {
	protected StandInExchangeServer server;
	protected EWSConnector alice;
	protected EWSConnector bob;

	@Before
	public void startServer() throws Exception {
		server = new StandInExchangeServer(0);
		server.addMailbox("alice", "secret", "alice@example.com");
		server.addMailbox("bob", "secret", "bob@example.com");
		server.start();
		alice = connect("alice", "secret");
		bob = connect("bob", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected EWSConnector connect(String user, String password) {
		// The same settings serve every connector; EWSConnectorTest also calls connect with a
		// wrong password to provoke a 401.
		EWSConnector connector = new EWSConnector(server.getBaseUrl(), "127.0.0.1", user, password, false, "exchange", false);
		connector.setDomain("example.com");
		return connector;
	}

	protected static Date at(int day, int hour) {
		// Every date falls in one fixed month and year at a whole hour in the default time zone,
		// so at(9, 17) is day 9 at 17:00; tests compare these Date values exactly.
		return new GregorianCalendar(2030, Calendar.JANUARY, day, hour, 0).getTime();
	}

	/**
	 * Start and end lie on the same day, with from and to given as hours, e.g. event("Standup", 7,
	 * 9, 10) runs from 9:00 to 10:00 on day 7.
	 */
	protected static EWSEventDTO event(String subject, int day, int from, int to) {
		EWSEventDTO event = new EWSEventDTO();
		event.setSubject(subject);
		event.setStartDate(at(day, from));
		event.setEndDate(at(day, to));
		return event;
	}

	protected static ExchangeEventAttendeeDTO attendee(String address, int type) {
		ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
		attendee.setEmailAddr(address);
		attendee.setType(type);
		return attendee;
	}

	/**
	 * The condition is raw XML inserted as is, so callers can nest elements such as t:Not around
	 * an isEqualTo.
	 */
	protected static EWSSearchExpression restriction(String condition) {
		return new EWSSearchExpression("<Restriction>" + condition + "</Restriction>");
	}

	/**
	 * Builds an IsEqualTo comparing a field URI with a constant, e.g. isEqualTo("task:Status",
	 * "NotStarted"); both strings go into attributes unchanged.
	 */
	protected static String isEqualTo(String field, String value) {
		return "<t:IsEqualTo><t:FieldURI FieldURI=\"" + field + "\"/><t:FieldURIOrConstant><t:Constant Value=\"" + value
				+ "\"/></t:FieldURIOrConstant></t:IsEqualTo>";
	}

	/**
	 * Builds a Contains test that matches the value as a substring, ignoring case.
	 */
	protected static String contains(String field, String value) {
		return "<t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"IgnoreCase\"><t:FieldURI FieldURI=\"" + field
				+ "\"/><t:Constant Value=\"" + value + "\"/></t:Contains>";
	}

	/**
	 * order is passed straight into the Order attribute; the tests use "Ascending" or
	 * "Descending".
	 */
	protected static jec.dto.EWSSorter sorter(String field, String order) {
		return new jec.dto.EWSSorter("<SortOrder><t:FieldOrder Order=\"" + order + "\"><t:FieldURI FieldURI=\"" + field
				+ "\"/></t:FieldOrder></SortOrder>");
	}

	/**
	 * The subjects (folders: display names) of the items, in order.
	 */
	protected static List<String> names(List items) {
		List<String> names = new ArrayList<String>();
		for (Object item : items) {
			// Any item that is not a folder is cast to EWSDTO, so other types throw
			// ClassCastException.
			names.add(item instanceof EWSFolderDTO ? ((EWSFolderDTO) item).getDisplayName() : ((EWSDTO) item).getSubject());
		}
		return names;
	}

	/**
	 * Returns the first folder whose display name matches exactly, or null if none does.
	 */
	protected static EWSFolderDTO folder(List folders, String displayName) {
		for (Object folder : folders) {
			if (((EWSFolderDTO) folder).getDisplayName().equals(displayName)) {
				return (EWSFolderDTO) folder;
			}
		}
		return null;
	}
}
