/*
 * Extends the shallow contact with three addresses, extra phone, fax and IM fields, a body and a
 * categories string. Two int settings are limited to fixed constants: which address is the postal
 * one, and the body format. Their setters log a warning on any other value. The postal index then
 * keeps its previous value, while the body type falls back to text. Every other setter stores its
 * value unchecked.
 */
package jec.dto;

import java.io.Serializable;

import jec.utils.AppLogger;

public class EWSContactDTO extends EWSContactShallowDTO implements Serializable{
	/**
	 * Body format codes accepted by setBodyType. A new contact starts with BODY_TYPE_TEXT.
	 */
	public static final int BODY_TYPE_TEXT = 0;
	public static final int BODY_TYPE_HTML = 1;
	
	/**
	 * The only values setPostalAddressIndex accepts, 0 to 3. HOME, BUSINESS and OTHER pick one of
	 * the three address fields.
	 */
	public static final int POSTAL_ADDRESS_INDEX_NONE = 0;
	public static final int POSTAL_ADDRESS_INDEX_HOME = 1;
	public static final int POSTAL_ADDRESS_INDEX_BUSINESS = 2;
	public static final int POSTAL_ADDRESS_INDEX_OTHER = 3;
	
	private String fileAs;
	private ExchangeAddressDTO businessAddress;
	private ExchangeAddressDTO homeAddress;
	private ExchangeAddressDTO otherAddress;
	private String homePhone2;
	private String homeFax;
	private String businessFax;
	private String imAddress1;
	private String imAddress2;
	private String imAddress3;
	/**
	 * Starts at 0, which equals POSTAL_ADDRESS_INDEX_NONE, until a valid value is set.
	 */
	private int postalAddressIndex;
	private String body;
	private int bodyType = BODY_TYPE_TEXT;
	/**
	 * Categories are held as one string and are not split or parsed here.
	 */
	private String categoriesStr;

	public String getCategoriesStr() {
		return categoriesStr;
	}

	public void setCategoriesStr(String categories) {
		this.categoriesStr = categories;
	}

	public String getFileAs() {
		return fileAs;
	}

	public void setFileAs(String fileAs) {
		this.fileAs = fileAs;
	}

	public ExchangeAddressDTO getBusinessAddress() {
		return businessAddress;
	}

	public void setBusinessAddress(ExchangeAddressDTO businessAddress) {
		this.businessAddress = businessAddress;
	}

	public ExchangeAddressDTO getHomeAddress() {
		return homeAddress;
	}

	public void setHomeAddress(ExchangeAddressDTO homeAddress) {
		this.homeAddress = homeAddress;
	}

	public ExchangeAddressDTO getOtherAddress() {
		return otherAddress;
	}

	public void setOtherAddress(ExchangeAddressDTO otherAddress) {
		this.otherAddress = otherAddress;
	}

	public String getHomePhone2() {
		return homePhone2;
	}

	public void setHomePhone2(String homePhone2) {
		this.homePhone2 = homePhone2;
	}

	public String getHomeFax() {
		return homeFax;
	}

	public void setHomeFax(String homeFax) {
		this.homeFax = homeFax;
	}

	public String getBusinessFax() {
		return businessFax;
	}

	public void setBusinessFax(String businessFax) {
		this.businessFax = businessFax;
	}

	public String getImAddress1() {
		return imAddress1;
	}

	public void setImAddress1(String imAddress1) {
		this.imAddress1 = imAddress1;
	}

	public String getImAddress2() {
		return imAddress2;
	}

	public void setImAddress2(String imAddress2) {
		this.imAddress2 = imAddress2;
	}

	public String getImAddress3() {
		return imAddress3;
	}

	public void setImAddress3(String imAddress3) {
		this.imAddress3 = imAddress3;
	}
	
	// which of the addresses is the postal address, one of the POSTAL_ADDRESS_INDEX_ values
	public int getPostalAddressIndex() {
		return postalAddressIndex;
	}
	
	public void setPostalAddressIndex(int postalAddressIndex) {
		// Checks against each constant in turn. For example, setPostalAddressIndex(5) logs the
		// warning and leaves the field unchanged, so it stays 0 if it was never set.
		if(postalAddressIndex==POSTAL_ADDRESS_INDEX_NONE || postalAddressIndex==POSTAL_ADDRESS_INDEX_HOME
				|| postalAddressIndex==POSTAL_ADDRESS_INDEX_BUSINESS || postalAddressIndex==POSTAL_ADDRESS_INDEX_OTHER) {
			this.postalAddressIndex = postalAddressIndex;
		} else{
			AppLogger
			.getLogger()
			.warn("mailingAddressIndex should be 0, 1, 2 or 3. mailingAddressIndex is not set.");
		}
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getBodyType() {
		return bodyType;
	}

	/**
	 * @param bodyType
	 *            must be BODY_TYPE_TEXT or BODY_TYPE_HTML
	 */
	public void setBodyType(int bodyType) {
		// Any other value is rejected.
		if (bodyType == BODY_TYPE_TEXT || bodyType == BODY_TYPE_HTML) {
			this.bodyType = bodyType;
		} else {
			AppLogger
					.getLogger()
					.warn(
							new StringBuffer()
									.append("bodyType: ")
									.append(bodyType)
									.append(
											" is invalid, should be 0 or 1 (0 = Text; 1= Html)")
									.toString());
			// Unlike the postal index, an invalid value resets the field. setBodyType(2) logs the
			// warning and leaves bodyType 0, even if it was html before.
			this.bodyType = BODY_TYPE_TEXT;
		}
	}
}
