package jec.dto;

import java.io.Serializable;

/**
 * Free/busy data of one attendee over a time window: one digit per interval (0 free, 1
 * tentative, 2 busy, 3 out of office, 4 no data).
 */
public class UserAvailabilityData implements Serializable {
	private String displayName;
	private String emailAddress;
	/**
	 * One digit per merged interval, in time order; for example a 60-minute window at 30-minute
	 * intervals gives two digits, such as "02".
	 */
	private String freeBusy;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFreeBusy() {
		return freeBusy;
	}

	public void setFreeBusy(String freeBusy) {
		this.freeBusy = freeBusy;
	}
}
