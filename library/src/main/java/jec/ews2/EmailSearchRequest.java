package jec.ews2;

import java.util.ArrayList;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;

/**
 * A request on a mailbox folder of the server named by its host (or on one message named by its
 * URL), run by an ExchangeMailClient made from it. A message URL may carry "user:password@".
 */
public class EmailSearchRequest {
	private ExchangeMailClient client;
	private String exchangeHost;
	private String domain;
	private String fbaPath;
	private int count;
	private String emailUrl;

	/**
	 * count caps the rows of testConnection (0: all); unreadOnly keeps to unread mail.
	 */
	public EmailSearchRequest(String exchangeHost, String domain, String prefix, String mailbox, String user, String password,
			String folder, boolean useSsl, String fbaPath, int count, boolean unreadOnly) {
		// The server URL gets the scheme chosen by useSsl and a trailing "/". domain goes to the
		// client as its auth token.
		client = new ExchangeMailClient((useSsl ? "https://" : "http://") + exchangeHost + "/", prefix, mailbox, folder, user, password, useSsl);
		client.setAuthToken(domain);
		client.setOwaAuthPath(fbaPath);
		client.setUnreadOnly(unreadOnly);
		this.exchangeHost = exchangeHost;
		this.domain = domain;
		this.fbaPath = fbaPath;
		this.count = count;
	}

	public EmailSearchRequest(String emailUrl) {
		client = new ExchangeMailClient(emailUrl, null, null, null, null, null, false);
		// In this form exchangeHost, domain and fbaPath stay null and count stays 0. Only
		// fetchEmail uses the URL.
		this.emailUrl = emailUrl;
	}

	/**
	 * The folder's mail.
	 */
	public ArrayList testConnection() throws ExchangeGeneralException {
		// count is passed through unchanged, so 0 asks for all rows.
		return client.getEmailsForAddresses(null, null, null, count);
	}

	public ExchangeEmailDTO fetchEmail() throws ExchangeGeneralException {
		return client.getEmailByUrl(emailUrl);
	}

	/**
	 * Moves the message of that URL in the folder to destFolder of the mailbox.
	 */
	public void moveEmail(String emailUri, String destFolder) throws ExchangeGeneralException {
		client.moveEmail(emailUri, exchangeHost, domain, fbaPath, destFolder, false);
	}
}
