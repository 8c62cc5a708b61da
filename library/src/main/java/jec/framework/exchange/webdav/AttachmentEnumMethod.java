/*
 * Turns the reply to an X-MS-ENUMATTS request into attachment records. parseResponse records the
 * HTTP status and reads the whole body, removing newlines and tabs. It then walks the root
 * element's children and builds an AttachmentInfoDTO with a path and a name for each child that
 * holds an a:href. getStatusCode and getAttachments expose what parseResponse stored.
 */
package jec.framework.exchange.webdav;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jec.dto.AttachmentInfoDTO;
import jec.framework.support.XmlUtils;
import jec.httpclient.HttpConnection;
import jec.httpclient.HttpException;
import jec.httpclient.HttpState;
import jec.utils.AppLogger;
import jec.utils.LicenseFileReader;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This issues X-MS-ENUMATTS. After parsing, getAttachments has one entry per a:response of the
 * reply that has an a:href, in order; none gives an empty array.
 */
public class AttachmentEnumMethod extends XMLResponseMethodBase {

	/**
	 * Stays -1 until parseResponse runs.
	 */
	int _responseCode = -1;
	/**
	 * Stays null until parseResponse runs; afterwards getAttachments hands out this same array.
	 */
	AttachmentInfoDTO[] _attachments = null;
	
	
	public AttachmentEnumMethod() {
	}

	public AttachmentEnumMethod(String uri) {
		super(uri);
	}

	@Override
	public String getName() {
		return "X-MS-ENUMATTS";
	}
	
	@Override
	public void parseResponse(InputStream is, HttpState state,
			HttpConnection conn) throws IOException, HttpException {

		// Taken from the status line before the body is read, so it is set even if parsing the
		// body fails later.
		_responseCode = this.getStatusLine().getStatusCode();
		//collect attachment info from response xml
		String responseXML = LicenseFileReader.readStream(is).trim().replaceAll("\n", "").replaceAll("\t", "");
		
		AppLogger.getLogger().debug("responseXML: " + responseXML);
		
		Element responseDoc = XmlUtils.parseXml(responseXML);
		NodeList attachmentElems = responseDoc.getChildNodes();
		ArrayList found = new ArrayList();
		
		for (int i = 0; i<attachmentElems.getLength(); i++) {
			Node attachmentElem = attachmentElems.item(i);
			Node pathElem = XmlUtils.findNode((Element)attachmentElem, "a:href");
			if (pathElem != null) {
				// The path is the value of the href element's first child, its text.
				String path = pathElem.getFirstChild().getNodeValue();
				AppLogger.getLogger().debug(path);
				AttachmentInfoDTO attachmentInfo = new AttachmentInfoDTO();
				attachmentInfo.setPath(path);
				
				//now grab the attachment file name
				Node nameElem = XmlUtils.findNode((Element)attachmentElem, "e:attachmentfilename");
				// Name lookups fall back in order: e:attachmentfilename, then f:cn, then
				// d:x3704001f; the first element found supplies the name.
				if (nameElem == null) nameElem = XmlUtils.findNode((Element)attachmentElem, "f:cn");
				if(nameElem == null) nameElem = XmlUtils.findNode((Element)attachmentElem, "d:x3704001f");
								
				// A name element with no child gives an empty name; with no name element the name
				// is never set, but the attachment is still kept.
				if (nameElem != null) {
					String name = null;
					if (nameElem.getFirstChild() != null){
						name = nameElem.getFirstChild().getNodeValue();
						AppLogger.getLogger().debug("name: " + name);
						attachmentInfo.setName(name);
					} else {
						AppLogger.getLogger().warn("attahcment name is empty");
						attachmentInfo.setName("");
					}
				} else {
					AppLogger.getLogger().warn("attahcment name not found");
				}
				
				found.add(attachmentInfo);
			}
		}
		// Given an array of exactly found.size(), toArray fills and returns it, keeping the order
		// of the children.
		_attachments = (AttachmentInfoDTO[]) found.toArray(new AttachmentInfoDTO[found.size()]);
		
	}

	
	public int getStatusCode(){
		return _responseCode;
	}
	
	public AttachmentInfoDTO[] getAttachments() {
		return _attachments;
	}
	
	
	public static void main(String[] args) throws IOException {
		
		String responseFile = "C:/projects/JEC/jec/internal_docs/WebDav_examples/X-MS-ENUMATTS_2000_res.xml";
		FileInputStream fis = new FileInputStream("C:/projects/JEC/jec/internal_docs/WebDav_examples/X-MS-ENUMATTS_2000_res.xml");

		(new AttachmentEnumMethod()).parseResponse(fis, null, null);
	}




}
