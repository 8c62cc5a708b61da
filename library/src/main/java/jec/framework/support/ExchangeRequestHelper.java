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
	 * @param attachmentElemsTmp
	 * @return array of attachmentDTOs
	 */
	public static AttachmentInfoDTO[] parseAttachments(NodeList attachmentElemsTmp) {
		// There is one result slot per element, in the same order. Child order is fixed: item(0)
		// carries the Id attribute, item(1) the name and item(2) the content type.
		AttachmentInfoDTO[] attachmentsTmp;
		attachmentsTmp = new AttachmentInfoDTO[attachmentElemsTmp.getLength()];

		for (int cntr = 0; cntr < attachmentElemsTmp.getLength(); cntr++) {
			AttachmentDTO attachmentTmp = null;
			AttachmentInfoDTO attachmentInfoTmp = null;
			String contentTmp = null;
			String nameTmp = null;
			int contentIndx = -1;

			Node attachmentElemTmp = attachmentElemsTmp.item(cntr);
			NodeList attachmentItemsTmp = attachmentElemTmp.getChildNodes();

			// todo: setting this array does not take into account there may be
			// errors
			// returned other than attachment data.
			// if error is returned the array information will be compromised
			String attachmentIdTmp = attachmentItemsTmp.item(0)
					.getAttributes().getNamedItem("Id").getTextContent();
			if (attachmentItemsTmp.item(1) != null) nameTmp = attachmentItemsTmp.item(1).getTextContent();
			
			
			//get the content
			//we are looking for the following elements
			// <t:Content>
			// <t:Message>
			String contentTypeTmp = null;
			if (attachmentItemsTmp.item(2) != null){
				contentTypeTmp = attachmentItemsTmp.item(2).getTextContent();
				// Message classes starting with IPM.Note are relabelled "outlook/rfc822", and the
				// whole item(2) node is serialized as the content.
				if (contentTypeTmp.startsWith("IPM.Note")) {
					contentTypeTmp = "outlook/rfc822";
					contentTmp = XmlUtils.toXmlString(attachmentItemsTmp.item(2));
				}
			}

			// If several children match, the last t:Content or t:Message wins. -1 means the
			// element carries no content, only metadata.
			for (int indx = 0; indx < attachmentItemsTmp.getLength();indx++) {
				if (attachmentItemsTmp.item(indx).getNodeName().equals("t:Content")
						|| attachmentItemsTmp.item(indx).getNodeName().equals("t:Message")) {
					contentIndx = indx;
				}

			}
			
			
			if (contentTypeTmp != null && contentTypeTmp.equals("outlook/rfc822")) {
				attachmentTmp = new AttachmentDTO();
				// The serialized XML is turned into bytes with the platform default charset.
				attachmentTmp.setByteData(contentTmp.getBytes());
				attachmentTmp.setContentType(contentTypeTmp);
				attachmentTmp.setId(attachmentIdTmp);
				attachmentTmp.setName(nameTmp);
				
			} else if (contentIndx != -1 && !contentTypeTmp.equals("message/rfc822") && !contentTypeTmp.equals("outlook/rfc822")) {
				contentTmp = attachmentItemsTmp.item(contentIndx).getTextContent();
				attachmentTmp = new AttachmentDTO();
				attachmentTmp.setByteData(Base64Utils.decodeToBytes(contentTmp));
				attachmentTmp.setId(attachmentIdTmp);
				attachmentTmp.setName(nameTmp);
				// do not include content type if none is reported
				if (contentTypeTmp.indexOf("/") < 0) {  
					attachmentTmp.setContentType(null);
				} else {
					attachmentTmp.setContentType(contentTypeTmp);
				}
				
			} else if (contentIndx != -1 && contentTypeTmp.equals("message/rfc822")){
				attachmentTmp = new AttachmentDTO();
				// For message/rfc822, the last child element is stored as serialized XML instead
				// of decoded data.
				attachmentTmp.setByteData(XmlUtils.toXmlString(attachmentElemTmp.getLastChild()).getBytes());
				attachmentTmp.setId(attachmentIdTmp);
				attachmentTmp.setName(nameTmp);
				attachmentTmp.setContentType(contentTypeTmp);
			} else {
				attachmentInfoTmp = new AttachmentInfoDTO();
				attachmentInfoTmp.setId(attachmentIdTmp);
				attachmentInfoTmp.setContentType(contentTypeTmp);
				attachmentInfoTmp.setName(nameTmp);
			}

			// AttachmentDTO is assignable here, so a full DTO goes in when content was found, and
			// a metadata-only entry otherwise.
			if (contentIndx != -1) {
				attachmentsTmp[cntr] = attachmentTmp;
			} else {
				attachmentsTmp[cntr] = attachmentInfoTmp;
			}
		}
		return attachmentsTmp;
		
	}

	/**
	 * converts a String response into a node and 
	 * parses the id of its m:AlternateId element out of it.
	 * @param xmlTmp
	 * @return the Id attribute of the m:AlternateId element
	 */
	public static String getAlternateId(String xmlTmp) {
		// The response must contain an m:AlternateId element with an Id attribute, or a
		// NullPointerException follows.
		Node docTmp = XmlUtils.parseXml(xmlTmp);
		Node nodeTmp = null;

		nodeTmp = XmlUtils.findNode(docTmp, "m:AlternateId");
		return nodeTmp.getAttributes().getNamedItem("Id").getTextContent();
	}

	/**
	 * The first child is the display name and the second the address. A missing child leaves ""
	 * rather than null.
	 */
	public static EmailAddressDTO[] parseEmailAddresses(NodeList emailElemsTmp) {
		EmailAddressDTO[] emailsTmp;
		emailsTmp = new EmailAddressDTO[emailElemsTmp.getLength()];

		for (int cntr = 0; cntr < emailElemsTmp.getLength(); cntr++) {

			String nameTmp = "";
			String addressTmp = "";

			Node emailElemTmp = emailElemsTmp.item(cntr);
			NodeList emailItemsTmp = emailElemTmp.getChildNodes();

			if (emailItemsTmp.item(0) != null)
				nameTmp = emailItemsTmp.item(0).getTextContent();
			if (emailItemsTmp.item(1) != null)
				addressTmp = emailItemsTmp.item(1).getTextContent();

			EmailAddressDTO emailsDTOTmp = new EmailAddressDTO();
			emailsDTOTmp.setName(nameTmp);
			emailsDTOTmp.setEmailAddress(addressTmp);

			emailsTmp[cntr] = emailsDTOTmp;
		}

		return emailsTmp;
	}

	public static String buildTimeZoneXml(String timeZoneXmlTmp) {
		StringBuffer xmlTmp = new StringBuffer();
		xmlTmp.append("<t:MeetingTimeZone>");
		xmlTmp.append("<t:BaseOffset>"+ formatTimeZoneOffset() +"</t:BaseOffset>");

		// The default rules are standard time from the first Sunday of November and daylight time
		// from the second Sunday of March, both at 02:00.
		if (timeZoneXmlTmp == null) {
			//just add a default time zone
			xmlTmp.append("<t:Standard><t:Offset>P0D</t:Offset><t:RelativeYearlyRecurrence><t:DaysOfWeek>Sunday</t:DaysOfWeek><t:DayOfWeekIndex>First</t:DayOfWeekIndex><t:Month>November</t:Month></t:RelativeYearlyRecurrence><t:Time>02:00:00</t:Time></t:Standard>");
			xmlTmp.append("<t:Daylight><t:Offset>-PT1H</t:Offset><t:RelativeYearlyRecurrence><t:DaysOfWeek>Sunday</t:DaysOfWeek><t:DayOfWeekIndex>Second</t:DayOfWeekIndex><t:Month>March</t:Month></t:RelativeYearlyRecurrence><t:Time>02:00:00</t:Time></t:Daylight>");
		} else {
			// The caller's XML is appended verbatim without escaping, so it must already be
			// well-formed Standard/Daylight markup.
			xmlTmp.append("" + timeZoneXmlTmp + "");
		}

		xmlTmp.append("</t:MeetingTimeZone>");
		
		return xmlTmp.toString();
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
