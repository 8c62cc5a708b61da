package jec.framework.exchange.webdav;

/**
 * Submits a stored message: a MOVE of it to the mailbox's submission URI.
 */
public class SendMailMethod extends MoveMethod {

	public SendMailMethod(String mailboxUrl, String messageUrl, String submissionUrl) {
		super(mailboxUrl, messageUrl, submissionUrl);
	}

	/**
	 * The body and headers are those of MoveMethod, and the destination is the submission URI.
	 */
	public String getName() {
		return "MOVE";
	}
}
