/*
 * Answers run one at a time under a lock on the store, and the acting user is kept in a field, so
 * it is valid only inside that lock. Unlike Exchange, which reports most errors as a ResponseClass
 * of Error inside an HTTP 200 reply, every failure here becomes an HTTP 500 SOAP fault.
 */
package stubs.exchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.exchange.EwsStore.Event;
import stubs.exchange.EwsStore.Folder;
import stubs.exchange.EwsStore.Item;
import stubs.exchange.EwsStore.Subscription;

/**
 * STAND-IN for the Exchange Web Services endpoint of a Microsoft Exchange server (POST
 * /ews/Exchange.asmx, SOAP); it is not Exchange. It requires Basic credentials (401 with a Basic
 * challenge otherwise), parses the request namespace-aware, and answers the operation named by the
 * first element of soap:Body from the data in EwsStore: FindItem (CalendarView, Restriction,
 * SortOrder), GetItem (always with a Body), CreateItem (items; Accept/TentativelyAcceptItem, which
 * record MyResponseType and set LegacyFreeBusyStatus to Busy/Tentative, and DeclineItem, which
 * removes the item, each naming an item of the caller's mailbox: a calendar item or a meeting
 * request, which stands for its calendar copy; the organizer of a copy gets the answer in the
 * Inbox), UpdateItem (SetItemField, AppendToItemField), DeleteItem, SendItem, CreateAttachment,
 * GetAttachment, FindFolder, GetUserAvailability (MergedFreeBusy from the calendar's
 * LegacyFreeBusyStatus), Subscribe, GetEvents, Unsubscribe. A message sent (CreateItem with a
 * MessageDisposition other than SaveOnly, or SendItem) is kept in the sender's sentitems and
 * copied to the inbox of every recipient with a mailbox here. A calendar item created or updated
 * with invitations sent puts, for each attendee with a mailbox here, a tentative copy in the
 * attendee's Calendar and a MeetingRequest (AssociatedCalendarItemId: that copy) in the Inbox. The
 * mailbox acted on is the signed-in user's, or the one an ExchangeImpersonation header or a
 * t:Mailbox in a DistinguishedFolderId names. Replies use the m: and t: prefixes without
 * whitespace, but for a GetEvents reply, which puts each event on an indented line of its own; a
 * failure is HTTP 500 with a SOAP fault.
 */
public class EwsEndpoint implements HttpHandler {
	private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String T = EwsStore.T;
	private static final List<String> FREE_BUSY = Arrays.asList("Free", "Tentative", "Busy", "OOF", "NoData");

	private final Accounts accounts;
	private final EwsStore store;
	private String user;

	public EwsEndpoint(Accounts accounts) {
		this.accounts = accounts;
		try {
			store = new EwsStore(accounts);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] request = readAll(exchange.getRequestBody());
		// Only Basic credentials are taken; a request offering NTLM or another scheme gets a 401
		// here, where Exchange would accept it.
		String signedIn = accounts.basicUser(exchange);
		if (signedIn == null || signedIn.isEmpty()) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS stand-in\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		int status = 200;
		String reply;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
			Element operation = kids(kid(envelope, "Body")).get(0);
			synchronized (store) {
				user = signedIn;
				// Any PrimarySmtpAddress anywhere in the envelope switches the user, with no
				// rights check; Exchange honours only the ExchangeImpersonation header and
				// requires impersonation rights for it.
				Element impersonation = find(envelope, "PrimarySmtpAddress");
				if (impersonation != null) {
					user = owner(impersonation.getTextContent());
				}
				reply = answer(operation);
			}
		} catch (Exception e) {
			status = 500;
			reply = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
					+ "</faultstring></s:Fault>";
		}
		send(exchange, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + reply + "</s:Body></s:Envelope>");
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String owner(String address) {
		String owner = accounts.userOfAddress(address);
		if (owner == null) {
			throw new IllegalArgumentException("no mailbox for " + address);
		}
		return owner;
	}

	private String answer(Element operation) throws Exception {
		String name = operation.getLocalName();
		if (name.equals("GetUserAvailabilityRequest")) {
			return "<m:GetUserAvailabilityResponse xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:FreeBusyResponseArray><m:FreeBusyResponse>"
					+ "<m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage>"
					+ "<m:FreeBusyView><t:FreeBusyViewType>MergedOnly</t:FreeBusyViewType><MergedFreeBusy xmlns=\"" + T + "\">"
					+ mergedFreeBusy(operation) + "</MergedFreeBusy></m:FreeBusyView></m:FreeBusyResponse></m:FreeBusyResponseArray></m:GetUserAvailabilityResponse>";
		}
		String content;
		if (name.equals("FindItem")) {
			content = findItem(operation);
		} else if (name.equals("GetItem")) {
			content = getItem(operation);
		} else if (name.equals("CreateItem")) {
			content = createItem(operation);
		} else if (name.equals("UpdateItem")) {
			content = updateItem(operation);
		} else if (name.equals("DeleteItem")) {
			content = deleteItem(operation);
		} else if (name.equals("SendItem")) {
			content = sendItem(operation);
		} else if (name.equals("CreateAttachment")) {
			content = createAttachment(operation);
		} else if (name.equals("GetAttachment")) {
			content = getAttachment(operation);
		} else if (name.equals("FindFolder")) {
			content = findFolder(operation);
		} else if (name.equals("Subscribe")) {
			content = subscribe(operation);
		} else if (name.equals("GetEvents")) {
			content = getEvents(operation);
		} else if (name.equals("Unsubscribe")) {
			content = store.subscriptions.remove(text(operation, "SubscriptionId")) == null ? null : "";
		} else {
			throw new IllegalArgumentException("operation not supported: " + name);
		}
		if (content == null) {
			throw new IllegalArgumentException("no such subscription");
		}
		return "<m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages><m:" + name
				+ "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + name
				+ "ResponseMessage></m:ResponseMessages></m:" + name + "Response>";
	}

	// --- folders

	/**
	 * The folder named by the first FolderId or DistinguishedFolderId inside the element.
	 */
	private Folder folder(Element holder) {
		Element id = kids(holder).get(0);
		if (id.getLocalName().equals("FolderId")) {
			Folder folder = store.folders.get(id.getAttribute("Id"));
			if (folder == null) {
				throw new IllegalArgumentException("no such folder: " + id.getAttribute("Id"));
			}
			return folder;
		}
		if (id.getAttribute("Id").equalsIgnoreCase("publicfoldersroot")) {
			return store.publicRoot;
		}
		String address = text(id, "EmailAddress");
		return store.distinguished(address == null ? user : owner(address), id.getAttribute("Id"));
	}

	private String findFolder(Element operation) {
		List<Folder> found = new ArrayList<Folder>();
		collect(folder(kid(operation, "ParentFolderIds")), "Deep".equals(operation.getAttribute("Traversal")), found);
		StringBuilder out = new StringBuilder("<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"true\"><t:Folders>");
		for (Folder folder : found) {
			int unread = 0;
			for (Item item : folder.items) {
				unread += "false".equals(text(item.props, "IsRead")) ? 1 : 0;
			}
			out.append("<t:").append(folder.type).append(">").append(id("FolderId", folder.id, folder.changeKey))
					.append("<t:DisplayName>").append(esc(folder.displayName)).append("</t:DisplayName><t:TotalCount>")
					.append(folder.items.size()).append("</t:TotalCount><t:ChildFolderCount>").append(folder.children.size())
					.append("</t:ChildFolderCount><t:UnreadCount>").append(unread).append("</t:UnreadCount></t:").append(folder.type).append(">");
		}
		return out.append("</t:Folders></m:RootFolder>").toString();
	}

	private static void collect(Folder parent, boolean deep, List<Folder> found) {
		for (Folder child : parent.children) {
			found.add(child);
			if (deep) {
				collect(child, deep, found);
			}
		}
	}

	// --- items

	private String findItem(Element operation) {
		// Paging views and MaxEntriesReturned are ignored: every match is returned and
		// IncludesLastItemInRange is always true. A CalendarView also keeps a recurring master as
		// one item, where Exchange expands it into occurrences.
		List<Item> found = new ArrayList<Item>(folder(kid(operation, "ParentFolderIds")).items);
		Element view = kid(operation, "CalendarView");
		Element restriction = kid(operation, "Restriction");
		for (Iterator<Item> i = found.iterator(); i.hasNext();) {
			Item item = i.next();
			if (view != null && !(compare(property(item, "Start"), view.getAttribute("EndDate")) < 0
					&& compare(property(item, "End"), view.getAttribute("StartDate")) > 0)
					|| restriction != null && !matches(item, kids(restriction).get(0))) {
				i.remove();
			}
		}
		Element sortOrder = kid(operation, "SortOrder");
		if (sortOrder != null) {
			// Only the first FieldOrder is used, where Exchange applies each in turn; dates sort
			// as text, which keeps time order only because all stored dates share one form.
			Element order = kids(sortOrder).get(0);
			final String field = field(kids(order).get(0));
			final int sign = "Descending".equals(order.getAttribute("Order")) ? -1 : 1;
			Collections.sort(found, new Comparator<Item>() {
				public int compare(Item a, Item b) {
					return sign * EwsEndpoint.compare(property(a, field), property(b, field));
				}
			});
		}
		StringBuilder out = new StringBuilder("<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"true\"><t:Items>");
		for (Item item : found) {
			render(out, item, kid(operation, "ItemShape"), false);
		}
		return out.append("</t:Items></m:RootFolder>").toString();
	}

	private String getItem(Element operation) {
		StringBuilder out = new StringBuilder("<m:Items>");
		for (Element id : kids(kid(operation, "ItemIds"))) {
			render(out, store.item(id.getAttribute("Id")), kid(operation, "ItemShape"), true);
		}
		return out.append("</m:Items>").toString();
	}

	private String createItem(Element operation) {
		String disposition = operation.getAttribute("MessageDisposition");
		Element saved = kid(operation, "SavedItemFolderId");
		StringBuilder out = new StringBuilder("<m:Items>");
		for (Element element : kids(kid(operation, "Items"))) {
			String type = element.getLocalName();
			// MessageDisposition is not consulted for these answers: the organizer gets a response
			// whenever the copy came from an invitation here, while Exchange sends nothing for
			// SaveOnly.
			if (type.endsWith("AcceptItem") || type.equals("DeclineItem")) {
				Item item = store.item(kid(element, "ReferenceItemId").getAttribute("Id"));
				if (!user.equals(item.folder.owner)) {
					throw new IllegalArgumentException("no such item: " + item.id);
				}
				Item copy = item.type.equals("MeetingRequest") ? item.meeting : item;
				String response = type.equals("AcceptItem") ? "Accept" : type.equals("DeclineItem") ? "Decline" : "Tentative";
				if (response.equals("Decline")) {
					store.delete(copy);
				} else {
					set(copy, property("MyResponseType", response));
					set(copy, property("LegacyFreeBusyStatus", response.equals("Accept") ? "Busy" : response));
					store.modified(copy);
				}
				if (copy.meeting != null) {
					receive("MeetingResponse", copy.meeting.folder.owner, user, (response.equals("Accept") ? "Accepted: "
							: response.equals("Decline") ? "Declined: " : "Tentative: ") + property(copy, "Subject"));
				}
				continue;
			}
			// SendOnly still keeps the message in sentitems, where Exchange keeps no copy, and
			// SavedItemFolderId is ignored when sending.
			boolean sending = type.equals("Message") && !disposition.equals("") && !disposition.equals("SaveOnly");
			Element props = (Element) store.doc.importNode(element, true);
			Folder folder = sending ? store.distinguished(user, "sentitems") : saved != null ? folder(saved)
					: store.distinguished(user, type.equals("Message") ? "drafts" : type.equals("CalendarItem") ? "calendar" : type.toLowerCase() + "s");
			for (String date : new String[] { "DateTimeCreated", "DateTimeReceived" }) {
				if (kid(props, date) == null) {
					props.appendChild(property(date, EwsStore.now()));
				}
			}
			if (type.equals("CalendarItem") && kid(props, "Organizer") == null) {
				props.appendChild(store.mailbox("Organizer", user));
			}
			if (type.equals("Message") && kid(props, "From") == null) {
				props.appendChild(store.mailbox("From", user));
			}
			store.nameMailboxes(props);
			Item item = store.add(type, props, folder);
			invite(item, operation.getAttribute("SendMeetingInvitations"));
			if (sending) {
				deliver(item);
			} else {
				out.append("<t:").append(type).append(">").append(id("ItemId", item.id, item.changeKey)).append("</t:").append(type).append(">");
			}
		}
		return out.append("</m:Items>").toString();
	}

	private void deliver(Item message) {
		set(message, property("DateTimeSent", EwsStore.now()));
		for (Element address : all(message.props, "EmailAddress")) {
			String recipient = accounts.userOfAddress(address.getTextContent());
			if (!((Element) address.getParentNode().getParentNode()).getLocalName().equals("From") && recipient != null) {
				Item copy = store.copy(message, store.distinguished(recipient, "inbox"));
				set(copy, property("IsRead", "false"));
				set(copy, property("DateTimeReceived", EwsStore.now()));
			}
		}
	}

	/**
	 * Unless the item is no organizer's calendar item or the mode sends nothing, puts for each
	 * attendee with a mailbox here a tentative copy in the attendee's Calendar (in place of an
	 * earlier one) and a meeting request for that copy in the Inbox.
	 */
	private void invite(Item meeting, String mode) {
		if (!meeting.type.equals("CalendarItem") || meeting.meeting != null || mode.equals("") || mode.equals("SendToNone")) {
			return;
		}
		for (Element address : all(meeting.props, "EmailAddress")) {
			String attendee = accounts.userOfAddress(address.getTextContent());
			if (attendee == null || attendee.equals(meeting.folder.owner)
					|| !((Element) address.getParentNode().getParentNode()).getLocalName().equals("Attendee")) {
				continue;
			}
			Folder calendar = store.distinguished(attendee, "calendar");
			for (Item earlier : new ArrayList<Item>(calendar.items)) {
				if (earlier.meeting == meeting) {
					store.delete(earlier);
				}
			}
			Item copy = store.copy(meeting, calendar);
			copy.meeting = meeting;
			set(copy, property("LegacyFreeBusyStatus", "Tentative"));
			Item request = receive("MeetingRequest", attendee, meeting.folder.owner, property(meeting, "Subject"));
			request.meeting = copy;
			Element associated = (Element) request.props.appendChild(property("AssociatedCalendarItemId", null));
			associated.setAttribute("Id", copy.id);
			associated.setAttribute("ChangeKey", copy.changeKey);
		}
	}

	/**
	 * A new unread item of the type in the user's Inbox, from the sender, with the subject.
	 */
	private Item receive(String type, String user, String sender, String subject) {
		Element props = store.doc.createElementNS(T, "t:" + type);
		props.appendChild(property("Subject", subject));
		props.appendChild(store.mailbox("From", sender));
		props.appendChild(store.mailbox("ToRecipients", user));
		for (String date : new String[] { "DateTimeCreated", "DateTimeReceived", "DateTimeSent" }) {
			props.appendChild(property(date, EwsStore.now()));
		}
		props.appendChild(property("IsRead", "false"));
		return store.add(type, props, store.distinguished(user, "inbox"));
	}

	private String sendItem(Element operation) {
		for (Element id : kids(kid(operation, "ItemIds"))) {
			Item item = store.item(id.getAttribute("Id"));
			deliver(item);
			// SavedItemFolderId is not read: a saved copy always goes to the acting user's
			// sentitems, not to the folder the request names.
			if ("true".equals(operation.getAttribute("SaveItemToFolder"))) {
				store.move(item, store.distinguished(user, "sentitems"));
			} else {
				store.delete(item);
			}
		}
		return "";
	}

	private String updateItem(Element operation) {
		StringBuilder out = new StringBuilder("<m:Items>");
		for (Element change : kids(kid(operation, "ItemChanges"))) {
			Item item = store.item(kid(change, "ItemId").getAttribute("Id"));
			for (Element update : kids(kid(change, "Updates"))) {
				Element path = kids(update).get(0);
				Element value = (Element) store.doc.importNode(kids(kids(update).get(1)).get(0), true);
				// A DeleteItemField, which has no value element, ends in a fault here, where
				// Exchange clears the field; a stale ChangeKey is not detected and
				// ConflictResolution is not consulted.
				if (update.getLocalName().equals("AppendToItemField") && kid(item.props, value.getLocalName()) != null) {
					Element existing = kid(item.props, value.getLocalName());
					if (kids(value).isEmpty()) {
						existing.setTextContent(existing.getTextContent() + value.getTextContent());
					}
					for (Element child : kids(value)) {
						existing.appendChild(child);
					}
				} else if (path.getLocalName().equals("IndexedFieldURI") && kid(item.props, value.getLocalName()) != null) {
					setEntry(kid(item.props, value.getLocalName()), kids(value).get(0));
				} else {
					set(item, value);
				}
			}
			store.nameMailboxes(item.props);
			store.modified(item);
			invite(item, operation.getAttribute("SendMeetingInvitationsOrCancellations"));
			out.append("<t:").append(item.type).append(">").append(id("ItemId", item.id, item.changeKey)).append("</t:").append(item.type).append(">");
		}
		return out.append("</m:Items>").toString();
	}

	/**
	 * Puts an indexed entry (t:Entry Key="...") into its list: new keys are added; of an entry
	 * already there, the given child elements or, without any, the text are replaced.
	 */
	private static void setEntry(Element list, Element entry) {
		for (Element existing : kids(list)) {
			if (existing.getAttribute("Key").equals(entry.getAttribute("Key"))) {
				if (kids(entry).isEmpty()) {
					existing.setTextContent(entry.getTextContent());
				}
				for (Element part : kids(entry)) {
					if (kid(existing, part.getLocalName()) != null) {
						existing.removeChild(kid(existing, part.getLocalName()));
					}
					existing.appendChild(part);
				}
				return;
			}
		}
		list.appendChild(entry);
	}

	/**
	 * Replaces the item's property of the value's name (an extended property: the one of the same
	 * property set and name or id) with the value.
	 */
	private static void set(Item item, Element value) {
		for (Element old : kids(item.props)) {
			if (old.getLocalName().equals(value.getLocalName()) && (!old.getLocalName().equals("ExtendedProperty")
					|| extendedKey(kid(old, "ExtendedFieldURI")).equals(extendedKey(kid(value, "ExtendedFieldURI"))))) {
				item.props.removeChild(old);
			}
		}
		item.props.appendChild(value);
	}

	private static String extendedKey(Element uri) {
		return uri.getAttribute("DistinguishedPropertySetId") + "|" + uri.getAttribute("PropertySetId") + "|"
				+ uri.getAttribute("PropertyName") + "|" + uri.getAttribute("PropertyId") + "|" + uri.getAttribute("PropertyTag");
	}

	private Element property(String name, String value) {
		Element element = store.doc.createElementNS(T, "t:" + name);
		element.setTextContent(value);
		return element;
	}

	private String deleteItem(Element operation) {
		for (Element id : kids(kid(operation, "ItemIds"))) {
			Item item = store.item(id.getAttribute("Id"));
			// HardDelete and SoftDelete both remove the item outright, whereas Exchange keeps a
			// soft-deleted item recoverable.
			if ("MoveToDeletedItems".equals(operation.getAttribute("DeleteType")) && item.folder.owner != null) {
				store.move(item, store.distinguished(item.folder.owner, "deleteditems"));
			} else {
				store.delete(item);
			}
		}
		return "";
	}

	// --- attachments

	private String createAttachment(Element operation) {
		Item item = store.item(kid(operation, "ParentItemId").getAttribute("Id"));
		Element list = kid(item.props, "Attachments");
		if (list == null) {
			list = (Element) item.props.appendChild(store.doc.createElementNS(T, "t:Attachments"));
		}
		store.modified(item);
		StringBuilder out = new StringBuilder("<m:Attachments>");
		for (Element given : kids(kid(operation, "Attachments"))) {
			String id = "AAMkAt" + EwsStore.uuid();
			String name = text(given, "Name");
			String type = text(given, "ContentType");
			if (type == null) {
				type = URLConnection.guessContentTypeFromName(name);
			}
			Element attachment = (Element) list.appendChild(store.doc.createElementNS(T, "t:" + given.getLocalName()));
			((Element) attachment.appendChild(property("AttachmentId", null))).setAttribute("Id", id);
			attachment.appendChild(property("Name", name));
			attachment.appendChild(property("ContentType", type == null ? "application/octet-stream" : type));
			attachment.appendChild(property("Content", text(given, "Content")));
			out.append("<t:").append(given.getLocalName()).append("><t:AttachmentId Id=\"").append(id).append("\" RootItemId=\"")
					.append(item.id).append("\" RootItemChangeKey=\"").append(item.changeKey).append("\"/></t:")
					.append(given.getLocalName()).append(">");
		}
		return out.append("</m:Attachments>").toString();
	}

	private String getAttachment(Element operation) {
		StringBuilder out = new StringBuilder("<m:Attachments>");
		for (Element id : kids(kid(operation, "AttachmentIds"))) {
			write(out, store.attachment(id.getAttribute("Id")), null);
		}
		return out.append("</m:Attachments>").toString();
	}

	// --- availability and notifications

	private String mergedFreeBusy(Element operation) throws Exception {
		// Only the first mailbox in the request is answered, times are read as UTC whatever the
		// request's TimeZone says, and only the merged view comes back, whatever view was asked
		// for.
		Folder calendar = store.distinguished(owner(text(operation, "Address")), "calendar");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long end = format.parse(text(operation, "EndTime")).getTime();
		long step = Long.parseLong(text(operation, "MergedFreeBusyIntervalInMinutes")) * 60000;
		StringBuilder out = new StringBuilder();
		for (long start = format.parse(text(operation, "StartTime")).getTime(); start < end; start += step) {
			int merged = 0;
			for (Item item : calendar.items) {
				if (compare(property(item, "Start"), EwsStore.format(new Date(start + step))) < 0
						&& compare(property(item, "End"), EwsStore.format(new Date(start))) > 0) {
					int status = FREE_BUSY.indexOf(property(item, "LegacyFreeBusyStatus"));
					merged = Math.max(merged, status < 0 ? 2 : status);
				}
			}
			out.append(merged);
		}
		return out.toString();
	}

	private String subscribe(Element operation) {
		Subscription subscription = new Subscription();
		subscription.folder = folder(find(operation, "FolderIds"));
		for (Element type : all(operation, "EventType")) {
			subscription.types.add(type.getTextContent());
		}
		String id = EwsStore.uuid();
		store.subscriptions.put(id, subscription);
		// The watermark is the number of events so far, written as a decimal, e.g. 7 after seven
		// events; Exchange's watermarks are opaque strings.
		return "<m:SubscriptionId>" + id + "</m:SubscriptionId><m:Watermark>" + store.events.size() + "</m:Watermark>";
	}

	private String getEvents(Element operation) {
		String id = text(operation, "SubscriptionId");
		Subscription subscription = store.subscriptions.get(id);
		if (subscription == null) {
			return null;
		}
		String watermark = text(operation, "Watermark");
		StringBuilder out = new StringBuilder("<m:Notification><t:SubscriptionId>" + id + "</t:SubscriptionId><t:PreviousWatermark>"
				+ watermark + "</t:PreviousWatermark><t:MoreEvents>false</t:MoreEvents>");
		for (int i = Integer.parseInt(watermark); i < store.events.size(); i++) {
			Event event = store.events.get(i);
			if (event.folderId.equals(subscription.folder.id) && subscription.types.contains(event.type)) {
				out.append("\n  <t:").append(event.type).append("><t:Watermark>").append(i + 1).append("</t:Watermark><t:TimeStamp>")
						.append(event.time).append("</t:TimeStamp>").append(id("ItemId", event.itemId, event.itemChangeKey))
						.append(id("ParentFolderId", event.folderId, event.folderChangeKey)).append("</t:").append(event.type).append(">");
			}
		}
		return out.append("</m:Notification>").toString();
	}

	// --- restrictions and properties

	private boolean matches(Item item, Element condition) {
		String name = condition.getLocalName();
		List<Element> parts = kids(condition);
		if (name.equals("And") || name.equals("Or")) {
			for (Element part : parts) {
				if (matches(item, part) != name.equals("And")) {
					return !name.equals("And");
				}
			}
			return name.equals("And");
		}
		if (name.equals("Not")) {
			return !matches(item, parts.get(0));
		}
		String value = property(item, field(parts.get(0)));
		Element constant = find(condition, "Constant");
		String other = constant != null ? constant.getAttribute("Value") : property(item, field(kids(parts.get(1)).get(0)));
		if (value == null || other == null) {
			return false;
		}
		if (name.equals("Contains")) {
			String mode = condition.getAttribute("ContainmentMode");
			if (!condition.getAttribute("ContainmentComparison").startsWith("Exact")) {
				value = value.toLowerCase();
				other = other.toLowerCase();
			}
			return mode.equals("Substring") ? value.contains(other) : mode.equals("Prefixed") ? value.startsWith(other) : value.equals(other);
		}
		int order = compare(value, other);
		return name.equals("IsEqualTo") ? order == 0 : name.equals("IsNotEqualTo") ? order != 0
				: name.equals("IsGreaterThan") ? order > 0 : name.equals("IsGreaterThanOrEqualTo") ? order >= 0
						: name.equals("IsLessThan") ? order < 0 : order <= 0;
	}

	/**
	 * Numbers by value, other text (dates included, as all are written alike) ignoring case; a
	 * missing value comes first.
	 */
	static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	/**
	 * The property a FieldURI names: the local name after its last colon ("calendar:Start").
	 */
	private static String field(Element uri) {
		String name = uri.getAttribute("FieldURI");
		return name.substring(name.lastIndexOf(':') + 1);
	}

	/**
	 * The text of the item's property, stored or worked out (HasAttachments, DisplayTo, DisplayCc,
	 * CalendarItemType); null when it has none.
	 */
	private static String property(Item item, String name) {
		Element stored = kid(item.props, name);
		if (stored != null) {
			return stored.getTextContent();
		}
		if (name.equals("HasAttachments")) {
			return String.valueOf(kid(item.props, "Attachments") != null);
		}
		if (item.type.equals("CalendarItem") && name.equals("CalendarItemType")) {
			return kid(item.props, "Recurrence") != null ? "RecurringMaster" : "Single";
		}
		if (item.type.equals("Message") && (name.equals("DisplayTo") || name.equals("DisplayCc"))) {
			StringBuilder names = new StringBuilder();
			Element recipients = kid(item.props, name.equals("DisplayTo") ? "ToRecipients" : "CcRecipients");
			for (Element mailbox : recipients == null ? new ArrayList<Element>() : kids(recipients)) {
				names.append(names.length() > 0 ? "; " : "").append(text(mailbox, "Name"));
			}
			return names.toString();
		}
		return null;
	}

	/**
	 * Writes the item with its ItemId: for IdOnly only the additional properties asked for,
	 * otherwise all; extended properties only when asked for; attachments without content; an
	 * empty Body, when asked to, for an item without one.
	 */
	private void render(StringBuilder out, Item item, Element shape, boolean body) {
		Set<String> only = "IdOnly".equals(text(shape, "BaseShape")) ? new HashSet<String>() : null;
		Set<String> extended = new HashSet<String>();
		for (Element uri : all(shape, "*")) {
			if (uri.getLocalName().equals("ExtendedFieldURI")) {
				extended.add(extendedKey(uri));
			} else if (uri.getLocalName().equals("FieldURI") && only != null) {
				only.add(field(uri));
			}
		}
		out.append("<t:").append(item.type).append(">").append(id("ItemId", item.id, item.changeKey));
		for (Element property : kids(item.props)) {
			String name = property.getLocalName();
			if (name.equals("ExtendedProperty") ? extended.contains(extendedKey(kid(property, "ExtendedFieldURI")))
					: only == null || only.contains(name)) {
				write(out, property, "Content");
			}
		}
		for (String name : new String[] { "HasAttachments", "DisplayTo", "DisplayCc", "CalendarItemType" }) {
			if (kid(item.props, name) == null && property(item, name) != null && (only == null || only.contains(name))) {
				out.append("<t:").append(name).append(">").append(esc(property(item, name))).append("</t:").append(name).append(">");
			}
		}
		if (body && kid(item.props, "Body") == null && (only == null || only.contains("Body"))) {
			out.append("<t:Body BodyType=\"Text\"></t:Body>");
		}
		out.append("</t:").append(item.type).append(">");
	}

	/**
	 * Writes a stored element with the t: prefix, without whitespace-only text and without child
	 * elements of the skipped name.
	 */
	private static void write(StringBuilder out, Element element, String skip) {
		out.append("<t:").append(element.getLocalName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
				out.append(' ').append(attribute.getName()).append("=\"").append(esc(attribute.getValue())).append('"');
			}
		}
		out.append('>');
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && !child.getLocalName().equals(skip)) {
				write(out, (Element) child, skip);
			} else if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() > 0) {
				out.append(esc(child.getNodeValue()));
			}
		}
		out.append("</t:").append(element.getLocalName()).append('>');
	}

	private static String id(String element, String id, String changeKey) {
		return "<t:" + element + " Id=\"" + id + "\" ChangeKey=\"" + changeKey + "\"/>";
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// --- DOM helpers, by local name

	static List<Element> kids(Element parent) {
		List<Element> kids = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				kids.add((Element) child);
			}
		}
		return kids;
	}

	static Element kid(Element parent, String name) {
		for (Element kid : kids(parent)) {
			if (kid.getLocalName().equals(name)) {
				return kid;
			}
		}
		return null;
	}

	static List<Element> all(Element parent, String name) {
		List<Element> all = new ArrayList<Element>();
		NodeList found = parent.getElementsByTagNameNS("*", name);
		for (int i = 0; i < found.getLength(); i++) {
			all.add((Element) found.item(i));
		}
		return all;
	}

	static Element find(Element parent, String name) {
		List<Element> found = all(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	static String text(Element parent, String name) {
		Element found = find(parent, name);
		return found == null ? null : found.getTextContent();
	}
}
