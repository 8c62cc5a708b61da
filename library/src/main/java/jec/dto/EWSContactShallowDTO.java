/*
 * Carries the basic fields of a contact: identifiers, name parts, company, home page, job title,
 * three email slots each with its own display name, and four phone numbers. Every setter stores
 * its value as given, with no checks, so nulls and empty strings pass through. EWSContactDTO
 * extends this class with the full set of contact fields.
 */
package jec.dto;

import java.io.Serializable;

public class EWSContactShallowDTO implements Serializable{
	/**
	 * id and changeKey are protected, so subclasses can assign them directly without the setters.
	 * In Exchange Web Services an item id is paired with a change key that marks the item's
	 * version.
	 */
	protected String id;
	protected String changeKey;
	private String firstName;
	private String middleName;
	private String surname;
	private String companyName;
	private String businessHomePage;
	private String jobTitle;
	/**
	 * The three email slots are independent. Slot N pairs with emailAddressNDisplayName, and
	 * setting one never updates the other.
	 */
	private String emailAddress1;
	private String emailAddress2;
	private String emailAddress3;

	private String emailAddress1DisplayName;
	private String emailAddress2DisplayName;
	private String emailAddress3DisplayName;

	/**
	 * Phone numbers are free-form strings; no format is checked.
	 */
	private String businessPhone;
	private String businessPhone2;
	private String homePhone;
	private String mobilePhone;

	/*
	 * Once an Email address has been Added to an Exchange contact, this is its default display name, in other words
	 * the string that will appear next to it in Outlook.
	 */
	public String getEmailAddress1DisplayName() {
		// Returns null until the matching setter is called, even when emailAddress1 is set.
		return emailAddress1DisplayName;
	}

	public void setEmailAddress1DisplayName(String emailAddress1DisplayName) {
		this.emailAddress1DisplayName = emailAddress1DisplayName;
	}

	public String getEmailAddress2DisplayName() {
		return emailAddress2DisplayName;
	}

	public void setEmailAddress2DisplayName(String emailAddress2DisplayName) {
		this.emailAddress2DisplayName = emailAddress2DisplayName;
	}

	public String getEmailAddress3DisplayName() {
		return emailAddress3DisplayName;
	}

	public void setEmailAddress3DisplayName(String emailAddress3DisplayName) {
		this.emailAddress3DisplayName = emailAddress3DisplayName;
	}

	public String getId() {
		return id;
	}
	/**
	 * Overwrites the protected id directly. The change key is kept separately and is not cleared.
	 */
	public void setId(String id) {
		this.id = id;
	}
	public String getChangeKey() {
		return changeKey;
	}
	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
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
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getBusinessHomePage() {
		return businessHomePage;
	}
	public void setBusinessHomePage(String businessHomePage) {
		this.businessHomePage = businessHomePage;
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
	public String getBusinessPhone2() {
		return businessPhone2;
	}
	public void setBusinessPhone2(String businessPhone2) {
		this.businessPhone2 = businessPhone2;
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
	
	


}
