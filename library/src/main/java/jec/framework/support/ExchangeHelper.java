package jec.framework.support;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.httpclient.HttpClient;
import jec.httpclient.HttpException;
import jec.httpclient.HttpRecoverableException;
import jec.httpclient.HttpURL;
import jec.httpclient.HttpsURL;
import jec.httpclient.URI;
import jec.httpclient.URIException;
import jec.httpclient.UsernamePasswordCredentials;
import jec.httpclient.methods.PostMethod;
import jec.httpclient.util.URIUtil;
import jec.utils.AppLogger;
import jec.utils.TextUtils;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.PropFindMethod;

/**
 * The WebDAV connectors' shared steps: the session, status checks, URL coding, property reads
 * and the date forms the server reads.
 */
public class ExchangeHelper {

	/**
	 * A session on the server of url, signed in as domain\\user (just user without a domain; a
	 * user given in the URL itself when user is null). With fba, the logon form is posted to
	 * authPath first and the session keeps its cookies. folder, ssl and forceAuth change nothing
	 * here: the URL carries the scheme.
	 */
	public static ExchangeSession openSession(String url, String prefix, String mailbox, String folder, String user, String password,
			boolean ssl, boolean fba, boolean forceAuth, String authPath, String domain) throws ExchangeGeneralException {
		HttpClient client = new HttpClient();
		String userName = (domain == null || domain.length() == 0) ? user : domain + "\\" + user;
		try {
			URI uri = url.toLowerCase().startsWith("https:") ? new HttpsURL(url.toCharArray()) : new HttpURL(url.toCharArray());
			client.startSession(uri);
			if (user != null) {
				client.getState().setCredentials(null, uri.getHost(), new UsernamePasswordCredentials(userName, password));
			}
			if (fba) {
				PostMethod logon = new PostMethod(client.getHostConfiguration().getHostURL() + authPath);
				logon.addParameter("destination", url + prefix + "/" + mailbox);
				logon.addParameter("username", userName);
				logon.addParameter("password", password);
				int status = client.executeMethod(logon);
				// The connection is released before the check, so it is released on a refused
				// logon too.
				logon.releaseConnection();
				// Success needs both a 302 and at least one cookie. A 302 without a cookie also
				// counts as refused.
				if (status != 302 || client.getState().getCookies().length == 0) {
					throw new AuthenticationException("form-based logon to " + authPath + " failed, status " + status);
				}
			}
		} catch (IOException e) {
			throw new ConnectException("can't open a session on " + url + ": " + e.getMessage(), e);
		}
		return new ExchangeSession(client);
	}

	/**
	 * Signs in and reads the folder's own properties.
	 */
	public static void checkConnection(String url, String prefix, String mailbox, String folder, String user, String password,
			boolean ssl, boolean fba, boolean forceAuth, String authPath, String domain)
			throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException {
		ExchangeSession session = openSession(url, prefix, mailbox, folder, user, password, ssl, fba, forceAuth, authPath, domain);
		// Only the folder name is encoded; url, prefix and mailbox go in as given.
		String folderUrl = url + prefix + "/" + mailbox + "/" + TextUtils.encodeFolderName(folder);
		try {
			// Depth 0 reads the folder itself, not its children.
			checkStatusCode(session.getHttpClient().executeMethod(new PropFindMethod(folderUrl, 0)), folderUrl);
		} catch (IOException e) {
			throw new ConnectException("can't reach " + folderUrl + ": " + e.getMessage(), e);
		} finally {
			// The session is closed whether the check passes or throws.
			session.close();
		}
	}

	/**
	 * Passes a 2xx status; 401 gives AuthenticationException, anything else ExchangeGeneralException.
	 */
	public static void checkStatusCode(int status, String context) throws ExchangeGeneralException {
		String message = "status " + status + (context == null ? "" : " for " + context);
		// 401 is tested before the range, so it gets its own exception type.
		if (status == 401) {
			throw new AuthenticationException(message);
		}
		// This bound is inclusive, so 207 multistatus passes and any 3xx fails.
		if (status < 200 || status > 299) {
			throw new ExchangeGeneralException(message);
		}
	}

	public static void handleUriException(URIException e, String context) throws ExchangeGeneralException {
		throw new ExchangeGeneralException("bad URL" + (context == null ? "" : " " + context) + ": " + e.getMessage(), e);
	}

	/**
	 * A move's or delete's transport error reaches the caller, logged (a recoverable one as a
	 * warning). Only a timeout waiting for the reply is just a warning, since the move may still
	 * have happened.
	 */
	public static void handleMoveFailure(IOException e) throws ExchangeGeneralException {
		// This is tested first, so a recoverable exception is always rethrown, even when its
		// message matches the timeout text.
		if (e instanceof HttpRecoverableException) {
			AppLogger.getLogger().warn(e.getMessage());
		} else if (!(e instanceof HttpException) && "ParseResponseTimeOut".equals(e.getMessage())) {
			AppLogger.getLogger().warn("No Exchange response for delete action.");
			return;
		} else {
			AppLogger.getLogger().error(e.getMessage(), e);
		}
		throw new ExchangeGeneralException(e.getMessage(), e);
	}

	/**
	 * Escapes what a URL path can't hold; "/" and ":" stay.
	 */
	public static String encodeUrl(String url) throws URIException {
		return URIUtil.encodePath(url);
	}

	public static String decodeUrl(String url) throws URIException {
		return URIUtil.decode(url);
	}

	/**
	 * The URL escaped once, whether it came escaped or not.
	 */
	public static String unescapeUrl(String url) throws URIException {
		// For example, both "a b" and "a%20b" give "a%20b".
		return encodeUrl(decodeUrl(url));
	}

	/**
	 * The URL's last segment without its ".EML"; null when the URL ends with "/".
	 */
	public static String getUniqueId(String url) {
		// Only a trailing ".eml" is cut, in any case, e.g. ".../INBOX/msg1.EML" gives "msg1". A
		// URL without "/" is taken whole.
		String name = url.substring(url.lastIndexOf('/') + 1).replaceFirst("(?i)\\.eml$", "");
		return name.length() == 0 ? null : name;
	}

	/**
	 * PROPFIND (depth 0) of the named properties ("namespace" + "name"): each found one under its
	 * prefixed name as the server answers it (e.g. "d:subject").
	 */
	public static HashMap getProperties(HttpClient client, String url, Vector names) throws IOException, ExchangeGeneralException {
		PropFindMethod propFind = new PropFindMethod(url, 0, names.elements());
		checkStatusCode(client.executeMethod(propFind), url);
		HashMap properties = new HashMap();
		// Properties of every response URL go into one map, so a later URL overwrites an earlier
		// one with the same name.
		for (Enumeration urls = propFind.getAllResponseURLs(); urls.hasMoreElements();) {
			for (Enumeration props = propFind.getResponseProperties((String) urls.nextElement()); props.hasMoreElements();) {
				Property prop = (Property) props.nextElement();
				// Properties the server did not return are absent, so getPropertyValue gives null
				// for them.
				properties.put(prop.getName(), prop.getPropertyAsString());
			}
		}
		return properties;
	}

	public static String getPropertyValue(HashMap properties, String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * yyyy-MM-ddTHH:mm:ssZ of the time in the JVM's zone: callers shift it with
	 * DateUtils.convertDate first.
	 */
	public static String formatDate(long time) {
		return ExchangeRequestHelper.formatUtcDate(new Date(time));
	}

	/**
	 * The date in UTC, yyyy-MM-ddTHH:mm:ssZ.
	 */
	public static String formatDate(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(date);
	}

	/**
	 * Midnight starting the date's day in the zone (a time zone id such as "GMT+02:00"; null: the
	 * JVM's), in UTC.
	 */
	public static String formatAllDayStartDate(Date date, String zone) {
		return formatDate(midnight(date, zone, 0));
	}

	/**
	 * Midnight ending the date's day in the zone, in UTC.
	 */
	public static String formatAllDayEndDate(Date date, String zone) {
		return formatDate(midnight(date, zone, 1));
	}

	private static Date midnight(Date date, String zone, int days) {
		// An unknown zone id gives GMT, not an error.
		Calendar day = Calendar.getInstance(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
		day.setTime(date);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Days are added after zeroing, so a DST day still lands on midnight. For example, 01:30Z
		// in "GMT+02:00" is 03:30 there, so the start is that day's 00:00, written as 22:00Z of
		// the previous day.
		day.add(Calendar.DATE, days);
		return day.getTime();
	}
}
