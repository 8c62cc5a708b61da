/*
 * Drives an Exchange Web Services event subscription on one folder over SOAP: subscribe creates it
 * and returns its id and watermark, getEvents fetches the events queued on it, and unsubscribe
 * ends it. Each call builds its own HttpClient from the connection settings inherited from
 * ExchangeClient plus folderId. It then posts one envelope from EwsRequestBuilder to the service
 * endpoint, treats any status other than 200 as failure and releases the connection in finally.
 * getEvents and unsubscribe take an EWSNotificationsSubscriptionDTO such as the one subscribe
 * returns.
 */
package jec.ews;

import java.io.IOException;
import java.util.ArrayList;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.EWSNotificationEventDTO;
import jec.dto.EWSNotificationsSubscriptionDTO;
import jec.framework.support.ExchangeRequestHelper;
import jec.framework.support.XmlUtils;
import jec.httpclient3.HttpClient;
import jec.httpclient3.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubscriptionConnector extends ExchangeClient {
	private String folderId;
	/**
	 * Connection settings are handed to ExchangeClient; folderId is kept here because all three
	 * SOAP calls need it.
	 */
	public SubscriptionConnector(String serverUrl, String exchangeHost,
			String userName, String password, String domain, boolean useSsl,
			String mailboxName, String folderId) {
		super(serverUrl,exchangeHost,userName,password,domain,useSsl,mailboxName);
		this.folderId=folderId;
	}
	/**
	 * Returns a DTO holding the new subscription's id and watermark; eventType and timeout are
	 * passed straight to the request builder. A non-200 reply is logged with its body and raised
	 * as ExchangeGeneralException. A reply lacking either id raises InternalException, and an
	 * IOException becomes ExchangeConnectionException naming exchangeHost.
	 */
	public EWSNotificationsSubscriptionDTO subscribe(String eventType,int timeout) throws ExchangeGeneralException{
		EWSNotificationsSubscriptionDTO subscription = null;
		HttpClient httpclient = null;
		PostMethod method = null;
		try {
			// Plain concatenation, so serverUrl has to end with "/" or "ews" is glued onto its
			// last segment.
			String strUrl = serverUrl + "ews/Exchange.asmx";
			httpclient = ExchangeRequestHelper.createHttpClient(strUrl, exchangeHost, domain,
					mailboxName, folderId, userName, password, useSsl,
					useProxy, useNtlm, proxyHost, mailboxDomain);
			method = new PostMethod(strUrl);
			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			String soapReq = null;
			// The third builder argument is true only when exceedsLimit reports folderId as over
			// its limit, a case the debug line logs as folderId being an Id rather than a name.
			if (!ExchangeRequestHelper.exceedsLimit(folderId)) {
				soapReq = EwsRequestBuilder.getInstance().buildSubscribeRequest(eventType, folderId, false,timeout);
			} else {
				AppLogger.getLogger().debug(
						"The folder name: " + folderId + " is Id");
				soapReq = EwsRequestBuilder.getInstance().buildSubscribeRequest(eventType, folderId, true,timeout);
			}
			method.setRequestBody(soapReq);
			httpclient.executeMethod(method);
			int result = method.getStatusCode();
			if (result != 200) {
				AppLogger.getLogger().error("status: " + result);
				soapReq = method.getResponseBodyAsString();
				AppLogger.getLogger().error(soapReq);
				throw new ExchangeGeneralException("status: " + result);
			}
			// soapReq held the request until now; from here it holds the response body.
			soapReq = method.getResponseBodyAsString();
			AppLogger.getLogger().debug(soapReq);
			// parseSubscription returns null unless both m:SubscriptionId and m:Watermark are
			// found, so a 200 reply without them still fails here.
			String[] returnInfo = parseSubscription(soapReq);
			if (returnInfo == null){
				throw new InternalException("Subscription creation failed");
			}
			subscription = new EWSNotificationsSubscriptionDTO();
			subscription.setSubscriptionId(returnInfo[0]);
			subscription.setWatermark(returnInfo[1]);
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "
					+ exchangeHost);
		} finally {
			// method stays null only when the failure happened before it was built, for example
			// inside createHttpClient.
			if (method != null) {
				method.releaseConnection();
			}
		}
		return subscription;
	}
	/**
	 * Ends the subscription identified by its id; subscription must be non-null. The reply body is
	 * only logged at debug level, so any 200 reply counts as success.
	 */
	public void unsubscribe(EWSNotificationsSubscriptionDTO subscription) throws ExchangeGeneralException{
		HttpClient httpclient = null;
		PostMethod method = null;
		try {
			String strUrl = serverUrl + "ews/Exchange.asmx";
			httpclient = ExchangeRequestHelper.createHttpClient(strUrl, exchangeHost, domain,
					mailboxName, folderId, userName, password, useSsl,
					useProxy, useNtlm, proxyHost, mailboxDomain);
			method = new PostMethod(strUrl);
			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			
			String soapReq = null;
			soapReq = EwsRequestBuilder.getInstance().buildUnsubscribeRequest(subscription.getSubscriptionId());
			method.setRequestBody(soapReq);
			httpclient.executeMethod(method);
			int result = method.getStatusCode();
			if (result != 200) {
				AppLogger.getLogger().error("status: " + result);
				soapReq = method.getResponseBodyAsString();
				AppLogger.getLogger().error(soapReq);
				throw new ExchangeGeneralException("status: " + result);
			}
			soapReq = method.getResponseBodyAsString();
			AppLogger.getLogger().debug(soapReq);
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "
					+ exchangeHost);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Returns one EWSNotificationEventDTO per event element in the reply. This can be an empty
	 * list when the notification holds only its header elements; a reply with no m:Notification at
	 * all raises InternalException.
	 */
	public ArrayList getEvents(EWSNotificationsSubscriptionDTO subscription) throws ExchangeGeneralException{
		ArrayList events = null;
		HttpClient httpclient = null;
		PostMethod method = null;
		try {
			String strUrl = serverUrl + "ews/Exchange.asmx";
			httpclient = ExchangeRequestHelper.createHttpClient(strUrl, exchangeHost, domain,
					mailboxName, folderId, userName, password, useSsl,
					useProxy, useNtlm, proxyHost, mailboxDomain);
			method = new PostMethod(strUrl);
			method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String soapReq = null;
			soapReq = EwsRequestBuilder.getInstance().buildGetEventsRequest(subscription);
			method.setRequestBody(soapReq);
			httpclient.executeMethod(method);
			int result = method.getStatusCode();
			if (result != 200) {
				AppLogger.getLogger().error("status: " + result);
				soapReq = method.getResponseBodyAsString();
				AppLogger.getLogger().error(soapReq);
				throw new ExchangeGeneralException("status: " + result);
			}
			soapReq = method.getResponseBodyAsString();
			AppLogger.getLogger().debug(soapReq);
			events = parseEvents(soapReq);
			if (events == null){
				throw new InternalException("get Notification events failed");
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "
					+ exchangeHost);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return events;
	}

	/**
	 * Returns {subscriptionId, watermark}, or null when either node is missing; a reply with
	 * SubscriptionId "S1" and Watermark "W1" yields ["S1", "W1"].
	 */
	private String[] parseSubscription(String responseXml){
		String[] res = null;

		Element root = XmlUtils.parseXml(responseXml);
		Node subscriptionIdNode =  XmlUtils.findNode(root,"m:SubscriptionId");
		Node watermarkNode = XmlUtils.findNode(root,"m:Watermark");
		if (subscriptionIdNode != null && watermarkNode != null){
			res = new String[2];
			res[0] = subscriptionIdNode.getTextContent();
			res[1] = watermarkNode.getTextContent();
		}
		return res;
	}
	/**
	 * Returns null when the reply has no m:Notification, otherwise the events in document order.
	 * Each event's Watermark, TimeStamp, ItemId and ParentFolderId children fill its DTO; any
	 * other child is ignored, and an event with none of them is still added.
	 */
	private ArrayList parseEvents(String responseXml){
		Node notification = null;
		ArrayList events = null;
		EWSNotificationEventDTO event = null;
		NodeList eventElements = null;
		Element root = XmlUtils.parseXml(responseXml);
		notification =  XmlUtils.findNode(root,"m:Notification");
		if (notification != null){
			events = new ArrayList();
			eventElements = notification.getChildNodes();
			Node eventNode = null;
			for (int i = 0; i < eventElements.getLength(); i++) {
				eventNode = eventElements.item(i);
				// These header children of m:Notification, and the text between elements, carry no
				// event data; every other child element becomes an event DTO.
				if (eventNode.getNodeType() != Node.ELEMENT_NODE ||
					eventNode.getNodeName().equals("t:SubscriptionId") ||
					eventNode.getNodeName().equals("t:PreviousWatermark") ||
					eventNode.getNodeName().equals("t:MoreEvents")){
					continue;
				}
				event = new EWSNotificationEventDTO();
				// "t:NewMailEvent" becomes "NewMailEvent"; replace removes every "t:" in the name,
				// not only the leading one.
				event.setNotificationType(eventNode.getNodeName().replace("t:", ""));
				NodeList nl = eventNode.getChildNodes();
				for (int k = 0; k < nl.getLength(); k++) {
					Node n = nl.item(k);
					if (n.getNodeName().equals("t:Watermark")){
						event.setWatermark(n.getTextContent());
					}
					else if (n.getNodeName().equals("t:TimeStamp")){
						event.setTimeStamp(n.getTextContent());
					}
					else if (n.getNodeName().equals("t:ItemId")){
						// attribute strings have the form Id="..." and ChangeKey="..."
						String itemId = n.getAttributes().item(1).toString();
						String itemChangeKey = n.getAttributes().item(0).toString();
						AppLogger.getLogger().debug(itemId);
						AppLogger.getLogger().debug(itemChangeKey);
						// Cuts the 4-character Id=" prefix and the closing quote: Id="AB12" has
						// length 9, and substring(4,8) is "AB12". ChangeKey=" is 11 characters, so
						// ChangeKey="CQ" (length 14) gives substring(11,13) = "CQ".
						itemId = itemId.substring(4,itemId.length()-1);
						itemChangeKey = itemChangeKey.substring(11,itemChangeKey.length()-1);
						AppLogger.getLogger().debug(itemId);
						AppLogger.getLogger().debug(itemChangeKey);
						event.setItemId(itemId);
						event.setItemChangeKey(itemChangeKey);
					}
					else if (n.getNodeName().equals("t:ParentFolderId")){
						// Parsed like t:ItemId, with the same attribute order and the same offsets
						// 4 and 11.
						String parentFolderId = n.getAttributes().item(1).toString();
						String parentChangeKey = n.getAttributes().item(0).toString();
						AppLogger.getLogger().debug("parent folder id: " + parentFolderId);
						AppLogger.getLogger().debug("parent folder changeKey: " + parentChangeKey);
						parentFolderId = parentFolderId.substring(4,parentFolderId.length()-1);
						parentChangeKey = parentChangeKey.substring(11,parentChangeKey.length()-1);
						AppLogger.getLogger().debug("parent folder id: " + parentFolderId);
						AppLogger.getLogger().debug("parent folder changeKey: " + parentChangeKey);
						event.setParentFolderId(parentFolderId);
						event.setParentFolderChangeKey(parentChangeKey);
					}
				}
				events.add(event);
			}
		}
		return events;
	}
}
