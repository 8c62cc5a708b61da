/*
 * Talks to an Exchange Web Services endpoint over SOAP. Each EWS call posts an XML request to
 * serverUrl + "ews/Exchange.asmx" and turns the reply into ids, strings, folder DTOs or an
 * attachment DTO. Every such call builds a new HTTP client from the connection fields through
 * ExchangeRequestHelper.createHttpClient and gets its XML from EwsRequestBuilder.getInstance(), so
 * builder state set by the constructor and setMailboxDomain carries into every later request.
 * setMailboxDomain reads sharedMailbox and mailboxSharingType, so their setters must run before
 * it. I/O failures surface as ExchangeConnectionException and most other failures as
 * ExchangeGeneralException, but resolveFolderId and getAttachment log them and return null;
 * runPsbScript instead posts a file's contents to a separate host and port.
 */
package jec.ews;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jec.ExchangeConnectionException;
import jec.ExchangeConstants;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EWSFolderDTO;
import jec.framework.support.ExchangeRequestHelper;
import jec.framework.support.XmlUtils;
import jec.httpclient3.HttpClient;
import jec.httpclient3.methods.PostMethod;
import jec.utils.AppLogger;
import jec.utils.LicenseFileReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends EWS SOAP requests built by EwsRequestBuilder to the Exchange server and parses the responses.
 * The HTTP client for each request is created by ExchangeRequestHelper.createHttpClient().
 */

public class ExchangeClient
{
	protected String serverUrl;
	protected String exchangeHost;
	protected String userName;
	protected String password;
	protected String domain;
	protected boolean useSsl;
	protected String mailboxName;
	/**
	 * Read on every request rather than at construction, so a call to setUseNtlmAuthentication
	 * affects all requests made after it.
	 */
	protected boolean useNtlm = false;
	/**
	 * No method in this class assigns useProxy or proxyHost, so unless a subclass does, every
	 * createHttpClient call gets false and null.
	 */
	protected boolean useProxy = false;
	protected String proxyHost = null;
	/**
	 * Stays null until setMailboxDomain runs; the addresses built from it would then read like
	 * "sales@null".
	 */
	protected String mailboxDomain = null;

	/**
	 * When non-null, setMailboxDomain uses this address as is instead of building
	 * mailboxName@mailboxDomain.
	 */
	private String sharedMailbox = null;
	/**
	 * setMailboxDomain turns on impersonation only when this value is above zero.
	 */
	private int mailboxSharingType = ExchangeConstants.MAILBOX_SHARING_TYPE_IMPERSONATION;
	
	
	public ExchangeClient(String serverUrl, String exchangeHost, String userName, String password, String domain, boolean useSsl, String mailboxName)
	{
		this.serverUrl = serverUrl;
		this.exchangeHost = exchangeHost;
		this.userName = userName;
		this.password = password;
		this.domain = domain;
		this.useSsl = useSsl;
		this.mailboxName = mailboxName;

		// Logs the connection settings at debug level; the password line prints a fixed mask,
		// never the real value.
		AppLogger.getLogger().debug("======== Connector Information ==========");
		AppLogger.getLogger().debug("exchangeHost: " + this.exchangeHost);
		AppLogger.getLogger().debug("userName: " + this.userName);
		AppLogger.getLogger().debug("password: XXXXXXXX");
		AppLogger.getLogger().debug("useSSL: " + this.useSsl);
		AppLogger.getLogger().debug("mailboxName: " + this.mailboxName);
		AppLogger.getLogger().debug("=========================================");

		// The thread's builder is told to address no other mailbox, so that no earlier client's
		// mailbox stays in it; setMailboxDomain names this client's other mailbox, if any.
		EwsRequestBuilder.getInstance().setImpersonatedAddress(null);
	}

	/**
	 * Sets the domain and, for a mailbox other than the user's own with a sharing type above zero,
	 * points the thread's EwsRequestBuilder at that mailbox. Call this after setSharedMailbox and
	 * setMailboxSharingType, because their values are read only here.
	 */
	public void setMailboxDomain(String mailboxDomain)
	{
		this.mailboxDomain = mailboxDomain;

		// Throws NullPointerException if mailboxName is null. Example: userName "ops" with
		// mailboxName "ops" skips this block; mailboxName "sales" with a sharing type above zero
		// enters it.
		if (!mailboxName.equals(userName) && mailboxSharingType > 0)
		{
			// The sharing type is passed straight to the builder as its impersonation mode, so
			// later requests carry it.
			EwsRequestBuilder.getInstance().setImpersonationMode(mailboxSharingType);
			AppLogger.getLogger().debug("mailboxSharingType: " + mailboxSharingType);
			if (sharedMailbox == null)
			{
				String primarySmtp = mailboxName + "@" + this.mailboxDomain;
				AppLogger.getLogger().debug("Setting SharedMailbox: " + primarySmtp);
				EwsRequestBuilder.getInstance().setImpersonatedAddress(primarySmtp);
			}
			else
			{
				AppLogger.getLogger().debug("Setting SharedMailbox: " + sharedMailbox);
				EwsRequestBuilder.getInstance().setImpersonatedAddress(sharedMailbox);
			}
		}
	}

	/**
	 * Takes effect on the next request, since each request builds its client from the current
	 * field value.
	 */
	public void setUseNtlmAuthentication(boolean value)
	{
		useNtlm = value;
	}

	/**
	 * An IOException reaches the caller as ExchangeConnectionException; a non-200 status or any
	 * other exception as ExchangeGeneralException.
	 */
	public void sendMessage(String to, String body, String subject, String from, String origId)
			throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			// Same endpoint as the other EWS calls; each call builds a fresh client and does not
			// reuse one.
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "",
					userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String xml = EwsRequestBuilder.getInstance().buildSendMessageRequest(to, body, subject, from, origId);
			method.setRequestBody(xml);

			// executeMethod may throw IOException, which the first catch maps to
			// ExchangeConnectionException naming exchangeHost.
			client.executeMethod(method);
			int status = method.getStatusCode();

			// The exception thrown here is inside the try, so the general catch below logs it and
			// wraps its message in a new ExchangeGeneralException.
			if (status != 200)
			{
				AppLogger.getLogger().error("status: " + status);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				// On success the reply is only logged; the caller learns nothing beyond the
				// absence of an exception.
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}

	}

	public String resolveFolderId(String entryId) throws ExchangeGeneralException
	{
		HttpClient client = null;

		String retval = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			
			// Built from mailboxName and mailboxDomain only; sharedMailbox is not consulted here,
			// even when it is set.
			String mailbox = mailboxName + "@" + mailboxDomain; 
			String xml = EwsRequestBuilder.getInstance().buildConvertIdRequest(entryId, mailbox);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();

			// A non-200 status is logged only, so the method returns null rather than throwing.
			if (status != 200)
			{
				AppLogger.getLogger().error("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				// ExchangeRequestHelper extracts the converted id from the ConvertId reply; that
				// value is the method's result.
				retval = ExchangeRequestHelper.getAlternateId(response);
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
		}
		return retval;
	}

	public AttachmentDTO getAttachment(String attachmentId) throws ExchangeGeneralException
	{
		HttpClient client = null;
		AttachmentDTO retval = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String xml = EwsRequestBuilder.getInstance().buildGetAttachmentRequest(attachmentId);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();

			// As in resolveFolderId, a non-200 status yields null, not an exception.
			if (status != 200)
			{
				AppLogger.getLogger().error("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				retval = parseAttachment(response);
				// If parseAttachment returned null, getName() throws NullPointerException; the
				// catch below logs it and the method returns null.
				AppLogger.getLogger().debug("got full attachment: " + retval.getName());
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
		}

		return retval;
	}

	/**
	 * Takes the first entry of m:Attachments and casts it to AttachmentDTO. The cast holds only if
	 * parseAttachments returns full attachments for a GetAttachment response.
	 */
	AttachmentDTO parseAttachment(String xml)
	{
		AttachmentDTO retval = null;

		Element rootElement = XmlUtils.parseXml(xml);
		Node attachmentsNode = XmlUtils.findNode(rootElement, "m:Attachments");
		NodeList nodes = attachmentsNode.getChildNodes();

		AttachmentInfoDTO[] attachments = ExchangeRequestHelper.parseAttachments(nodes);

		// A null or empty result leaves retval null, so the caller receives null.
		if (attachments != null && attachments.length > 0)
		{
			retval = (AttachmentDTO) attachments[0];
		}

		return retval;
	}

	/**
	 * Passes recurse true, so the request uses "Deep" traversal from "root" and lists the whole
	 * tree, not just the top level.
	 */
	public ArrayList listRootFolders() throws ExchangeGeneralException
	{
		return queryFolders("root", false, true);
	}

	public ArrayList getFolders(String entityId, boolean recurse) throws ExchangeGeneralException
	{
		// Differs from getSubfolders only in the false folderIdType flag handed to
		// buildFindFolderRequest.
		return queryFolders(entityId, false, recurse);
	}

	public ArrayList getSubfolders(String entityId, boolean recurse) throws ExchangeGeneralException
	{
		return queryFolders(entityId, true, recurse);
	}
	
	/**
	 * Returns the public-folder FindFolder reply unparsed, as the raw response text.
	 */
	public String getRawFolderList() throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "",
					userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);
			PostMethod method = new PostMethod(urlString);
			
			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String xml = EwsRequestBuilder.getInstance().buildFindPublicFoldersRequest();
			method.setRequestBody(xml);
			
			client.executeMethod(method);
			int status = method.getStatusCode();
			// The error body is logged before throwing; the general catch then rewraps the
			// exception with the same "status: N" message.
			if (status != 200)
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				return response;
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}
	}

	/**
	 * Maps recurse to the EWS traversal value and parses the reply into EWSFolderDTO objects
	 * through parseFolders.
	 */
	public ArrayList queryFolders(String entityId, boolean folderIdType, boolean recurse) throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			// true gives "Deep" (all descendants); false gives "Shallow" (direct children only).
			String traversal = "Deep";
			if (!recurse)
			{
				traversal = "Shallow";
			}
			String xml = EwsRequestBuilder.getInstance().buildFindFolderRequest(entityId, folderIdType, traversal);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();

			if (status != 200)
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				// parseFolders runs inside the try, so a malformed reply that throws becomes
				// ExchangeGeneralException.
				return parseFolders(response);
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}
	}

	/**
	 * On success, returns the two strings that parseAttachmentId reads from the first
	 * t:AttachmentId in the reply.
	 */
	public String[] addAttachments(String id, String changeKey, AttachmentDTO[] attachments) throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String xml = EwsRequestBuilder.getInstance().buildCreateAttachmentRequest(id, changeKey, attachments);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();

			if (status != 200)
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				// parse response
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				return parseAttachmentId(response);
			}

		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}
	}

	/**
	 * The request comes from buildSendItemRequest; on a 200 reply the result is always null, so
	 * callers can only rely on the absence of an exception.
	 */
	public String[] updateItems(String[] ids, String savedItemsFolder, boolean folderIdType) throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String xml = EwsRequestBuilder.getInstance().buildSendItemRequest(ids, savedItemsFolder, folderIdType);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();

			if (status != 200)
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				return null;
			}

		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}
	}

	/**
	 * Only IOException is caught here, so the status ExchangeGeneralException and any runtime
	 * exception from building or parsing reach the caller unwrapped and unlogged.
	 */
	public void deleteItem(String id, String changeKey, String deleteType, String sendMeetingCancellations, String affectedTaskOccurrences) throws ExchangeGeneralException
	{
		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			HttpClient client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			method.setRequestBody(EwsRequestBuilder.getInstance().buildDeleteItemRequest(id, changeKey, deleteType, sendMeetingCancellations, affectedTaskOccurrences));

			client.executeMethod(method);
			int status = method.getStatusCode();
			// The body is read before the status check so both the error log and the debug log can
			// use it.
			String response = method.getResponseBodyAsString();

			if (status != 200)
			{
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			AppLogger.getLogger().debug(response);
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
	}

	/**
	 * Returns {id, changeKey} from the first t:ItemId, or null when there is no such node or it
	 * has fewer than two attributes.
	 */
	protected String[] parseItemId(String responseXml)
	{
		String s[] = null;

		Element rootElement = XmlUtils.parseXml(responseXml);
		Node itemIdNode = XmlUtils.findNode(rootElement, "t:ItemId");

		if (itemIdNode != null)
		{
			// DOM's NamedNodeMap.item returns null past the end, so this check requires at least
			// two attributes before either is read.
			if (itemIdNode.getAttributes() != null && itemIdNode.getAttributes().item(1) != null)
			{
				// Assumes index 1 holds the id attribute and index 0 the change key, and that
				// toString() gives a fixed-width prefix plus one closing character around each
				// value.
				String idAtt = itemIdNode.getAttributes().item(1).toString();
				String changeKeyAtt = itemIdNode.getAttributes().item(0).toString();

				AppLogger.getLogger().debug(idAtt);
				AppLogger.getLogger().debug(changeKeyAtt);
				// Keeps the text between a 4-character prefix and the last character; an idAtt
				// shorter than 5 characters makes substring throw.
				String id = idAtt.substring(4, idAtt.length() - 1);
				// Same slicing with an 11-character prefix; a shorter changeKeyAtt makes substring
				// throw.
				String changeKey = changeKeyAtt.substring(11, changeKeyAtt.length() - 1);

				AppLogger.getLogger().debug(id);
				AppLogger.getLogger().debug(changeKey);

				s = new String[2];
				s[0] = id;
				s[1] = changeKey;
			}
		}

		return s;
	}

	/**
	 * Each child of t:Folders becomes one EWSFolderDTO, and fields are read by position: 0 id
	 * element, 1 display name, 2 total count, 3 child folder count, 4 unread count. Any extra
	 * node, such as whitespace text, shifts every position.
	 */
	private ArrayList parseFolders(String responseXml)
	{
		Element rootElement = XmlUtils.parseXml(responseXml);
		Node responseItemNode = XmlUtils.findNode(rootElement, "t:Folders");
		NodeList nodes = responseItemNode.getChildNodes();

		// The count includes every child node, not only folder elements.
		AppLogger.getLogger().debug(
				"number of folders: " + nodes.getLength());
		ArrayList folders = new ArrayList();
		EWSFolderDTO folder = null;

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node folderNode = nodes.item(i);
			NodeList fields = folderNode.getChildNodes();

			folder = new EWSFolderDTO();

			//get ID and Changekey values
			Node idNode = fields.item(0);
			// idNode and its attributes are not null-checked, so a folder without them throws; the
			// callers' general catch turns that into ExchangeGeneralException.
			String idAtt = idNode.getAttributes().item(1).toString();
			String changeKeyAtt = idNode.getAttributes().item(0).toString();

			String id = idAtt.substring(4, idAtt.length() - 1);
			String changeKey = changeKeyAtt.substring(11, changeKeyAtt.length() - 1);

			AppLogger.getLogger().debug("id: " + id + "changeKey: " + changeKey);
			folder.setId(id);
			folder.setChangeKey(changeKey);

			//Get Display Name
			Node textNode = fields.item(1);
			// NodeList.item returns null past the end, so a folder with fewer fields keeps the
			// DTO's defaults for the missing ones.
			if (textNode != null)
			{
				folder.setDisplayName(textNode.getTextContent());
			}

			//Get TotalCount
			Node totalCountNode = fields.item(2);
			if (totalCountNode != null)
			{
				String countString = totalCountNode.getTextContent();
				try
				{
					// "12" sets 12; a non-numeric or empty string is logged as a warning and the
					// count keeps its default.
					folder.setTotalCount(Integer.parseInt(countString));
				}
				catch (NumberFormatException nfe)
				{
					AppLogger.getLogger().warn("failed to parse totalCount: " + countString);
				}
			}

			//Get childFolderCount
			Node childFolderCountNode = fields.item(3);
			if (childFolderCountNode != null)
			{
				String countString = childFolderCountNode.getTextContent();
				try
				{
					folder.setChildFolderCount(Integer.parseInt(countString));
				}
				catch (NumberFormatException nfe)
				{
					AppLogger.getLogger().warn("failed to parse childFolderCount: " + countString);
				}
			}

			//Get UnreadCount
			Node unreadCountNode = fields.item(4);
			if (unreadCountNode != null)
			{
				String countString = unreadCountNode.getTextContent();
				try
				{
					folder.setUnreadCount(Integer.parseInt(countString));
				}
				catch (NumberFormatException nfe)
				{
					AppLogger.getLogger().warn("failed to parse unreadCount: " + countString);
				}
			}

			// Folders are added in reply order, one per child node.
			folders.add(folder);
		}
		return folders;
	}

	public String getSharedMailbox()
	{
		return sharedMailbox;
	}

	public void setSharedMailbox(String sharedMailbox)
	{
		this.sharedMailbox = sharedMailbox;
	}

	public void setMailboxSharingType(int mailboxSharingType)
	{
		this.mailboxSharingType = mailboxSharingType;
	}
	
	

	/**
	 * Returns two strings sliced from the first t:AttachmentId, reading attribute positions 2 and
	 * 1. Nothing is null-checked, so a missing node or attribute throws, and addAttachments turns
	 * that into ExchangeGeneralException.
	 */
	protected String[] parseAttachmentId(String responseXml)
	{
		Element rootElement = XmlUtils.parseXml(responseXml);
		Node attachmentIdNode = XmlUtils.findNode(rootElement, "t:AttachmentId");
		String idAtt = attachmentIdNode.getAttributes().item(2).toString();
		String changeKeyAtt = attachmentIdNode.getAttributes().item(1).toString();

		AppLogger.getLogger().debug(idAtt);
		AppLogger.getLogger().debug(changeKeyAtt);
		// Drops a 12-character prefix and the last character; an idAtt shorter than 13 characters
		// makes substring throw StringIndexOutOfBoundsException.
		String id = idAtt.substring(12, idAtt.length() - 1);
		// Drops a 19-character prefix and the last character, under the same length precondition.
		String changeKey = changeKeyAtt.substring(19,
				changeKeyAtt.length() - 1);

		AppLogger.getLogger().debug(id);
		AppLogger.getLogger().debug(changeKey);

		String[] s = new String[2];
		s[0] = id;
		s[1] = changeKey;
		return s;
	}

	public String runPsbScript(String fileName, String host, int port, boolean trustAllCerts)
			throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			String urlString = "http://" + host + ":" + port + "/psb/run_script";
			// A bare client rather than createHttpClient, so none of the credentials, NTLM, SSL or
			// proxy settings of this object apply.
			client = new HttpClient();

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			// A missing or unreadable file raises IOException, which the catch reports as a
			// connection failure naming exchangeHost rather than the file.
			FileInputStream fis = new FileInputStream(fileName);
			// The whole file is read, decoded as UTF-8 (the charset the request declares), and closed.
			String xml = LicenseFileReader.readStream(fis);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();
			if (status != 200)
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				// The reply body is returned unparsed.
				return response;
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}
	}

	/**
	 * Returns the text of the first t:Value in the reply, or null when the reply has none.
	 */
	public String getPropertyValue(String id, String propertyName, String propertyType)
			throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String xml = EwsRequestBuilder.getInstance().buildGetExtendedPropertyRequest(id, propertyName, propertyType);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();

			if (status != 200)
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				return parseValue(response);
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}
	}

	private String parseValue(String responseXml)
	{
		String retval = null;

		Element rootElement = XmlUtils.parseXml(responseXml);
		Node valueNode = XmlUtils.findNode(rootElement, "t:Value");
		// Only the first t:Value found is used, so a multi-valued reply yields one value.
		if (valueNode != null)
		{
			retval = valueNode.getTextContent();
		}

		return retval;
	}

	/**
	 * Sends an update for one extended property and returns the item's new {id, changeKey}, or
	 * null if the response has no usable t:ItemId. The value is val; multiVal has no slot in the
	 * request.
	 */
	public String[] updateCustomProperty(String itemId, String changeKey, String propertyName, String val, String multiVal, String propertyType)
			throws ExchangeGeneralException
	{
		HttpClient client = null;

		try
		{
			String urlString = serverUrl + "ews/Exchange.asmx";
			client = ExchangeRequestHelper.createHttpClient(urlString, exchangeHost, domain, mailboxName, "", userName, password, useSsl, useProxy, useNtlm, proxyHost, mailboxDomain);

			PostMethod method = new PostMethod(urlString);

			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			// The fixed "Item" argument and the single val are all the builder receives about the
			// value.
			String xml = EwsRequestBuilder.getInstance().buildUpdateExtendedPropertyRequest(itemId, changeKey, "Item", propertyName, propertyType, val);
			method.setRequestBody(xml);

			client.executeMethod(method);
			int status = method.getStatusCode();

			if (status != 200)
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}
			else
			{
				String response = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(response);
				// parseItemId may return null, and this method passes that null on to the caller
				// unchanged.
				return parseItemId(response);
			}
		}
		catch (IOException ex)
		{
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex)
		{
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		}
	}
}
