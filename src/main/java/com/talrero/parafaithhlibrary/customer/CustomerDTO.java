package com.talrero.parafaithhlibrary.customer;

import com.talrero.parafaithhlibrary.customer.address.AddressDTO;
import com.talrero.parafaithhlibrary.customer.contact.ContactDTO;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDetailsDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSignatureDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A customer as the server reports it: its personal information fields by field name
 * (CUSTOMER_ID, PROFILE_ID, CARD_NUMBER, CUSTOMER_NAME, BIRTH_DATE, GENDER, VERIFIED,
 * CONTACT_PHONE, EMAIL, ...), each as text (dates in the database format, flags "true" or
 * "false", or "Y" or "N"); the values of the site's custom attributes by attribute id; and its
 * profile, with the contacts, addresses and accepted content. A customer the server has not
 * saved yet has id -1.
 */
public class CustomerDTO {
	private LinkedHashMap<String, String> piFields = new LinkedHashMap<String, String>();
	private LinkedHashMap<Integer, String> customData = new LinkedHashMap<Integer, String>();
	private ProfileDTO profile = new ProfileDTO(this);
	private boolean selectedCustomerWaiverSignedRow = false;
	private ArrayList<WaiverSignatureDTO> waiverSignatureDTOList = new ArrayList<WaiverSignatureDTO>();

	/**
	 * Reads one CustomerDTO element of the server's reply: one child element per field, named
	 * after the field (an empty element is an empty value), and the lists ContactDTOList,
	 * AddressDTOList, CustomDataDTOList (CustomAttributeId and Value each) and
	 * ProfileContentHistoryDTOList.
	 */
	public CustomerDTO(SoapObject customerDetails) {
		read(customerDetails);
	}

	/**
	 * A new customer, created by loginId at lastUpdatedDate (database format).
	 */
	public CustomerDTO(String loginId, String lastUpdatedDate) {
		piFields.put("CUSTOMER_ID", "-1");
		piFields.put("PROFILE_ID", "-1");
		piFields.put("CUSTOMER_LAST_UPDATED_BY", loginId);
		piFields.put("CUSTOMER_LAST_UPDATED_DATE", lastUpdatedDate);
	}

	/**
	 * A customer with these fields and the waivers it signed.
	 */
	public CustomerDTO(LinkedHashMap<String, String> piFields, ArrayList<WaiverSignatureDTO> waiverSignatureDTOList) {
		this.piFields.putAll(piFields);
		this.waiverSignatureDTOList = waiverSignatureDTOList;
	}

	private void read(SoapObject customerDetails) {
		piFields.clear();
		customData.clear();
		profile = new ProfileDTO(this);
		for (int i = 0; i < customerDetails.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			customerDetails.getPropertyInfo(i, null, info);
			Object value = info.getValue();
			if (info.getName().equals("ContactDTOList")) {
				for (int c = 0; c < ((SoapObject) value).getPropertyCount(); c++)
					profile.getContactList().add(new ContactDTO((SoapObject) ((SoapObject) value).getProperty(c)));
			} else if (info.getName().equals("AddressDTOList")) {
				for (int a = 0; a < ((SoapObject) value).getPropertyCount(); a++)
					profile.getAddressList().add(new AddressDTO((SoapObject) ((SoapObject) value).getProperty(a)));
			} else if (info.getName().equals("CustomDataDTOList")) {
				for (int d = 0; d < ((SoapObject) value).getPropertyCount(); d++) {
					SoapObject data = (SoapObject) ((SoapObject) value).getProperty(d);
					customData.put(Integer.parseInt(data.getPrimitivePropertyAsString("CustomAttributeId")),
							data.getPrimitivePropertyAsString("Value"));
				}
			} else if (info.getName().equals("ProfileContentHistoryDTOList")) {
				for (int h = 0; h < ((SoapObject) value).getPropertyCount(); h++)
					profile.getContentHistoryList().add(new ProfileContentHistoryDTO((SoapObject) ((SoapObject) value).getProperty(h)));
			} else {
				piFields.put(info.getName(), (value instanceof SoapObject || value == null) ? "" : value.toString());
			}
		}
	}

	/**
	 * The value of a field, "" when the customer has none.
	 */
	String getField(String fieldName) {
		String value = piFields.get(fieldName);
		return (value == null) ? "" : value;
	}

	/**
	 * A flag's text: "true" or "Y" is set.
	 */
	static boolean isTrue(String flag) {
		return flag.equalsIgnoreCase("true") || flag.equals("Y");
	}

	/**
	 * The customer id (field CUSTOMER_ID).
	 */
	public int getId() {
		return Integer.parseInt(piFields.get("CUSTOMER_ID"));
	}

	/**
	 * Whether the server has saved the customer.
	 */
	public boolean isExistingCustomer() {
		return getId() != -1;
	}

	/**
	 * The value of the given field: for a custom attribute its value (the value id for a list),
	 * for a FLAG field a Boolean, otherwise the text; "" when the customer has none.
	 */
	public Object getPIFieldValue(CustomerFieldStruct field) {
		if (field.isCustomAttribute()) {
			String value = customData.get(field.getCustomAttributesDTO().getCustomAttributeId());
			return (value == null) ? "" : value;
		}
		if (field.getFieldType().equals("FLAG"))
			return isTrue(getField(field.getFieldName()));
		return getField(field.getFieldName());
	}

	/**
	 * Sets a personal information field; a changed value records who changed the customer and
	 * when.
	 */
	public void setPIFieldValue(CustomerFieldStruct field, String value, String lastUpdatedBy, String lastUpdatedDate) {
		if (!value.equals(piFields.get(field.getFieldName()))) {
			piFields.put(field.getFieldName(), value);
			piFields.put("CUSTOMER_LAST_UPDATED_BY", lastUpdatedBy);
			piFields.put("CUSTOMER_LAST_UPDATED_DATE", lastUpdatedDate);
		}
	}

	/**
	 * Sets the value of a custom attribute (the value id for a list); a changed value records
	 * who changed the customer and when.
	 */
	public void setCustomData(CustomerFieldStruct field, String value, String lastUpdatedBy, String lastUpdatedDate) {
		int customAttributeId = field.getCustomAttributesDTO().getCustomAttributeId();
		if (!value.equals(customData.get(customAttributeId))) {
			customData.put(customAttributeId, value);
			piFields.put("CUSTOMER_LAST_UPDATED_BY", lastUpdatedBy);
			piFields.put("CUSTOMER_LAST_UPDATED_DATE", lastUpdatedDate);
		}
	}

	/**
	 * Records that the customer accepted the rich content (e.g. the terms and conditions) at
	 * acceptedDate, unless the profile already has that content.
	 */
	public void setProfileContentHistory(int richContentId, String acceptedDate) {
		for (ProfileContentHistoryDTO history : profile.getContentHistoryList()) {
			if (history.getRichContentId() == richContentId)
				return;
		}
		profile.getContentHistoryList().add(new ProfileContentHistoryDTO(richContentId, acceptedDate));
	}

	public ProfileDTO getProfileDTO() {
		return profile;
	}

	public int getContactCount() {
		return profile.getContactList().size();
	}

	public int getAddressCount() {
		return profile.getAddressList().size();
	}

	public void setContactList(ArrayList<ContactDTO> contactList) {
		profile.setContactList(contactList);
	}

	public void setAddressList(ArrayList<AddressDTO> addressList) {
		profile.setAddressList(addressList);
	}

	/**
	 * Sets the first contact of the type (e.g. PHONE, EMAIL) to the value; nothing when the
	 * customer has no contact of that type.
	 */
	public void updateContactValue(String contactType, String value, String lastUpdatedBy, String lastUpdatedDate) {
		for (ContactDTO contact : profile.getContactList()) {
			if (contact.getContactType().equals(contactType)) {
				contact.updateAttribute1(value, lastUpdatedBy, lastUpdatedDate);
				return;
			}
		}
	}

	/**
	 * The first and last names (fields CUSTOMER_NAME and LAST_NAME).
	 */
	public String getCustomerName() {
		return (getField("CUSTOMER_NAME") + " " + getField("LAST_NAME")).trim();
	}

	/**
	 * The email id (field EMAIL).
	 */
	public String getEmail() {
		return getField("EMAIL");
	}

	/**
	 * The phone number (field CONTACT_PHONE).
	 */
	public String getContactPhone() {
		return getField("CONTACT_PHONE");
	}

	/**
	 * The customer's card (field CARD_NUMBER), "" for none.
	 */
	public String getCardNumber() {
		return getField("CARD_NUMBER");
	}

	public void setCardNumber(String cardNumber) {
		piFields.put("CARD_NUMBER", cardNumber);
	}

	/**
	 * Whether the customer is picked in a list of customers that signed a waiver.
	 */
	public boolean getSelectedCustomerWaiverSignedRow() {
		return selectedCustomerWaiverSignedRow;
	}

	public void setSelectedCustomerWaiverSignedRow(boolean selected) {
		selectedCustomerWaiverSignedRow = selected;
	}

	/**
	 * Saves the customer (its fields, custom data, contacts, addresses and accepted content) with
	 * the server (SaveCustomer), linking it to cardNumber when one is given, and takes the
	 * customer back as saved, with the ids the server gave it. Returns the customer id.
	 */
	public int save(Server server, String cardNumber, String loginId, int siteId) throws Exception {
		SoapObject customer = new SoapObject("http://vendor.example/", "CustomerDTO");
		for (String fieldName : piFields.keySet())
			customer.addProperty(fieldName, piFields.get(fieldName));
		SoapObject customDataList = new SoapObject(null, "CustomDataDTOList");
		for (Integer customAttributeId : customData.keySet()) {
			SoapObject data = new SoapObject(null, "CustomDataDTO");
			data.addProperty("CustomAttributeId", customAttributeId);
			data.addProperty("Value", customData.get(customAttributeId));
			customDataList.addProperty("CustomDataDTO", data);
		}
		customer.addProperty("CustomDataDTOList", customDataList);
		SoapObject contactList = new SoapObject(null, "ContactDTOList");
		for (ContactDTO contact : profile.getContactList())
			contactList.addProperty("ContactDTO", contact.toSoapObject());
		customer.addProperty("ContactDTOList", contactList);
		SoapObject addressList = new SoapObject(null, "AddressDTOList");
		for (AddressDTO address : profile.getAddressList())
			addressList.addProperty("AddressDTO", address.toSoapObject());
		customer.addProperty("AddressDTOList", addressList);
		SoapObject historyList = new SoapObject(null, "ProfileContentHistoryDTOList");
		for (ProfileContentHistoryDTO history : profile.getContentHistoryList())
			historyList.addProperty("ProfileContentHistoryDTO", history.toSoapObject());
		customer.addProperty("ProfileContentHistoryDTOList", historyList);

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("customerDTO", customer);
		params.put("cardNumber", cardNumber);
		params.put("loginId", loginId);
		params.put("siteId", siteId);
		SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server, "SaveCustomer",
				"http://vendor.example/SaveCustomer", params, null);
		// Property 0 is SaveCustomerResult, the customer as saved.
		read((SoapObject) response.getProperty(0));
		return getId();
	}

	/**
	 * The waivers the customer signed.
	 */
	public ArrayList<WaiverSignatureDTO> getWaiverSignatureDTOList() {
		return waiverSignatureDTOList;
	}

	/**
	 * Whether the customer holds, for every active waiver of the line's waiver set in effect
	 * now, an active signature that has not expired (no expiry date, or one after now). False
	 * when the line has no waiver set.
	 */
	public boolean validateSignedWaiverSetAndWaiverDetails(TrxLine trxLine, String trxId) throws ParseException {
		WaiverSetDTO waiverSetDTO = trxLine.getWaiverSetDTO();
		if (waiverSetDTO == null || waiverSetDTO.getWaiverSetDetailsDTOList() == null)
			return false;
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		for (WaiverSetDetailsDTO waiverSetDetailsDTO : waiverSetDTO.getWaiverSetDetailsDTOList()) {
			if (!waiverSetDetailsDTO.getActiveFlag() || !waiverSetDTO.validateEffectiveDateOfWaiverSetDetails(waiverSetDetailsDTO.getEffectiveDate()))
				continue;
			boolean signed = false;
			for (WaiverSignatureDTO waiverSignatureDTO : waiverSignatureDTOList) {
				if (waiverSignatureDTO.getWaiverSetDetailId() == waiverSetDetailsDTO.getWaiverSetDetailId() && waiverSignatureDTO.getIsActive()
						&& (waiverSignatureDTO.getExpiryDate().isEmpty() || waiverSignatureDTO.getExpiryDate().compareTo(now) > 0))
					signed = true;
			}
			if (!signed)
				return false;
		}
		return true;
	}
}
