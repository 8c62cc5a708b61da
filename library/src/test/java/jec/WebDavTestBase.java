/*
 * Gives each test a new local server with the mailboxes alice and bob, started before the test and
 * stopped after it, plus helpers that reach it as the library does: a connector, a WebDAV mail
 * client, a PROPPATCH that seeds a mail, file-backed attachments, fixed dates and subject lists.
 * The fields server and url change with every test, so subclasses read them inside the test.
 */
package jec;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.ews2.ExchangeMailClient;
import jec.framework.exchange.webdav.PropPatchMethod;
import jec.framework.support.ExchangeHelper;
import jec.framework.support.ExchangeSession;
import jec.utils.TextUtils;

import org.junit.After;
import org.junit.Before;

import stubs.exchange.StandInExchangeServer;

/**
 * Starts the stand-in server with the mailboxes alice and bob, and builds the WebDAV clients as
 * ExchangeConnector builds them on alice's mailbox.
 */
public abstract class WebDavTestBase {
	protected static final String PREFIX = "Exchange";
	protected static final String AUTH_PATH = "/exchweb/bin/auth/owaauth.dll";

	protected StandInExchangeServer server;
	protected String url;

	@Before
	public void startServer() throws Exception {
		server = new StandInExchangeServer(0);
		server.addMailbox("alice", "secret", "alice@example.com");
		server.addMailbox("bob", "secret", "bob@example.com");
		server.start();
		// The base URL is read after start(); it ends with a slash, since callers append PREFIX or
		// exchange/ to it directly.
		url = server.getBaseUrl();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The facade on the user's own mailbox, as a program builds it, with its SMTP sends pointed at
	 * the stand-in's SMTP server.
	 */
	protected ExchangeConnector facade(String user) {
		// A JVM-wide setting: it points mail sent through any connector at this test's SMTP port,
		// and is set again on each call so it follows the current server.
		System.setProperty("mail.smtp.port", String.valueOf(server.getSmtpPort()));
		return new ExchangeConnector(url, "127.0.0.1", user, "secret", false, PREFIX, false);
	}

	protected ExchangeMailClient mailClient(String mailbox, String folder, String user, String password) {
		ExchangeMailClient client = new ExchangeMailClient(url, PREFIX, mailbox, folder, user, password, false);
		client.setFormAuth(false);
		client.setTrustedAuth(false);
		client.setOwaAuthPath(AUTH_PATH);
		client.setAuthToken(null);
		return client;
	}

	protected ExchangeMailClient mailClient(String folder) {
		return mailClient("alice", folder, "alice", "secret");
	}

	protected String folderUrl(String folder) {
		return url + PREFIX + "/alice/" + TextUtils.encodeFolderName(folder);
	}

	/**
	 * Stores a mail in alice's folder under the id, received at that time; returns its URL.
	 */
	protected String seed(String folder, String id, String subject, String from, String to, Date received) throws Exception {
		ExchangeSession session = ExchangeHelper.openSession(url, PREFIX, "alice", folder, "alice", "secret", false, false, false, AUTH_PATH, null);
		// For seed("Tasks", "note", ...) the item URL is the Tasks folder URL plus /note.EML; the
		// test relies on a PROPPATCH to an unused URL creating the item with these properties.
		String itemUrl = folderUrl(folder) + "/" + id + ".EML";
		PropPatchMethod patch = new PropPatchMethod(itemUrl);
		patch.addProperty("subject", subject, "m", "urn:schemas:httpmail:");
		patch.addProperty("from", from, "d", "urn:schemas:mailheader:");
		patch.addProperty("to", to, "d", "urn:schemas:mailheader:");
		patch.addProperty("datereceived", ExchangeHelper.formatDate(received), "m", "urn:schemas:httpmail:");
		ExchangeHelper.checkStatusCode(session.getHttpClient().executeMethod(patch), itemUrl);
		session.close();
		return itemUrl;
	}

	/**
	 * An attachment whose content is a file holding the text.
	 */
	protected static AttachmentDTO attachment(String name, String text) throws Exception {
		File file = File.createTempFile("attachment", ".txt");
		// The file goes away at JVM exit, not when the test ends; the stream opened on it is
		// handed to the DTO and not closed here.
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		AttachmentDTO attachment = new AttachmentDTO();
		attachment.setName(name);
		attachment.setInputStreamContent(new FileInputStream(file));
		return attachment;
	}

	protected static Date day(int day) {
		// The long literal keeps the product in long arithmetic, so large offsets cannot overflow
		// int; e.g. day(2) is 1700172800000 and day(-1) is 1699913600000.
		return new Date(1700000000000L + day * 86400000L);
	}

	protected static List<String> subjects(ArrayList mails) {
		List<String> subjects = new ArrayList<String>();
		for (Object mail : mails) {
			subjects.add(((ExchangeEmailDTO) mail).getSubject());
		}
		return subjects;
	}
}
