package jec;

/**
 * Failure of an Exchange operation. The cause, when there is one, travels with it.
 */
public class ExchangeGeneralException extends Exception {

	/**
	 * For a failure with no underlying exception; getCause then returns null.
	 */
	public ExchangeGeneralException(String message) {
		super(message);
	}

	public ExchangeGeneralException(String message, Exception cause) {
		super(message, cause);
	}
}
