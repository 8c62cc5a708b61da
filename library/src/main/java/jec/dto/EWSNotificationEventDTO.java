/*
 * Holds one pull notification as plain strings stored as set: the event type, the watermark and
 * time stamp it came with, and the item and parent folder it concerns, each as an id and change
 * key pair like EWSDTO's.
 */
package jec.dto;

import java.io.Serializable;

/**
 * One event of a pull subscription, e.g. type "CreatedEvent" with the item and its folder.
 */
public class EWSNotificationEventDTO implements Serializable {
	private String notificationType;
	/**
	 * Kept on each event, separate from the subscription's own watermark in
	 * EWSNotificationsSubscriptionDTO.
	 */
	private String watermark;
	/**
	 * Kept as a string as received; nothing here parses it into a date.
	 */
	private String timeStamp;
	private String itemId;
	private String itemChangeKey;
	private String parentFolderId;
	private String parentFolderChangeKey;

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getWatermark() {
		return watermark;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemChangeKey() {
		return itemChangeKey;
	}

	public void setItemChangeKey(String itemChangeKey) {
		this.itemChangeKey = itemChangeKey;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getParentFolderChangeKey() {
		return parentFolderChangeKey;
	}

	public void setParentFolderChangeKey(String parentFolderChangeKey) {
		this.parentFolderChangeKey = parentFolderChangeKey;
	}
}
