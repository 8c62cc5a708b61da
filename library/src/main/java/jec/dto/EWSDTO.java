/*
 * Base bean for the EWS data objects: plain serializable fields with getters and setters that do
 * no checks.
 */
package jec.dto;

import java.io.Serializable;

/**
 * Id, change key and subject of an EWS item.
 */
public class EWSDTO implements Serializable {
	/**
	 * The fields are protected, so subclasses can set them without going through the setters.
	 */
	protected String id;
	protected String changeKey;
	protected String subject;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChangeKey() {
		return changeKey;
	}

	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
