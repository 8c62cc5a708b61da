package stubs.exchange;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for a Microsoft Exchange server, for the tests and tries of the jec library; it is not
 * Exchange. One HTTP server on this machine keeps mailboxes, folders and items in memory and
 * answers what the library sends: Exchange Web Services (SOAP) at /ews/Exchange.asmx, and WebDAV
 * and the web client's posts everywhere else. Beside it, GreenMail's SMTP server (on a free port
 * of this machine) takes the mail the library sends over SMTP; each mailbox's user signs in there
 * with the same password.
 *
 * Start: java stubs.exchange.StandInExchangeServer [port [user password address]...] (default port
 * 8080; each triple adds a mailbox); it prints its base URL and the SMTP port.
 */
public class StandInExchangeServer {
	private final HttpServer http;
	private final Accounts accounts = new Accounts();
	private final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	public StandInExchangeServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/ews/Exchange.asmx", new EwsEndpoint(accounts));
		http.createContext("/psb/run_script", new EwsScriptHost());
		http.createContext("/", new WebDavEndpoint(accounts));
	}

	/**
	 * Adds a mailbox: the user signs in with the password and receives mail at the address.
	 */
	public void addMailbox(String user, String password, String emailAddress) {
		accounts.add(user, password, emailAddress);
		smtp.setUser(emailAddress, user, password);
	}

	public void start() {
		http.start();
		smtp.start();
	}

	public void stop() {
		http.stop(0);
		smtp.stop();
	}

	/**
	 * The SMTP server, holding the mail it received.
	 */
	public GreenMail getSmtp() {
		return smtp;
	}

	public int getSmtpPort() {
		return smtp.getSmtp().getPort();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/**
	 * The URL the library is given, ending with "/".
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public static void main(String[] args) throws IOException {
		StandInExchangeServer server = new StandInExchangeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		for (int i = 1; i + 2 < args.length; i += 3) {
			server.addMailbox(args[i], args[i + 1], args[i + 2]);
		}
		server.start();
		System.out.println(server.getBaseUrl());
		System.out.println("mail.smtp.port=" + server.getSmtpPort());
	}
}
