package com.talrero.parafaithhlibrary.customer.address.country;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * The countries the server knows, from the GetCountries web service.
 */
public class CountryList extends ArrayList<CountryDTO> {
	private static final long serialVersionUID = 1L;

	public CountryList(Server server) throws Exception {
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCountries", "http://vendor.example/GetCountries", null);
		// Property 0 is GetCountriesResult, one CountryDTO element per country.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(new CountryDTO((SoapObject) result.getProperty(i)));
	}

	/**
	 * The countries, for a list view.
	 */
	public ArrayList<CountryDTO> getList() {
		return this;
	}

	/**
	 * The country with this id, null when there is none.
	 */
	public CountryDTO getCountryById(int countryId) {
		for (CountryDTO country : this) {
			if (country.getCountryId() == countryId)
				return country;
		}
		return null;
	}
}
