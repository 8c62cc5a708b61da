/*
 * Each request has its raw path %-decoded and its trailing slashes cut, and its whole body read
 * before anything else. A POST to owaauth.dll signs in and sets a session cookie. Any other
 * request with no signed-in user gets 401, and the rest go to serve, which picks the work by HTTP
 * method and acts on this endpoint's DavStore. A RuntimeException anywhere is answered with 400
 * and its text. Replies are built as strings, and response() names each property by splitting its
 * full name after the namespace part.
 */
package stubs.exchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The stand-in's WebDAV side (see StandInExchangeServer; it is not Exchange): SEARCH, PROPFIND
 * (depth 0), PROPPATCH (making the item when absent), PUT, GET, DELETE, MOVE and BMOVE (to a
 * mailbox's ##DavMailSubmissionURI## they send the message; a BMOVE that moves answers 207 with
 * the item's old and new URL), MKCOL, X-MS-ENUMATTS, the web
 * client's form POSTs (a meeting answer, Cmd=accept|tentative|decline|removefromcalendar, acts on
 * the item's appointment; other fields become properties of the resource posted to), its free/busy
 * GET (public/?cmd=freebusy) and the form-based logon POST to .../owaauth.dll. A request is
 * signed in by Basic credentials or by the sessionid cookie of a logon. Replies name DAV: "a", urn:schemas:httpmail: "d", the MAPI proptags
 * "e", urn:schemas:mailheader: "f", urn:schemas:calendar: "g", urn:schemas:contacts: "h" and
 * http://schemas.microsoft.com/exchange/ "i"; other namespaces are declared where used.
 */
public class WebDavEndpoint implements HttpHandler {
	private static final String[][] PREFIXES = { { "a", "DAV:" }, { "d", DavStore.MAIL }, { "e", "http://schemas.microsoft.com/mapi/proptag/" },
			{ "f", DavStore.HEADER }, { "g", "urn:schemas:calendar:" }, { "h", "urn:schemas:contacts:" }, { "i", "http://schemas.microsoft.com/exchange/" } };
	private static final String SUBMISSION = "##DavMailSubmissionURI##";

	private final Accounts accounts;
	private final DavStore store;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	public WebDavEndpoint(Accounts accounts) {
		this.accounts = accounts;
		this.store = new DavStore(accounts);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod().toUpperCase();
			String path = decode(exchange.getRequestURI().getRawPath()).replaceAll("/+$", "");
			byte[] body = read(exchange.getRequestBody());
			if (method.equals("POST") && path.endsWith("/owaauth.dll")) {
				logon(exchange, form(body));
			} else if (signedIn(exchange) == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
				reply(exchange, 401, null);
			} else {
				serve(exchange, method, path, body);
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, e.toString());
		} finally {
			exchange.close();
		}
	}

	private void serve(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		DavStore.Resource resource = store.get(path);
		DavStore.Resource parent = path.lastIndexOf('/') > 0 ? store.get(DavStore.parent(path)) : null;
		if (resource == null && !method.equals("PROPPATCH") && !method.equals("PUT") && !method.equals("MKCOL")) {
			reply(exchange, 404, null);
		} else if (method.equals("SEARCH")) {
			search(exchange, base, body);
		} else if (method.equals("PROPFIND")) {
			List<String> names = new ArrayList<>();
			for (Element prop : elements(body, "prop")) {
				names.add(prop.getNamespaceURI() + prop.getLocalName());
			}
			if (names.isEmpty()) {
				names.addAll(resource.props.keySet());
			}
			reply(exchange, 207, "<a:multistatus" + namespaces() + ">" + response(base, resource, names) + "</a:multistatus>");
		} else if (method.equals("PROPPATCH") || method.equals("PUT") || method.equals("MKCOL")) {
			if (parent == null) {
				reply(exchange, 409, null);
			} else if (method.equals("MKCOL")) {
				if (resource != null) {
					reply(exchange, 405, null);
					return;
				}
				store.create(path, true);
				reply(exchange, 201, null);
			} else {
				resource = resource != null ? resource : store.create(path, false);
				// A PUT answers 201 even when it replaces an existing resource's content. HTTP
				// answers 200 or 204 when it replaces one and keeps 201 for a resource it created.
				if (method.equals("PUT")) {
					resource.content = body;
					reply(exchange, 201, null);
					return;
				}
				for (Element prop : elements(body, "prop")) {
					store.set(resource, prop.getNamespaceURI() + prop.getLocalName(), prop.getTextContent());
				}
				reply(exchange, 207, "<a:multistatus xmlns:a=\"DAV:\"><a:response><a:href>" + escape(href(base, resource))
						+ "</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status></a:propstat></a:response></a:multistatus>");
			}
		} else if (method.equals("GET") && String.valueOf(exchange.getRequestURI().getRawQuery()).startsWith("cmd=freebusy")) {
			freeBusy(exchange, form(exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8)));
		} else if (method.equals("GET")) {
			get(exchange, base, resource);
		} else if (method.equals("DELETE")) {
			store.delete(resource.path);
			reply(exchange, 204, null);
		} else if (method.equals("MOVE") || method.equals("BMOVE")) {
			String destination = exchange.getRequestHeaders().getFirst("Destination");
			String target = decode(destination.replaceFirst("^\\w+://[^/]*", "")).replaceAll("/+$", "");
			if (target.endsWith("/" + SUBMISSION) && store.get(DavStore.parent(target)) != null) {
				store.submit(resource, DavStore.parent(target));
				reply(exchange, 201, null);
				return;
			}
			target = destination.endsWith("/") ? store.freePath(target, resource.name()) : target;
			if (store.get(DavStore.parent(target)) == null) {
				reply(exchange, 409, null);
				return;
			}
			String from = href(base, resource);
			store.move(resource.path, target);
			if (method.equals("BMOVE")) {
				reply(exchange, 207, "<a:multistatus xmlns:a=\"DAV:\"><a:response><a:href>" + escape(from) + "</a:href><a:location>" + escape(href(base, resource))
						+ "</a:location><a:status>HTTP/1.1 201 Created</a:status></a:response></a:multistatus>");
				return;
			}
			reply(exchange, 201, null);
		} else if (method.equals("X-MS-ENUMATTS")) {
			StringBuilder reply = new StringBuilder("<a:multistatus xmlns:a=\"DAV:\" xmlns:e=\"urn:schemas:httpmail:\">");
			for (DavStore.Resource attachment : store.children(resource)) {
				reply.append("<a:response><a:href>").append(escape(href(base, attachment))).append("</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop><e:attachmentfilename>")
						.append(escape(attachment.name())).append("</e:attachmentfilename></a:prop></a:propstat></a:response>");
			}
			reply(exchange, 207, reply.append("</a:multistatus>").toString());
		} else if (method.equals("POST") && store.respond(resource, form(body).getOrDefault("Cmd", ""))) {
			reply(exchange, 200, null);
		} else if (method.equals("POST")) {
			for (Map.Entry<String, String> field : form(body).entrySet()) {
				if (!field.getKey().equalsIgnoreCase("Cmd")) {
					String name = field.getKey();
					store.set(resource, name.contains(":") ? name : "http://schemas.microsoft.com/exchange/" + name, field.getValue());
				}
			}
			reply(exchange, 200, null);
		} else {
			reply(exchange, 405, null);
		}
	}

	private void search(HttpExchange exchange, String base, byte[] body) throws IOException {
		DavQuery query = new DavQuery(elements(body, "sql").get(0).getTextContent());
		DavStore.Resource scope = store.get(decode(query.from.replaceFirst("^\\w+://[^/]*", "")).replaceAll("/+$", ""));
		if (scope == null) {
			reply(exchange, 404, null);
			return;
		}
		List<DavStore.Resource> found = new ArrayList<>();
		for (DavStore.Resource resource : query.deep ? store.descendants(scope) : store.children(scope)) {
			if (query.where.test(name -> store.prop(resource, name))) {
				found.add(resource);
			}
		}
		for (int i = query.orderBy.size() - 1; i >= 0; i--) {
			String name = query.orderBy.get(i);
			Comparator<DavStore.Resource> order = Comparator.comparing(resource -> store.prop(resource, name),
					Comparator.nullsFirst(DavQuery::compare));
			found.sort(query.descending.get(i) ? order.reversed() : order);
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("rows=\\d+-\\d+")) {
			int first = Integer.parseInt(range.replaceAll("rows=|-.*", ""));
			int last = Integer.parseInt(range.replaceAll(".*-", ""));
			found = found.subList(Math.min(first, found.size()), Math.min(last + 1, found.size()));
		}
		StringBuilder reply = new StringBuilder("<a:multistatus" + namespaces() + ">");
		for (DavStore.Resource resource : found) {
			reply.append(response(base, resource, query.select));
		}
		reply(exchange, 207, reply.append("</a:multistatus>").toString());
	}

	private void get(HttpExchange exchange, String base, DavStore.Resource resource) throws IOException {
		if (resource.folder) {
			reply(exchange, 200, "<html><head><BASE href=\"" + escape(href(base, resource)) + "/\"></head><body></body></html>");
		} else if (resource.content != null) {
			exchange.sendResponseHeaders(200, resource.content.length == 0 ? -1 : resource.content.length);
			exchange.getResponseBody().write(resource.content);
		} else {
			StringBuilder message = new StringBuilder();
			for (String header : new String[] { "From", "To", "Cc", "Subject" }) {
				String value = resource.props.get(DavStore.MAIL + header.toLowerCase());
				if (value != null) {
					message.append(header).append(": ").append(value).append("\r\n");
				}
			}
			String text = resource.props.getOrDefault(DavStore.MAIL + "textdescription", "");
			reply(exchange, 200, message.append("Content-Type: text/plain; charset=utf-8\r\n\r\n").append(text).toString());
		}
	}

	/**
	 * The web client's free/busy of one address (u=SMTP:address) from start to end, one digit per
	 * interval (minutes).
	 */
	private void freeBusy(HttpExchange exchange, Map<String, String> query) throws IOException {
		String address = query.get("u").replaceFirst("(?i)^SMTP:", "");
		String digits = store.freeBusy(address, Instant.parse(query.get("start")), Instant.parse(query.get("end")), Integer.parseInt(query.get("interval")));
		reply(exchange, 200, "<a:response xmlns:a=\"WM\"><a:recipients><a:item><a:displayname>" + escape(address) + "</a:displayname><a:email type=\"SMTP\">"
				+ escape(address) + "</a:email><a:type>1</a:type><a:fbdata>" + digits + "</a:fbdata></a:item></a:recipients></a:response>");
	}

	private void logon(HttpExchange exchange, Map<String, String> form) throws IOException {
		String user = form.getOrDefault("username", "");
		user = user.substring(user.indexOf('\\') + 1);
		if (!accounts.checkPassword(user, form.get("password"))) {
			reply(exchange, 401, null);
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user.toLowerCase());
		exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; path=/");
		exchange.getResponseHeaders().add("Set-Cookie", "cadata=" + UUID.randomUUID() + "; path=/");
		exchange.getResponseHeaders().add("Location", form.get("destination"));
		reply(exchange, 302, null);
	}

	/**
	 * The user of the request's sessionid cookie or Basic credentials; null when neither signs in.
	 */
	private String signedIn(HttpExchange exchange) {
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair[0].equals("sessionid") && pair.length == 2 && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		String user = accounts.basicUser(exchange);
		return user == null || user.isEmpty() ? null : user;
	}

	private String response(String base, DavStore.Resource resource, List<String> names) {
		StringBuilder found = new StringBuilder();
		StringBuilder missing = new StringBuilder();
		for (String name : names) {
			String value = name.equals("DAV:href") ? href(base, resource) : store.prop(resource, name);
			int split = name.length();
			while (split > 0 && (Character.isLetterOrDigit(name.charAt(split - 1)) || "-_.".indexOf(name.charAt(split - 1)) >= 0)) {
				split--;
			}
			String namespace = name.substring(0, split);
			String element = "x:" + name.substring(split) + " xmlns:x=\"" + escape(namespace) + "\"";
			for (String[] prefix : PREFIXES) {
				element = prefix[1].equals(namespace) ? prefix[0] + ":" + name.substring(split) : element;
			}
			if (value == null) {
				missing.append("<").append(element).append("/>");
			} else {
				found.append("<").append(element).append(">").append(escape(value)).append("</").append(element.replaceAll(" .*", "")).append(">");
			}
		}
		return "<a:response><a:href>" + escape(href(base, resource)) + "</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>" + found
				+ "</a:prop></a:propstat>" + (missing.length() == 0 ? "" : "<a:propstat><a:status>HTTP/1.1 404 Resource Not Found</a:status><a:prop>"
						+ missing + "</a:prop></a:propstat>") + "</a:response>";
	}

	private static String namespaces() {
		StringBuilder declarations = new StringBuilder();
		for (String[] prefix : PREFIXES) {
			declarations.append(" xmlns:").append(prefix[0]).append("=\"").append(prefix[1]).append("\"");
		}
		return declarations.toString();
	}

	/**
	 * The resource's URL, each character a path can't hold escaped.
	 */
	private static String href(String base, DavStore.Resource resource) {
		StringBuilder href = new StringBuilder(base);
		for (byte b : resource.path.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			href.append(c < 128 && (Character.isLetterOrDigit(c) || "-._~!$&'()*+,;=:@/".indexOf(c) >= 0) ? "" + c : String.format("%%%02X", b & 0xff));
		}
		return href.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Undoes %XX escapes (only those: a "+" stays).
	 */
	static String decode(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] raw = text.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] == '%' && i + 2 < raw.length) {
				bytes.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
				i += 2;
			} else {
				bytes.write(raw[i]);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			if (!pair[0].isEmpty()) {
				fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length < 2 ? "" : URLDecoder.decode(pair[1], "UTF-8"));
			}
		}
		return fields;
	}

	/**
	 * The elements of the XML body with that local name, or the children of the first such one
	 * for "prop".
	 */
	private static List<Element> elements(byte[] body, String localName) {
		List<Element> found = new ArrayList<>();
		if (body.length == 0) {
			return found;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			NodeList nodes = document.getElementsByTagNameNS("*", localName);
			if (localName.equals("prop") && nodes.getLength() > 0) {
				nodes = nodes.item(0).getChildNodes();
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					found.add((Element) nodes.item(i));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad XML body: " + e.getMessage(), e);
		}
		return found;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/**
	 * Sends the status with the text, or with none; an error without text gets a small XHTML page,
	 * as a web server's errors have a page.
	 */
	private static void reply(HttpExchange exchange, int status, String xmlOrText) throws IOException {
		if (xmlOrText == null && status >= 400) {
			xmlOrText = "<html><body>" + status + "</body></html>";
		}
		if (xmlOrText == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = xmlOrText.getBytes(StandardCharsets.UTF_8);
		if (xmlOrText.startsWith("<a:")) {
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
