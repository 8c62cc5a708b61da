package stubs.exchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stand-in's EWS data, in memory (part of the stand-in Exchange server, not Exchange): each
 * user's mailbox is a tree of folders (root, msgfolderroot, and under it inbox, drafts, sentitems,
 * deleteditems, calendar, contacts, tasks), plus one public folders root holding a contacts folder.
 * Items are kept as the EWS element trees the client sent (properties by local name, attachments
 * and extended properties inside), with ids and change keys. Every create, change and delete is
 * logged as an event for pull subscriptions; the watermark is the log's length.
 */
class EwsStore {
	static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

	static class Folder {
		String id = "AQMkAD" + uuid() + uuid();
		String changeKey;
		String displayName;
		String type;
		String owner;
		Folder parent;
		List<Folder> children = new ArrayList<Folder>();
		List<Item> items = new ArrayList<Item>();
	}

	static class Item {
		String id = "AAMkAD" + uuid();
		String changeKey;
		String type;
		Element props;
		Folder folder;
		/** Of an attendee's copy: the organizer's calendar item; of a meeting request: the copy. */
		Item meeting;
	}

	static class Event {
		String type, itemId, itemChangeKey, folderId, folderChangeKey, time;
	}

	static class Subscription {
		Folder folder;
		List<String> types = new ArrayList<String>();
	}

	final Accounts accounts;
	final Document doc;
	final Folder publicRoot;
	final Map<String, Map<String, Folder>> mailboxes = new HashMap<String, Map<String, Folder>>();
	final Map<String, Folder> folders = new HashMap<String, Folder>();
	final Map<String, Item> items = new HashMap<String, Item>();
	final List<Event> events = new ArrayList<Event>();
	final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	private int changes;

	EwsStore(Accounts accounts) throws Exception {
		this.accounts = accounts;
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		publicRoot = folder(null, null, "Public Folders", "Folder");
		folder(null, publicRoot, "Contacts", "ContactsFolder");
	}

	static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String now() {
		return format(new Date());
	}

	static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	String changeKey() {
		return "CQAAAB" + (++changes);
	}

	private Folder folder(Map<String, Folder> mailbox, Folder parent, String displayName, String type) {
		Folder folder = new Folder();
		folder.changeKey = changeKey();
		folder.displayName = displayName;
		folder.type = type;
		folder.parent = parent;
		if (parent != null) {
			parent.children.add(folder);
			folder.owner = parent.owner;
		}
		if (mailbox != null) {
			mailbox.put(displayName.toLowerCase().replace(" ", "").replace("topofinformationstore", "msgfolderroot"), folder);
		}
		folders.put(folder.id, folder);
		return folder;
	}

	/**
	 * The user's distinguished folder with this name (any case), the mailbox made on first use.
	 */
	Folder distinguished(String user, String name) {
		Map<String, Folder> mailbox = mailboxes.get(user);
		if (mailbox == null) {
			mailbox = new HashMap<String, Folder>();
			mailboxes.put(user, mailbox);
			Folder root = folder(mailbox, null, "Root", "Folder");
			root.owner = user;
			Folder top = folder(mailbox, root, "Top of Information Store", "Folder");
			for (String box : new String[] { "Inbox", "Drafts", "Sent Items", "Deleted Items" }) {
				folder(mailbox, top, box, "Folder");
			}
			folder(mailbox, top, "Calendar", "CalendarFolder");
			folder(mailbox, top, "Contacts", "ContactsFolder");
			folder(mailbox, top, "Tasks", "TasksFolder");
		}
		// Only root, msgfolderroot, inbox, drafts, sentitems, deleteditems, calendar, contacts and
		// tasks exist here; other Exchange distinguished names such as outbox or junkemail throw.
		Folder folder = mailbox.get(name.toLowerCase());
		if (folder == null) {
			throw new IllegalArgumentException("no such folder: " + name);
		}
		return folder;
	}

	Item item(String id) {
		Item item = items.get(id);
		if (item == null) {
			throw new IllegalArgumentException("no such item: " + id);
		}
		return item;
	}

	Item add(String type, Element props, Folder folder) {
		Item item = new Item();
		item.type = type;
		item.props = props;
		put(item, folder);
		return item;
	}

	private void put(Item item, Folder folder) {
		item.changeKey = changeKey();
		item.folder = folder;
		folder.items.add(item);
		items.put(item.id, item);
		log("CreatedEvent", item);
	}

	void modified(Item item) {
		item.changeKey = changeKey();
		log("ModifiedEvent", item);
	}

	void delete(Item item) {
		log("DeletedEvent", item);
		item.folder.items.remove(item);
		items.remove(item.id);
	}

	/**
	 * The item keeps its id and logs DeletedEvent then CreatedEvent, whereas Exchange gives a
	 * moved item a new id and reports a MovedEvent.
	 */
	void move(Item item, Folder folder) {
		delete(item);
		put(item, folder);
	}

	/**
	 * A copy of the item, attachments with new ids, in the folder.
	 */
	Item copy(Item item, Folder folder) {
		Element props = (Element) item.props.cloneNode(true);
		for (Element id : EwsEndpoint.all(props, "AttachmentId")) {
			id.setAttribute("Id", "AAMkAt" + uuid());
		}
		return add(item.type, props, folder);
	}

	/**
	 * The stored attachment (a FileAttachment element) with this id.
	 */
	Element attachment(String id) {
		for (Item item : items.values()) {
			for (Element attachmentId : EwsEndpoint.all(item.props, "AttachmentId")) {
				if (attachmentId.getAttribute("Id").equals(id)) {
					return (Element) attachmentId.getParentNode();
				}
			}
		}
		throw new IllegalArgumentException("no such attachment: " + id);
	}

	private void log(String type, Item item) {
		Event event = new Event();
		event.type = type;
		event.itemId = item.id;
		event.itemChangeKey = item.changeKey;
		event.folderId = item.folder.id;
		event.folderChangeKey = item.folder.changeKey;
		event.time = now();
		events.add(event);
	}

	/**
	 * A t:Mailbox element (Name, EmailAddress) of the user, inside an element of the given name.
	 */
	Element mailbox(String wrapper, String user) {
		Element outer = doc.createElementNS(T, "t:" + wrapper);
		Element mailbox = (Element) outer.appendChild(doc.createElementNS(T, "t:Mailbox"));
		mailbox.appendChild(doc.createElementNS(T, "t:EmailAddress")).setTextContent(accounts.addressOf(user));
		nameMailboxes(outer);
		return outer;
	}

	/**
	 * Gives every t:Mailbox without a t:Name one before its address: the user whose address it
	 * is, or the address itself.
	 */
	void nameMailboxes(Element props) {
		for (Element mailbox : EwsEndpoint.all(props, "Mailbox")) {
			if (EwsEndpoint.kid(mailbox, "Name") == null) {
				String address = EwsEndpoint.text(mailbox, "EmailAddress");
				String user = address == null ? null : accounts.userOfAddress(address);
				Node name = doc.createElementNS(T, "t:Name");
				name.setTextContent(user != null ? user : address);
				mailbox.insertBefore(name, mailbox.getFirstChild());
			}
		}
	}
}
