/*
 * Carries one contact between callers and ContactConnector, which builds it from a WebDAV reply
 * and reads it back in storeContact. Each string field maps to one urn:schemas:contacts: property,
 * each address to a group of five, and the notes to the httpmail text description. The URL id
 * inherited from ExchangeDTO names the item within its folder.
 */
package jec.dto;

import java.util.HashMap;

/**
 * A WebDAV contact.
 */
public class ExchangeContactDTO extends ExchangeDTO {
	/**
	 * Read from DAV:uid; storeContact never writes it, and it is not the URL id that names the
	 * item.
	 */
	private String uid;
	private String firstName;
	private String middleName;
	private String surname;
	private String fileAs;
	private String companyName;
	private String jobTitle;
	/**
	 * findContactByEmail checks a given address against all three and returns the first contact it
	 * finds.
	 */
	private String emailAddress1;
	private String emailAddress2;
	private String emailAddress3;
	private String businessPhone;
	private String homePhone;
	private String mobilePhone;
	/**
	 * ContactConnector sets both addresses on every read, even when all five parts are null, but
	 * storeContact writes an address only when it is non-null.
	 */
	private ExchangeAddressDTO businessAddress;
	private ExchangeAddressDTO homeAddress;
	/**
	 * Written only when non-null, so a null leaves any notes already stored unchanged.
	 */
	private String notes;
	/**
	 * The values of the extra properties read with the contact, keyed by their names as given.
	 */
	private HashMap extraProperties;

	/**
	 * As for a task, the URL id is the creation time in milliseconds.
	 */
	public ExchangeContactDTO() {
		// Objects made within the same millisecond get equal ids; when ContactConnector reads a
		// contact, it replaces this id with the one it derives from the item.
		this.setUniqueIdForUrl("" + System.currentTimeMillis());
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getFileAs() {
		return fileAs;
	}

	public void setFileAs(String fileAs) {
		this.fileAs = fileAs;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getEmailAddress1() {
		return emailAddress1;
	}

	public void setEmailAddress1(String emailAddress1) {
		this.emailAddress1 = emailAddress1;
	}

	public String getEmailAddress2() {
		return emailAddress2;
	}

	public void setEmailAddress2(String emailAddress2) {
		this.emailAddress2 = emailAddress2;
	}

	public String getEmailAddress3() {
		return emailAddress3;
	}

	public void setEmailAddress3(String emailAddress3) {
		this.emailAddress3 = emailAddress3;
	}

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Null unless extra property names were set on the ContactConnector that read the contact; a
	 * name missing from the reply maps to null.
	 */
	public HashMap getExtraProperties() {
		return extraProperties;
	}

	public void setExtraProperties(HashMap extraProperties) {
		this.extraProperties = extraProperties;
	}
}
