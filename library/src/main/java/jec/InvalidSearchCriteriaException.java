/*
 * A checked exception with only a message, extending Exception directly rather than
 * ExchangeGeneralException.
 */
package jec;

public class InvalidSearchCriteriaException extends Exception {

	public InvalidSearchCriteriaException(String message) {
		super(message);
	}
}
