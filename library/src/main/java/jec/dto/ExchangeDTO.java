package jec.dto;

import java.io.Serializable;

/**
 * A WebDAV item, named in its folder by uniqueIdForUrl (the item's URL is
 * folder + "/" + uniqueIdForUrl + ".EML").
 */
public class ExchangeDTO implements Serializable {
	/**
	 * Null until set; ExchangeContactDTO fills it in its constructor.
	 */
	private String uniqueIdForUrl;

	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}

	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}
}
