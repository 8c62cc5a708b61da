/*
 * The five parts of a postal address, which ContactConnector reads and writes as one group for the
 * business address and one for the home address.
 */
package jec.dto;

import java.io.Serializable;

/**
 * A postal address of a contact.
 */
public class ExchangeAddressDTO implements Serializable {
	private String street;
	private String city;
	private String provinceOrState;
	private String countryOrRegion;
	/**
	 * Declared last, but ContactConnector maps it fourth, before the country, following the order
	 * of its address name arrays.
	 */
	private String postcode;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvinceOrState() {
		return provinceOrState;
	}

	public void setProvinceOrState(String provinceOrState) {
		this.provinceOrState = provinceOrState;
	}

	public String getCountryOrRegion() {
		return countryOrRegion;
	}

	public void setCountryOrRegion(String countryOrRegion) {
		this.countryOrRegion = countryOrRegion;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
}
