/*
 * Reads a whole input stream into UTF-8 text and closes the stream; the instance method only
 * delegates to the static one.
 */
package jec.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseFileReader {

	public String readToString(InputStream in) throws IOException {
		return readStream(in);
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read gives -1 only at the end of the stream, so an empty stream yields "".
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
