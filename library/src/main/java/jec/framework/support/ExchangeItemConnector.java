package jec.framework.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.ews2.ExchangeMailClient;
import jec.framework.exchange.webdav.PropPatchMethod;
import jec.httpclient.HttpClient;
import jec.httpclient.HttpMethod;
import jec.httpclient.URIException;
import jec.utils.DateUtils;
import jec.utils.TextUtils;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * What the WebDAV calendar, contact and task connectors share: the settings ExchangeConnector
 * hands them, and the requests on the items of one folder of a mailbox (read by SEARCH and
 * PROPFIND, written by PROPPATCH, deleted as the mail client deletes).
 */
public abstract class ExchangeItemConnector {
	/**
	 * These settings are handed to ExchangeHelper.openSession on every request and to every mail
	 * client made by mailClient.
	 */
	protected String url;
	protected String prefix;
	protected String mailbox;
	protected String folder;
	protected String deletedItemsFolder;
	protected String user;
	protected String password;
	protected boolean useSSL;

	protected boolean formAuth = false;
	protected boolean forceAuth = false;
	protected String authPath = "/exchweb/bin/auth/owaauth.dll";
	protected String domain;
	protected boolean forceDelete = false;
	/**
	 * Passed to every mail client made by mailClient. This class has no setter for these two.
	 */
	protected int moveTimeoutSeconds = 2;
	protected int movePollInterval = 50;

	protected ExchangeItemConnector(String url, String prefix, String mailbox,
			String folder, String deletedItemsFolder, String user,
			String password, boolean useSSL) {
		this.url = url;
		this.prefix = prefix;
		this.mailbox = mailbox;
		this.folder = folder;
		this.deletedItemsFolder = deletedItemsFolder;
		this.user = user;
		this.password = password;
		this.useSSL = useSSL;
	}

	/**
	 * Form-based logon on or off.
	 */
	public void setFormAuth(boolean formAuth) {
		this.formAuth = formAuth;
	}

	public void setForceAuth(boolean forceAuth) {
		this.forceAuth = forceAuth;
	}

	public void setAuthPath(String authPath) {
		this.authPath = authPath;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Moves deleted items to the deleted items folder also in another user's mailbox, where they
	 * are otherwise deleted for good (ExchangeMailClient.setForceDelete).
	 */
	public void setForceDelete(boolean forceDelete) {
		this.forceDelete = forceDelete;
	}

	public void setDeletedItemsFolder(String deletedItemsFolder) {
		this.deletedItemsFolder = deletedItemsFolder;
	}

	protected ExchangeSession openSession() throws ExchangeGeneralException {
		return ExchangeHelper.openSession(url, prefix, mailbox, folder, user,
				password, useSSL, formAuth, forceAuth, authPath, domain);
	}

	/**
	 * The URL of the connector's folder in the mailbox.
	 */
	protected String folderUrl() {
		// Only the folder name is encoded. url, prefix and mailbox go in as given, and prefix
		// follows url with no separator.
		return url + prefix + "/" + mailbox + "/" + TextUtils.encodeFolderName(folder);
	}

	/**
	 * The URL of the item with that id (escaped or not) in the folder.
	 */
	protected static String itemUrl(String folderUrl, String id) throws ExchangeGeneralException {
		try {
			// Decoding first and then encoding gives the same URL whether the id came escaped or
			// not, so an escaped id is not escaped twice. A slash the encoding leaves becomes %2F
			// so the id stays one path segment, and .EML is added as the item's file name.
			return folderUrl + "/" + ExchangeHelper.encodeUrl(ExchangeHelper.decodeUrl(id)).replaceAll("/", "%2F") + ".EML";
		} catch (URIException e) {
			throw new ExchangeGeneralException("bad item id " + id + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the property (namespace + name) when the value is not null.
	 */
	protected static void set(PropPatchMethod patch, String property, String value) {
		if (value != null) {
			// The namespace ends at the last ':' or '/', which it keeps. For example,
			// "urn:schemas:calendar:dtstart" splits into "urn:schemas:calendar:" and "dtstart".
			// With neither character, split is 0 and the namespace is empty.
			int split = Math.max(property.lastIndexOf(':'), property.lastIndexOf('/')) + 1;
			patch.addProperty(property.substring(split), value, "p", property.substring(0, split));
		}
	}

	/**
	 * The id of the item of a map that search or read gave: its URL's last segment, unescaped.
	 */
	protected static String id(HashMap item) throws ExchangeGeneralException {
		try {
			return ExchangeHelper.decodeUrl(ExchangeHelper.getUniqueId((String) item.get("DAV:href")));
		} catch (URIException e) {
			throw new ExchangeGeneralException("bad item URL " + item.get("DAV:href"), e);
		}
	}

	/**
	 * A quoted SQL literal of the value.
	 */
	protected static String literal(String value) {
		return "'" + ExchangeMailClient.escapeQueryValue(value) + "'";
	}

	/**
	 * A SQL dateTime of the date.
	 */
	protected static String dateTime(Date date) {
		return "CAST(\"" + ExchangeHelper.formatDate(DateUtils.convertDate(date, null).getTime()) + "\" as 'dateTime')";
	}

	/**
	 * SEARCH of the folder (deep: and of the folders below it) for the properties (namespace +
	 * name), condition being the query's WHERE and ORDER BY; rows fromIndex to toIndex (inclusive)
	 * when fromIndex is 0 or more. One map per item, keyed namespace + name, with the item's URL
	 * under "DAV:href".
	 */
	protected ArrayList search(String folderUrl, boolean deep, String[] properties,
			String condition, int fromIndex, int toIndex) throws ExchangeGeneralException {
		StringBuffer query = new StringBuffer("<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>SELECT ");
		for (int i = 0; i < properties.length; i++) {
			query.append(i == 0 ? "\"" : ", \"").append(properties[i]).append("\"");
		}
		query.append(deep ? " FROM scope('deep traversal of \"" + folderUrl + "\"') " : " FROM \"" + folderUrl + "\" ");
		// The condition is appended as is, so values in it go through literal and dateTime.
		query.append(condition).append("</D:sql></D:searchrequest>");

		ArrayList items = new ArrayList();
		ExchangeSession session = openSession();
		try {
			SearchMethod search = new SearchMethod(folderUrl, query.toString());
			if (fromIndex >= 0) {
				// The Range is inclusive: fromIndex 0 and toIndex 49 send "rows=0-49", up to 50
				// rows. A negative fromIndex sends no Range, and toIndex is then ignored.
				search.addRequestHeader("Range", "rows=" + fromIndex + "-" + toIndex);
			}
			ExchangeHelper.checkStatusCode(session.getHttpClient().executeMethod(search), folderUrl);
			for (Enumeration urls = search.getAllResponseURLs(); urls.hasMoreElements();) {
				String itemUrl = (String) urls.nextElement();
				HashMap item = properties(search.getResponseProperties(itemUrl));
				// This is put after the properties, so the item's URL replaces any DAV:href the
				// server returned as a property.
				item.put("DAV:href", itemUrl);
				items.add(item);
			}
		} catch (IOException e) {
			throw new ExchangeGeneralException("search of " + folderUrl + " failed: " + e.getMessage(), e);
		} finally {
			// Each call opens its own session and closes it even when the request fails.
			session.close();
		}
		return items;
	}

	/**
	 * PROPFIND of the item for the properties, keyed namespace + name.
	 */
	protected HashMap read(String itemUrl, String[] properties) throws ExchangeGeneralException {
		Vector names = new Vector();
		for (int i = 0; i < properties.length; i++) {
			names.add(properties[i]);
		}
		ExchangeSession session = openSession();
		try {
			// Depth 0 asks for the item itself, not for the items below it.
			PropFindMethod propFind = new PropFindMethod(itemUrl, 0, names.elements());
			ExchangeHelper.checkStatusCode(session.getHttpClient().executeMethod(propFind), itemUrl);
			HashMap item = properties(propFind.getResponseProperties(itemUrl));
			item.put("DAV:href", itemUrl);
			return item;
		} catch (IOException e) {
			throw new ExchangeGeneralException("reading " + itemUrl + " failed: " + e.getMessage(), e);
		} finally {
			session.close();
		}
	}

	/**
	 * PROPPATCH of the item, which the server makes when it is new (or another request on it, such
	 * as a DELETE).
	 */
	protected void store(HttpMethod patch) throws ExchangeGeneralException {
		ExchangeSession session = openSession();
		try {
			HttpClient client = session.getHttpClient();
			ExchangeHelper.checkStatusCode(client.executeMethod(patch), patch.getPath());
		} catch (IOException e) {
			throw new ExchangeGeneralException("storing " + patch.getPath() + " failed: " + e.getMessage(), e);
		} finally {
			session.close();
		}
	}

	/**
	 * Deletes the item of that id from the folder as the mail client deletes mail: moved to the
	 * deleted items folder, or deleted for good.
	 */
	protected void delete(String id) throws ExchangeGeneralException {
		ExchangeMailClient client = mailClient(folder);
		// These are set before deleteEmail so the call uses this connector's deleted items folder
		// and forceDelete.
		client.setDeletedFolderName(deletedItemsFolder);
		client.setForceDelete(forceDelete);
		client.deleteEmail(id);
	}

	/**
	 * The mail client of the mailbox's folder, with the connector's logon and move settings.
	 */
	protected ExchangeMailClient mailClient(String folder) {
		ExchangeMailClient client = new ExchangeMailClient(url, prefix, mailbox, folder, user, password, useSSL);
		client.setFormAuth(formAuth);
		// forceAuth goes to setTrustedAuth, and domain goes to setAuthToken.
		client.setTrustedAuth(forceAuth);
		client.setOwaAuthPath(authPath);
		client.setAuthToken(domain);
		client.setMoveTimeoutSeconds(moveTimeoutSeconds);
		client.setMovePollInterval(movePollInterval);
		return client;
	}

	/**
	 * The properties the server found (those it reports missing are left out).
	 */
	private static HashMap properties(Enumeration found) {
		HashMap properties = new HashMap();
		while (found.hasMoreElements()) {
			Property property = (Property) found.nextElement();
			// Properties with any other status are left out, so get returns null for them, as it
			// does for names never asked.
			if (property.getStatusCode() == 200) {
				// Namespace and local name are joined with nothing between them, which matches the
				// names passed in, such as "DAV:href".
				properties.put(property.getNamespaceURI() + property.getLocalName(), property.getPropertyAsString());
			}
		}
		return properties;
	}
}
