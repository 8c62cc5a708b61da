/*
 * Holds one email message: sender, to/cc/bcc arrays, sent and created dates, subject, sensitivity,
 * body with an html flag, read and attachment flags, size, and attachment info. It also holds the
 * id and change key of an associated calendar item. Arrays are stored and returned as the same
 * references, so a caller that changes one changes the message too. Nothing is validated.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;

public class EWSEmailDTO extends EWSDTO implements Serializable{
	private EmailAddressDTO from = null;
	private EmailAddressDTO[] to = null;
	private EmailAddressDTO[] cc = null;
	private EmailAddressDTO[] bcc = null;
	private Date dateSent = null;
	private Date dateCreated = null;
	private String subject = null;
	private String sensitivity = null;
	private String body = null;
	/**
	 * Tells whether body holds html. It is written through setIsHtmlBody and read through
	 * isHtmlBody.
	 */
	private boolean htmlBody = false;
	/**
	 * Set independently of the attachments array, so the flag and the array are not kept in step
	 * by this class.
	 */
	private boolean hasAttachment = false;
	private boolean read = false;
	/**
	 * An int, so it is 0 until set.
	 */
	private int sizeInBytes;
	/**
	 * Has package access with no modifier, so other classes in jec.dto can assign it without the
	 * setter.
	 */
	AttachmentInfoDTO[] attachments;
	/**
	 * These two link the message to a calendar item and stay null unless both setters are called.
	 * Each is set on its own.
	 */
	private String associatedCalendarItemId = null;
	private String associatedCalendarItemChangeKey = null;

	public String getAssociatedCalendarItemId() {
		return associatedCalendarItemId;
	}

	public void setAssociatedCalendarItemId(String associatedCalendarItemId) {
		this.associatedCalendarItemId = associatedCalendarItemId;
	}

	public String getAssociatedCalendarItemChangeKey() {
		return associatedCalendarItemChangeKey;
	}

	public void setAssociatedCalendarItemChangeKey(
			String associatedCalendarItemChangeKey) {
		this.associatedCalendarItemChangeKey = associatedCalendarItemChangeKey;
	}

	
	/**
	 * These accessors work on the id and changeKey fields inherited from EWSDTO.
	 */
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
	public EmailAddressDTO getFrom() {
		return from;
	}
	public void setFrom(EmailAddressDTO from) {
		this.from = from;
	}
	public EmailAddressDTO[] getTo() {
		return to;
	}
	public void setTo(EmailAddressDTO[] to) {
		this.to = to;
	}
	public EmailAddressDTO[] getCc() {
		return cc;
	}
	public void setCc(EmailAddressDTO[] cc) {
		this.cc = cc;
	}
	public EmailAddressDTO[] getBcc() {
		return bcc;
	}
	public void setBcc(EmailAddressDTO[] bcc) {
		this.bcc = bcc;
	}
	public Date getDateSent() {
		return dateSent;
	}
	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public boolean isHtmlBody() {
		return htmlBody;
	}
	public void setIsHtmlBody(boolean isHtmlBody) {
		// The parameter is stored into htmlBody.
		this.htmlBody = isHtmlBody;
	}
	public boolean isHasAttachment() {
		return hasAttachment;
	}
	public void setHasAttachment(boolean hasAttachments) {
		this.hasAttachment = hasAttachments;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean isRead) {
		this.read = isRead;
	}
	public int getSizeInBytes() {
		return sizeInBytes;
	}
	public void setSizeInBytes(int sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
	public String getSensitivity() {
		return sensitivity;
	}
	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}
	public AttachmentInfoDTO[] getAttachments() {
		return attachments;
	}
	public void setAttachments(AttachmentInfoDTO[] attachments) {
		this.attachments = attachments;
	}
}
