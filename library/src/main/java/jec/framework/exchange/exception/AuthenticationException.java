/*
 * Raised when the server refuses the sign-in, as with a 401 status or a failed form-based logon,
 * with an optional cause.
 */
package jec.framework.exchange.exception;

import jec.ExchangeGeneralException;

/**
 * The server refused the credentials.
 */
public class AuthenticationException extends ExchangeGeneralException {

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Exception cause) {
		super(message, cause);
	}
}
