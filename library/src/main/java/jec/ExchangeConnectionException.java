package jec;

/**
 * The Exchange server could not be reached.
 */
public class ExchangeConnectionException extends ExchangeGeneralException {

	/**
	 * Only a message is carried; no cause is attached.
	 */
	public ExchangeConnectionException(String message) {
		super(message);
	}
}
