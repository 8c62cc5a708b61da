/*
 * Reads and writes contacts in one Exchange folder over EWS SOAP. Each public operation builds
 * request XML with EwsRequestBuilder, posts it to serverUrl plus ews/Exchange.asmx through an
 * HttpClient from ExchangeRequestHelper, and turns the response into DTOs or item ids. Response
 * XML goes to toContactMap, which flattens one contact element into a string map with prefixed
 * keys, and then to fillDto, which copies the known keys onto a DTO. The folderName set at
 * construction is passed to every request and is sent as a name or as an id, depending on
 * ExchangeRequestHelper.exceedsLimit. In the HTTP methods, a non-200 status, a connection failure
 * or a parse miss ends in an exception, not a null result.
 */
package jec.contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.EWSContactDTO;
import jec.dto.EWSContactShallowDTO;
import jec.dto.EWSSorter;
import jec.dto.ExchangeAddressDTO;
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
 * Server, credential, proxy and mailbox fields come from ExchangeClient, and every request method
 * passes all of them to ExchangeRequestHelper.createHttpClient.
 */
public class EwsContactRepository extends ExchangeClient {
	
	// folder name may be locale independent folder id
	private String folderName;

	/**
	 * Only folderName is kept here; the other seven arguments go to ExchangeClient unchanged.
	 */
	public EwsContactRepository(String serverUrl, String exchangeHost,
			String userName, String password, String domain,
			boolean useSsl, String mailboxName, String folderName) {		
		super(serverUrl, exchangeHost, userName, password, domain, useSsl, mailboxName);
		this.folderName = folderName;
	}

	/**
	 * Flattens one contact element into a string map: email entries under their Key value, phones
	 * as phone:Key, IM addresses as im:Key, and postal parts as PhysicalAddresses:Key:elementName.
	 * The generic put at the end of the loop also stores every child, collections included, under
	 * its node name with its concatenated text, which is how fillDto finds simple fields such as
	 * t:GivenName.
	 */
	private HashMap toContactMap(Node contact) {
		NodeList fields = contact.getChildNodes();
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < fields.getLength(); i++) {
			Node node = fields.item(i);
			
			if (node.getNodeName().equals("t:EmailAddresses")) {
				// email addresses
				NodeList emailAddressList = node.getChildNodes();
				for(int j = 0; j < emailAddressList.getLength(); j ++) {
					Node emailAddressNode = emailAddressList.item(j);
					// Keyed by the entry's Key attribute (EmailAddress1 to EmailAddress3), which
					// fillDto reads.
					map.put(((Element) emailAddressNode).getAttribute("Key"), emailAddressNode
							.getTextContent());
				}
				
			} else if (node.getNodeName().equals("t:ItemId")) {
				// The attribute at index 1 is taken as Id and index 0 as ChangeKey, so this
				// depends on the attribute map listing ChangeKey first; each string has the
				// Id="..." form, which the substrings below trim.
				String id = node.getAttributes().item(1).toString();
				String ck = node.getAttributes().item(0).toString();
				AppLogger.getLogger().debug(id);
				AppLogger.getLogger().debug(ck);
				// Remove Id=" and "
				id = id.substring(4, id.length() - 1);
				// Remove ChangeKey=" and "
				ck = ck.substring(11, ck.length() - 1);
				// For Id="abc" (length 8), substring(4, 7) leaves abc, and for ChangeKey="xy"
				// (length 14), substring(11, 13) leaves xy; fillDto reads these bare values under
				// Id and ChangeKey.
				map.put("Id", id);
				map.put("ChangeKey", ck);
			} else if (node.getNodeName().equals("t:Categories")) {
				// The string from XmlUtils.toCategoriesString needs its own key, because the
				// generic put at the end of the loop stores the raw concatenated text under
				// t:Categories.
				map.put("t:CategoriesStr", XmlUtils.toCategoriesString(node));
			} else if (node.getNodeName().equals("t:PhoneNumbers")) {
				NodeList phoneNumbers = node.getChildNodes();
				for(int j = 0; j < phoneNumbers.getLength(); j ++) {
					Node phoneNumberNode = phoneNumbers.item(j);
					// The first attribute is taken as Key: Key="HomePhone" loses Key= and both
					// quote characters (\Q"\E quotes the quote for the regex), leaving HomePhone,
					// which is stored as phone:HomePhone.
					String phoneTypeStr = phoneNumberNode.getAttributes().item(0).toString();
					// phoneTypeStr is like: Key="HomePhone"	
					String phoneType = phoneTypeStr.replaceAll("Key=", "").replaceAll("\\Q\"\\E", "");
					map.put("phone:" + phoneType, phoneNumberNode.getTextContent());
				}
			
			} else if (node.getNodeName().equals("t:ImAddresses")) {
				NodeList imAddresses = node.getChildNodes();
				for(int j = 0; j < imAddresses.getLength(); j ++) {
					Node imAddressNode = imAddresses.item(j);
					// Uses the same Key stripping as phones, so Key="ImAddress1" becomes
					// im:ImAddress1, which fillDto reads only for full DTOs.
					String imTypeStr = imAddressNode.getAttributes().item(0).toString();
					// imTypeStr is like: Key="ImAddress1"
					String imType = imTypeStr.replaceAll("Key=", "").replaceAll("\\Q\"\\E", "");
					map.put("im:" + imType, imAddressNode.getTextContent());
				}
			} else if (node.getNodeName().equals("t:PhysicalAddresses")) {				
				//t:PhysicalAddresses
			    //<t:PhysicalAddress Key="Business">
	            //    <t:Street>xxx</t:Street>
	            //    <t:City>xxx</t:City>
	            //    <t:State>xxx</t:State>
	            //    <t:CountryOrRegion>xxx</t:CountryOrRegion>
	            //    <t:PostalCode>xxx</t:PostalCode>
	            //</t:PhysicalAddress>
	            //</t:PhysicalAddresses>
				map.put("PhysicalAddresses", "true");
				// The PhysicalAddresses marker put just above lets fillDto skip every address
				// lookup when a contact has no addresses.
				NodeList physicalAddresses = node.getChildNodes();
				for(int j = 0; j < physicalAddresses.getLength(); j ++) {
					Node physicalAddressNode = physicalAddresses.item(j);
					String physicalAddressTypeStr = physicalAddressNode.getAttributes().item(0).toString();
					String physicalAddressType = physicalAddressTypeStr.replaceAll("Key=", "").replaceAll("\\Q\"\\E", "");
					// A per-type marker such as PhysicalAddresses:Business makes fillDto build
					// that address even when none of its parts is present.
					map.put("PhysicalAddresses" + ":" + physicalAddressType, "true");
					NodeList physicalAddressDetails = physicalAddressNode.getChildNodes();
					for(int k = 0; k < physicalAddressDetails.getLength(); k ++) {
						Node addressDetailNode = physicalAddressDetails.item(k);
						// Each detail element is keyed by its full node name, so a Street under
						// Key="Home" becomes PhysicalAddresses:Home:t:Street.
						map.put("PhysicalAddresses" + ":" + physicalAddressType + ":" + addressDetailNode.getNodeName(), addressDetailNode.getTextContent());
					}
				}
					
			}
			
			// every field is also stored under its node name
			map.put(node.getNodeName(), node.getTextContent());
		}

		return map;
	}

	/**
	 * Parses a single-item response: the t:Contact node that XmlUtils.findNode returns becomes a
	 * one-element list holding a full DTO, and when no node is found the result is null, which
	 * getContact reports as an error.
	 */
	private ArrayList parseContact(String rawXML) {
		Element dom = XmlUtils.parseXml(rawXML);
		Node contact = XmlUtils.findNode(dom,
				"t:Contact");
		if (contact != null) {
			ArrayList<EWSContactDTO> list = new ArrayList<EWSContactDTO>();
			list.add(toContactDto(toContactMap(contact)));
			return list;
		} else {
			return null;
		}
	}
	
	/**
	 * Turns each child of the t:Items element into a full EWSContactDTO. An empty t:Items gives an
	 * empty list, while a missing t:Items gives null, which both callers report as a parse
	 * failure.
	 */
	private ArrayList parseContacts(String rawXML) {
		Element dom = XmlUtils.parseXml(rawXML);
		Node items = XmlUtils.findNode(dom,
				"t:Items");
		ArrayList<EWSContactDTO> list = new ArrayList<EWSContactDTO>();
		if (items != null) {
			NodeList contacts = items.getChildNodes();
			AppLogger.getLogger().debug(
					"number of contacts: " + contacts.getLength());
			for (int i = 0; i < contacts.getLength(); i++) {
				Node contact = contacts.item(i);
				list.add(toContactDto(toContactMap(contact)));
			}
			return list;
		} else {
			return null;
		}
	}
	
	/**
	 * Copies map entries onto the DTO, setting only fields whose key is present, so absent fields
	 * keep the DTO's defaults. The first block fills fields that both DTO kinds share; past the
	 * isShallow return, dto is cast to EWSContactDTO, so a full fill needs that type, which
	 * toContactDto supplies.
	 */
	private void fillDto(HashMap contactMap, EWSContactShallowDTO dto, boolean isShallow) {
		
		if (contactMap.get("Id") != null)
			dto.setId(contactMap.get("Id").toString());
		if (contactMap.get("ChangeKey") != null)
			dto.setChangeKey(contactMap.get("ChangeKey").toString());
		// Name, company and job fields are read from the generic node-name entries that
		// toContactMap stores for every child.
		if (contactMap.get("t:GivenName") != null)
			dto.setFirstName(contactMap.get("t:GivenName").toString());
		if (contactMap.get("t:MiddleName") != null)
			dto.setMiddleName(contactMap.get("t:MiddleName").toString());
		
		if (contactMap.get("t:Surname") != null)
			dto.setSurname(contactMap.get("t:Surname").toString());
		
		if (contactMap.get("t:CompanyName") != null)
			dto.setCompanyName(contactMap.get("t:CompanyName").toString());
		if (contactMap.get("t:BusinessHomePage") != null)
			dto.setBusinessHomePage(contactMap.get("t:BusinessHomePage")
							.toString());
		if (contactMap.get("t:JobTitle") != null)
			dto.setJobTitle(contactMap.get("t:JobTitle").toString());
			
		// These keys come from the Key attribute of each email entry, not from node names.
		if (contactMap.get("EmailAddress1") != null)	
			dto.setEmailAddress1(contactMap.get("EmailAddress1").toString());
		if (contactMap.get("EmailAddress2") != null)
			dto.setEmailAddress2(contactMap.get("EmailAddress2").toString());
		if (contactMap.get("EmailAddress3") != null)
			dto.setEmailAddress3(contactMap.get("EmailAddress3").toString());
		if (contactMap.get("phone:BusinessPhone") != null)
			dto.setBusinessPhone(contactMap.get("phone:BusinessPhone").toString());		
		if (contactMap.get("phone:BusinessPhone2") != null)
			dto.setBusinessPhone2(contactMap.get("phone:BusinessPhone2").toString());
		if (contactMap.get("phone:HomePhone") != null)
			dto.setHomePhone(contactMap.get("phone:HomePhone").toString());		
		if (contactMap.get("phone:MobilePhone") != null)
			dto.setMobilePhone(contactMap.get("phone:MobilePhone").toString());
		
		// Returning here keeps the casts below from running on a plain EWSContactShallowDTO.
		if (isShallow) {
			return;
		}	
		
		// do the following only when it's not shallow
		if (contactMap.get("t:Body") != null)
			((EWSContactDTO) dto).setBody(contactMap.get("t:Body").toString());
		
		// Reads the string from XmlUtils.toCategoriesString, not the raw t:Categories text.
		if (contactMap.get("t:CategoriesStr") != null)
			((EWSContactDTO) dto).setCategoriesStr(contactMap.get("t:CategoriesStr").toString());
		
		if (contactMap.get("im:ImAddress1") != null)
			((EWSContactDTO) dto).setImAddress1(contactMap.get("im:ImAddress1").toString());
		if (contactMap.get("im:ImAddress2") != null)
			((EWSContactDTO) dto).setImAddress2(contactMap.get("im:ImAddress2").toString());
		if (contactMap.get("im:ImAddress3") != null)
			((EWSContactDTO) dto).setImAddress3(contactMap.get("im:ImAddress3").toString());
		// Only the Business, Home and Other keys are mapped; address entries with any other Key
		// stay in the map unread.
		if (contactMap.get("PhysicalAddresses") != null) {
			// check business
			if (contactMap.get("PhysicalAddresses" + ":" + "Business") != null) {
				ExchangeAddressDTO addr = new ExchangeAddressDTO();					
				if (contactMap.get("PhysicalAddresses" + ":Business" + ":t:Street") != null)
					addr.setStreet(contactMap.get("PhysicalAddresses" + ":Business" + ":t:Street").toString());
				if (contactMap.get("PhysicalAddresses" + ":Business" + ":t:City") != null)
					addr.setCity(contactMap.get("PhysicalAddresses" + ":Business" + ":t:City").toString());
				if (contactMap.get("PhysicalAddresses" + ":Business" + ":t:State") != null)
					addr.setProvinceOrState(contactMap.get("PhysicalAddresses" + ":Business" + ":t:State").toString());
				if (contactMap.get("PhysicalAddresses" + ":Business" + ":t:CountryOrRegion") != null)
					addr.setCountryOrRegion(contactMap.get("PhysicalAddresses" + ":Business" + ":t:CountryOrRegion").toString());
				if (contactMap.get("PhysicalAddresses" + ":Business" + ":t:PostalCode") != null)
					addr.setPostcode(contactMap.get("PhysicalAddresses" + ":Business" + ":t:PostalCode").toString());
				((EWSContactDTO) dto).setBusinessAddress(addr);
			}
			
			// check home
			if (contactMap.get("PhysicalAddresses" + ":" + "Home") != null) {
				ExchangeAddressDTO addr = new ExchangeAddressDTO();	
				if (contactMap.get("PhysicalAddresses" + ":Home" + ":t:Street") != null)
					addr.setStreet(contactMap.get("PhysicalAddresses" + ":Home" + ":t:Street").toString());
				if (contactMap.get("PhysicalAddresses" + ":Home" + ":t:City") != null)
					addr.setCity(contactMap.get("PhysicalAddresses" + ":Home" + ":t:City").toString());
				if (contactMap.get("PhysicalAddresses" + ":Home" + ":t:State") != null)
					addr.setProvinceOrState(contactMap.get("PhysicalAddresses" + ":Home" + ":t:State").toString());
				if (contactMap.get("PhysicalAddresses" + ":Home" + ":t:CountryOrRegion") != null)
					addr.setCountryOrRegion(contactMap.get("PhysicalAddresses" + ":Home" + ":t:CountryOrRegion").toString());
				if (contactMap.get("PhysicalAddresses" + ":Home" + ":t:PostalCode") != null)
					addr.setPostcode(contactMap.get("PhysicalAddresses" + ":Home" + ":t:PostalCode").toString());
				((EWSContactDTO) dto).setHomeAddress(addr);
			}
			
			
			// check other
			if (contactMap.get("PhysicalAddresses" + ":" + "Other") != null) {
				ExchangeAddressDTO addr = new ExchangeAddressDTO();	
				if (contactMap.get("PhysicalAddresses" + ":Other" + ":t:Street") != null)
					addr.setStreet(contactMap.get("PhysicalAddresses" + ":Other" + ":t:Street").toString());
				if (contactMap.get("PhysicalAddresses" + ":Other" + ":t:City") != null)
					addr.setCity(contactMap.get("PhysicalAddresses" + ":Other" + ":t:City").toString());
				if (contactMap.get("PhysicalAddresses" + ":Other" + ":t:State") != null)
					addr.setProvinceOrState(contactMap.get("PhysicalAddresses" + ":Other" + ":t:State").toString());
				if (contactMap.get("PhysicalAddresses" + ":Other" + ":t:CountryOrRegion") != null)
					addr.setCountryOrRegion(contactMap.get("PhysicalAddresses" + ":Other" + ":t:CountryOrRegion").toString());
				if (contactMap.get("PhysicalAddresses" + ":Other" + ":t:PostalCode") != null)
					addr.setPostcode(contactMap.get("PhysicalAddresses" + ":Other" + ":t:PostalCode").toString());					
				((EWSContactDTO) dto).setOtherAddress(addr);
			}
		}			
		
		if (contactMap.get("t:FileAs") != null)
			((EWSContactDTO) dto).setFileAs(contactMap.get("t:FileAs").toString());
		
		// The text is compared exactly. Business, Home and Other map to their constants, and any
		// other value, including an empty one, maps to POSTAL_ADDRESS_INDEX_NONE; a missing
		// element leaves the field unset.
		if (contactMap.get("t:PostalAddressIndex") != null) {
			if (contactMap.get("t:PostalAddressIndex").equals("Business"))
				((EWSContactDTO) dto).setPostalAddressIndex(EWSContactDTO.POSTAL_ADDRESS_INDEX_BUSINESS);
			else if (contactMap.get("t:PostalAddressIndex").equals("Home"))
				((EWSContactDTO) dto).setPostalAddressIndex(EWSContactDTO.POSTAL_ADDRESS_INDEX_HOME);
			else if (contactMap.get("t:PostalAddressIndex").equals("Other"))
				((EWSContactDTO) dto).setPostalAddressIndex(EWSContactDTO.POSTAL_ADDRESS_INDEX_OTHER);
			else 
				((EWSContactDTO) dto).setPostalAddressIndex(EWSContactDTO.POSTAL_ADDRESS_INDEX_NONE);
		}
		// HomePhone2 and the two fax numbers are read only for full DTOs, unlike the four phone
		// fields in the shared block.
		if (contactMap.get("phone:HomePhone2") != null)
			((EWSContactDTO) dto).setHomePhone2(contactMap.get("phone:HomePhone2").toString());		
		
		if (contactMap.get("phone:HomeFax") != null)
			((EWSContactDTO) dto).setHomeFax(contactMap.get("phone:HomeFax").toString());
		if (contactMap.get("phone:BusinessFax") != null)
			((EWSContactDTO) dto).setBusinessFax(contactMap.get("phone:BusinessFax").toString());
	}
	
	/**
	 * Both parse methods call this, and it always builds an EWSContactDTO, so the casts in fillDto
	 * hold.
	 */
	EWSContactDTO toContactDto(HashMap contactMap) {
		EWSContactDTO dto = new EWSContactDTO();
		fillDto(contactMap, dto, false);
		return dto;		
	}
	
	/**
	 * Fills only the fields that fillDto sets before its isShallow return.
	 */
	EWSContactShallowDTO toShallowContactDto(HashMap contactMap) {
		EWSContactShallowDTO dto = new EWSContactShallowDTO();
		fillDto(contactMap, dto, true);
		return dto;
	}
	
	/**
	 * Runs a FindItem search in folderName with the given search expression and sorter, and
	 * returns full contact DTOs parsed from the t:Items of the response.
	 */
	public ArrayList findContacts(EWSSearchExpression searchExpression, EWSSorter sorter) throws ExchangeGeneralException {
		HttpClient httpClient = null;
		PostMethod post = null;
		try {
			String url_string = this.serverUrl + "ews/Exchange.asmx";
			httpClient = ExchangeRequestHelper.createHttpClient(url_string, 
					this.exchangeHost, this.domain,
					this.mailboxName, this.folderName, this.userName, this.password, this.useSsl,
					this.useProxy, this.useNtlm, this.proxyHost, this.mailboxDomain);
			post = new PostMethod(url_string);
			post.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			
			String request = null;
			// When exceedsLimit returns true for folderName, the builder gets true and treats the
			// value as a folder id, as the debug line states; otherwise it gets false.
			if(!ExchangeRequestHelper.exceedsLimit(this.folderName)) {
			    request = EwsRequestBuilder.getInstance()
						.buildFindItemRequest(this.folderName, false, searchExpression, sorter);				
			} else {
				AppLogger.getLogger().debug("The folder name: " + this.folderName + " is Id");
				request = EwsRequestBuilder.getInstance()
						.buildFindItemRequest(this.folderName, true, searchExpression, sorter);
			}

			post.setRequestBody(request);
			httpClient.executeMethod(post);
			int status = post.getStatusCode();
			// This exception is thrown inside the try, so the catch-all below logs it and rethrows
			// a new ExchangeGeneralException with the same status message, for example status:
			// 500.
			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				String response = post.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}

			// status is ok
			String response = post.getResponseBodyAsString();
			AppLogger.getLogger().debug(response);

			// A response without t:Items yields null here, and the catch-all rewraps the resulting
			// InternalException into an ExchangeGeneralException.
			ArrayList contacts = parseContacts(response);
			if (contacts == null) {
				throw new InternalException("parseContactsFromXMLString failed");
			} else {
				return contacts;
			}
		} catch (IOException e) {
			// IOException has to be caught before Exception; this handler reports only
			// exchangeHost, not the underlying message.
			throw new ExchangeConnectionException("can't connect to: "
					+ this.exchangeHost);
		} catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		} 
	}
	
	/**
	 * Makes two round trips: getRawFolderList fetches a folder listing, parseFolderId takes the id
	 * of the first t:ContactsFolder in it, and a FindItem request by that id lists its contacts.
	 * The listing call runs outside the try, so its exceptions are not rewrapped here.
	 */
	public ArrayList listPublicContacts() throws ExchangeGeneralException {
		String folderRawXml = this.getRawFolderList();
		String id = parseFolderId(folderRawXml);
		// A listing without a contacts folder stops here, before any HTTP client is created.
		if(id == null) {
			throw new ExchangeGeneralException("public contacts folder not found");
		}
		
		HttpClient httpClient = null;
		PostMethod post = null;

		try {
			String url_string = this.serverUrl + "ews/Exchange.asmx";
			httpClient = ExchangeRequestHelper.createHttpClient(url_string, 
					this.exchangeHost, this.domain, this.mailboxName, this.folderName, this.userName, this.password, this.useSsl,
					this.useProxy, this.useNtlm, this.proxyHost, this.mailboxDomain);
			post = new PostMethod(url_string);
			post.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			// Only the parsed folder id goes into the request body; folderName reaches
			// createHttpClient but not the body.
			String request = EwsRequestBuilder.getInstance()
					.buildFindItemsByFolderIdRequest(id);
			post.setRequestBody(request);
			httpClient.executeMethod(post);
			int status = post.getStatusCode();
			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				String response = post.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}

			// status is ok
			String response = post.getResponseBodyAsString();
			AppLogger.getLogger().debug(response);

			ArrayList contacts = parseContacts(response);
			if (contacts == null) {
				throw new InternalException("parseContactsFromXMLString failed");
			} else {
				return contacts;
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "
					+ this.exchangeHost);
		} catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		} 
	}
	
	/**
	 * Returns the Id of the first child of the t:ContactsFolder node, or null when no such node is
	 * found. It reads attributes by index and trims them with the same substrings as the t:ItemId
	 * branch of toContactMap; the ChangeKey is trimmed only for logging.
	 */
	private String parseFolderId(String rawXML) {
		Element dom = XmlUtils.parseXml(rawXML);
		Node contactsFolder = XmlUtils.findNode(dom, "t:ContactsFolder");
		if(contactsFolder != null) {	
			Node folderIdNode = contactsFolder.getFirstChild();
			String id = folderIdNode.getAttributes().item(1).toString();
			String ck = folderIdNode.getAttributes().item(0).toString();
			AppLogger.getLogger().debug(id);
			AppLogger.getLogger().debug(ck);
			// Remove Id=" and "
			id = id.substring(4, id.length() - 1);			
			// Remove ChangeKey=" and "
			ck = ck.substring(11, ck.length() - 1);		
			AppLogger.getLogger().debug("id: " + id);
			AppLogger.getLogger().debug("changeKey: " + ck);
			return id;
			
		} else {
			return null;
		}
		
	}
	
	/**
	 * Posts a create request for dto into folderName, which is sent as a name or an id by the same
	 * exceedsLimit test as findContacts, and returns the ids that parseItemId extracts from the
	 * response.
	 */
	public String[] createContact(EWSContactDTO dto) throws ExchangeGeneralException {
		HttpClient httpClient = null;
		PostMethod post = null;
		try {
			String url_string = this.serverUrl + "ews/Exchange.asmx";
			httpClient = ExchangeRequestHelper.createHttpClient(url_string, 
					this.exchangeHost, this.domain,
					this.mailboxName, this.folderName, this.userName, this.password,this.useSsl,
					this.useProxy, this.useNtlm, this.proxyHost, this.mailboxDomain);
			post = new PostMethod(url_string);
			post.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			
			String request = null;
			if(!ExchangeRequestHelper.exceedsLimit(this.folderName)) {
			    request = EwsRequestBuilder.getInstance()
						.buildCreateContactRequest(dto, this.folderName, false);
			} else {
				AppLogger.getLogger().debug("The folder name: " + this.folderName + " is Id");
				request = EwsRequestBuilder.getInstance()
						.buildCreateContactRequest(dto, this.folderName, true);
			}

			post.setRequestBody(request);
			httpClient.executeMethod(post);
			int status = post.getStatusCode();
			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				String response = post.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}

			// status is ok
			String response = post.getResponseBodyAsString();
			AppLogger.getLogger().debug(response);

			String[] ids = parseItemId(response);
			// A null result from parseItemId is reported as a failed creation.
			if (ids == null) {
				throw new InternalException("contact creation failed");
			} else {
				return ids;
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "
					+ this.exchangeHost);
		} catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		} 
	}
	
	/**
	 * Fetches one item by contactId alone, with folderName not used in the request body, and
	 * requires the response to yield a contact; otherwise the InternalException is rewrapped as an
	 * ExchangeGeneralException.
	 */
	public EWSContactDTO getContact(String contactId) throws ExchangeGeneralException {
		HttpClient httpClient = null;
		PostMethod post = null;

		try {
			String url_string = this.serverUrl + "ews/Exchange.asmx";
			httpClient = ExchangeRequestHelper.createHttpClient(url_string, 
					this.exchangeHost, this.domain, this.mailboxName, this.folderName, this.userName, this.password, this.useSsl,
					this.useProxy, this.useNtlm, this.proxyHost, this.mailboxDomain);
			post = new PostMethod(url_string);
			post.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			String request = EwsRequestBuilder.getInstance()
					.buildGetItemByIdRequest(contactId);
			post.setRequestBody(request);
			httpClient.executeMethod(post);
			int status = post.getStatusCode();
			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				String response = post.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}

			// status is ok
			String response = post.getResponseBodyAsString();
			AppLogger.getLogger().debug(response);

			ArrayList contacts = parseContact(response);
			if (contacts == null || contacts.size() != 1) {
				throw new InternalException("parseContactsFromXMLString failed, size is not 1");
			} 
			
			// The cast holds because parseContact builds its list through toContactDto.
			return (EWSContactDTO)contacts.get(0);
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "
					+ this.exchangeHost);
		} catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		} 
	}
	
	/**
	 * Sends the update request that EwsRequestBuilder builds from dto alone, without folderName,
	 * and returns the ids parseItemId reads from the response; a null result is reported as a
	 * failed update and rewrapped by the catch-all.
	 */
	public String[] updateContact(EWSContactDTO dto) throws ExchangeGeneralException {
		HttpClient httpClient = null;
		PostMethod post = null;

		try {
			String url_string = this.serverUrl + "ews/Exchange.asmx";
			httpClient = ExchangeRequestHelper.createHttpClient(url_string, 
					this.exchangeHost, this.domain, this.mailboxName, this.folderName, this.userName, this.password, this.useSsl,
					this.useProxy, this.useNtlm, this.proxyHost, this.mailboxDomain);
			post = new PostMethod(url_string);
			post.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

			String request = EwsRequestBuilder.getInstance()
					.buildUpdateContactRequest(dto);
			post.setRequestBody(request);
			httpClient.executeMethod(post);
			int status = post.getStatusCode();
			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				String response = post.getResponseBodyAsString();
				AppLogger.getLogger().error(response);
				throw new ExchangeGeneralException("status: " + status);
			}

			// status is ok
			String response = post.getResponseBodyAsString();
			AppLogger.getLogger().debug(response);

			String[] ids = parseItemId(response);
			if (ids == null) {
				throw new InternalException("contact update failed");
			} else {
				return ids;
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "
					+ this.exchangeHost);
		} catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(), ex);
			throw new ExchangeGeneralException(ex.getMessage());
		} 
	}
}
