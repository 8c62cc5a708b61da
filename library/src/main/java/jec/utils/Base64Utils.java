package jec.utils;

import java.util.Base64;

public class Base64Utils {

	/**
	 * Line breaks and other whitespace in the text are skipped.
	 */
	public static byte[] decodeToBytes(String base64) {
		// Unlike the basic decoder, characters outside the alphabet are dropped, not rejected.
		return Base64.getMimeDecoder().decode(base64);
	}
}
