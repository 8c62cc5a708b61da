package jec.dto;

import java.io.Serializable;

/**
 * What is known of an attachment without its content: id (EWS), name, content type and path
 * (WebDAV URL, or a local file to upload).
 */
public class AttachmentInfoDTO implements Serializable {
	/**
	 * All four fields start null and change only through the setters, none of which checks or
	 * alters its argument.
	 */
	private String id;
	private String name;
	private String contentType;
	private String path;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
