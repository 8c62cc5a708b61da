package jec;

/**
 * The server answered, but not with what the request expects.
 */
public class InternalException extends ExchangeGeneralException {

	/**
	 * A subclass of ExchangeGeneralException, so any catch of that type also catches this.
	 */
	public InternalException(String message) {
		super(message);
	}
}
