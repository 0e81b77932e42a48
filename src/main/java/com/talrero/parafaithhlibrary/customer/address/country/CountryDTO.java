package com.talrero.parafaithhlibrary.customer.address.country;

import org.ksoap2.serialization.SoapObject;

/**
 * A country, shown by its name; the blank one (id -1, no name) stands for no choice.
 */
public class CountryDTO {
	private int countryId = -1;
	private String countryName = "";

	public CountryDTO() {
	}

	/**
	 * Reads one CountryDTO element of the server's reply: CountryId and CountryName.
	 */
	public CountryDTO(SoapObject country) {
		countryId = Integer.parseInt(country.getPrimitivePropertyAsString("CountryId"));
		countryName = country.getPrimitivePropertyAsString("CountryName");
	}

	public int getCountryId() {
		return countryId;
	}

	@Override
	public String toString() {
		return countryName;
	}
}
