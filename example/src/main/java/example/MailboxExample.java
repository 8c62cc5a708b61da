package example;

import java.util.ArrayList;
import java.util.Date;

import jec.EWSConnectorFactory;
import jec.ExchangeConnector;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.FolderDTO;
import jec.framework.exchange.exception.InvalidLicenseException;

/**
 * Uses the library as a program would, on the mailbox alice (password secret, address
 * alice@example.com) of the Exchange server whose base URL is the argument: asks for an EWS
 * connector, then over WebDAV lists the folders, saves an appointment and finds it again, sends a
 * mail and lists the inbox.
 */
public class MailboxExample {

	public static void main(String[] args) throws Exception {
		// The server base URL is required. With no argument this throws before any server is
		// contacted.
		String url = args[0];
		try {
			// The connector is thrown away. Only whether the licence is accepted gets reported,
			// and any other exception still ends main.
			new EWSConnectorFactory().createEWSConnector(url, "alice", "secret", "example.com", false, "exchange");
			System.out.println("EWS connector made: the licence was accepted");
		} catch (InvalidLicenseException e) {
			System.out.println("EWS connector refused: " + e.getMessage());
		}

		ExchangeConnector exchange = new ExchangeConnector(url, "127.0.0.1", "alice", "secret", false, "Exchange", false);
		System.out.println("Folders:");
		for (Object folder : exchange.getAllContacts()) {
			System.out.println("  " + ((FolderDTO) folder).getName());
		}

		// Next full hour on epoch milliseconds. At 10:20 UTC it truncates to 10:00 and adds one
		// hour, giving 11:00 UTC. This is the local full hour only in zones with a whole-hour
		// offset.
		Date start = new Date(System.currentTimeMillis() / 3600000 * 3600000 + 3600000);
		ExchangeEventDTO appointment = new ExchangeEventDTO();
		// The id comes from start, so two runs within the same hour produce the same id.
		appointment.setUniqueIdForUrl("example-" + start.getTime());
		appointment.setSubject("Planning");
		appointment.setStartDate(start);
		appointment.setEndDate(new Date(start.getTime() + 3600000));
		exchange.createEvent(appointment);
		System.out.println("Appointments of the next two hours:");
		// The window begins at start and lasts two hours, so it covers the whole one-hour
		// appointment.
		ArrayList events = exchange.getEventsBetween(start, new Date(start.getTime() + 7200000));
		for (Object event : events) {
			System.out.println("  " + ((ExchangeEventDTO) event).getStartDate() + " " + ((ExchangeEventDTO) event).getSubject());
		}

		ExchangeEmailDTO mail = new ExchangeEmailDTO();
		mail.setUniqueIdForUrl("example-" + System.currentTimeMillis());
		mail.setSubject("Hello from the example");
		mail.setTo("alice@example.com");
		mail.setBody("Sent through the drafts folder.");
		exchange.sendEmail(mail);
		System.out.println("Inbox:");
		for (Object received : exchange.getAllTasks()) {
			System.out.println("  " + ((ExchangeEmailDTO) received).getFrom() + ": " + ((ExchangeEmailDTO) received).getSubject());
		}
	}
}
