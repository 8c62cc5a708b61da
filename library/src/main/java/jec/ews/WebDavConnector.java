/*
 * Performs mailbox operations against an Exchange server over WebDAV and form posts. It lists the
 * folders under a URL with a SEARCH query and creates a folder with MKCOL followed by a PROPPATCH
 * that sets its class. It also downloads every attachment of an item, posts option settings such
 * as a signature or out-of-office reply, and moves an item into another folder. Each public
 * operation opens its own ExchangeSession from the stored credentials and auth settings and closes
 * it in finally, so calls share nothing but these fields, and the auth setters only affect calls
 * made after them.
 */
package jec.ews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import jec.ExchangeConstants;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.FolderDTO;
import jec.framework.support.ExchangeHelper;
import jec.framework.support.ExchangeSession;
import jec.framework.exchange.webdav.AttachmentEnumMethod;
import jec.framework.exchange.webdav.MoveMethod;
import jec.framework.exchange.webdav.PropPatchMethod;
import jec.httpclient.HttpClient;
import jec.httpclient.URIException;
import jec.httpclient.methods.GetMethod;
import jec.httpclient.methods.PostMethod;
import jec.httpclient.util.URIUtil;
import jec.utils.AppLogger;
import jec.utils.TextUtils;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.MkcolMethod;
import org.apache.webdav.lib.methods.SearchMethod;

public class WebDavConnector {
	/**
	 * getFolders and deleteItem append the prefix directly to baseUrl, so it is expected to end
	 * with "/".
	 */
	private String baseUrl = null;
	private String prefix = null;
	private String mailbox = null;
	private String domain;

	private String userName = null;
	private String password = null;
	/**
	 * Used only to start IOException messages, e.g. "BaseHandler.getAllFolders" followed directly
	 * by the exception's message with no separator.
	 */
	private String handlerName = "BaseHandler";
	private boolean useSsl;
	/**
	 * authToken, authPath, useFba and useCookieAuth go unchanged into every openSession call; only
	 * authPath has a non-null default.
	 */
	private String authToken = null;
	private String authPath = "/exchweb/bin/auth/owaauth.dll";
	private boolean useFba = false;
	private boolean useCookieAuth = false;

	/**
	 * Only stores the settings and logs them with the password masked; no connection is made until
	 * an operation runs.
	 */
	public WebDavConnector(String url, String prefix, String mailbox,
			String userName, String password, boolean useSsl) {
		this.baseUrl = url;
		this.prefix = prefix;
		this.mailbox = mailbox;
		this.userName = userName;
		this.password = password;
		this.useSsl = useSsl;
		AppLogger.getLogger().debug(
				"============== Connector information ======================");
		AppLogger.getLogger().debug("base URL: " + baseUrl);
		AppLogger.getLogger().debug("userName: " + userName);
		AppLogger.getLogger().debug("password: " + "XXXXXXXX");
		AppLogger.getLogger().debug("prefix: " + prefix);
		AppLogger.getLogger().debug("mailbox: " + mailbox);
		AppLogger.getLogger().debug("useSSL: " + useSsl);
		AppLogger
				.getLogger()
				.debug("===========================================================");
	}

	/**
	 * Lists the folders directly under the mailbox root. A null or empty prefix adds no segment;
	 * prefix "exchange" and mailbox "team box" append "exchange/team%20box" to baseUrl, since each
	 * whitespace character becomes %20.
	 */
	public ArrayList getFolders() throws ExchangeGeneralException {
		String pr = "";
		if (this.prefix != null && this.prefix.length() > 0)
			pr =this.prefix + "/";		
		String folderUrl = baseUrl +pr + mailbox;
		folderUrl = folderUrl.replaceAll("\\s", "%20");
		return this.getAllFolders(folderUrl);
	}

	/**
	 * Returns one FolderDTO per non-hidden folder one level below folderUrl, sorted by display
	 * name, or an empty list when there are none. An IOException becomes ExchangeGeneralException;
	 * a URIException goes to ExchangeHelper.handleUriException.
	 */
	public ArrayList getAllFolders(String folderUrl)
			throws ExchangeGeneralException {
		String methodName = "getAllFolders";
		int statusCode = 0;
		HttpClient httpClient = null;
		ArrayList folders = new ArrayList();
		ExchangeSession session = null;

		try {
			AppLogger.getLogger().info("======== get folders info start =========");
			AppLogger.getLogger().info("_url: " + baseUrl);
			AppLogger.getLogger().info("_prefix: " + prefix);
			AppLogger.getLogger().info("_mailbox: " + mailbox);
			AppLogger.getLogger().info("_username: " + userName);
			AppLogger.getLogger().info("_useSSL: " + useSsl);
			AppLogger.getLogger().info("======== get folders info end   =========");

			session = ExchangeHelper.openSession(baseUrl, prefix,
					mailbox, domain, userName, password, useSsl, useFba,
					useCookieAuth, authPath, authToken);
			AppLogger.getLogger().info("got wrFolder");
			httpClient = session.getHttpClient();

			// folderUrl enters the scope() literal exactly as passed, between double quotes, so
			// getFolders' %20 encoding is what the server sees.
			String sQueryHead = "<?xml version=\"1.0\"?>"
					+ "<D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">"
					+ "<D:sql>SELECT \"DAV:id\",\"DAV:displayname\",\"DAV:contentclass\",\"DAV:href\",\"DAV:hassubs\""
					+ " FROM scope('shallow traversal of \""
					+ folderUrl
					+ "\"')"
					+ " WHERE "
					+ " (\"DAV:ishidden\" = FALSE)"
					+ "AND (\"DAV:isfolder\" = TRUE) "
					+ "ORDER BY "
					+ " \"DAV:displayname\" ASC";

			String sQuery = sQueryHead + "</D:sql></D:searchrequest>";
			AppLogger.getLogger().debug("sQuery: " + sQuery);
			AppLogger.getLogger().info("folderUrl: " + folderUrl);

			SearchMethod search = new SearchMethod(folderUrl, sQuery);
			statusCode = httpClient.executeMethod(search);
			ExchangeHelper.checkStatusCode(statusCode, null);

			// The null test lets a search that yields no response enumeration produce an empty
			// list.
			for (Enumeration en = search.getAllResponseURLs(); en != null
					&& en.hasMoreElements();) {
				String path = (String) en.nextElement();
				FolderDTO folder = new FolderDTO();
				for (Enumeration props = search.getResponseProperties(path); props
						.hasMoreElements();) {
					Property property = (Property) props.nextElement();
					// Properties are matched by the prefixed names they come back with; any other
					// name, the requested href and hassubs included, sets nothing on the DTO.
					if (property.getName().equals("a:id")){
						folder.setId(property.getPropertyAsString());						
					}
					else if (property.getName().equals("a:displayname")){
						folder.setName(property.getPropertyAsString());
					}
					else if (property.getName().equals("a:contentclass")){
						folder.setType(property.getPropertyAsString());
					}
				}
				// The folder URL comes from the response href itself, not from a property.
				folder.setUrl(path);
				folders.add(folder);
			}

		} catch (URIException ex) {
			ExchangeHelper.handleUriException(ex, null);
		} catch (IOException ex) {
			throw new ExchangeGeneralException(handlerName + "." + methodName
					+ ex.getMessage());
		} finally {
			if (session != null) session.close();
		}

		return folders;
	}

	/**
	 * Creates the collection at folderUrl, then sets its Outlook folder class and content class in
	 * a second request. The returned list is always empty.
	 */
	public ArrayList createFolder(String folderUrl, int type)
			throws ExchangeGeneralException {
		String methodName = "createFolder";
		int statusCode = 0;
		HttpClient httpClient = null;
		ArrayList folders = new ArrayList();
		ExchangeSession session = null;
		try {
			AppLogger.getLogger().info("======== create folder info start =========");
			AppLogger.getLogger().info("_url: " + baseUrl);
			AppLogger.getLogger().info("_prefix: " + prefix);
			AppLogger.getLogger().info("_mailbox: " + mailbox);
			AppLogger.getLogger().info("_username: " + userName);
			AppLogger.getLogger().info("_useSSL: " + useSsl);
			AppLogger.getLogger().info("folder URL: " + folderUrl);
			AppLogger.getLogger().info("folder Type: " + type);
			AppLogger.getLogger().info("======== create folder info end   =========");

			session = ExchangeHelper.openSession(baseUrl, prefix,
					mailbox, domain, userName, password, useSsl, useFba,
					useCookieAuth, authPath, authToken);
			AppLogger.getLogger().info("got wrFolder");
			httpClient = session.getHttpClient();

			// Create the folder
			AppLogger.getLogger().info("folderUrl: " + folderUrl);

			// MKCOL has to run first because the PROPPATCH below targets the collection it
			// creates.
			MkcolMethod folder_create = new MkcolMethod(folderUrl);
			statusCode = httpClient.executeMethod(folder_create);
			ExchangeHelper.checkStatusCode(statusCode, null);

			// for folder attribute: 0 = mail, 1 = calendar, 2 = task
			PropPatchMethod folder_attr = new PropPatchMethod(folderUrl);
			// At most one branch matches; a type equal to none of the three constants still sends
			// the PROPPATCH, with no properties added.
			if (type == ExchangeConstants.FOLDER_TYPE_MAIL) {
				String mailData = "<ex:outlookfolderclass>IPF.Note</ex:outlookfolderclass>";
				folder_attr.addProperty(mailData);
				mailData = "<D:contentclass>urn:content-classes:mailfolder</D:contentclass>";
				folder_attr.addProperty(mailData);
			}
			if (type == ExchangeConstants.FOLDER_TYPE_CALENDAR) {
				String calendarData = "<ex:outlookfolderclass>IPF.Appointment</ex:outlookfolderclass>";
				folder_attr.addProperty(calendarData);
				calendarData = "<D:contentclass>urn:content-classes:calendarfolder</D:contentclass>";
				folder_attr.addProperty(calendarData);
			}
			if (type == ExchangeConstants.FOLDER_TYPE_TASK) {
				String taskData = "<ex:outlookfolderclass>IPF.Task</ex:outlookfolderclass>";
				folder_attr.addProperty(taskData);
				taskData = "<D:contentclass>urn:content-classes:taskfolder</D:contentclass>";
				folder_attr.addProperty(taskData);
			}
			statusCode = httpClient.executeMethod(folder_attr);
			ExchangeHelper.checkStatusCode(statusCode, null);

		} catch (URIException ex) {
			ExchangeHelper.handleUriException(ex, null);
		} catch (IOException ex) {
			throw new ExchangeGeneralException(handlerName + "." + methodName
					+ ex.getMessage());
		} finally {
			if (session != null) session.close();
		}

		return folders;
	}

	/**
	 * Downloads every attachment of the item at itemUrl: one request lists them, then one GET per
	 * attachment fills the array slot with the same index, byte data included. Unlike the folder
	 * calls, the session is opened with an empty domain.
	 */
	public AttachmentDTO[] getAttachments(String itemUrl)
			throws ExchangeGeneralException {

		String methodName = "getAttachments";
		HttpClient httpClient = null;
		int statusCode = 0;
		AttachmentDTO[] attachments = null;
		ExchangeSession session = null;

		try {
			AppLogger.getLogger().info("======== get attachments info start =========");
			AppLogger.getLogger().info("methodName: " + methodName);
			AppLogger.getLogger().info("_url: " + baseUrl);
			AppLogger.getLogger().info("_prefix: " + prefix);
			AppLogger.getLogger().info("_mailbox: " + mailbox); 
			AppLogger.getLogger().info("_username: " + userName);
			AppLogger.getLogger().info("_useSSL: " + useSsl);
			AppLogger.getLogger().info("item URL: " + itemUrl);
			AppLogger
					.getLogger()
					.info("======== get attachments info end   =========");

			session = ExchangeHelper.openSession(baseUrl, prefix,
					mailbox, "", userName, password, useSsl, useFba,
					useCookieAuth, authPath, authToken);
			AppLogger.getLogger().info("got wrFolder");

			httpClient = session.getHttpClient();

			// Only the item URL is encoded here; the attachment paths from the listing are
			// re-encoded one by one below.
			itemUrl = ExchangeHelper.encodeUrl(itemUrl);
			AppLogger.getLogger().debug(
					"itemUtl after encoding: " + itemUrl);

			AttachmentEnumMethod attach = new AttachmentEnumMethod(
					itemUrl);
			statusCode = httpClient.executeMethod(attach);
			// The array length equals the listed count, so an item without attachments gives an
			// empty array.
			AttachmentInfoDTO[] infos = attach.getAttachments();
			attachments = new AttachmentDTO[infos.length];

			for (int i = 0; i < infos.length; i++) {
				// get the attachment data
				String path = infos[i].getPath();

				// Decoding before encodePath keeps an already-escaped path from being escaped
				// twice; "%20" would otherwise become "%2520".
				String encodedPath = URIUtil.encodePath(URIUtil.decode(path));

				GetMethod get = new GetMethod(encodedPath);
	            // Only the first cookie in the client state is checked; a sessionid cookie at any
	            // other index is not copied onto the GET.
	            String sessionValue="";

				//Use the cookie from last login to skip process again
	            if(httpClient.getState().getCookies().length > 0 && httpClient.getState().getCookies()[0].getName().equals("sessionid")){
	            	sessionValue=httpClient.getState().getCookies()[0].getValue();
		            get.setRequestHeader("Cookie", "sessionid="+sessionValue);
	            }
				
				statusCode = httpClient.executeMethod(get);
				ExchangeHelper.checkStatusCode(statusCode, path);

				AttachmentDTO attachment = new AttachmentDTO();
				attachment.setName(infos[i].getName());
				attachment.setPath(infos[i].getPath());
				// getResponseBody holds the whole attachment in memory.
				attachment.setByteData(get.getResponseBody());

				attachments[i] = attachment;
			}

		} catch (URIException ex) {
			// A URIException reaches the caller as an ExchangeGeneralException.
			ExchangeHelper.handleUriException(ex, null);
		} catch (IOException ex) {
			throw new ExchangeGeneralException(handlerName + "." + methodName
					+ ex.getMessage());
		} finally {
			if (session != null) session.close();
		}

		return attachments;
	}
	
	/**
	 * Like the other setters, this only changes what the next openSession call receives.
	 */
	public void setAuthToken(String token) {
		this.authToken = token;

	}
	
	public void setAuthPath(String path) {
	       this.authPath = path;
	}
	
	public void setUseFba(boolean useFba) {
	       this.useFba = useFba;
	}
	
	public void setUseCookieAuth(boolean useCookieAuth) {
	       this.useCookieAuth = useCookieAuth;
	}
	
	/**
	 * sign is joined into an already form-encoded body without escaping, so the caller has to pass
	 * it form-encoded; a raw "&" would start a new field.
	 */
	public void setAutoSignature(String sign) throws ExchangeGeneralException {
		setOptions("Cmd=options&http%3A%2F%2Fschemas.microsoft.com%2Fexchange%2Fautoaddsignature=1&enableautosignature=on&http%3A%2F%2Fschemas.microsoft.com%2Fexchange%2Fsignaturetext="+sign+"&dlsignaturemodified=1");
	}
	
	/**
	 * msg goes into the body unescaped, with the same encoding requirement as the signature text.
	 */
	public void setOutOfOffice(String msg) throws ExchangeGeneralException {
		setOptions("Cmd=options&OofState=1&OofReply="+msg);
	}
	
	/**
	 * Posts setting as a form body to the mailbox root. A URIException is only logged, so of the
	 * request failures only an IOException reaches the caller, as ExchangeGeneralException.
	 */
	public void setOptions(String setting) throws ExchangeGeneralException {

		PostMethod method = null;
		HttpClient httpClient = null;
		String methodName = "setOptions";
		int statusCode = 0;
		ExchangeSession session = null;

		try {

			AppLogger.getLogger().info("======== setOptions info start =========");
			AppLogger.getLogger().info("methodName: " + methodName);
			AppLogger.getLogger().info("_url: " + baseUrl);
			AppLogger.getLogger().info("_prefix: " + prefix);
			AppLogger.getLogger().info("_mailbox: " + mailbox); 
			AppLogger.getLogger().info("_username: " + userName);
			AppLogger.getLogger().info("_useSSL: " + useSsl);
			AppLogger.getLogger().info("_useFba: " + useFba);
			AppLogger.getLogger().info("======== setOptions info end   =========");

			session = ExchangeHelper.openSession(baseUrl, prefix,
					mailbox, "", userName, password, useSsl, useFba,
					useCookieAuth, authPath, authToken);
			AppLogger.getLogger().info("got wrFolder");
			// Server-relative path, e.g. "/exchange/box/" for prefix "exchange" and mailbox "box".
			String _url = "/" + prefix	+  "/" + mailbox + "/";

			httpClient = session.getHttpClient();

			method = new PostMethod(_url);
			method.addRequestHeader("Keep-Alive", "300");
			method.addRequestHeader("Connection", "keep-alive");
			method.addRequestHeader("Accept-Language", "en-us");
	        method.setRequestHeader("Content-type", "application/x-www-form-urlencoded");
			method.setRequestBody(setting);

	        String sessionValue="";

			//Use the cookie from last login to skip process again
			if(useFba) {
				// The session cookie is reused only with forms-based auth.
				if(httpClient.getState().getCookies().length > 0 && httpClient.getState().getCookies()[0].getName().equals("sessionid")){
		            sessionValue=httpClient.getState().getCookies()[0].getValue();
		            method.setRequestHeader("Cookie", "sessionid="+sessionValue);
		        }
			}
				                                 
			// execute
			statusCode = httpClient.executeMethod(method);

		} catch (URIException ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new ExchangeGeneralException(handlerName + "." + methodName
					+ ex.getMessage());
		} finally {
			if (session != null) session.close();
		}
	}

	/**
	 * Removes the item from its current folder by moving it into folderUri under the same mailbox;
	 * an IOException from the move is handed to ExchangeHelper.handleMoveFailure.
	 */
	public void deleteItem(String itemUri, String folderUri)
			throws ExchangeGeneralException {
		HttpClient httpClient = null;
		ExchangeSession session = null;
		try {
			// A failed open is logged and reaches the caller.
			session = ExchangeHelper.openSession(baseUrl, prefix,
					mailbox, domain, userName, password, useSsl, useFba,
					useCookieAuth, authPath, authToken);
		} catch (ExchangeGeneralException ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw ex;
		}

		try {
			// The destination comes in two forms: destIdUrl is absolute on baseUrl with a trailing
			// slash, destUrl is server-relative without one. Both carry the folder name as
			// TextUtils.encodeFolderName returns it.
			String destIdUrl = baseUrl + prefix + "/" + mailbox + "/" + TextUtils.encodeFolderName(folderUri) + "/";
			String destUrl = "/" + prefix + "/" + mailbox + "/" + TextUtils.encodeFolderName(folderUri);

			int statusCode = (-1);
			MoveMethod move = new MoveMethod(destUrl,ExchangeHelper.encodeUrl(itemUri), destIdUrl);
			// The value returned here is only logged; the check below reads the move's own status
			// instead.
			statusCode = session.getHttpClient().executeMethod(move);
			AppLogger.getLogger().debug("Status code: " + statusCode);

			// The move's own status: the a:status of a 207 reply's body, else the HTTP status.
			ExchangeHelper.checkStatusCode(move.getStatusCode(), null);

		} catch (IOException ex) {
			ExchangeHelper.handleMoveFailure(ex);
		} finally {
			// A session is always set by now, since a failed open has already thrown out of the
			// first try.
			session.close();
		}
	}
	
	
}
