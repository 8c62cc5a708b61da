package jec.framework.support;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EmailAddressDTO;
import jec.httpclient3.HttpClient;
import jec.httpclient3.NTCredentials;
import jec.httpclient3.UsernamePasswordCredentials;
import jec.httpclient3.auth.AuthScope;
import jec.utils.AppLogger;
import jec.utils.Base64Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class with useful methods.
 */
public class ExchangeRequestHelper {

	/**
	 * Creates an HttpClient with credentials for the given host.
	 * 
	 * @param httpUrl
	 * @param username
	 * @param password
	 * @param ntlm
	 * @return HttpClient object to be used for calls to exchange server.
	 */
	public static HttpClient createHttpClient(String httpUrl, String hostName,
			String domain, String mailboxName,
			String folderName, String username, String password,
			boolean useSsl, boolean useProxy, boolean ntlm,
			String proxyHost, String mailboxDomain) throws ExchangeGeneralException {
		// Only httpUrl, hostName, username, password, ntlm and mailboxDomain are read; the
		// remaining parameters have no effect here. Each call builds a new client, so nothing is
		// shared between callers.
		AppLogger.getLogger().debug("HTTPURL: " + httpUrl);

		UsernamePasswordCredentials creds = null;

		HttpClient httpclient = new HttpClient();

		if (!ntlm) {

			// Preemptive mode sends credentials with the first request instead of waiting for a
			// 401 challenge, and Digest is preferred over Basic.
			httpclient.getParams().setAuthenticationPreemptive(true);
			List authPrefs = new ArrayList(2);
			authPrefs.add("Digest");
			authPrefs.add("Basic");
			httpclient.getParams().setParameter("http.auth.scheme-priority", authPrefs);

			creds = new UsernamePasswordCredentials(username, password);

			// set user name and password.
			// define authentication scope. (see docs and code for
			// AuthScope.ANY).
			httpclient.getState().setCredentials(
					new AuthScope(hostName, AuthScope.ANY_PORT,
							AuthScope.ANY_REALM), creds);

		} else {
			// The workstation is always "localhost", and mailboxDomain, not domain, fills the
			// last argument.
			NTCredentials ntcreds = new NTCredentials(username, password,
					"localhost", mailboxDomain);

			// Without a realm, this scope matches every realm on hostName at any port.
			AuthScope ntauthScope = new AuthScope(hostName, AuthScope.ANY_PORT);
			httpclient.getState().setCredentials(ntauthScope, ntcreds);
		}

		return httpclient;
	}

	/**
	 * Parses an Exchange date string, which is in Zulu (UTC) time, e.g.
	 * 2006-12-07T15:15:00Z, into a Date.
	 * 
	 * @param exchangeDate
	 * @return Date object, or null if the string could not be parsed.
	 */
	public static Date parseExchangeDate(String exchangeDate) {

		Date date = null;

		try {
			SimpleDateFormat zuluTime = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'z");
			// the literal 'Z' is quoted out; "GMT" is appended so the
			// trailing zone pattern parses the time as UTC

			AppLogger.getLogger().debug("Exchange Date Str: " + exchangeDate);

			// For example, "2006-12-07T15:15:00Z" becomes "2006-12-07T15:15:00ZGMT". The quoted Z
			// matches the literal, and z reads GMT. Any other shape is swallowed by the catch and
			// yields null.
			date = (zuluTime.parse(exchangeDate + "GMT"));

			AppLogger.getLogger().debug("Date Object at the Correct Locale: " + date);

		} catch (ParseException e) {

		}
		return date;
	}

	public static String formatUtcDate(Date date) {
		// The formatter uses the JVM default time zone. The trailing Z is only a literal and does
		// not convert the value to UTC.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
	}

	public static String formatLocalDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	/**
	 * Exactly 50 characters is still within the limit. A null id throws NullPointerException.
	 */
	public static boolean exceedsLimit(String folderName) {
		if (folderName.length() > 50)
			return true;
		return false;

	}
	
	/**
	 * Parse an xml nodelist into an array of attachmentDTOs
	 * @param attachmentElems
	 * @return array of attachmentDTOs
	 */
	public static AttachmentInfoDTO[] parseAttachments(NodeList attachmentElems) {
		// There is one result slot per element, in the same order. Child order is fixed: item(0)
		// carries the Id attribute, item(1) the name and item(2) the content type.
		AttachmentInfoDTO[] attachments;
		attachments = new AttachmentInfoDTO[attachmentElems.getLength()];

		for (int cntr = 0; cntr < attachmentElems.getLength(); cntr++) {
			AttachmentDTO attachment = null;
			AttachmentInfoDTO attachmentInfo = null;
			String content = null;
			String name = null;
			int contentIndx = -1;

			Node attachmentElem = attachmentElems.item(cntr);
			NodeList attachmentItems = attachmentElem.getChildNodes();

			// todo: setting this array does not take into account there may be
			// errors
			// returned other than attachment data.
			// if error is returned the array information will be compromised
			String attachmentId = attachmentItems.item(0)
					.getAttributes().getNamedItem("Id").getTextContent();
			if (attachmentItems.item(1) != null) name = attachmentItems.item(1).getTextContent();
			
			
			//get the content
			//we are looking for the following elements
			// <t:Content>
			// <t:Message>
			String contentType = null;
			if (attachmentItems.item(2) != null){
				contentType = attachmentItems.item(2).getTextContent();
				// Message classes starting with IPM.Note are relabelled "outlook/rfc822", and the
				// whole item(2) node is serialized as the content.
				if (contentType.startsWith("IPM.Note")) {
					contentType = "outlook/rfc822";
					content = XmlUtils.toXmlString(attachmentItems.item(2));
				}
			}

			// If several children match, the last t:Content or t:Message wins. -1 means the
			// element carries no content, only metadata.
			for (int indx = 0; indx < attachmentItems.getLength();indx++) {
				if (attachmentItems.item(indx).getNodeName().equals("t:Content")
						|| attachmentItems.item(indx).getNodeName().equals("t:Message")) {
					contentIndx = indx;
				}

			}
			
			
			if (contentType != null && contentType.equals("outlook/rfc822")) {
				attachment = new AttachmentDTO();
				// The serialized XML is turned into bytes with the platform default charset.
				attachment.setByteData(content.getBytes());
				attachment.setContentType(contentType);
				attachment.setId(attachmentId);
				attachment.setName(name);
				
			} else if (contentIndx != -1 && !contentType.equals("message/rfc822") && !contentType.equals("outlook/rfc822")) {
				content = attachmentItems.item(contentIndx).getTextContent();
				attachment = new AttachmentDTO();
				attachment.setByteData(Base64Utils.decodeToBytes(content));
				attachment.setId(attachmentId);
				attachment.setName(name);
				// do not include content type if none is reported
				if (contentType.indexOf("/") < 0) {  
					attachment.setContentType(null);
				} else {
					attachment.setContentType(contentType);
				}
				
			} else if (contentIndx != -1 && contentType.equals("message/rfc822")){
				attachment = new AttachmentDTO();
				// For message/rfc822, the last child element is stored as serialized XML instead
				// of decoded data.
				attachment.setByteData(XmlUtils.toXmlString(attachmentElem.getLastChild()).getBytes());
				attachment.setId(attachmentId);
				attachment.setName(name);
				attachment.setContentType(contentType);
			} else {
				attachmentInfo = new AttachmentInfoDTO();
				attachmentInfo.setId(attachmentId);
				attachmentInfo.setContentType(contentType);
				attachmentInfo.setName(name);
			}

			// AttachmentDTO is assignable here, so a full DTO goes in when content was found, and
			// a metadata-only entry otherwise.
			if (contentIndx != -1) {
				attachments[cntr] = attachment;
			} else {
				attachments[cntr] = attachmentInfo;
			}
		}
		return attachments;
		
	}

	/**
	 * converts a String response into a node and 
	 * parses the id of its m:AlternateId element out of it.
	 * @param xml
	 * @return the Id attribute of the m:AlternateId element
	 */
	public static String getAlternateId(String xml) {
		// The response must contain an m:AlternateId element with an Id attribute, or a
		// NullPointerException follows.
		Node doc = XmlUtils.parseXml(xml);
		Node node = null;

		node = XmlUtils.findNode(doc, "m:AlternateId");
		return node.getAttributes().getNamedItem("Id").getTextContent();
	}

	/**
	 * The first child is the display name and the second the address. A missing child leaves ""
	 * rather than null.
	 */
	public static EmailAddressDTO[] parseEmailAddresses(NodeList emailElems) {
		EmailAddressDTO[] emails;
		emails = new EmailAddressDTO[emailElems.getLength()];

		for (int cntr = 0; cntr < emailElems.getLength(); cntr++) {

			String name = "";
			String address = "";

			Node emailElem = emailElems.item(cntr);
			NodeList emailItems = emailElem.getChildNodes();

			if (emailItems.item(0) != null)
				name = emailItems.item(0).getTextContent();
			if (emailItems.item(1) != null)
				address = emailItems.item(1).getTextContent();

			EmailAddressDTO email = new EmailAddressDTO();
			email.setName(name);
			email.setEmailAddress(address);

			emails[cntr] = email;
		}

		return emails;
	}

	public static String buildTimeZoneXml(String timeZoneXml) {
		StringBuffer xml = new StringBuffer();
		xml.append("<t:MeetingTimeZone>");
		xml.append("<t:BaseOffset>"+ formatTimeZoneOffset() +"</t:BaseOffset>");

		// The default rules are standard time from the first Sunday of November and daylight time
		// from the second Sunday of March, both at 02:00.
		if (timeZoneXml == null) {
			//just add a default time zone
			xml.append("<t:Standard><t:Offset>P0D</t:Offset><t:RelativeYearlyRecurrence><t:DaysOfWeek>Sunday</t:DaysOfWeek><t:DayOfWeekIndex>First</t:DayOfWeekIndex><t:Month>November</t:Month></t:RelativeYearlyRecurrence><t:Time>02:00:00</t:Time></t:Standard>");
			xml.append("<t:Daylight><t:Offset>-PT1H</t:Offset><t:RelativeYearlyRecurrence><t:DaysOfWeek>Sunday</t:DaysOfWeek><t:DayOfWeekIndex>Second</t:DayOfWeekIndex><t:Month>March</t:Month></t:RelativeYearlyRecurrence><t:Time>02:00:00</t:Time></t:Daylight>");
		} else {
			// The caller's XML is appended verbatim without escaping, so it must already be
			// well-formed Standard/Daylight markup.
			xml.append("" + timeZoneXml + "");
		}

		xml.append("</t:MeetingTimeZone>");
		
		return xml.toString();
	}
	
	//todo: this only works if there is no DST in effect.  need to make it work for DST entries as well.
	public static String formatTimeZoneOffset() {
		DateFormat format = DateFormat.getInstance();
		TimeZone tz = format.getTimeZone();
		
		// The raw offset excludes DST, and the sign is inverted. UTC-5 (-18000000 ms) gives
		// "PT5H", UTC+5:30 gives "-PT5H30M" and UTC gives "-PT0H".
		int offset = tz.getRawOffset();
		
		int signedHours = offset / (60 * 60 * 1000); 
		int offHrs = Math.abs(signedHours);
		int offMin = Math.abs(offset / (60 * 1000)) % 60;
		
		StringBuffer offsetStr = new StringBuffer();
		if (signedHours >= 0) offsetStr.append("-");
		offsetStr.append("PT");
		offsetStr.append(offHrs).append("H");
		if (offMin != 0) offsetStr.append(offMin).append("M");
		
		return offsetStr.toString();
	}
	
	
	
	
}
