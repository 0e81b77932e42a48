package com.talrero.parafaithhlibrary.customer.contact;

import org.ksoap2.serialization.SoapObject;

/**
 * A kind of contact (e.g. PHONE, EMAIL, FACEBOOK), shown by its name; the blank one (no name) stands for
 * no choice.
 */
public class ContactTypeDTO {
	private String name = "";

	public ContactTypeDTO() {
	}

	/**
	 * Reads one ContactTypeDTO element of the server's reply: its Name.
	 */
	public ContactTypeDTO(SoapObject contactType) {
		name = contactType.getPrimitivePropertyAsString("Name");
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
