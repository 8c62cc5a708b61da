/*
 * Raised when an I/O error stops a session from opening or a folder from being reached; the cause
 * keeps that error.
 */
package jec.framework.exchange.exception;

import jec.ExchangeGeneralException;

/**
 * The server could not be reached.
 */
public class ConnectException extends ExchangeGeneralException {

	public ConnectException(String message) {
		super(message);
	}

	public ConnectException(String message, Exception cause) {
		super(message, cause);
	}
}
