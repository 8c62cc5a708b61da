package jec.utils;

import jec.framework.exchange.exception.InvalidLicenseException;

/**
 * STAND-IN for the product's licence codec, whose encoding is not part of this source. It decodes
 * and encodes nothing: both methods refuse every licence, so the licence check never passes.
 */
public class LicenseCodec {

	/**
	 * This refuses every licence text by throwing InvalidLicenseException and never returns.
	 */
	public String decode(String licenseText) {
		throw new InvalidLicenseException("license refused: no license codec in this build");
	}

	/**
	 * Likewise, this throws for any input and never returns.
	 */
	public String encode(String plainText) {
		throw new InvalidLicenseException("license refused: no license codec in this build");
	}
}
