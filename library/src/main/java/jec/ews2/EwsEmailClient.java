/*
 * Talks to an Exchange Web Services endpoint over HTTP POST for one mailbox folder. It searches
 * the folder for message summaries, fetches one message, changes a message's read flag, and
 * creates messages, adding attachments when there are any. Each public request method joins the
 * inherited server URL with the service path, gets an HTTP client from ExchangeRequestHelper,
 * posts a SOAP body built by EwsRequestBuilder, and treats only status 200 as success. Responses
 * are parsed into a DOM, and each item's child elements are gathered into a HashMap keyed by
 * element name, which fillEmail or buildShallowEmail then copies into a DTO.
 */
package jec.ews2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSSorter;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailShallowDTO;
import jec.ews.EwsRequestBuilder;
import jec.ews.ExchangeClient;
import jec.framework.support.ExchangeRequestHelper;
import jec.framework.support.XmlUtils;
import jec.httpclient3.HttpClient;
import jec.httpclient3.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Email client working against the Exchange Web Services endpoint for a single folder.
 */
public class EwsEmailClient extends ExchangeClient {
    /**
     * Set once by the constructor. It is passed to createHttpClient on every request, is the
     * FindItem target in searchEmails, and is named in the "probably wrong folder" messages.
     */
    private String folder;

    public EwsEmailClient(String serverUrl, String exchangeHost,
                          String userName, String password, String domain,
                          boolean useSsl, String mailboxName, String folder) {
        // Every connection setting except the folder is handed to ExchangeClient; the request
        // methods below read them back as inherited fields.
        super(serverUrl, exchangeHost, userName, password, domain,
                useSsl, mailboxName);
        this.folder = folder;
    }

    /**
     * Returns null when the response has no t:Items element, and searchEmails turns that into an
     * exception. An empty t:Items gives an empty list. Every child node of t:Items is treated as
     * one item, and list order follows response order.
     */
    private ArrayList parseShallowEmails(String responseXml) {
        ArrayList al = null;
        Element doc = XmlUtils.parseXml(responseXml);
        Node parent = XmlUtils.findNode(doc, "t:Items");
        if (parent != null) {
            al = new ArrayList();
            NodeList nl = parent.getChildNodes();
            AppLogger.getLogger().debug(new StringBuffer("number of emails: ").append(nl.getLength()).toString());

            for (int i = 0; i < nl.getLength(); i++) {

                Node item_node = nl.item(i);
                NodeList props = item_node.getChildNodes();
                // A fresh map per item keeps one message's values from carrying over into the next
                // summary.
                HashMap hm = new HashMap();

                for (int j = 0; j < props.getLength(); j++) {
                    Node node = props.item(j);
                    if (node.getNodeName().equals("t:ItemId")) {
                        // The attribute at index 1 is read as the id and the one at index 0 as the
                        // change key, so this relies on the DOM listing ChangeKey before Id.
                        String id = node.getAttributes().item(1).toString();
                        String changeKey = node.getAttributes().item(0).toString();
                        AppLogger.getLogger().debug(id);
                        AppLogger.getLogger().debug(changeKey);
                        // The offsets 4 and 11 are the lengths of Id=" and ChangeKey=", and the
                        // last character dropped is the closing quote. For an attribute whose text
                        // is Id="abc" (length 8), substring(4, 7) gives abc; ChangeKey="xyz"
                        // (length 15) gives xyz through substring(11, 14).
                        id = id.substring(4, id.length() - 1);
                        changeKey = changeKey.substring(11, changeKey.length() - 1);
                        hm.put("Id", id);
                        hm.put("ChangeKey", changeKey);
                    }
                    else if (node.getNodeName().equals("t:From")) {
                        // Only the text of the first child's first child is kept, as one display
                        // string. If either level is missing, no t:From key is stored and the
                        // summary gets no sender.
                        if ((node.getFirstChild() != null) && (node.getFirstChild().getFirstChild() != null))
                            hm.put("t:From", node.getFirstChild().getFirstChild().getTextContent());
                    }
                    else {
                        // Any other element is stored under its prefixed name with its full text,
                        // which is why buildShallowEmail looks up keys such as t:Subject. An
                        // element that repeats within one item keeps only its last value.
                        hm.put(node.getNodeName(), node.getTextContent());
                    }
                }
                al.add(buildShallowEmail(hm));
            }
        }
        return al;
    }

    //assumes only one message
    private EWSEmailDTO parseEmail(String responseXml) {
        // Returns null when the response lacks m:Items, which fetchEmail reports as a probable
        // wrong folder. Otherwise a DTO is always returned, even if no property element matched.
        EWSEmailDTO em = null;
        Element doc = XmlUtils.parseXml(responseXml);
        //find m:Items node
        Node par = XmlUtils.findNode(doc, "m:Items");

        if (par != null) {
            em = new EWSEmailDTO();
            // Only the first child of m:Items is read as the message element, so any further items
            // in the same response are ignored.
            NodeList nl = par.getFirstChild().getChildNodes();
            HashMap hm = new HashMap();

            for (int i = 0; i < nl.getLength(); i++) {
                Node cur = nl.item(i);
                if (cur.getNodeName().equals("t:ItemId")) {
                    String id = cur.getAttributes().item(1).toString();
                    String changeKey = cur.getAttributes().item(0).toString();
                    AppLogger.getLogger().debug(id);
                    AppLogger.getLogger().debug(changeKey);
                    // Uses the same slicing and the same attribute-order dependence as
                    // parseShallowEmails.
                    id = id.substring(4, id.length() - 1);
                    changeKey = changeKey.substring(11, changeKey.length() - 1);
                    hm.put("Id", id);
                    hm.put("ChangeKey", changeKey);
                }
                else if (cur.getNodeName().equals("t:AssociatedCalendarItemId")) {
                    String cal_id = cur.getAttributes().item(1).toString();
                    String cal_changeKey = cur.getAttributes().item(0).toString();
                    AppLogger.getLogger().debug(new StringBuffer("cal_id: ").append(cal_id).toString());
                    AppLogger.getLogger().debug(new StringBuffer("cal changeKey: ").append(cal_changeKey).toString());
                    cal_id = cal_id.substring(4, cal_id.length() - 1);
                    cal_changeKey = cal_changeKey.substring(11, cal_changeKey.length() - 1);
                    // The cal_ prefixed keys keep the calendar item's id and change key from
                    // overwriting the message's own Id and ChangeKey in the shared map.
                    hm.put("cal_Id", cal_id);
                    hm.put("cal_ChangeKey", cal_changeKey);
                }
                else if (cur.getNodeName().equals("t:Body")) {
                    // getNamedItem's result is dereferenced directly, so a t:Body element must
                    // carry a BodyType attribute. The type is kept so fillEmail can set the HTML
                    // flag.
                    String bodyType = cur.getAttributes().getNamedItem("BodyType").getTextContent();
                    hm.put("body", cur.getTextContent());
                    hm.put("bodyType", bodyType);
                }
                else if (cur.getNodeName().equals("t:ToRecipients")) {
                    // Recipient lists go straight onto the DTO rather than into the map, because
                    // they are parsed address arrays rather than single strings.
                    EmailAddressDTO[] emails = ExchangeRequestHelper.parseEmailAddresses(cur.getChildNodes());
                    em.setTo(emails);
                }
                else if (cur.getNodeName().equals("t:CcRecipients")) {
                    EmailAddressDTO[] emails = ExchangeRequestHelper.parseEmailAddresses(cur.getChildNodes());
                    em.setCc(emails);
                }
                else if (cur.getNodeName().equals("t:BccRecipients")) {
                    EmailAddressDTO[] emails = ExchangeRequestHelper.parseEmailAddresses(cur.getChildNodes());
                    em.setBcc(emails);
                }
                else if (cur.getNodeName().equals("t:From")) {
                    EmailAddressDTO[] email = ExchangeRequestHelper.parseEmailAddresses(cur.getChildNodes());
                    // Only the first parsed address becomes the sender.
                    em.setFrom(email[0]);
                }
                else if (cur.getNodeName().equals("t:Attachments")) {
                    AttachmentInfoDTO[] at = ExchangeRequestHelper.parseAttachments(cur.getChildNodes());
                    // Only attachment metadata, as AttachmentInfoDTO, is stored here; the
                    // attachment content is not part of this parse.
                    em.setAttachments(at);
                }
                else {
                    hm.put(cur.getNodeName(), cur.getTextContent());
                }
            }
            // The map is applied after the loop, so the simple properties land the same way
            // whatever order the elements arrive in.
            fillEmail(hm, em);
        }
        return em;
    }

    /**
     * Copies map values onto the DTO, skipping absent keys so those fields keep the DTO's
     * defaults. Flags are only ever set to true. That needs a bodyType of exactly "HTML"
     * (case-sensitive), or t:IsRead or t:HasAttachments of exactly "true"; any other value leaves
     * the flag untouched.
     */
    private void fillEmail(HashMap hm, EWSEmailDTO em) {
        if (hm.get("Id") != null) {
            em.setId(hm.get("Id").toString());
        }
        if (hm.get("ChangeKey") != null) {
            em.setChangeKey(hm.get("ChangeKey").toString());
        }
        if (hm.get("body") != null) {
            em.setBody(hm.get("body").toString());
        }
        if ((hm.get("bodyType") != null) && (hm.get("bodyType").toString().equals("HTML"))) {
            em.setIsHtmlBody(true);
        }
        if (hm.get("t:Subject") != null) {
            em.setSubject(hm.get("t:Subject").toString());
        }
        if ((hm.get("t:IsRead") != null) && (hm.get("t:IsRead").toString().equals("true"))) {
            em.setRead(true);
        }
        if ((hm.get("t:HasAttachments") != null) && (hm.get("t:HasAttachments").toString().equals("true"))) {
            em.setHasAttachment(true);
        }
        if (hm.get("t:Sensitivity") != null) {
            em.setSensitivity(hm.get("t:Sensitivity").toString());
        }
        if (hm.get("t:Size") != null) {
            // Integer.parseInt throws NumberFormatException for non-numeric text or for a size
            // above Integer.MAX_VALUE, and the exception propagates out of whichever parse method
            // called this.
            em.setSizeInBytes(Integer.parseInt(hm.get("t:Size").toString()));
        }
        if (hm.get("t:DateTimeSent") != null) {
            // Date text is converted by ExchangeRequestHelper; the sent and created dates are set
            // independently, so either can be missing.
            Date date = ExchangeRequestHelper.parseExchangeDate(hm.get("t:DateTimeSent").toString());
            em.setDateSent(date);
        }
        if (hm.get("t:DateTimeCreated") != null) {
            Date date = ExchangeRequestHelper.parseExchangeDate(hm.get("t:DateTimeCreated").toString());
            em.setDateCreated(date);
        }
        if (hm.get("cal_Id") != null) {
            em.setAssociatedCalendarItemId(hm.get("cal_Id").toString());
        }
        if (hm.get("cal_ChangeKey") != null) {
            em.setAssociatedCalendarItemChangeKey(hm.get("cal_ChangeKey").toString());
        }
    }

    /**
     * Builds a summary from one FindItem result's flat map. Unlike fillEmail, it sets the read and
     * attachment flags to false explicitly when the value is present but not "true". It uses the
     * display strings for To and Cc and the single sender text from parseShallowEmails instead of
     * address arrays.
     */
    ExchangeEmailShallowDTO buildShallowEmail(HashMap hm) {
        ExchangeEmailShallowDTO em = new ExchangeEmailShallowDTO();
        if (hm.get("Id") != null) {
            em.setId(hm.get("Id").toString());
        }
        if (hm.get("ChangeKey") != null) {
            em.setChangeKey(hm.get("ChangeKey").toString());
        }
        if (hm.get("t:Subject") != null) {
            em.setSubject(hm.get("t:Subject").toString());
        }
        if (hm.get("t:DateTimeReceived") != null) {
            Date date = ExchangeRequestHelper.parseExchangeDate(hm.get("t:DateTimeReceived").toString());
            em.setDateReceived(date);
        }
        if (hm.get("t:DisplayCc") != null) {
            em.setCc(hm.get("t:DisplayCc").toString());
        }
        if (hm.get("t:DisplayTo") != null) {
            em.setTo(hm.get("t:DisplayTo").toString());

        }
        if (hm.get("t:IsRead") != null) {
            // The stored values are Strings, so this compares literal text: "True" or "1" would
            // count as not read.
            if (hm.get("t:IsRead").equals("true")) {
                em.setRead(true);
            }
            else
                em.setRead(false);
        }
        if (hm.get("t:HasAttachments") != null) {
            if (hm.get("t:HasAttachments").equals("true")) {
                em.setHasAttachments(true);
            }
            else
                em.setHasAttachments(false);
        }
        if (hm.get("t:Sensitivity") != null) {
            em.setSensitivity(hm.get("t:Sensitivity").toString());
        }
        if (hm.get("t:Importance") != null) {
            em.setImportance(hm.get("t:Importance").toString());
        }
        if (hm.get("t:From") != null) {
            em.setFrom(hm.get("t:From").toString());
        }
        return em;
    }

    /**
     * Sends a GetItem request for the given id and change key and parses the reply through
     * parseEmail.
     */
    public EWSEmailDTO fetchEmail(String id, String changeKey) throws ExchangeGeneralException {
        HttpClient httpclient = null;
        PostMethod httppost = null;
        try {
            StringBuffer sb = new StringBuffer(serverUrl);
            // No separator is inserted, so serverUrl must already end with a slash for the service
            // path to join correctly.
            sb.append("ews/Exchange.asmx");
            String url = sb.toString();
            // A new client is built on each call from the inherited settings, so nothing is cached
            // between requests.
            httpclient = ExchangeRequestHelper.createHttpClient(url, exchangeHost, domain, mailboxName, folder, userName, password, useSsl,
                    useProxy, useNtlm, proxyHost, mailboxDomain);
            httppost = new PostMethod(url);

            httppost.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
            String xml = EwsRequestBuilder.getInstance().buildGetItemRequest(id, changeKey);
            httppost.setRequestBody(xml);

            httpclient.executeMethod(httppost);

            int responseStatus = httppost.getStatusCode();
            // Only status 200 is accepted; every other status, including other 2xx codes, is
            // thrown as a general exception.
            if (responseStatus == 200) {
                String resp = httppost.getResponseBodyAsString();
                AppLogger.getLogger().debug(resp);
                EWSEmailDTO em = parseEmail(resp);
                // A null result means the reply had no m:Items element.
                if (em == null) {
                    throw new ExchangeGeneralException(new StringBuffer("can't parse response, probably wrong folder: ").append(folder).toString());
                }
                return em;
            }
            else {
                AppLogger.getLogger().error(new StringBuffer("status: ").append(responseStatus).toString());
                throw new ExchangeGeneralException(new StringBuffer("status: ").append(responseStatus).toString());
            }
        }
        catch (IOException ioe) {
            // The IOException's own message and cause are dropped; only the host is named.
            throw new ExchangeConnectionException(new StringBuffer("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            // This runs on success and on every exception once the PostMethod exists, so the
            // connection is released after each call.
            if (httppost != null)
                httppost.releaseConnection();
        }
    }

    /**
     * Sends a mark-read or mark-unread request. The response body is only logged, so success is
     * decided by the HTTP status alone.
     */
    public void setReadFlag(String id, String changeKey, boolean isRead) throws ExchangeGeneralException {
        HttpClient httpclient = null;
        PostMethod httppost = null;
        try {
            StringBuffer sb = new StringBuffer(serverUrl);
            sb.append("ews/Exchange.asmx");
            String url = sb.toString();
            httpclient = ExchangeRequestHelper.createHttpClient(url, exchangeHost, domain, mailboxName, folder, userName, password, useSsl,
                    useProxy, useNtlm, proxyHost, mailboxDomain);
            httppost = new PostMethod(url);

            httppost.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
            // The id and change key are passed through as given; a change key the server no longer
            // accepts is reported only through the status code.
            String xml = EwsRequestBuilder.getInstance().buildMarkReadRequest(id, changeKey, isRead);
            httppost.setRequestBody(xml);

            httpclient.executeMethod(httppost);

            int responseStatus = httppost.getStatusCode();
            if (responseStatus == 200) {
                String resp = httppost.getResponseBodyAsString();
                AppLogger.getLogger().debug(resp);
            }
            else {
                AppLogger.getLogger().error(new StringBuffer("status: ").append(responseStatus).toString());
                // Same status handling as fetchEmail: the message carries the "status: " prefix.
                throw new ExchangeGeneralException(new StringBuffer("status: ").append(responseStatus).toString());
            }
        }
        catch (IOException ioe) {
            throw new ExchangeConnectionException(new StringBuffer("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            if (httppost != null)
                httppost.releaseConnection();
        }
    }

    /**
     * Runs a FindItem search in this client's folder. The request builder is told whether that
     * folder is a folder id, which selects the folder form used in the request.
     */
    public ArrayList searchEmails(EWSSearchExpression exp,
                                  EWSSorter sorter) throws ExchangeGeneralException {
        HttpClient httpclient = null;
        PostMethod httppost = null;

        try {
            StringBuffer sb = new StringBuffer(serverUrl);
            sb.append("ews/Exchange.asmx");
            String url = sb.toString();
            httpclient = ExchangeRequestHelper.createHttpClient(url, exchangeHost, domain, mailboxName, folder, userName, password, useSsl,
                    useProxy, useNtlm, proxyHost, mailboxDomain);
            httppost = new PostMethod(url);

            httppost.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
            String xml = null;
            // exceedsLimit decides the boolean passed as the second argument, which tells the
            // builder whether folder is a folder id. Both branches otherwise send the same
            // expression and sorter.
            if (!ExchangeRequestHelper.exceedsLimit(folder))
                xml = EwsRequestBuilder.getInstance().buildFindItemIdsRequest(folder, false, exp, sorter);
            else
                xml = EwsRequestBuilder.getInstance().buildFindItemIdsRequest(folder, true, exp, sorter);
            httppost.setRequestBody(xml);

            httpclient.executeMethod(httppost);

            int responseStatus = httppost.getStatusCode();
            if (responseStatus == 200) {
                String resp = httppost.getResponseBodyAsString();
                AppLogger.getLogger().debug(resp);
                // Null means t:Items was absent and is thrown as an exception, but a search that
                // matches nothing returns an empty list normally.
                ArrayList al = parseShallowEmails(resp);
                if (al == null) {
                    throw new ExchangeGeneralException(new StringBuffer("can't parse response, probably wrong folder: ").append(folder).toString());
                }
                return al;
            }
            else {
                AppLogger.getLogger().error(new StringBuffer("status: ").append(responseStatus).toString());
                // The exception message here is the bare status number, without the "status: "
                // prefix used in fetchEmail.
                throw new ExchangeGeneralException(new StringBuffer("").append(responseStatus).toString());
            }
        }
        catch (IOException ioe) {
            throw new ExchangeConnectionException(new StringBuffer("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            if (httppost != null)
                httppost.releaseConnection();
        }
    }

    /**
     * Creates a message in targetFolderId, or in "drafts" when it is null. When the DTO has
     * attachments, the message is created with the "SaveOnly" disposition, the attachments are
     * then added to the created item using the id and change key from the response, and the item
     * is sent.
     */
    public void sendEmail(EWSEmailDTO dto, String targetFolderId) throws ExchangeGeneralException {
        HttpClient httpclient = null;
        PostMethod httppost = null;

        try {
            StringBuffer sb = new StringBuffer(serverUrl);
            sb.append("ews/Exchange.asmx");
            String url = sb.toString();
            httpclient = ExchangeRequestHelper.createHttpClient(url, exchangeHost, domain, mailboxName, folder, userName, password, useSsl,
                    useProxy, useNtlm, proxyHost, mailboxDomain);
            httppost = new PostMethod(url);

            httppost.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
            String xml = null;
            // The null default is applied before the folder-id check, so "drafts" is what gets
            // classified.
            if (targetFolderId == null)
                targetFolderId = "drafts";
            // The classification is computed once and reused for both the create request and
            // updateItems, so both calls address the target folder the same way.
            boolean isFolderId = ExchangeRequestHelper.exceedsLimit(targetFolderId);
            // A null attachment array gives a single request with no disposition. Any non-null
            // array, even an empty one, takes the SaveOnly path and the follow-up steps below.
            if (dto.getAttachments() == null)
                xml = EwsRequestBuilder.getInstance().buildCreateMessageRequest(dto, targetFolderId, null, isFolderId);
            else
                xml = EwsRequestBuilder.getInstance().buildCreateMessageRequest(dto, targetFolderId, "SaveOnly", isFolderId);
            httppost.setRequestBody(xml);

            httpclient.executeMethod(httppost);

            int responseStatus = httppost.getStatusCode();
            if (responseStatus == 200) {
                String resp = httppost.getResponseBodyAsString();
                AppLogger.getLogger().debug(resp);
                // The follow-up steps run only after a 200 reply to the create call, because the
                // new item's id and change key are read from that reply.
                if (dto.getAttachments() != null) {
                    AppLogger.getLogger().debug("creating attachments");
                    String[] ids = parseItemId(resp);
                    // ids[0] is used as the item id and ids[1] as the change key. A null result
                    // means no item id could be found in the reply, and it is raised as an
                    // InternalException rather than a status error.
                    if (ids == null)
                        throw new InternalException("email creation failed");

                    // The cast requires the DTO's attachments to have been stored as an
                    // AttachmentDTO[] array; an array created as AttachmentInfoDTO[] fails here
                    // with ClassCastException. updateItems receives the ids returned by
                    // addAttachments rather than the ones from the create reply.
                    String[] updatedIds = addAttachments(ids[0], ids[1], (AttachmentDTO[]) dto.getAttachments());
                    updateItems(updatedIds, targetFolderId, isFolderId);
                }
            }
            else {
                AppLogger.getLogger().error(new StringBuffer("status: ").append(responseStatus).toString());
                // A failed create reports only the bare status; no attachment step has run at that
                // point.
                throw new ExchangeGeneralException(new StringBuffer("").append(responseStatus).toString());
            }
        }
        catch (IOException ioe) {
            throw new ExchangeConnectionException(new StringBuffer("can't connect to: ").append(exchangeHost).toString());
        }
        finally {
            if (httppost != null)
                httppost.releaseConnection();
        }
    }

    /**
     * Parses XML whose root element is the item itself, walking the root's direct children with
     * the same branches as parseEmail. getChildNodes yields a list even when there are no
     * children, so a DTO is always returned, with fields left at defaults when nothing matches.
     */
    public EWSEmailDTO parseEmailNode(String xml) throws ExchangeGeneralException {
        EWSEmailDTO em = null;
        Element doc = XmlUtils.parseXml(xml);

        NodeList items = doc.getChildNodes();

        if (items != null) {
            em = new EWSEmailDTO();
            HashMap hm = new HashMap();

            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);
                if (node.getNodeName().equals("t:ItemId")) {
                    String id = node.getAttributes().item(1).toString();
                    String changeKey = node.getAttributes().item(0).toString();
                    AppLogger.getLogger().debug(id);
                    AppLogger.getLogger().debug(changeKey);
                    // Same name-length slicing as above: 4 characters for Id=" and 11 for
                    // ChangeKey=", plus the trailing quote.
                    id = id.substring(4, id.length() - 1);
                    changeKey = changeKey.substring(11, changeKey.length() - 1);
                    hm.put("Id", id);
                    hm.put("ChangeKey", changeKey);
                }
                else if (node.getNodeName().equals("t:AssociatedCalendarItemId")) {
                    String cal_id = node.getAttributes().item(1).toString();
                    String cal_changeKey = node.getAttributes().item(0).toString();
                    AppLogger.getLogger().debug(new StringBuffer("cal_id: ").append(cal_id).toString());
                    AppLogger.getLogger().debug(new StringBuffer("cal changeKey: ").append(cal_changeKey).toString());
                    cal_id = cal_id.substring(4, cal_id.length() - 1);
                    cal_changeKey = cal_changeKey.substring(11, cal_changeKey.length() - 1);
                    hm.put("cal_Id", cal_id);
                    hm.put("cal_ChangeKey", cal_changeKey);
                }
                else if (node.getNodeName().equals("t:Body")) {
                    // As in parseEmail, a t:Body without a BodyType attribute fails here.
                    String bodyType = node.getAttributes().getNamedItem("BodyType").getTextContent();
                    hm.put("body", node.getTextContent());
                    hm.put("bodyType", bodyType);
                }
                else if (node.getNodeName().equals("t:ToRecipients")) {
                    EmailAddressDTO[] emails = ExchangeRequestHelper.parseEmailAddresses(node.getChildNodes());
                    em.setTo(emails);
                }
                else if (node.getNodeName().equals("t:CcRecipients")) {
                    EmailAddressDTO[] emails = ExchangeRequestHelper.parseEmailAddresses(node.getChildNodes());
                    em.setCc(emails);
                }
                else if (node.getNodeName().equals("t:BccRecipients")) {
                    EmailAddressDTO[] emails = ExchangeRequestHelper.parseEmailAddresses(node.getChildNodes());
                    em.setBcc(emails);
                }
                else if (node.getNodeName().equals("t:From")) {
                    EmailAddressDTO[] email = ExchangeRequestHelper.parseEmailAddresses(node.getChildNodes());
                    // Only the first address parsed from t:From is kept as the sender.
                    em.setFrom(email[0]);
                }
                else if (node.getNodeName().equals("t:Attachments")) {
                    AttachmentInfoDTO[] at = ExchangeRequestHelper.parseAttachments(node.getChildNodes());
                    em.setAttachments(at);
                }
                else {
                    hm.put(node.getNodeName(), node.getTextContent());
                }

            }
            // Simple properties are applied only after every child has been visited, as in
            // parseEmail.
            fillEmail(hm, em);

        }

        return em;
    }
}
