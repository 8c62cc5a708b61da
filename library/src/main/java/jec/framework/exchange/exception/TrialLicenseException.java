package jec.framework.exchange.exception;

/**
 * The trial license is missing, unreadable or expired.
 */
public class TrialLicenseException extends InvalidLicenseException {

	/**
	 * A subtype of InvalidLicenseException, so any handler for that also catches this.
	 */
	public TrialLicenseException(String message) {
		super(message);
	}
}
