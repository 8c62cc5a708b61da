/*
 * Extends the attachment info with the attachment content, kept either as a stream for a locally
 * added file or as a byte array. The two fields are set independently and neither is checked
 * against the other.
 */
package jec.dto;

import java.io.InputStream;
import java.io.Serializable;

public class AttachmentDTO extends AttachmentInfoDTO implements Serializable {

	// Content of a locally added file
	private InputStream inputStreamContent;

	private byte[] byteData;

	public void setInputStreamContent(InputStream inputStreamContent) {
		this.inputStreamContent = inputStreamContent;
	}

	public InputStream getInputStreamContent() {
		return inputStreamContent;
	}

	public byte[] getByteData() {
		return byteData;
	}

	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}

}
