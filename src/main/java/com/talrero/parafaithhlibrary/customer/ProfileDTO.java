package com.talrero.parafaithhlibrary.customer;

import com.talrero.parafaithhlibrary.customer.address.AddressDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactDTO;

import java.util.ArrayList;

/**
 * A customer's profile: the person behind the customer, with its contacts, its addresses and the
 * content it accepted. Its personal information is the customer's (see CustomerDTO).
 */
public class ProfileDTO {
	private CustomerDTO customer;
	private ArrayList<ContactDTO> contactList = new ArrayList<ContactDTO>();
	private ArrayList<AddressDTO> addressList = new ArrayList<AddressDTO>();
	private ArrayList<ProfileContentHistoryDTO> contentHistoryList = new ArrayList<ProfileContentHistoryDTO>();

	ProfileDTO(CustomerDTO customer) {
		this.customer = customer;
	}

	/**
	 * The profile id (field PROFILE_ID), -1 for a profile the server has not saved yet.
	 */
	public int getId() {
		String id = customer.getField("PROFILE_ID");
		return id.isEmpty() ? -1 : Integer.parseInt(id);
	}

	/**
	 * The first name (field CUSTOMER_NAME).
	 */
	public String getFirstName() {
		return customer.getField("CUSTOMER_NAME");
	}

	/**
	 * Whether the customer wants promotions (field OPT_IN_PROMOTIONS).
	 */
	public boolean isOptInPromotions() {
		return CustomerDTO.isTrue(customer.getField("OPT_IN_PROMOTIONS"));
	}

	public ArrayList<ContactDTO> getContactList() {
		return contactList;
	}

	public ArrayList<AddressDTO> getAddressList() {
		return addressList;
	}

	ArrayList<ProfileContentHistoryDTO> getContentHistoryList() {
		return contentHistoryList;
	}

	void setContactList(ArrayList<ContactDTO> contactList) {
		this.contactList = contactList;
	}

	void setAddressList(ArrayList<AddressDTO> addressList) {
		this.addressList = addressList;
	}
}
