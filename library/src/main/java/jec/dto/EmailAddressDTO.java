/*
 * One address of a header as ExchangeEmailDTO.parseExchangeEmailField yields it: the bare address
 * and its display name, kept apart.
 */
package jec.dto;

import java.io.Serializable;

public class EmailAddressDTO implements Serializable {
	private String name;
	private String emailAddress;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
