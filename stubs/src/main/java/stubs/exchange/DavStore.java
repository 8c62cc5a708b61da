package stubs.exchange;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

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
	static final String CALENDAR = "urn:schemas:calendar:";
	private static final List<String> BUSY_STATUS = Arrays.asList("FREE", "TENTATIVE", "BUSY", "OOF");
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
	 * value, importance being "Low", "Normal", "High" on the header and 0, 1, 2 in httpmail. An
	 * appointment or meeting message gets a calendar uid when it has none.
	 */
	void set(Resource resource, String name, String value) {
		resource.props.put(name, value);
		resource.props.put(DAV + "getlastmodified", now());
		if (name.equals(DAV + "contentclass") && value.matches("urn:content-classes:(appointment|calendarmessage)")) {
			resource.props.putIfAbsent(CALENDAR + "uid", UUID.randomUUID().toString());
		}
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
	 * with a mailbox here; a meeting request also puts a tentative appointment in their Calendar.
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
				if ("urn:content-classes:calendarmessage".equals(message.props.get(DAV + "contentclass"))) {
					Resource appointment = copy(sent, freePath(parent(inbox.path) + "/Calendar", message.name()));
					appointment.props.put(DAV + "contentclass", "urn:content-classes:appointment");
					appointment.props.put(CALENDAR + "busystatus", "TENTATIVE");
				}
			}
		}
	}

	/**
	 * The web client's answer to a meeting (the item, or its request) in the item's mailbox: decline
	 * and removefromcalendar remove the appointment with the item's calendar uid, accept and
	 * tentative set its busy status. False for any other command.
	 */
	boolean respond(Resource item, String command) {
		String status = command.equalsIgnoreCase("accept") ? "BUSY" : command.equalsIgnoreCase("tentative") ? "TENTATIVE" : null;
		if (status == null && !command.matches("(?i)decline|removefromcalendar")) {
			return false;
		}
		String uid = item.props.get(CALENDAR + "uid");
		for (Resource appointment : children(get(item.path.replaceFirst("^(/[^/]+/[^/]+)/.*", "$1/Calendar")))) {
			if (uid != null && uid.equals(appointment.props.get(CALENDAR + "uid"))) {
				if (status == null) {
					delete(appointment.path);
				} else {
					set(appointment, CALENDAR + "busystatus", status);
				}
			}
		}
		return true;
	}

	/**
	 * Free/busy of the mailbox with that address, one digit per interval of that many minutes from
	 * start to end: the strongest busy status of its appointments in the interval (0 free, 1
	 * tentative, 2 busy, 3 out of office; busy when unset), or 4 (no data) for an address with no
	 * mailbox here.
	 */
	String freeBusy(String address, Instant start, Instant end, int minutes) {
		String user = accounts.userOfAddress(address);
		StringBuilder digits = new StringBuilder();
		for (Instant from = start; from.isBefore(end); from = from.plusSeconds(minutes * 60L)) {
			Instant to = from.plusSeconds(minutes * 60L);
			int digit = user == null ? 4 : 0;
			for (Resource item : resources.values()) {
				if (user == null || !key(parent(item.path)).matches("/[^/]+/" + Pattern.quote(user) + "/calendar")) {
					continue;
				}
				String itemStart = item.props.get(CALENDAR + "dtstart");
				String itemEnd = item.props.get(CALENDAR + "dtend");
				if (itemStart != null && itemEnd != null && Instant.parse(itemStart).isBefore(to) && Instant.parse(itemEnd).isAfter(from)) {
					digit = Math.max(digit, BUSY_STATUS.indexOf(item.props.getOrDefault(CALENDAR + "busystatus", "BUSY").toUpperCase()));
				}
			}
			digits.append(digit);
		}
		return digits.toString();
	}
}
