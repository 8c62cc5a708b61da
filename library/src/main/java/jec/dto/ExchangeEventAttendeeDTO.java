package jec.dto;

import java.io.Serializable;

/**
 * An attendee of an event; type 1 is required (To), type 3 optional (Cc).
 */
public class ExchangeEventAttendeeDTO implements Serializable {
	private String displayName;
	private String emailAddr;
	/**
	 * Defaults to 1, so an attendee is required unless setType changes it; other values are stored
	 * unchecked.
	 */
	private int type = 1;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddr() {
		return emailAddr;
	}

	public void setEmailAddr(String emailAddr) {
		this.emailAddr = emailAddr;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
