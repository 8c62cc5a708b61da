package jec.ews;

import jec.EWSSearchExpression;
import jec.ExchangeConstants;
import jec.dto.AttachmentDTO;
import jec.dto.EWSContactDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSNotificationsSubscriptionDTO;
import jec.dto.EWSSorter;
import jec.dto.EWSTaskDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import static jec.exchange.calendar.EwsCalendarConnector.escapeXml;
import jec.framework.support.ExchangeRequestHelper;
import jec.utils.Base64Encoder;
import jec.utils.DateUtils;

/**
 * Holds no connection or I/O of its own; every public build method only turns its arguments plus
 * the current mailbox settings into request text, so it can be exercised without a server.
 */
public class EwsRequestBuilder {
	
	/**
	 * Null means requests run as the connecting account. Once set, the value is read by
	 * buildHeader and by the find-item builders on every later call on this thread's instance, so
	 * a caller that switches back to its own mailbox must set it to null again.
	 */
	private String impersonatedAddress = null;
	// 1: impersonate through the SOAP header, 2: name the mailbox inside the parent folder ids
	private int impersonationMode = ExchangeConstants.MAILBOX_SHARING_TYPE_IMPERSONATION;
	
	/**
	 * Each of the buffers below that a builder fills is replaced with a new StringBuffer at the
	 * start of that builder, so it only keeps the text of the most recent call; the newer builders
	 * further down use local buffers and leave these fields alone.
	 */
	private StringBuffer calendarFindBuffer = null;
	/**
	 * Filled by buildGetItemAllPropertiesRequest, not by a method with a matching name.
	 */
	private StringBuffer getItemBuffer = null;
	private StringBuffer findItemBuffer = null;
	private StringBuffer findItemIdsBuffer = null;
	private StringBuffer createItemBuffer = null;
	private StringBuffer deleteItemBuffer = null;
	private StringBuffer updateItemBuffer = null;
	/**
	 * Null until buildFindPublicFoldersRequest first runs; unlike the other fields it is kept and
	 * reused while the header stays the same, so its content depends on the mailbox settings at
	 * the time it was last built.
	 */
	private StringBuffer publicFoldersBuffer = null;
	private StringBuffer findByFolderBuffer = null;
	private StringBuffer findFoldersBuffer = null;
	private StringBuffer spareBuffer = null;
	/**
	 * Filled by buildGetItemRequest; buildGetItemByIdRequest builds into a local buffer instead
	 * and does not touch this field.
	 */
	private StringBuffer getItemByIdBuffer = null;
	private StringBuffer attachmentBuffer = null;
	private StringBuffer convertIdBuffer = null;
	private StringBuffer markReadBuffer = null;
	private StringBuffer availabilityBuffer = null;
	
	// One builder per thread: each client sets its mailbox here just before building its requests,
	// so a client on another thread must not change it in between.
	private static final ThreadLocal<EwsRequestBuilder> instance = new ThreadLocal<EwsRequestBuilder>();
	
	/**
	 * Private so that instances are only obtained through getInstance, which ties one builder to
	 * each thread.
	 */
	private EwsRequestBuilder() {
		super();
	}
	
	/**
	 * Lazily creates the calling thread's builder on first use and returns that same object on
	 * every later call from the thread. Because of the ThreadLocal there is no race between the
	 * check and the set, and settings made through the setters on one thread are never seen by
	 * another.
	 */
	public static EwsRequestBuilder getInstance () {
		
		// A thread that has never called this gets null from the ThreadLocal, so the first call
		// creates the builder with no impersonated address and the default impersonation mode.
		if (instance.get() == null) {
			instance.set(new EwsRequestBuilder());
		}
		
		return instance.get();
	}
	
	/**
	 * Produces the XML declaration, the opening Envelope with the soap and t namespace prefixes,
	 * and the full Header; the Envelope is left open for the caller to add the Body. The t prefix
	 * is declared here on the Envelope, which is why bodies such as DeleteItem or the GetItem in
	 * buildGetItemAllPropertiesRequest can use t: elements without declaring the prefix
	 * themselves.
	 */
	private String buildHeader () {
		StringBuffer buffer = new StringBuffer("");
		
		buffer
		.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
			.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">")
			.append("<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/>");
		
		// Both conditions must hold. Example: address "a@b" with the impersonation mode adds a
		// ConnectingSID block naming a@b; the same address with the access-rights mode leaves the
		// header plain, and the find builders name the mailbox inside the folder id instead.
		if (impersonatedAddress != null && impersonationMode == ExchangeConstants.MAILBOX_SHARING_TYPE_IMPERSONATION) {
			
			// The address is placed in PrimarySmtpAddress exactly as stored, without escapeXml.
			buffer.append(new StringBuffer().append("<t:ExchangeImpersonation><t:ConnectingSID><t:PrimarySmtpAddress>").append(impersonatedAddress).append("</t:PrimarySmtpAddress></t:ConnectingSID></t:ExchangeImpersonation>").toString());
		}
		
		buffer.append("</soap:Header>");
		
		return buffer.toString();
	}
	
	/**
	 * Finds items in one folder, optionally as a calendar view between two times. folderIdType
	 * false means folderId is a distinguished folder name, true means it is a folder id.
	 * expression and sortBy are optional; their XML text is inserted unchanged, and null leaves
	 * that part out.
	 */
	public String buildCalendarFindItemRequest(int numberEntries, String fromStartTime, String fromEndTime, String folderId, boolean folderIdType, EWSSearchExpression expression, EWSSorter sortBy) {
		
		String findCalendarView = null;
		
		if (fromStartTime != null) {
			// Only fromStartTime decides whether a CalendarView is written; fromEndTime is not
			// checked and is appended as given. A count of -1 becomes a cap of 10000 entries; any
			// other value, such as 50, is written unchanged as MaxEntriesReturned="50".
			if (numberEntries == -1) {
				findCalendarView = new StringBuffer().append("<CalendarView MaxEntriesReturned=\"").append(10000).append("\" ").append("StartDate=\"").append(fromStartTime).append("\" EndDate=\"").append(fromEndTime).append("\"/>").toString();
			} else {
				findCalendarView = new StringBuffer().append("<CalendarView MaxEntriesReturned=\"").append(numberEntries).append("\" ").append("StartDate=\"").append(fromStartTime).append("\" EndDate=\"").append(fromEndTime).append("\"/>").toString();
			}
		}
		
		// A new buffer per call, stored in the field, so the returned string is the only copy a
		// caller should rely on.
		calendarFindBuffer = new StringBuffer("");
		
		calendarFindBuffer.append(buildHeader());
		calendarFindBuffer.append("<soap:Body>");
			calendarFindBuffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ")
			.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ")
			.append("Traversal=\"Shallow\">");
				calendarFindBuffer.append("<ItemShape>");
					calendarFindBuffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
				calendarFindBuffer.append("</ItemShape>");
				
				// The view, the search expression text and the sort text go between ItemShape and
				// ParentFolderIds in this order; the inserted strings must be complete elements
				// that fit that position, since they are appended without any wrapping.
				if (findCalendarView != null) {
					calendarFindBuffer.append(findCalendarView);
				}
				
				if (expression != null) {
					
					calendarFindBuffer.append(expression.getSearchXmlStr());
					
				}
				
				if (sortBy != null) {
					calendarFindBuffer.append(sortBy.getXmlString());
				}
				
				// Every find request targets exactly one parent folder.
				calendarFindBuffer.append("<ParentFolderIds>");
					
					// The folder element is opened without self-closing so that a Mailbox child
					// can be placed inside it; the closing tag chosen below uses the same flag, so
					// both branches must stay in step.
					if (!folderIdType) {
						calendarFindBuffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\">").toString());
					} else {
						calendarFindBuffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\">").toString());
					}
					
					// Access-rights mode names the other user's mailbox inside the folder id
					// rather than in the header. Example: folderId "calendar", folderIdType false,
					// address "a@b" gives a DistinguishedFolderId "calendar" holding a Mailbox
					// with EmailAddress a@b.
					if (impersonatedAddress != null && impersonationMode == ExchangeConstants.MAILBOX_SHARING_TYPE_ACCESS_RIGHTS) {
						calendarFindBuffer.append("<t:Mailbox>");
							calendarFindBuffer.append(new StringBuffer().append("<t:EmailAddress>").append(impersonatedAddress).append("</t:EmailAddress>").toString());
						calendarFindBuffer.append("</t:Mailbox>");
					}
					
					// Must match the element opened above; a mismatch here would make the whole
					// envelope malformed.
					if (!folderIdType) {
						calendarFindBuffer.append("</t:DistinguishedFolderId>");
					} else {
						calendarFindBuffer.append("</t:FolderId>");
					}
					
				calendarFindBuffer.append("</ParentFolderIds>");
				
			calendarFindBuffer.append(" </FindItem> ");
		calendarFindBuffer.append("</soap:Body>");
		calendarFindBuffer.append("</soap:Envelope>");
		
		return calendarFindBuffer.toString();
	}
	
	/**
	 * Same as buildCalendarFindItemRequest without the calendar view, so the request has no entry
	 * cap and returns all properties of every item that matches the expression.
	 */
	public String buildFindItemRequest(String folderId, boolean folderIdType, EWSSearchExpression expression, EWSSorter sortBy) {
		
		// Stored in findItemBuffer; buildFindMessagesRequest builds the same body into a local
		// buffer instead.
		findItemBuffer = new StringBuffer("");
		
		findItemBuffer.append(buildHeader());
			findItemBuffer.append("<soap:Body>");
			findItemBuffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ")
			.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ")
			.append("Traversal=\"Shallow\">");
					findItemBuffer.append("<ItemShape>");
			findItemBuffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
					findItemBuffer.append("</ItemShape>");
			
			if (expression != null) {
				
				findItemBuffer.append(expression.getSearchXmlStr());
				
			}
		
			
			
			if (sortBy != null) {
				findItemBuffer.append(sortBy.getXmlString());
			}
			
					findItemBuffer.append("<ParentFolderIds>");

					if (!folderIdType) {
						findItemBuffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\">").toString());
					} else {
						findItemBuffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\">").toString());
					}
					
					if (impersonatedAddress != null && impersonationMode == ExchangeConstants.MAILBOX_SHARING_TYPE_ACCESS_RIGHTS) {
						findItemBuffer.append("<t:Mailbox>");
						findItemBuffer.append(new StringBuffer().append("<t:EmailAddress>").append(impersonatedAddress).append("</t:EmailAddress>").toString());
						findItemBuffer.append("</t:Mailbox>");
					}
					
					if (!folderIdType) {
						findItemBuffer.append("</t:DistinguishedFolderId>");
					} else {
						findItemBuffer.append("</t:FolderId>");
					}
					
					findItemBuffer.append("</ParentFolderIds>");
			
			findItemBuffer.append(" </FindItem> ");
		findItemBuffer.append("</soap:Body>");
		findItemBuffer.append("</soap:Envelope>");
		
		return findItemBuffer.toString();
	}
	
	/**
	 * Lists items in one folder with a light shape: each result carries its id and change key plus
	 * a fixed set of summary fields, which keeps the response smaller than an AllProperties search
	 * over the same folder.
	 */
	public String buildFindItemIdsRequest(String folderId, boolean folderIdType, EWSSearchExpression expression, EWSSorter sortBy) {
		
		findItemIdsBuffer = new StringBuffer("");
		
		findItemIdsBuffer.append(buildHeader());
		findItemIdsBuffer.append("<soap:Body>");
		findItemIdsBuffer.append("<FindItem Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		findItemIdsBuffer.append("<ItemShape>");
		// IdOnly plus these ten FieldURI entries is the whole shape; a field a caller needs from
		// the listing has to be added here as another FieldURI line.
		findItemIdsBuffer.append("<t:BaseShape>IdOnly</t:BaseShape>");
		findItemIdsBuffer.append("<t:AdditionalProperties>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:DateTimeReceived\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"message:From\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"message:IsRead\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:HasAttachments\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:Importance\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:Sensitivity\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:DisplayTo\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:DisplayCc\"/>");
		findItemIdsBuffer.append("<t:FieldURI FieldURI=\"item:ItemClass\"/>");
		findItemIdsBuffer.append("</t:AdditionalProperties>");
		findItemIdsBuffer.append("</ItemShape>");
		
		// Search, sort and mailbox handling are the same as in buildFindItemRequest; only the item
		// shape differs.
		if (expression != null) {
			
			findItemIdsBuffer.append(expression.getSearchXmlStr());
			
		}
	
		
		
		if (sortBy != null) {
			findItemIdsBuffer.append(sortBy.getXmlString());
		}
		
		findItemIdsBuffer.append("<ParentFolderIds>");
		
		if (!folderIdType) {
			findItemIdsBuffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\">").toString());
		} else {
			findItemIdsBuffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\">").toString());
		}
		
		if (impersonatedAddress != null && impersonationMode == ExchangeConstants.MAILBOX_SHARING_TYPE_ACCESS_RIGHTS) {
			findItemIdsBuffer.append("<t:Mailbox>");
			findItemIdsBuffer.append(new StringBuffer().append("<t:EmailAddress>").append(impersonatedAddress).append("</t:EmailAddress>").toString());
			findItemIdsBuffer.append("</t:Mailbox>");
		}
		
		if (!folderIdType) {
			findItemIdsBuffer.append("</t:DistinguishedFolderId>");
		} else {
			findItemIdsBuffer.append("</t:FolderId>");
		}
		
		findItemIdsBuffer.append("</ParentFolderIds>");
		
		findItemIdsBuffer.append(" </FindItem> ");
		findItemIdsBuffer.append("</soap:Body>");
		findItemIdsBuffer.append("</soap:Envelope>");
		
		return findItemIdsBuffer.toString();
	}
	
	/**
	 * Fetches one item with the Default shape and without MIME content. The change key is
	 * optional; the id and change key are appended as given.
	 */
	public String buildGetItemRequest(String id, String changeKey) {
		
		// Stored in getItemByIdBuffer despite the method's name.
		getItemByIdBuffer = new StringBuffer("");
		
		getItemByIdBuffer.append(buildHeader());
		
			getItemByIdBuffer.append("<soap:Body>");
		getItemByIdBuffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ")
		.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		getItemByIdBuffer.append("<ItemShape>");
		getItemByIdBuffer.append("<t:BaseShape>Default</t:BaseShape>");
		getItemByIdBuffer.append("<t:IncludeMimeContent>false</t:IncludeMimeContent>");
		getItemByIdBuffer.append("</ItemShape>");
		getItemByIdBuffer.append("<ItemIds>");
		
		// A null change key writes only the Id attribute. Example: id "X" with key "K" gives
		// ItemId Id="X" ChangeKey="K"; with key null it gives ItemId Id="X".
		if (changeKey == null) {
			getItemByIdBuffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(id).append("\"/>").toString());
		} else {
			getItemByIdBuffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(id).append("\"").append(" ChangeKey=\"").append(changeKey).append("\"").append("/>").toString());
		}
		
		
		getItemByIdBuffer.append("</ItemIds></GetItem></soap:Body></soap:Envelope>");
		
		return getItemByIdBuffer.toString();
	}
	
	// Returns only the opening of the request; the caller appends the items and closing tags.
	public String buildCreateItemRequest(boolean sendInvitations) {
		
		// The result ends just after SavedItemFolderId, so the caller must add the Items element
		// and close CreateItem, soap:Body and soap:Envelope, in that order.
		createItemBuffer = new StringBuffer("");
		
		createItemBuffer.append(buildHeader());
		createItemBuffer.append("<soap:Body>");
		
		
		// true sends invitations to every attendee and keeps a copy, with no MessageDisposition
		// attribute; false saves the item only and notifies no one.
		if (sendInvitations) {
			createItemBuffer.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ")
						.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ")
						.append("SendMeetingInvitations=\"SendToAllAndSaveCopy\" ")
						.append(">");
		} else {
			createItemBuffer.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ")
						.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ")
						.append("MessageDisposition=\"SaveOnly\" SendMeetingInvitations=\"SendToNone\" ")
						.append(">");
		}
			
			// The saved-items folder is always the distinguished calendar folder, with no Mailbox
			// child in either mode, so this opening is for calendar items only.
			createItemBuffer.append("<SavedItemFolderId>");
				createItemBuffer.append("<t:DistinguishedFolderId Id=\"calendar\"/>");
			createItemBuffer.append("</SavedItemFolderId>");
		
		return createItemBuffer.toString();
	}
	
	/**
	 * Deletes one item. deleteType, sendMeetingCancellations and affectedTaskOccurrances are
	 * written as attribute values without checks, so callers must pass names the server accepts
	 * for DeleteType, SendMeetingCancellations and AffectedTaskOccurrences.
	 */
	public String buildDeleteItemRequest(String id, String changeKey, String deleteType, String sendMeetingCancellations, String affectedTaskOccurrances) {
		
		deleteItemBuffer = new StringBuffer("");
		
		deleteItemBuffer.append(buildHeader());
		deleteItemBuffer.append("<soap:Body>");
		
		
		// DeleteItem declares only the messages namespace; the t:ItemId below resolves through the
		// t prefix that buildHeader declares on the Envelope.
		deleteItemBuffer
			.append("<DeleteItem DeleteType=\"").append(deleteType).append("\"")
			.append(" SendMeetingCancellations=\"").append(sendMeetingCancellations).append("\"")
			.append(" AffectedTaskOccurrences=\"").append(affectedTaskOccurrances).append("\"")
			.append(" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		
		deleteItemBuffer.append("<ItemIds>");
		// The change key is always written here, with no null branch as in the get builders;
		// StringBuffer turns a null into the text "null", so callers must pass a real key.
		deleteItemBuffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(id).append("\" ChangeKey=\"").append(changeKey).append("\"/>").toString());
		deleteItemBuffer.append("</ItemIds>");
		
		deleteItemBuffer.append("</DeleteItem>");
			
		deleteItemBuffer
			.append("</soap:Body>")
			.append("</soap:Envelope>");
		
		return deleteItemBuffer.toString();
	}
	
	
	// Returns only the opening of the request; the caller appends the item changes and closing tags.
	public String buildUpdateItemStartRequest() {
		
		// The returned text stops inside an open t:ItemChange, so the caller's fragment must begin
		// with the t:ItemId, carry the t:Updates, and then close t:ItemChange, ItemChanges,
		// UpdateItem, soap:Body and soap:Envelope in that order.
		updateItemBuffer = new StringBuffer("");
		
		updateItemBuffer.append(buildHeader());
		
		updateItemBuffer.append("<soap:Body>");
		
		
		// Fixed choices: save without sending, let the server resolve conflicts, and send meeting
		// updates to all attendees while keeping a copy. Use buildUpdateItemWithSendModeRequest
		// when the send choice must differ.
		updateItemBuffer
			.append("<UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AutoResolve\" ")
			.append("SendMeetingInvitationsOrCancellations=\"SendToAllAndSaveCopy\" ")
			.append("xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"")
			.append(">");
		
		updateItemBuffer.append("<ItemChanges><t:ItemChange>");
		
		return updateItemBuffer.toString();
	}
	
	/**
	 * Same opening as buildUpdateItemStartRequest, with the same caller contract, except that
	 * sendMode becomes the SendMeetingInvitationsOrCancellations value. Example: "SendToNone"
	 * updates a meeting without notifying attendees.
	 */
	public String buildUpdateItemWithSendModeRequest(String sendMode) {
		
		updateItemBuffer = new StringBuffer("");
		
		updateItemBuffer.append(buildHeader());
		
		updateItemBuffer.append("<soap:Body>");
		
		
		// sendMode is written unescaped and unchecked; a null becomes the text "null".
		updateItemBuffer
		.append("<UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AutoResolve\" ")
		.append("SendMeetingInvitationsOrCancellations=\"").append(sendMode).append("\" ")
		.append("xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"")
		.append(">");
		
		updateItemBuffer.append("<ItemChanges><t:ItemChange>");
		
		return updateItemBuffer.toString();
	}
	
	/**
	 * Fetches one item with every property; the change key rule is the same as in
	 * buildGetItemRequest. The result is stored in getItemBuffer.
	 */
	public String buildGetItemAllPropertiesRequest(String id, String changeKey) {
		getItemBuffer = new StringBuffer("");
		
		getItemBuffer.append(buildHeader());
		getItemBuffer.append("<soap:Body>");
		// No t namespace declaration on GetItem; the t:ItemId below relies on the one on the
		// Envelope.
		getItemBuffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		getItemBuffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		getItemBuffer.append("<ItemIds>");
		if (changeKey == null) {
			getItemBuffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(id).append("\"/>").toString());
		} else {
			getItemBuffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(id).append("\"").append(" ChangeKey=\"").append(changeKey).append("\"").append("/>").toString());
		}
		
		getItemBuffer.append("</ItemIds></GetItem></soap:Body></soap:Envelope>");
		
		return getItemBuffer.toString();
	}
	
	// Built once and reused on later calls while its header, which names any impersonated mailbox,
	// stays the same.
	public String buildFindPublicFoldersRequest() {
		
		// The cache check rebuilds the header and compares it with the start of the stored text,
		// so any change to the impersonated address or mode alters the header and forces a
		// rebuild. Example: cached with no address, then address "a@b" in impersonation mode; the
		// new header has an ExchangeImpersonation block where the cached text closes the header,
		// so the prefix check fails and the envelope is built again.
		if (publicFoldersBuffer == null || !publicFoldersBuffer.toString().startsWith(buildHeader())) {
			publicFoldersBuffer = new StringBuffer("");
			
			publicFoldersBuffer.append(buildHeader());
			publicFoldersBuffer.append("<soap:Body>");
				publicFoldersBuffer.append("<FindFolder Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
					publicFoldersBuffer.append("<FolderShape><t:BaseShape>Default</t:BaseShape></FolderShape>");
					// Shallow traversal of the public folders root, so only its direct child
					// folders come back. There is no Mailbox element, so access-rights mode has no
					// effect on the body.
					publicFoldersBuffer.append("<ParentFolderIds><t:DistinguishedFolderId Id=\"publicfoldersroot\"/></ParentFolderIds>");
			publicFoldersBuffer.append("</FindFolder></soap:Body></soap:Envelope>");
		}
		
		return publicFoldersBuffer.toString();
	}
	
	/**
	 * Lists every item with all properties in one folder named by its folder id; there is no
	 * restriction, sort, cap or Mailbox element, so the result depends on the header alone.
	 */
	public String buildFindItemsByFolderIdRequest(String folderId) {
		
		findByFolderBuffer = new StringBuffer("");
		
		findByFolderBuffer.append(buildHeader());
		findByFolderBuffer.append("<soap:Body>");
		findByFolderBuffer.append("<FindItem Traversal=\"Shallow\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		findByFolderBuffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		// The folder is always a FolderId, never a distinguished name, and is self-closing because
		// no Mailbox child is added.
		findByFolderBuffer.append(new StringBuffer().append("<ParentFolderIds><t:FolderId Id=\"").append(folderId).append("\"/></ParentFolderIds>").toString());
		findByFolderBuffer.append("</FindItem></soap:Body></soap:Envelope>");
		
		return findByFolderBuffer.toString();
	}
	
	/**
	 * Finds folders below one parent. searchType is written as the Traversal value, for example
	 * "Shallow" for direct children or "Deep" for the whole subtree; folderIdType chooses between
	 * a distinguished name and a folder id.
	 */
	public String buildFindFolderRequest(String folderId, boolean folderIdType, String searchType) {
		
		findFoldersBuffer = new StringBuffer("");
		
		findFoldersBuffer.append(buildHeader());
		findFoldersBuffer.append("<soap:Body>");
		// searchType is appended unchecked; a null would become Traversal="null".
		findFoldersBuffer.append(new StringBuffer().append("<FindFolder Traversal=\"").append(searchType).append("\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">").toString());
	    findFoldersBuffer.append("<FolderShape><t:BaseShape>Default</t:BaseShape></FolderShape>");
	    findFoldersBuffer.append("<ParentFolderIds>");
	    
	    // Self-closing in both branches because this builder never adds a Mailbox child, even in
	    // access-rights mode.
	    if (!folderIdType) {
	    	findFoldersBuffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\"/>").toString());
	    } else {
	    	findFoldersBuffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\"/>").toString());
	    }
	    
	    findFoldersBuffer.append("</ParentFolderIds>");
	    findFoldersBuffer.append("</FindFolder></soap:Body></soap:Envelope>");
		
		return findFoldersBuffer.toString();
	}
	
	/**
	 * Fetches the content of exactly one attachment by id; a caller with several attachments calls
	 * this once per id.
	 */
	public String buildGetAttachmentRequest(String attachmentId) {
		
		attachmentBuffer = new StringBuffer("");
		
		attachmentBuffer.append(buildHeader());
		attachmentBuffer.append("<soap:Body>");
		attachmentBuffer.append("<GetAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		attachmentBuffer.append("<AttachmentIds>");
		// The id is placed in the attribute as given, without escapeXml.
		attachmentBuffer.append(new StringBuffer().append("<t:AttachmentId Id=\"").append(attachmentId).append("\"/>").toString());
        attachmentBuffer.append("</AttachmentIds></GetAttachment></soap:Body></soap:Envelope>");
			
		return attachmentBuffer.toString();
	}
	
	/**
	 * Asks the server to convert one id from the EwsLegacyId format to the EwsId format.
	 * userMailbox names the mailbox that owns the id and is written into the Mailbox attribute.
	 */
	public String buildConvertIdRequest(String id, String userMailbox) {
		
		convertIdBuffer = new StringBuffer("");
		
		convertIdBuffer.append(buildHeader());
		convertIdBuffer.append("<soap:Body>");
		convertIdBuffer.append("<ConvertId xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" DestinationFormat=\"EwsId\">");
		convertIdBuffer.append("<SourceIds>");
		// Both the id and the mailbox go into attributes as given.
		convertIdBuffer.append(new StringBuffer().append("<t:AlternateId Format=\"EwsLegacyId\" Id=\"").append(id).append("\" Mailbox=\"").append(userMailbox).append("\"/>").toString());
        convertIdBuffer.append("</SourceIds></ConvertId></soap:Body></soap:Envelope>");
        
		return convertIdBuffer.toString();
	}
	
	/**
	 * A complete UpdateItem that only sets message:IsRead on one item. Both the id and the change
	 * key are required, since the change key has no null branch.
	 */
	public String buildMarkReadRequest(String itemId, String changeKey, boolean isRead) {
		
		markReadBuffer = new StringBuffer("");
		
		markReadBuffer.append(buildHeader());
	    markReadBuffer.append("<soap:Body>");
	    		// No meeting-send attribute here, since the update targets a message field only.
	    		markReadBuffer.append("<UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AutoResolve\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
	    		markReadBuffer.append("<ItemChanges><t:ItemChange>");
	    		
	    			// The ItemId comes first inside ItemChange, then the Updates, which is the
	    			// order the closing tags below assume.
	    			markReadBuffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(itemId).append("\"").append(" ChangeKey=\"").append(changeKey).append("\"/>").toString());
	    			markReadBuffer.append("<t:Updates><t:SetItemField>");
	    				markReadBuffer.append("<t:FieldURI FieldURI=\"message:IsRead\"/>");
	    				markReadBuffer.append("<t:Message>");
	    					markReadBuffer.append("<t:IsRead>");
	    						// The boolean becomes the literal "true" or "false", the lowercase
	    						// form an XML boolean value takes.
	    						if (isRead) {
	    							markReadBuffer.append("true");
	    						} else {
	    							markReadBuffer.append("false");
	    						}
	    						
	    					markReadBuffer.append("</t:IsRead>");
	    				markReadBuffer.append("</t:Message>");
	    			markReadBuffer.append("</t:SetItemField></t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
		
		
		return markReadBuffer.toString();
	}
	
	/**
	 * Requests merged free/busy data for one attendee between startTime and endTime; the attendee
	 * must be non-null because its address is read directly. The times are written as given.
	 */
	public String buildGetUserAvailabilityRequest(String startTime, String endTime, int timeSpanInMinutes, ExchangeEventAttendeeDTO attendee) {
		
		availabilityBuffer = new StringBuffer("");
		
		availabilityBuffer.append(buildHeader());
	    availabilityBuffer.append("<soap:Body>");
	    availabilityBuffer.append("<GetUserAvailabilityRequest xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	    // The time zone has zero bias in both the standard and daylight parts and no real switch
	    // between them, so startTime and endTime are read without any offset.
	    availabilityBuffer.append("<t:TimeZone xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	    availabilityBuffer.append("<Bias>0</Bias><StandardTime><Bias>0</Bias><Time>00:00:00</Time><DayOrder>1</DayOrder><Month>1</Month><DayOfWeek>Sunday</DayOfWeek></StandardTime><DaylightTime><Bias>0</Bias><Time>00:00:00</Time><DayOrder>1</DayOrder><Month>1</Month><DayOfWeek>Sunday</DayOfWeek></DaylightTime>");
	    availabilityBuffer.append("</t:TimeZone>");
	    
	    // Only the attendee's email address is used, passed through escapeXml; it is always sent
	    // as a required attendee and conflicts are never excluded.
	    availabilityBuffer.append(new StringBuffer().append("<MailboxDataArray><t:MailboxData><t:Email><t:Address>").append(escapeXml(attendee.getEmailAddr())).append("</t:Address></t:Email>").toString());
	    availabilityBuffer.append("<t:AttendeeType>Required</t:AttendeeType>");
	    availabilityBuffer.append("<t:ExcludeConflicts>false</t:ExcludeConflicts></t:MailboxData></MailboxDataArray>");
	    
	    
	    // The time window and interval below must come inside FreeBusyViewOptions, before
	    // RequestedView.
	    availabilityBuffer.append("<t:FreeBusyViewOptions><t:TimeWindow>");
	    availabilityBuffer.append(new StringBuffer().append("<t:StartTime>").append(startTime).append("</t:StartTime>").toString());
	    availabilityBuffer.append(new StringBuffer().append("<t:EndTime>").append(endTime).append("</t:EndTime>").toString());
	    availabilityBuffer.append("</t:TimeWindow>");
	    // The interval sets the length of each merged slot. Example: a two-hour window with 30
	    // gives four slots in the merged free/busy string.
	    availabilityBuffer.append(new StringBuffer().append("<t:MergedFreeBusyIntervalInMinutes>").append(timeSpanInMinutes).append("</t:MergedFreeBusyIntervalInMinutes>").toString());
	    availabilityBuffer.append("<t:RequestedView>DetailedMerged</t:RequestedView>");

	    availabilityBuffer.append("</t:FreeBusyViewOptions></GetUserAvailabilityRequest></soap:Body></soap:Envelope>");
	    
		
		return availabilityBuffer.toString();
	}

	/**
	 * Returns the address currently set on this thread's builder, or null when none is set.
	 */
	public String getImpersonatedAddress() {
		return impersonatedAddress;
	}
	
	/**
	 * The value stays on this thread's builder for every later request until it is replaced or set
	 * to null.
	 */
	public void setImpersonatedAddress(String impersonatedAddress) {
		this.impersonatedAddress = impersonatedAddress;
	}
	
	/**
	 * Read by buildHeader and the find-item builders; a value equal to neither sharing constant
	 * puts the address nowhere, so requests then run as the connecting account even with an
	 * address set.
	 */
	public void setImpersonationMode(int impersonationMode) {
		this.impersonationMode = impersonationMode;
	}
	
	
	/**
	 * Creates one plain mail item from the dto and saves it in the given folder; dto must be
	 * non-null. The subject, body and each recipient address pass through escapeXml, and the new
	 * message is marked unread.
	 */
	public String buildCreateMessageRequest(EWSEmailDTO dto, String folderId, String messageDisposition, boolean folderIdType) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		
		// A null disposition becomes SendAndSaveCopy, so the message is sent; any other value is
		// written as given into MessageDisposition.
		if (messageDisposition == null) {
			buffer.append("<CreateItem MessageDisposition=\"SendAndSaveCopy\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		} else {
			buffer.append(new StringBuffer().append("<CreateItem MessageDisposition=\"").append(messageDisposition).append("\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">").toString());
		}
		
		// false treats folderId as a distinguished name, true as a folder id; no Mailbox child is
		// added in either mode.
		if (!folderIdType) {
			buffer.append(new StringBuffer().append("<SavedItemFolderId><t:DistinguishedFolderId Id=\"").append(folderId).append("\" /></SavedItemFolderId>").toString());
		} else {
			buffer.append(new StringBuffer().append("<SavedItemFolderId><t:FolderId Id=\"").append(folderId).append("\" /></SavedItemFolderId>").toString());
		}
		
		// Elements inside t:Message follow a fixed order: class, subject, body, To, Cc, Bcc,
		// IsRead. A new element must go in its schema position, not just before the closing tag.
		buffer.append("<Items><t:Message><t:ItemClass>IPM.Note</t:ItemClass>");
		buffer.append(new StringBuffer().append("<t:Subject>").append(escapeXml(dto.getSubject())).append("</t:Subject>").toString());
		
		// isHtmlBody chooses the BodyType; the body text is escaped in both cases.
		if (!dto.isHtmlBody()) {
			buffer.append(new StringBuffer().append("<t:Body BodyType=\"Text\">").append(escapeXml(dto.getBody())).append("</t:Body>").toString());
		} else {
			buffer.append(new StringBuffer().append("<t:Body BodyType=\"HTML\">").append(escapeXml(dto.getBody())).append("</t:Body>").toString());
		}
		
		// A null recipient array leaves the whole group out; an empty array writes an empty group
		// element. Example: two To entries give one ToRecipients element holding two Mailbox
		// elements.
		if (dto.getTo() != null) {
			
			buffer.append("<t:ToRecipients>");
			
			for (int i = 0; i < dto.getTo().length; i++) {
				
				buffer.append("<t:Mailbox><t:EmailAddress>");
				
				buffer.append(escapeXml(dto.getTo()[i].getEmailAddress()));
				
				buffer.append("</t:EmailAddress></t:Mailbox>");
			}
			
			buffer.append("</t:ToRecipients>");
		}
		
		if (dto.getCc() != null) {
			
			buffer.append("<t:CcRecipients>");
			
			for (int i = 0; i < dto.getCc().length; i++) {
				
				buffer.append("<t:Mailbox><t:EmailAddress>");
				
				buffer.append(escapeXml(dto.getCc()[i].getEmailAddress()));
				
				buffer.append("</t:EmailAddress></t:Mailbox>");
			}
			
			buffer.append("</t:CcRecipients>");
		}
		
		if (dto.getBcc() != null) {
			
			buffer.append("<t:BccRecipients>");
			
			for (int i = 0; i < dto.getBcc().length; i++) {
				
				buffer.append("<t:Mailbox><t:EmailAddress>");
				
				buffer.append(escapeXml(dto.getBcc()[i].getEmailAddress()));
				
				buffer.append("</t:EmailAddress></t:Mailbox>");
			}
			
			buffer.append("</t:BccRecipients>");
		}
		
		// Always false, whatever the dto holds.
		buffer.append("<t:IsRead>false</t:IsRead>");
		buffer.append("</t:Message></Items></CreateItem></soap:Body></soap:Envelope>");
		
		
		
		return buffer.toString();
	}

	// A plain-text message from "from" to "to", sent and saved; origId, when set, names the item it answers.
	public String buildSendMessageRequest(String to, String body, String subject, String from, String origId) {
		
		// The buffer starts directly with the header; there is no SavedItemFolderId, so the sent
		// copy goes wherever the server keeps sent items by default.
		StringBuffer buffer = new StringBuffer(buildHeader());
		
		buffer.append("<soap:Body><CreateItem MessageDisposition=\"SendAndSaveCopy\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><Items><t:Message>");
		buffer.append("<t:Subject>").append(escapeXml(subject)).append("</t:Subject><t:Body BodyType=\"Text\">").append(escapeXml(body)).append("</t:Body>");
		
		// A null origId leaves out InReplyTo; when set it is written as given, without escapeXml.
		if (origId != null) {
			buffer.append("<t:InReplyTo>").append(origId).append("</t:InReplyTo>");
		}
		
		// Exactly one To recipient and one From address, both escaped.
		buffer.append("<t:ToRecipients><t:Mailbox><t:EmailAddress>").append(escapeXml(to)).append("</t:EmailAddress></t:Mailbox></t:ToRecipients>");
		buffer.append("<t:From><t:Mailbox><t:EmailAddress>").append(escapeXml(from)).append("</t:EmailAddress></t:Mailbox></t:From>");
		buffer.append("</t:Message></Items></CreateItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Adds file attachments to an existing item named by its id and change key. att must be
	 * non-null; an empty array writes an empty Attachments element.
	 */
	public String buildCreateAttachmentRequest(String id, String changeKey, AttachmentDTO[] att) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append("<CreateAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		// Both the id and the change key are required and written as given.
		buffer.append(new StringBuffer().append("<ParentItemId Id=\"").append(id).append("\" ChangeKey=\"").append(changeKey).append("\"/>").toString());
		buffer.append("<Attachments>");
		
		// One FileAttachment per array element, in array order, each with an escaped name and the
		// data as Base64 text.
		for (int i = 0; i < att.length; i++) {
			
			buffer.append("<t:FileAttachment>");
			
			buffer.append(new StringBuffer().append("<t:Name>").append(escapeXml(att[i].getName())).append("</t:Name>").toString());
			
			// Base64Encoder returns characters, which are turned into a String before going into
			// Content.
			char[] enc = Base64Encoder.encode(att[i].getByteData());
			String rep = new String(enc);
			
			buffer.append(new StringBuffer().append("<t:Content>").append(rep).append("</t:Content>").toString());
			
			buffer.append("</t:FileAttachment>");
		}
		
		buffer.append("</Attachments>");
		buffer.append("</CreateAttachment></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Sends one existing item. ids must hold at least two elements: ids[0] is the item id and
	 * ids[1] its change key; any further elements are not read.
	 */
	public String buildSendItemRequest(String[] ids, String savedItemsFolder,
			boolean folderIdType) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		
		// A null savedItemsFolder sets SaveItemToFolder to false and leaves out SavedItemFolderId;
		// any other value sets it to true and names that folder below.
		if (savedItemsFolder == null) {
			buffer.append("<SendItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" SaveItemToFolder=\"false\">");
		} else {
			buffer.append("<SendItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" SaveItemToFolder=\"true\">");
		}
		
		
		buffer.append("<ItemIds>");
		// Only the first id pair is sent, so several items need several requests.
		buffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(ids[0]).append("\" ChangeKey=\"").append(ids[1]).append("\" />").toString());
		buffer.append("</ItemIds>");
		
		// folderIdType applies only when a saved-items folder is given.
		if (savedItemsFolder != null) {
			
			buffer.append("<SavedItemFolderId>");
			
			if (!folderIdType) {
				buffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(savedItemsFolder).append("\"/>").toString());
			} else {
				buffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(savedItemsFolder).append("\"/>").toString());
			}
			
			buffer.append("</SavedItemFolderId>");
		}
		
		
		buffer.append("</SendItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Creates one contact in the given folder from the dto; each field is written only when
	 * non-null and free text passes through escapeXml.
	 */
	public String buildCreateContactRequest(EWSContactDTO dto, String folderId, boolean folderType) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		buffer.append("<SavedItemFolderId>");
		
		if (!folderType) {
			buffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\"/>").toString());
		} else {
			buffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\"/>").toString());
		}
		
		buffer.append("</SavedItemFolderId>");
		buffer.append("<Items>");
		// Children of t:Contact follow the contact schema order: body, file-as, given name,
		// company, email, physical addresses, phones, IM, job title, postal index, surname. A new
		// field must go at its schema position.
		buffer.append("<t:Contact>");
		
		if (dto.getBody() != null) {
			// A body type of 0 means plain text; any other value means HTML.
			if (dto.getBodyType() == 0) {
				buffer.append(new StringBuffer().append("<t:Body BodyType=\"Text\">").append(escapeXml(dto.getBody())).append("</t:Body>").toString());
			} else {
				buffer.append(new StringBuffer().append("<t:Body BodyType=\"HTML\">").append(escapeXml(dto.getBody())).append("</t:Body>").toString());
			}
		}
		

		// With no FileAs value the contact gets a LastSpaceFirst mapping, so the server builds the
		// file-as text from the surname and given name.
		if (dto.getFileAs() != null) {
			buffer.append(new StringBuffer().append("<t:FileAs>").append(escapeXml(dto.getFileAs())).append("</t:FileAs>").toString());
		} else {
			buffer.append("<t:FileAsMapping>LastSpaceFirst</t:FileAsMapping>");
		}
		
		if (dto.getFirstName() != null) {
			buffer.append(new StringBuffer().append("<t:GivenName>").append(escapeXml(dto.getFirstName())).append("</t:GivenName>").toString());
		}
		
		if (dto.getCompanyName() != null) {
			buffer.append(new StringBuffer().append("<t:CompanyName>").append(escapeXml(dto.getCompanyName())).append("</t:CompanyName>").toString());
		}
		
		// The group element is written only if at least one address is set, so no empty group
		// reaches the server. Example: only address 2 set gives one Entry with Key EmailAddress2.
		if (dto.getEmailAddress1() != null || dto.getEmailAddress2() != null || dto.getEmailAddress3() != null) {
			buffer.append("<t:EmailAddresses>");
			

			if (dto.getEmailAddress1() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"EmailAddress1\">").append(escapeXml(dto.getEmailAddress1())).append("</t:Entry>").toString());
			}
			
			if (dto.getEmailAddress2() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"EmailAddress2\">").append(escapeXml(dto.getEmailAddress2())).append("</t:Entry>").toString());
			}
			
			if (dto.getEmailAddress3() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"EmailAddress3\">").append(escapeXml(dto.getEmailAddress3())).append("</t:Entry>").toString());
			}
			
			buffer.append("</t:EmailAddresses>");
		}

		// For each present address all five parts are written, whatever their values, so an
		// address object should have each part filled.
		if (dto.getBusinessAddress() != null || dto.getHomeAddress() != null || dto.getOtherAddress() != null) {
			
			buffer.append("<t:PhysicalAddresses>");
			
			// The Business, Home and Other blocks differ only in the Key and the getter, so a
			// change to one should be made to all three.
			if (dto.getBusinessAddress() != null) {
				ExchangeAddressDTO addr = dto.getBusinessAddress();
				
				buffer.append("<t:Entry Key=\"Business\">");
				buffer.append(new StringBuffer().append("<t:Street>").append(escapeXml(addr.getStreet())).append("</t:Street>").toString());
				buffer.append(new StringBuffer().append("<t:City>").append(escapeXml(addr.getCity())).append("</t:City>").toString());
				buffer.append(new StringBuffer().append("<t:State>").append(escapeXml(addr.getProvinceOrState())).append("</t:State>").toString());
				buffer.append(new StringBuffer().append("<t:CountryOrRegion>").append(escapeXml(addr.getCountryOrRegion())).append("</t:CountryOrRegion>").toString());
				buffer.append(new StringBuffer().append("<t:PostalCode>").append(escapeXml(addr.getPostcode())).append("</t:PostalCode>").toString());
				buffer.append("</t:Entry>");
			}
			
			if (dto.getHomeAddress() != null) {
				ExchangeAddressDTO addr = dto.getHomeAddress();
				
				buffer.append("<t:Entry Key=\"Home\">");
				buffer.append(new StringBuffer().append("<t:Street>").append(escapeXml(addr.getStreet())).append("</t:Street>").toString());
				buffer.append(new StringBuffer().append("<t:City>").append(escapeXml(addr.getCity())).append("</t:City>").toString());
				buffer.append(new StringBuffer().append("<t:State>").append(escapeXml(addr.getProvinceOrState())).append("</t:State>").toString());
				buffer.append(new StringBuffer().append("<t:CountryOrRegion>").append(escapeXml(addr.getCountryOrRegion())).append("</t:CountryOrRegion>").toString());
				buffer.append(new StringBuffer().append("<t:PostalCode>").append(escapeXml(addr.getPostcode())).append("</t:PostalCode>").toString());
				buffer.append("</t:Entry>");
			}
			
			if (dto.getOtherAddress() != null) {
				ExchangeAddressDTO addr = dto.getOtherAddress();
				
				buffer.append("<t:Entry Key=\"Other\">");
				buffer.append(new StringBuffer().append("<t:Street>").append(escapeXml(addr.getStreet())).append("</t:Street>").toString());
				buffer.append(new StringBuffer().append("<t:City>").append(escapeXml(addr.getCity())).append("</t:City>").toString());
				buffer.append(new StringBuffer().append("<t:State>").append(escapeXml(addr.getProvinceOrState())).append("</t:State>").toString());
				buffer.append(new StringBuffer().append("<t:CountryOrRegion>").append(escapeXml(addr.getCountryOrRegion())).append("</t:CountryOrRegion>").toString());
				buffer.append(new StringBuffer().append("<t:PostalCode>").append(escapeXml(addr.getPostcode())).append("</t:PostalCode>").toString());
				buffer.append("</t:Entry>");
			}
			
			buffer.append("</t:PhysicalAddresses>");
		}
		
		// The group appears if any of the seven numbers is set; each number then adds its own
		// Entry, in the order below.
		if (dto.getBusinessPhone() != null || dto.getHomePhone() != null || dto.getBusinessFax() != null || dto.getHomeFax() != null || dto.getHomePhone2() != null
				|| dto.getBusinessPhone2() != null || dto.getMobilePhone() != null) {
			
			buffer.append("<t:PhoneNumbers>");
			
			if (dto.getBusinessPhone2() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"BusinessPhone2\">").append(escapeXml(dto.getBusinessPhone2())).append("</t:Entry>").toString());
			}
			
			if (dto.getHomePhone2() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"HomePhone2\">").append(escapeXml(dto.getHomePhone2())).append("</t:Entry>").toString());
			}
			
			if (dto.getHomeFax() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"HomeFax\">").append(escapeXml(dto.getHomeFax())).append("</t:Entry>").toString());
			}
			
			if (dto.getBusinessFax() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"BusinessFax\">").append(escapeXml(dto.getBusinessFax())).append("</t:Entry>").toString());
			}
			
			if (dto.getBusinessPhone() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"BusinessPhone\">").append(escapeXml(dto.getBusinessPhone())).append("</t:Entry>").toString());
			}
			
			if (dto.getHomePhone() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"HomePhone\">").append(escapeXml(dto.getHomePhone())).append("</t:Entry>").toString());
			}
			
			if (dto.getMobilePhone() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"MobilePhone\">").append(escapeXml(dto.getMobilePhone())).append("</t:Entry>").toString());
			}
			
			buffer.append("</t:PhoneNumbers>");
		}
		
		// Same pattern as the email group: up to three entries, and the group only when at least
		// one is set.
		if (dto.getImAddress1() != null || dto.getImAddress2() != null || dto.getImAddress3() != null) {
			buffer.append("<t:ImAddresses>");
			
			if (dto.getImAddress1() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"ImAddress1\">").append(escapeXml(dto.getImAddress1())).append("</t:Entry>").toString());
			}
			
			if (dto.getImAddress2() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"ImAddress2\">").append(escapeXml(dto.getImAddress2())).append("</t:Entry>").toString());
			}
			
			if (dto.getImAddress3() != null) {
				buffer.append(new StringBuffer().append("<t:Entry Key=\"ImAddress3\">").append(escapeXml(dto.getImAddress3())).append("</t:Entry>").toString());
			}
			
			buffer.append("</t:ImAddresses>");
		}
		
		if (dto.getJobTitle() != null) {
			buffer.append(new StringBuffer().append("<t:JobTitle>").append(escapeXml(dto.getJobTitle())).append("</t:JobTitle>").toString());
		}
		
		// -1 writes nothing. 0 to 3 map to None, Home, Business and Other; example 2 gives
		// Business. Any other value also writes nothing.
		if (dto.getPostalAddressIndex() != -1) {
			
			if (dto.getPostalAddressIndex() == 0) {
				buffer.append("<t:PostalAddressIndex>None</t:PostalAddressIndex>");
			}
			
			if (dto.getPostalAddressIndex() == 1) {
				buffer.append("<t:PostalAddressIndex>Home</t:PostalAddressIndex>");
			}
			
			if (dto.getPostalAddressIndex() == 2) {
				buffer.append("<t:PostalAddressIndex>Business</t:PostalAddressIndex>");
			}
			
			if (dto.getPostalAddressIndex() == 3) {
				buffer.append("<t:PostalAddressIndex>Other</t:PostalAddressIndex>");
			}
		}
		
		if (dto.getSurname() != null) {
			buffer.append(new StringBuffer().append("<t:Surname>").append(escapeXml(dto.getSurname())).append("</t:Surname>").toString());
		}
		
		buffer.append("</t:Contact></Items></CreateItem></soap:Body></soap:Envelope>");
		
		
		return buffer.toString();
	}

	/**
	 * Fetches one item by id with all properties and no change key, using a local buffer.
	 */
	public String buildGetItemByIdRequest(String id) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		buffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		buffer.append("<ItemIds>");
		buffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(id).append("\" />").toString());
        buffer.append(" </ItemIds></GetItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}
	
	/**
	 * Creates one task in the given folder from the dto; dto and folderId must be non-null. Each
	 * date present on the dto is converted through DateUtils.convertDate and formatted by
	 * formatUtcDate before the body is built.
	 */
	public String buildCreateTaskRequest(EWSTaskDTO dto, String folderId, boolean folderType) {
		
		String messageDisposition = "SaveOnly";
		String dueDate = null;
		String startDate = null;
		String reminderDate = null;
		
		// The three dates are prepared up front so the body below only tests the formatted strings
		// for null.
		if (dto.getDueDate() != null) {
			
			dueDate = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(dto.getDueDate(), null));
		}
		
		if (dto.getStartDate() != null) {
			
			startDate = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(dto.getStartDate(), null));
		}

		if (dto.getReminderDueBy() != null) {
			
			reminderDate = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(dto.getReminderDueBy(), null));
		}
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append(new StringBuffer().append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" MessageDisposition=\"").append(messageDisposition).append("\">").toString());
		
		// The exact, case-sensitive string "Tasks" leaves out SavedItemFolderId, so the server
		// stores the task in its default folder; any other value, including "tasks", is written as
		// a folder.
		if (!folderId.equals("Tasks")) {
			
			buffer.append("<SavedItemFolderId>");
			
			if (!folderType) {
				buffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\"/>").toString());
			} else {
				buffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\"/>").toString());
			}
			
			buffer.append("</SavedItemFolderId>");
		}


		// Item fields come first (subject, body, importance, reminder), then the task fields (due
		// date, percent complete, start date, status), matching the schema order for a task.
		buffer.append("<Items>");
		buffer.append("<t:Task>");
		buffer.append(new StringBuffer().append("<t:Subject>").append(escapeXml(dto.getSubject())).append("</t:Subject>").toString());
		


		if (dto.getBody() != null) {
			buffer.append(new StringBuffer().append("<t:Body BodyType=\"Text\">").append(escapeXml(dto.getBody())).append("</t:Body>").toString());
		}
		
		if (dto.getImportance() != null) {
			buffer.append(new StringBuffer().append("<t:Importance>").append(dto.getImportance()).append("</t:Importance>").toString());
		}
		

		// A reminder date sets both ReminderDueBy and ReminderIsSet; without one, neither is
		// written.
		if (reminderDate != null) {
			buffer.append(new StringBuffer().append("<t:ReminderDueBy>").append(reminderDate).append("</t:ReminderDueBy>").toString());
			buffer.append("<t:ReminderIsSet>true</t:ReminderIsSet>");
		}
		
		if (dueDate != null) {
			buffer.append(new StringBuffer().append("<t:DueDate>").append(dueDate).append("</t:DueDate>").toString());
		}
		
		if (dto.getPercentComplete() != null) {
			buffer.append(new StringBuffer().append("<t:PercentComplete>").append(dto.getPercentComplete()).append("</t:PercentComplete>").toString());
		}
		
		if (startDate != null) {
			buffer.append(new StringBuffer().append("<t:StartDate>").append(startDate).append("</t:StartDate>").toString());
		}
		
		// A null status becomes NotStarted; otherwise the status value's text is written as given.
		if (dto.getStatus() == null) {
			buffer.append("<t:Status>NotStarted</t:Status>");
		} else {
			buffer.append(new StringBuffer().append("<t:Status>").append(dto.getStatus()).append("</t:Status>").toString());
		}
		
		buffer.append("</t:Task>");
		buffer.append("</Items>");
		buffer.append("</CreateItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Finds calendar items whose start is after startDate and whose end is before endDate,
	 * optionally with a subject match. It returns ids with the subject and calendar item type
	 * only.
	 */
	public String buildFindCalendarItemsRequest(String startDate,
			String endDate, String folderId, boolean folderType, String subject) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" Traversal=\"Shallow\">");
		buffer.append("<ItemShape>");
	    buffer.append("<t:BaseShape>IdOnly</t:BaseShape>");
	    buffer.append("<t:AdditionalProperties>");
	    buffer.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
	    buffer.append("<t:FieldURI FieldURI=\"calendar:CalendarItemType\"/>");
	    buffer.append("</t:AdditionalProperties>");
	    buffer.append("</ItemShape>");
	    // Both comparisons are strict. Example: with startDate 09:00 and endDate 17:00, a meeting
	    // from 09:00 to 10:00 is left out because its start is not greater than 09:00.
	    buffer.append("<Restriction>");
	    buffer.append("<t:And>");
	        buffer.append("<t:IsGreaterThan>");
	        buffer.append("<t:FieldURI FieldURI=\"calendar:Start\"/>");
	        buffer.append("<t:FieldURIOrConstant>");
	        buffer.append(new StringBuffer().append("<t:Constant Value=\"").append(startDate).append("\"/>").toString());
	        buffer.append("</t:FieldURIOrConstant>");
	        buffer.append("</t:IsGreaterThan>");
	        buffer.append("<t:IsLessThan>");
	        buffer.append("<t:FieldURI FieldURI=\"calendar:End\"/>");
	        buffer.append("<t:FieldURIOrConstant>");
	        buffer.append(new StringBuffer().append("<t:Constant Value=\"").append(endDate).append("\"/>").toString());
	        buffer.append("</t:FieldURIOrConstant>");
	        buffer.append("</t:IsLessThan>");
	        
	        // With a subject, a third condition requires it as a substring, ignoring case and
	        // non-spacing characters. Example: "plan" matches "Q3 Planning". Without a subject the
	        // And holds only the two time conditions.
	        if (subject != null) {
	        	
	        	
	        	buffer.append("<t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"IgnoreCaseAndNonSpacingCharacters\">");
	    		buffer.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
	    		buffer.append(new StringBuffer().append("<t:Constant Value=\"").append(escapeXml(subject)).append("\"/>").toString());
				buffer.append("</t:Contains>");
			}
	        
	    buffer.append("</t:And>");
	    buffer.append("</Restriction>");
	    buffer.append("<ParentFolderIds>");
	    
	    // No Mailbox child in either mode, unlike the find builders with a search expression.
	    if (!folderType) {
	    	buffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\"/>").toString());
	    } else {
	    	buffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\"/>").toString());
	    }
	    
	    buffer.append("</ParentFolderIds>");
	    buffer.append("</FindItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Updates an existing contact field by field; data must carry the id and change key. Each
	 * non-null field adds one or more SetItemField elements, so a null field is left unchanged on
	 * the server and this request cannot clear a value.
	 */
	public String buildUpdateContactRequest(EWSContactDTO data) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		// AlwaysOverwrite makes the server apply these values even if the item changed since its
		// change key was read.
		buffer.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ConflictResolution=\"AlwaysOverwrite\">");
	    buffer.append("<ItemChanges><t:ItemChange>");
	    buffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(data.getId()).append( "\" ChangeKey=\"").append(data.getChangeKey()).append("\" />").toString());
	        buffer.append("<t:Updates>");
	        
	        // The body type follows the same rule as in creation: 0 is text, anything else HTML.
	        if (data.getBody() != null) {
	        	if (data.getBodyType() == 0) {
	        		buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"item:Body\" /><t:Item><t:Body BodyType=\"Text\">").append(escapeXml(data.getBody())).append("</t:Body></t:Item></t:SetItemField>").toString());
	        	} else {
	        		buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"item:Body\" /><t:Item><t:Body BodyType=\"HTML\">").append(escapeXml(data.getBody())).append("</t:Body></t:Item></t:SetItemField>").toString());
	        	}
	        }
	        
	        if (data.getFileAs() != null) {
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:FileAs\"/><t:Contact><t:FileAs>").append(escapeXml(data.getFileAs())).append("</t:FileAs></t:Contact></t:SetItemField>").toString());
	        }
	    	
	    	if (data.getFirstName() != null) {
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:GivenName\"/><t:Contact><t:GivenName>").append(escapeXml(data.getFirstName())).append("</t:GivenName></t:Contact></t:SetItemField>").toString());
	        }
	        
	        if (data.getMiddleName() != null) {
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:MiddleName\"/><t:Contact><t:MiddleName>").append(escapeXml(data.getMiddleName())).append("</t:MiddleName></t:Contact></t:SetItemField>").toString());
	        }
	        
	        if (data.getCompanyName() != null) {
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:CompanyName\"/><t:Contact><t:CompanyName>").append(escapeXml(data.getCompanyName())).append("</t:CompanyName></t:Contact></t:SetItemField>").toString());
	        }
	        
	        // Each email address is set twice: once through the indexed EmailAddress field and
	        // once through an extended property in the Address set whose id belongs to that slot
	        // (32899, 32915 and 32931 for slots 1 to 3). Both must change together.
	        if(data.getEmailAddress1() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\" FieldIndex=\"EmailAddress1\"/><t:Contact><t:EmailAddresses>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"EmailAddress1\">").append(escapeXml(data.getEmailAddress1())).append("</t:Entry>").toString());
	        	buffer.append("</t:EmailAddresses></t:Contact></t:SetItemField>");
	        	
	        	// The same ExtendedFieldURI appears as the update path and again inside the
	        	// ExtendedProperty that carries the value; the two copies must match.
	        	buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32899\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32899\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress1())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getEmailAddress2() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\" FieldIndex=\"EmailAddress2\"/><t:Contact><t:EmailAddresses>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"EmailAddress2\">").append(escapeXml(data.getEmailAddress2())).append("</t:Entry>").toString());
	        	buffer.append("</t:EmailAddresses></t:Contact></t:SetItemField>");
	        	
	        	buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32915\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32915\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress2())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getEmailAddress3() != null) {
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\" FieldIndex=\"EmailAddress3\"/><t:Contact><t:EmailAddresses>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"EmailAddress3\">").append(escapeXml(data.getEmailAddress3())).append("</t:Entry>").toString());
	        	buffer.append("</t:EmailAddresses></t:Contact></t:SetItemField>");
	        	buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32931\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32931\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress3())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	        }
	        
	        // A display name writes the same escaped value to two extended properties for its slot
	        // (32900 and 32896 for slot 1, 32912 and 32916 for slot 2, 32932 and 32928 for slot
	        // 3).
	        if (data.getEmailAddress1DisplayName() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32900\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32900\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress1DisplayName())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	            
	            buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32896\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32896\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress1DisplayName())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getEmailAddress2DisplayName() != null) {
	            buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32912\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32912\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress2DisplayName())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	            
	            buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32916\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32916\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress2DisplayName())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getEmailAddress3DisplayName() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32932\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32932\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress3DisplayName())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	            
	            buffer.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32928\" PropertyType=\"String\"/>");
	            buffer.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32928\" PropertyType=\"String\"/>");
	            buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(data.getEmailAddress3DisplayName())).append("</t:Value>").toString());
	            buffer.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	        }
	        
	        // Each phone number is its own SetItemField that addresses one entry through the
	        // PhoneNumber indexed field.
	        if (data.getBusinessPhone() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"BusinessPhone\"/><t:Contact><t:PhoneNumbers>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"BusinessPhone\">").append(escapeXml(data.getBusinessPhone())).append("</t:Entry>").toString());
	        	buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getBusinessPhone2() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"BusinessPhone2\"/><t:Contact><t:PhoneNumbers>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"BusinessPhone2\">").append(escapeXml(data.getBusinessPhone2())).append("</t:Entry>").toString());
	        	buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getBusinessFax() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"BusinessFax\"/><t:Contact><t:PhoneNumbers>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"BusinessFax\">").append(escapeXml(data.getBusinessFax())).append("</t:Entry>").toString());
	        	buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getHomePhone() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"HomePhone\"/><t:Contact><t:PhoneNumbers>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"HomePhone\">").append(escapeXml(data.getHomePhone())).append("</t:Entry>").toString());
	        	buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getHomePhone2() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"HomePhone2\"/><t:Contact><t:PhoneNumbers>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"HomePhone2\">").append(escapeXml(data.getHomePhone2())).append("</t:Entry>").toString());
	        	buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getHomeFax() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"HomeFax\"/><t:Contact><t:PhoneNumbers>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"HomeFax\">").append(escapeXml(data.getHomeFax())).append("</t:Entry>").toString());
	        	buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getMobilePhone() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"MobilePhone\"/><t:Contact><t:PhoneNumbers>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"MobilePhone\">").append(escapeXml(data.getMobilePhone())).append("</t:Entry>").toString());
	        	buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
	        }
	        
	        // Physical address parts are updated one at a time: each non-null part gets its own
	        // SetItemField whose indexed URI names that part and whose FieldIndex names the entry.
	        // Example: a Business street and city give two SetItemField elements, and the other
	        // parts stay as they were.
	        if (data.getBusinessAddress() != null) {
	        	
	        	ExchangeAddressDTO addr = data.getBusinessAddress();
	        	
	        	// Null parts are skipped here, unlike creation, which writes all five parts of a
	        	// present address.
	        	if (addr.getStreet() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Business\"><t:Street>").append(escapeXml(addr.getStreet())).append("</t:Street></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	        	
	        	if (addr.getCity() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Business\"><t:City>").append(escapeXml(addr.getCity())).append("</t:City></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getProvinceOrState() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Business\"><t:State>").append(escapeXml(addr.getProvinceOrState())).append("</t:State></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getCountryOrRegion() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Business\"><t:CountryOrRegion>").append(escapeXml(addr.getCountryOrRegion())).append("</t:CountryOrRegion></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getPostcode() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Business\"><t:PostalCode>").append(escapeXml(addr.getPostcode())).append("</t:PostalCode></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	        }
	        
	        if (data.getHomeAddress() != null) {
	        	
	        	ExchangeAddressDTO addr = data.getHomeAddress();
	        	
	        	if (addr.getStreet() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Home\"><t:Street>").append(escapeXml(addr.getStreet())).append("</t:Street></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	        	
	        	if (addr.getCity() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Home\"><t:City>").append(escapeXml(addr.getCity())).append("</t:City></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getProvinceOrState() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Home\"><t:State>").append(escapeXml(addr.getProvinceOrState())).append("</t:State></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getCountryOrRegion() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Home\"><t:CountryOrRegion>").append(escapeXml(addr.getCountryOrRegion())).append("</t:CountryOrRegion></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getPostcode() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Home\"><t:PostalCode>").append(escapeXml(addr.getPostcode())).append("</t:PostalCode></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	        }
	        
	        if (data.getOtherAddress() != null) {
	        	
	        	ExchangeAddressDTO addr = data.getOtherAddress();
	        	
	        	if (addr.getStreet() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Other\"><t:Street>").append(escapeXml(addr.getStreet())).append("</t:Street></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	        	
	        	if (addr.getCity() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Other\"><t:City>").append(escapeXml(addr.getCity())).append("</t:City></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getProvinceOrState() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Other\"><t:State>").append(escapeXml(addr.getProvinceOrState())).append("</t:State></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getCountryOrRegion() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Other\"><t:CountryOrRegion>").append(escapeXml(addr.getCountryOrRegion())).append("</t:CountryOrRegion></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	            
	            if (addr.getPostcode() != null) {
	            	
	            	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
	            	buffer.append(new StringBuffer().append("<t:Entry Key=\"Other\"><t:PostalCode>").append(escapeXml(addr.getPostcode())).append("</t:PostalCode></t:Entry>").toString());
	            	buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
	            }
	        }
	        
	        if (data.getImAddress1() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\" FieldIndex=\"ImAddress1\"/><t:Contact><t:ImAddresses>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"ImAddress1\">").append(escapeXml(data.getImAddress1())).append("</t:Entry>").toString());
	        	buffer.append("</t:ImAddresses></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getImAddress2() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\" FieldIndex=\"ImAddress2\"/><t:Contact><t:ImAddresses>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"ImAddress2\">").append(escapeXml(data.getImAddress2())).append("</t:Entry>").toString());
	        	buffer.append("</t:ImAddresses></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getImAddress3() != null) {
	        	
	        	buffer.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\" FieldIndex=\"ImAddress3\"/><t:Contact><t:ImAddresses>");
	        	buffer.append(new StringBuffer().append("<t:Entry Key=\"ImAddress3\">").append(escapeXml(data.getImAddress3())).append("</t:Entry>").toString());
	        	buffer.append("</t:ImAddresses></t:Contact></t:SetItemField>");
	        }
	        
	        if (data.getJobTitle() != null) {
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:JobTitle\"/><t:Contact><t:JobTitle>").append(escapeXml(data.getJobTitle())).append("</t:JobTitle></t:Contact></t:SetItemField>").toString());
	        }

	        
	        // Same index mapping as in buildCreateContactRequest; -1 and values outside 0 to 3 add
	        // no update.
	        if (data.getPostalAddressIndex() != -1) {
	        	
	        	if (data.getPostalAddressIndex() == 0) {
	            	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>").append("None").append("</t:PostalAddressIndex></t:Contact></t:SetItemField>").toString());
	        	}
	        	
	        	if (data.getPostalAddressIndex() == 1) {
	            	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>").append("Home").append("</t:PostalAddressIndex></t:Contact></t:SetItemField>").toString());
	        	}
	        	
	        	if (data.getPostalAddressIndex() == 2) {
	            	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>").append("Business").append("</t:PostalAddressIndex></t:Contact></t:SetItemField>").toString());
	        	}
	        	
	        	if (data.getPostalAddressIndex() == 3) {
	            	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>").append("Other").append("</t:PostalAddressIndex></t:Contact></t:SetItemField>").toString());
	        	}
	       	}
	        
	        // The surname comes last, after the postal index; the order of SetItemField elements
	        // does not change which fields are set.
	        if (data.getSurname() != null) {
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:Surname\"/><t:Contact><t:Surname>").append(escapeXml(data.getSurname())).append("</t:Surname></t:Contact></t:SetItemField>").toString());
	        }
	        	
	    // Closes Updates, ItemChange, ItemChanges, UpdateItem, Body and Envelope, in the reverse
	    // order they were opened.
	    buffer.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Updates an existing task field by field with AlwaysOverwrite; task must carry the id and
	 * change key. Only non-null fields produce a SetItemField, and unlike creation a null status
	 * is not replaced with NotStarted.
	 */
	public String buildUpdateTaskRequest(EWSTaskDTO task) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ConflictResolution=\"AlwaysOverwrite\">");
	    buffer.append("<ItemChanges><t:ItemChange>");
	    buffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(task.getId()).append( "\" ChangeKey=\"").append(task.getChangeKey()).append("\" />").toString());
	        buffer.append("<t:Updates>");
	        
	        if (task.getSubject() != null) {
	            buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"item:Subject\" /><t:Item><t:Subject>").append(escapeXml(task.getSubject())).append("</t:Subject></t:Item></t:SetItemField>").toString());
	        }
	        	
	        if (task.getBody() != null) {
	            buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"item:Body\" /><t:Item><t:Body BodyType=\"Text\">").append(escapeXml(task.getBody())).append("</t:Body></t:Item></t:SetItemField>").toString());
	        }
	        	
	        if (task.getImportance() != null) {
	            buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"item:Importance\" /><t:Item><t:Importance>").append(task.getImportance()).append("</t:Importance></t:Item></t:SetItemField>").toString());
	        }
	        	
	        // Dates are converted and formatted the same way as in buildCreateTaskRequest, so a
	        // task updated here gets values in the same form as one created there.
	        if (task.getStartDate() != null) {
	            
	            String date = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(task.getStartDate(), null));
	            
	            buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"task:StartDate\" /><t:Task><t:StartDate>").append(date).append("</t:StartDate></t:Task></t:SetItemField>").toString());
	        }
	        	
	        if (task.getDueDate() != null) {
	            
	            String date = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(task.getDueDate(), null));
	            
	            buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"task:DueDate\" /><t:Task><t:DueDate>").append(date).append("</t:DueDate></t:Task></t:SetItemField>").toString());
	        }
	            
	        // Only ReminderDueBy is written; no ReminderIsSet element is sent with it, unlike in
	        // buildCreateTaskRequest.
	        if (task.getReminderDueBy() != null) {
	            
	            String date = ExchangeRequestHelper.formatUtcDate(DateUtils.convertDate(task.getReminderDueBy(), null));
	            
	            buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"item:ReminderDueBy\" /><t:Item><t:ReminderDueBy>").append(date).append("</t:ReminderDueBy></t:Item></t:SetItemField>").toString());
	        }
	            
	        if (task.getPercentComplete() != null) {
	            
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"task:PercentComplete\" /><t:Task><t:PercentComplete>").append(task.getPercentComplete()).append("</t:PercentComplete></t:Task></t:SetItemField>").toString());
	        }
	            
	        // Importance, percent complete and status go in as their text, without escapeXml.
	        if (task.getStatus() != null) {
	            
	        	buffer.append(new StringBuffer().append("<t:SetItemField><t:FieldURI FieldURI=\"task:Status\" /><t:Task><t:Status>").append(task.getStatus()).append("</t:Status></t:Task></t:SetItemField>").toString());
	        }
	        	
	    buffer.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Produces the same text as buildFindItemRequest for the same arguments and mailbox settings.
	 */
	public String buildFindMessagesRequest(String folderId, boolean folderIdType, EWSSearchExpression expression, EWSSorter sortBy) {
		// A local buffer, so no instance field is touched by this builder.
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ")
		.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ")
		.append("Traversal=\"Shallow\">");
				buffer.append("<ItemShape>");
		buffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
				buffer.append("</ItemShape>");
		
		if (expression != null) {
			
			buffer.append(expression.getSearchXmlStr());
			
		}
		
		
		
		if (sortBy != null) {
			buffer.append(sortBy.getXmlString());
		}
		
				buffer.append("<ParentFolderIds>");
				
				if (!folderIdType) {
					buffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folderId).append("\">").toString());
				} else {
					buffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folderId).append("\">").toString());
				}
				
				if (impersonatedAddress != null && impersonationMode == ExchangeConstants.MAILBOX_SHARING_TYPE_ACCESS_RIGHTS) {
					buffer.append("<t:Mailbox>");
					buffer.append(new StringBuffer().append("<t:EmailAddress>").append(impersonatedAddress).append("</t:EmailAddress>").toString());
					buffer.append("</t:Mailbox>");
				}
				
				if (!folderIdType) {
					buffer.append("</t:DistinguishedFolderId>");
				} else {
					buffer.append("</t:FolderId>");
				}
				
				buffer.append("</ParentFolderIds>");
		buffer.append(" </FindItem> ");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Same request as buildGetItemAllPropertiesRequest, built into a local buffer instead of
	 * getItemBuffer.
	 */
	public String buildGetItemWithChangeKeyRequest(String id, String changeKey) {
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		buffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		buffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		
		// A null change key writes only the Id attribute, as in the other get builders.
		if (changeKey == null) {
			buffer.append(new StringBuffer().append("<ItemIds><t:ItemId Id=\"").append(id).append("\"").append("/></ItemIds>").toString());
		} else {
			buffer.append(new StringBuffer().append("<ItemIds><t:ItemId Id=\"").append(id).append("\"").append(" ChangeKey=\"").append(changeKey).append("\"").append("/></ItemIds>").toString());
		}
		
		buffer.append("</GetItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Fetches only the id and one custom named property of an item. propertyName and type are
	 * written as given into the PublicStrings extended field, for example type "String".
	 */
	public String buildGetExtendedPropertyRequest(String id, String propertyName, String type) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		buffer.append("<soap:Body>");
		
		buffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		buffer.append("<ItemShape><t:BaseShape>IdOnly</t:BaseShape>");
		buffer.append("<t:AdditionalProperties>");
		// The named property must be requested with the same name and type it was stored with, or
		// the response will not include it.
		buffer.append(new StringBuffer().append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"").append(propertyName).append("\" ").append("PropertyType=\"").append(type).append("\"/>").toString());
		buffer.append("</t:AdditionalProperties>");
		buffer.append("</ItemShape>");
			
		buffer.append(new StringBuffer().append("<ItemIds><t:ItemId Id=\"").append(id).append("\"").append("/></ItemIds>").toString());
		
		buffer.append("</GetItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Replies to a meeting request named by id and change key, sending the reply and keeping a
	 * copy. responseType must be non-null.
	 */
	public String buildMeetingResponseRequest(String id, String changeKey, String responseType) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		
		buffer.append("<soap:Body>");
		
		buffer.append("<CreateItem MessageDisposition=\"SendAndSaveCopy\" SendMeetingInvitations=\"SendToNone\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		buffer.append("<Items>");
		
		// Matching is exact and case-sensitive: "accept" and "tentative" pick those replies, and
		// every other value, including "Accept" or "decline", becomes a decline.
		if (responseType.equals("accept")) {
			buffer.append("<t:AcceptItem>");
		} else if (responseType.equals("tentative")) {
			buffer.append("<t:TentativelyAcceptItem>");
		} else {
			buffer.append("<t:DeclineItem>");
		}
		
		buffer.append(new StringBuffer().append("<t:ReferenceItemId Id=\"").append(id).append("\"").append(" ChangeKey=\"").append(changeKey).append("\"/>").toString());
		
		// Must use the same three-way choice as the opening tag above so the element closes with
		// its own name.
		if (responseType.equals("accept")) {
			buffer.append("</t:AcceptItem>");
		} else if (responseType.equals("tentative")) {
			buffer.append("</t:TentativelyAcceptItem>");
		} else {
			buffer.append("</t:DeclineItem>");
		}
		
		buffer.append("</Items></CreateItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Creates a pull subscription on one folder for one event type, such as "NewMailEvent". idType
	 * false means a distinguished folder name; timeout is written as given, in minutes.
	 */
	public String buildSubscribeRequest(String subscriptionType, String folder, boolean idType, int timeout) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		
		buffer.append("<soap:Body>");
		
		buffer.append("<Subscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		
		// Pull subscriptions are polled later with buildGetEventsRequest using the subscription id
		// and watermark the server returns.
		buffer.append("<PullSubscriptionRequest>");
		
		buffer.append("<t:FolderIds>");
		if (!idType) {
			buffer.append(new StringBuffer().append("<t:DistinguishedFolderId Id=\"").append(folder).append("\" />").toString());
		} else {
			buffer.append(new StringBuffer().append("<t:FolderId Id=\"").append(folder).append("\" />").toString());
		}
		buffer.append("</t:FolderIds>");
		
		
		buffer.append("<t:EventTypes>");
		buffer.append(new StringBuffer().append("<t:EventType>").append(subscriptionType).append("</t:EventType>").toString());
		buffer.append("</t:EventTypes>");
		// Written as a plain decimal number; no range check is made here.
		buffer.append(new StringBuffer().append("<t:Timeout>").append(timeout).append("</t:Timeout>").toString());
		
		buffer.append("</PullSubscriptionRequest></Subscribe></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Ends the subscription named by id; the id is written as given.
	 */
	public String buildUnsubscribeRequest(String id) {
		
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		
		buffer.append("<soap:Body>");
		
		buffer.append("<Unsubscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		
		buffer.append(new StringBuffer().append("<SubscriptionId>").append(id).append("</SubscriptionId>").toString());
		
		buffer.append("</Unsubscribe></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Polls a pull subscription: dto supplies the subscription id and the last watermark, which
	 * tells the server which events were already delivered. dto must be non-null.
	 */
	public String buildGetEventsRequest(EWSNotificationsSubscriptionDTO dto) {
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		
		buffer.append("<soap:Body>");
		
		buffer.append("<GetEvents xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		
		buffer.append(new StringBuffer().append("<SubscriptionId>").append(dto.getSubscriptionId()).append("</SubscriptionId>").toString());
		// A caller must pass the most recent watermark from the previous response to continue from
		// that point.
		buffer.append(new StringBuffer().append("<Watermark>").append(dto.getWatermark()).append("</Watermark>").toString());
		
		buffer.append("</GetEvents></soap:Body></soap:Envelope>");
		
		return buffer.toString();
	}

	/**
	 * Sets one custom named property on an item. itemType becomes the element that wraps the
	 * property, for example "Message" gives a Message element, so it must be a valid item element
	 * name.
	 */
	public String buildUpdateExtendedPropertyRequest(String id, String changeKey, String itemType, String propertyName, String propertyType, String value) {
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append(buildHeader());
		
		buffer.append("<soap:Body>");
		
		// Saves only, lets the server resolve conflicts, and sends no meeting notices for this
		// property change.
		buffer.append("<UpdateItem ConflictResolution=\"AutoResolve\" MessageDisposition=\"SaveOnly\" SendMeetingInvitationsOrCancellations=\"SendToNone\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		buffer.append("<ItemChanges><t:ItemChange>");
		
		buffer.append(new StringBuffer().append("<t:ItemId Id=\"").append(id).append("\"").append(" ChangeKey=\"").append(changeKey).append("\" />").toString());
		
		buffer.append("<t:Updates><t:SetItemField>");
		
		// The field path written here must match the ExtendedFieldURI repeated inside the
		// ExtendedProperty below; both use the same name and type.
		buffer.append(new StringBuffer().append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"").append(propertyName).append("\" PropertyType=\"").append(propertyType).append("\"/>").toString());
		// Opening and closing tags are built from the same itemType, so a null would produce
		// t:null on both sides.
		buffer.append(new StringBuffer().append("<t:").append(itemType).append(">").toString());
		buffer.append("<t:ExtendedProperty>");
		buffer.append(new StringBuffer().append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"").append(propertyName).append("\" PropertyType=\"").append(propertyType).append("\"/>").toString());
		buffer.append(new StringBuffer().append("<t:Value>").append(escapeXml(value)).append("</t:Value>").toString());
		buffer.append("</t:ExtendedProperty>");
		buffer.append(new StringBuffer().append("</t:").append(itemType).append(">").toString());
		buffer.append("</t:SetItemField></t:Updates>");
		
		buffer.append("</t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
		
		return buffer.toString();
		
	}

}
