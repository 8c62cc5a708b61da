/*
 * Summary of a mail from an EWS search. Unlike ExchangeEmailDTO, it has an EWS id and change key
 * instead of a URL id, holds the receipt time as a Date, and has no body, bcc or attachments.
 */
package jec.dto;

import java.util.Date;

/**
 * The summary of a mail that an EWS search returns; to and cc are display strings.
 */
public class ExchangeEmailShallowDTO extends EWSDTO {
	private Date dateReceived;
	private String from;
	private String to;
	private String cc;
	/**
	 * The setter here is setRead, while ExchangeEmailDTO uses setIsRead for the same flag.
	 */
	private boolean read;
	private boolean hasAttachments;
	/**
	 * Sensitivity and importance are kept as the server's strings, with no check against a set of
	 * allowed values.
	 */
	private String sensitivity;
	private String importance;

	public Date getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}
}
