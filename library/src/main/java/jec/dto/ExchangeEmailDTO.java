/*
 * Carries one mail between callers and the WebDAV connector as loose strings: headers, bodies,
 * dates and the server URL are stored exactly as set, with no parsing or checks. Flags are plain
 * fields that default to 0 or false. The only logic is the static parseExchangeEmailField, which
 * splits a recipient header on the library's recipient delimiter and passes each piece to
 * TextUtils to build EmailAddressDTO entries.
 */
package jec.dto;

import java.util.ArrayList;
import java.util.List;

import jec.ExchangeConstants;
import jec.utils.TextUtils;

/**
 * A WebDAV mail. Recipients are header strings such as "Name" &lt;a@b&gt;, a@c; importance is
 * "Low", "Normal" or "High"; emailStr holds the whole RFC822 text when it was fetched.
 */
public class ExchangeEmailDTO extends ExchangeDTO {
	private String subject;
	private String body;
	private String htmlBody;
	private String to;
	private String from;
	private String cc;
	private String bcc;
	private String importance;
	private String emailStr;
	/**
	 * The item's full URL when known, separate from the URL id kept by ExchangeDTO.
	 */
	private String url;
	private String uid;
	/**
	 * Both dates stay strings in the server's format; nothing here parses them, unlike
	 * ExchangeEmailShallowDTO, which holds a Date.
	 */
	private String dateReceivedStr;
	private String lastModifiedDateStr;
	private int followUpFlag;
	private boolean read;
	private boolean hasAttachment;
	private boolean calendarMessage;
	/**
	 * AttachmentDTOs to upload with the mail; null when there are none.
	 */
	private List attachments;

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

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getEmailStr() {
		return emailStr;
	}

	public void setEmailStr(String emailStr) {
		this.emailStr = emailStr;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDateReceivedStr() {
		return dateReceivedStr;
	}

	public void setDateReceivedStr(String dateReceivedStr) {
		this.dateReceivedStr = dateReceivedStr;
	}

	public String getLastModifiedDateStr() {
		return lastModifiedDateStr;
	}

	public void setLastModifiedDateStr(String lastModifiedDateStr) {
		this.lastModifiedDateStr = lastModifiedDateStr;
	}

	public int getFollowUpFlag() {
		return followUpFlag;
	}

	public void setFollowUpFlag(int followUpFlag) {
		this.followUpFlag = followUpFlag;
	}

	public boolean isRead() {
		return read;
	}

	public void setIsRead(boolean read) {
		this.read = read;
	}

	public boolean hasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public boolean isCalendarMessage() {
		return calendarMessage;
	}

	public void setIsCalendarMessage(boolean calendarMessage) {
		this.calendarMessage = calendarMessage;
	}

	public List getAttachmentsAsAttachmentDTOArrayList() {
		return attachments;
	}

	public void setAttachmentsAsAttachmentDTOArrayList(List attachments) {
		this.attachments = attachments;
	}

	/**
	 * Splits a from/to header on commas into its addresses, each with its display name.
	 */
	public static EmailAddressDTO[] parseExchangeEmailField(String field) {
		// A null header yields null rather than an empty array, so callers must test for it.
		if (field == null) {
			return null;
		}
		ArrayList results = new ArrayList();
		// String.split reads the delimiter as a regular expression and drops trailing empty
		// pieces.
		String[] parts = field.split(ExchangeConstants.k_sRecipientListDelimiter);
		for (int i = 0; i < parts.length; i++) {
			// Pieces that are empty or all spaces, such as those between two delimiters in a row,
			// are skipped rather than turned into blank addresses.
			if (parts[i].trim().length() == 0) {
				continue;
			}
			// Index 0 holds the bare address and index 1 the display name, as the two setters
			// below use them.
			String[] emailAndName = TextUtils.parseNameAndEmail(parts[i].trim());
			EmailAddressDTO address = new EmailAddressDTO();
			address.setEmailAddress(emailAndName[0]);
			address.setName(emailAndName[1]);
			results.add(address);
		}
		// A header made only of delimiters or spaces yields an empty array.
		return (EmailAddressDTO[]) results.toArray(new EmailAddressDTO[results.size()]);
	}
}
