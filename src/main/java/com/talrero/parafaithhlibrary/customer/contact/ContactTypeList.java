package com.talrero.parafaithhlibrary.customer.contact;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * The kinds of contact the server knows, from the GetContactTypes web service.
 */
public class ContactTypeList extends ArrayList<ContactTypeDTO> {
	private static final long serialVersionUID = 1L;

	public ContactTypeList(Server server) throws Exception {
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetContactTypes", "http://vendor.example/GetContactTypes", null);
		// Property 0 is GetContactTypesResult, one ContactTypeDTO element per kind.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(new ContactTypeDTO((SoapObject) result.getProperty(i)));
	}

	/**
	 * The kinds, for a list view.
	 */
	public ArrayList<ContactTypeDTO> getList() {
		return this;
	}

	/**
	 * The kind with this name, null when there is none.
	 */
	public ContactTypeDTO getContactTypeByName(String name) {
		for (ContactTypeDTO contactType : this) {
			if (contactType.getName().equals(name))
				return contactType;
		}
		return null;
	}
}
