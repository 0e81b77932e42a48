package com.talrero.parafaithhlibrary.customer.address;

import org.ksoap2.serialization.SoapObject;

/**
 * A kind of address (e.g. HOME, WORK), shown by its name; the blank one (no name) stands for
 * no choice.
 */
public class AddressTypeDTO {
	private String name = "";

	public AddressTypeDTO() {
	}

	/**
	 * Reads one AddressTypeDTO element of the server's reply: its Name.
	 */
	public AddressTypeDTO(SoapObject addressType) {
		name = addressType.getPrimitivePropertyAsString("Name");
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
