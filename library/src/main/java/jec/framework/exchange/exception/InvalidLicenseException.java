package jec.framework.exchange.exception;

/**
 * The license is missing, corrupted, expired or for another product.
 */
public class InvalidLicenseException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it; this form gives a fixed message.
	 */
	public InvalidLicenseException() {
		super("invalid license");
	}

	public InvalidLicenseException(String message) {
		super(message);
	}
}
