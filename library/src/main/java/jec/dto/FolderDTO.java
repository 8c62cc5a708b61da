package jec.dto;

import java.io.Serializable;

/**
 * A mailbox folder as a WebDAV SEARCH reports it; type is its DAV content class.
 */
public class FolderDTO implements Serializable {
	/**
	 * Plain bean with no checks: every field stays null until its setter is called, and setters
	 * accept null.
	 */
	private String id;
	private String name;
	private String type;
	private String url;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
