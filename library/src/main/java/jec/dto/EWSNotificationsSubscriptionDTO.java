package jec.dto;

import java.io.Serializable;

/**
 * A pull subscription: its id and the watermark from which events are asked for.
 */
public class EWSNotificationsSubscriptionDTO implements Serializable {
	private String subscriptionId;
	/**
	 * Both values are stored as given; nothing here checks that the watermark belongs to this
	 * subscription.
	 */
	private String watermark;

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getWatermark() {
		return watermark;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}
}
