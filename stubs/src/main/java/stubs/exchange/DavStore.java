package stubs.exchange;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for an Exchange server's WebDAV store (part of StandInExchangeServer). Each mailbox
 * lives at /prefix/user with its standard folders, made when a request first names it; the public
 * folders live at /public. Folders, items and an item's attachments are resources keyed by their
 * path (any case), each with properties keyed namespace + name and, for items and attachments,
 * their bytes. The public contacts folder is /public/Public Contacts.
 */
class DavStore {
	static final String DAV = "DAV:";
	static final String MAIL = "urn:schemas:httpmail:";
	static final String HEADER = "urn:schemas:mailheader:";
	private static final String[][] MAILBOX_FOLDERS = { { "Inbox", "mail" }, { "Drafts", "mail" }, { "Sent Items", "mail" },
			{ "Deleted Items", "mail" }, { "Calendar", "calendar" }, { "Contacts", "contact" }, { "Tasks", "task" } };
	private static final String[] IMPORTANCE = { "Low", "Normal", "High" };

	static class Resource {
		String path;
		final boolean folder;
		final Map<String, String> props = new LinkedHashMap<>();
		byte[] content;

		Resource(String path, boolean folder) {
			this.path = path;
			this.folder = folder;
		}

		String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private final Map<String, Resource> resources = new LinkedHashMap<>();
	private final Accounts accounts;

	DavStore(Accounts accounts) {
		this.accounts = accounts;
		create("/public", true);
		create("/public/Public Contacts", true).props.put(DAV + "contentclass", "urn:content-classes:contactfolder");
	}

	static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static String key(String path) {
		return path.toLowerCase();
	}

	static String parent(String path) {
		return path.substring(0, path.lastIndexOf('/'));
	}

	/**
	 * The resource at the path, or null.
	 */
	Resource get(String path) {
		String[] segments = path.split("/");
		if (segments.length > 2 && accounts.exists(segments[2]) && !resources.containsKey(key("/" + segments[1] + "/" + segments[2]))) {
			String root = "/" + segments[1] + "/" + segments[2];
			create(root, true);
			for (String[] folder : MAILBOX_FOLDERS) {
				create(root + "/" + folder[0], true).props.put(DAV + "contentclass", "urn:content-classes:" + folder[1] + "folder");
			}
		}
		return resources.get(key(path));
	}

	/**
	 * A new folder (contentclass folder) or item (contentclass message), with the properties the
	 * server keeps.
	 */
	Resource create(String path, boolean folder) {
		Resource resource = new Resource(path, folder);
		String now = now();
		resource.props.put(DAV + "uid", UUID.randomUUID().toString());
		resource.props.put(DAV + "creationdate", now);
		resource.props.put(DAV + "getlastmodified", now);
		resource.props.put(DAV + "contentclass", folder ? "urn:content-classes:folder" : "urn:content-classes:message");
		resource.props.put(DAV + "ishidden", "0");
		if (!folder) {
			resource.props.put(MAIL + "datereceived", now);
			resource.props.put(MAIL + "read", "0");
		}
		resources.put(key(path), resource);
		return resource;
	}

	/**
	 * The resource's property, including those worked out from the store.
	 */
	String prop(Resource resource, String name) {
		switch (name) {
		case DAV + "displayname":
			return resource.name();
		case DAV + "isfolder":
			return resource.folder ? "1" : "0";
		case DAV + "id":
			return resource.props.get(DAV + "uid");
		case MAIL + "hasattachment":
			return resource.folder || children(resource).isEmpty() ? "0" : "1";
		default:
			return resource.props.get(name);
		}
	}

	/**
	 * Sets a property; a mail header and its httpmail twin (to, from, cc, bcc, importance) are one
	 * value, importance being "Low", "Normal", "High" on the header and 0, 1, 2 in httpmail.
	 */
	void set(Resource resource, String name, String value) {
		resource.props.put(name, value);
		resource.props.put(DAV + "getlastmodified", now());
		String twin = name.startsWith(HEADER) ? MAIL + name.substring(HEADER.length())
				: name.startsWith(MAIL) ? HEADER + name.substring(MAIL.length()) : null;
		if (twin != null && twin.endsWith(":importance")) {
			for (int level = 0; level < IMPORTANCE.length; level++) {
				if (twin.startsWith(MAIL) ? IMPORTANCE[level].equalsIgnoreCase(value) : value.equals(String.valueOf(level))) {
					value = twin.startsWith(MAIL) ? String.valueOf(level) : IMPORTANCE[level];
				}
			}
		}
		if (twin != null && twin.matches(".*:(to|from|cc|bcc|importance)")) {
			resource.props.put(twin, value);
		}
	}

	List<Resource> children(Resource folder) {
		List<Resource> children = new ArrayList<>();
		for (Resource resource : resources.values()) {
			if (key(parent(resource.path)).equals(key(folder.path))) {
				children.add(resource);
			}
		}
		return children;
	}

	/**
	 * The folder's items and folders, and those of every folder below it.
	 */
	List<Resource> descendants(Resource folder) {
		List<Resource> found = new ArrayList<>();
		for (Resource child : children(folder)) {
			found.add(child);
			if (child.folder) {
				found.addAll(descendants(child));
			}
		}
		return found;
	}

	private List<Resource> tree(String path) {
		List<Resource> tree = new ArrayList<>();
		for (Resource resource : resources.values()) {
			if (key(resource.path).equals(key(path)) || key(resource.path).startsWith(key(path) + "/")) {
				tree.add(resource);
			}
		}
		return tree;
	}

	void delete(String path) {
		for (Resource resource : tree(path)) {
			resources.remove(key(resource.path));
		}
	}

	void move(String from, String to) {
		for (Resource resource : tree(from)) {
			resources.remove(key(resource.path));
			resource.path = to + resource.path.substring(from.length());
			resources.put(key(resource.path), resource);
		}
	}

	/**
	 * Copies the resource and what is under it; the copy gets its own uid.
	 */
	Resource copy(String from, String to) {
		for (Resource resource : tree(from)) {
			Resource copy = new Resource(to + resource.path.substring(from.length()), resource.folder);
			copy.props.putAll(resource.props);
			copy.props.put(DAV + "uid", UUID.randomUUID().toString());
			copy.content = resource.content;
			resources.put(key(copy.path), copy);
		}
		return resources.get(key(to));
	}

	/**
	 * folder/name, or folder/name-1 (-2, ...) when that is taken.
	 */
	String freePath(String folder, String name) {
		int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
		String path = folder + "/" + name;
		for (int i = 1; resources.containsKey(key(path)); i++) {
			path = folder + "/" + name.substring(0, dot) + "-" + i + name.substring(dot);
		}
		return path;
	}

	/**
	 * Sends the message: it leaves its folder for Sent Items of the mailbox at root (sent from the
	 * mailbox's address unless it names a sender), and a copy reaches the Inbox of each recipient
	 * with a mailbox here.
	 */
	void submit(Resource message, String root) {
		String sent = freePath(root + "/Sent Items", message.name());
		move(message.path, sent);
		if (message.props.get(MAIL + "from") == null) {
			set(message, HEADER + "from", accounts.addressOf(root.substring(root.lastIndexOf('/') + 1)));
		}
		StringBuilder recipients = new StringBuilder();
		for (String field : new String[] { "to", "cc", "bcc" }) {
			recipients.append(message.props.getOrDefault(MAIL + field, "")).append(',');
		}
		for (String recipient : recipients.toString().split("[,;]")) {
			String user = accounts.userOfAddress(recipient.replaceAll(".*<|>.*", ""));
			if (user != null) {
				Resource inbox = get(parent(root) + "/" + user + "/Inbox");
				Resource delivered = copy(sent, freePath(inbox.path, message.name()));
				delivered.props.put(MAIL + "datereceived", now());
				delivered.props.put(MAIL + "read", "0");
			}
		}
	}
}
