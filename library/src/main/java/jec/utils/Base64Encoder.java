/*
 * Encodes bytes as standard Base64, without line breaks, as chars.
 */
package jec.utils;

import java.util.Base64;

public class Base64Encoder {

	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
