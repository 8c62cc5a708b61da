/*
 * Adds a folder's display name and three counts to the id, change key and subject it inherits, all
 * stored exactly as set.
 */
package jec.dto;

/**
 * A mailbox folder as EWS FindFolder reports it.
 */
public class EWSFolderDTO extends EWSDTO {
	private String displayName;
	/**
	 * The counts default to 0 when never set, so a 0 may mean an empty folder or a count that was
	 * never filled in.
	 */
	private int totalCount;
	private int childFolderCount;
	private int unreadCount;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getChildFolderCount() {
		return childFolderCount;
	}

	public void setChildFolderCount(int childFolderCount) {
		this.childFolderCount = childFolderCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
}
