package com.talrero.parafaithhlibrary.customer.address;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * The kinds of address the server knows, from the GetAddressTypes web service.
 */
public class AddressTypeList extends ArrayList<AddressTypeDTO> {
	private static final long serialVersionUID = 1L;

	public AddressTypeList(Server server) throws Exception {
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetAddressTypes", "http://vendor.example/GetAddressTypes", null);
		// Property 0 is GetAddressTypesResult, one AddressTypeDTO element per kind.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(new AddressTypeDTO((SoapObject) result.getProperty(i)));
	}

	/**
	 * The kinds, for a list view.
	 */
	public ArrayList<AddressTypeDTO> getList() {
		return this;
	}

	/**
	 * The kind with this name, null when there is none.
	 */
	public AddressTypeDTO getAddressTypeByName(String name) {
		for (AddressTypeDTO addressType : this) {
			if (addressType.getName().equals(name))
				return addressType;
		}
		return null;
	}
}
