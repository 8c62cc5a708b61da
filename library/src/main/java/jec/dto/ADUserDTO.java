/*
 * Holds one directory user's attributes as plain strings. Each value is stored as given through
 * its setter, with no checks, and stays null until set.
 */
package jec.dto;

public class ADUserDTO {
	
	private String commonName = null;
	private String accountName = null;
	private String displayName = null;
	private String emailAddress = null;
	private String forename = null;
	private String surname = null;
	private String distinguishedName = null;  //CN=Surname\, Forename,CN=Users,DC=YourCompanyDomain,DC=YourCo,DC=yourtopleveldomain
	private String memberOf[] = null; // array of distinguished names too.
	

	public void setMemberOf(String[] memberOf) {
		this.memberOf = memberOf;
	}
	
	
	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}
	
	public String getDistinguishedName() {
		return distinguishedName;
	}
	
	
	/**
	 * gets the mailbox name for this user, which is the account name.
	 */
	public String getMailBoxName() {
		// Reads the same accountName field as getAccountName, so setAccountName is the only way to
		// change the mailbox name.
		return accountName;
	}
	
	/**
	 * The CN accessors read and write the commonName field. The value is taken as given.
	 */
	public String getCN() {
		return commonName;
	}
	public void setCN(String cn) {
		this.commonName = cn;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getForename() {
		return forename;
	}
	public void setForename(String forename) {
		this.forename= forename;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
}
