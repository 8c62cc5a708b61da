package jec;

/**
 * Connection settings shared by the EWS and WebDAV facades. The WebDAV mailbox lives at
 * url + prefix + "/" + mailbox; the mailbox defaults to the user name.
 * The forceBasic flag is read by no connector.
 */
public abstract class ExchangeBaseConnector {
	protected String _url;
	protected String _exchangeHost;
	protected String _username;
	protected String _password;
	protected boolean _useSSL;
	protected String _prefix;
	protected String _mailbox;
	/**
	 * Neither constructor sets _domain or _timeZone, so both stay null until a subclass assigns
	 * them.
	 */
	protected String _domain;
	protected String _timeZone;

	protected String _inboxFolderName = ExchangeConstants.k_sInboxName;
	protected String _calendarFolderName = ExchangeConstants.k_sCalendarName;
	protected String _contactsFolderName = "Contacts";
	protected String _tasksFolderName = "Tasks";

	public ExchangeBaseConnector(String url, String exchangeHost,
			String username, String password, boolean useSSL, String prefix,
			boolean forceBasic) {
		this(url, exchangeHost, username, password, useSSL, prefix,
				forceBasic, username);
	}

	public ExchangeBaseConnector(String url, String exchangeHost,
			String username, String password, boolean useSSL, String prefix,
			boolean forceBasic, String mailbox) {
		_url = url;
		_exchangeHost = exchangeHost;
		_username = username;
		_password = password;
		_useSSL = useSSL;
		_prefix = prefix;
		// Only null falls back to the user name; an empty mailbox string is kept as it is.
		_mailbox = (mailbox == null) ? username : mailbox;
	}
}
