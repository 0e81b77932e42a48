package com.talrero.parafaithhlibrary.customer;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Identifies a customer to the server, sent as one complex parameter (SOAP type CustomerParams):
 * the login id and site of the user asking, and the customer by id, by card number or by the
 * verification code sent to it. A criterion not given is -1 or "".
 */
public class CustomerParams implements KvmSerializable {
	private static final String[] PROPERTY_NAMES = { "LoginId", "SiteId", "CustomerId", "CardNumber", "VerificationCode" };

	private String loginId = "";
	private int siteId = -1;
	private int customerId = -1;
	private String cardNumber = "";
	private String verificationCode = "";

	/**
	 * An empty instance, naming the type in a call's mapping.
	 */
	public CustomerParams() {
	}

	/**
	 * The customer with this id, or the one the verification code was sent to (customerId -1).
	 */
	public CustomerParams(String loginId, String verificationCode, int siteId, int customerId) {
		this.loginId = loginId;
		this.verificationCode = verificationCode;
		this.siteId = siteId;
		this.customerId = customerId;
	}

	/**
	 * The customer of a card.
	 */
	public CustomerParams(String loginId, int siteId, String cardNumber) {
		this.loginId = loginId;
		this.siteId = siteId;
		this.cardNumber = cardNumber;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
			case 0: return loginId;
			case 1: return siteId;
			case 2: return customerId;
			case 3: return cardNumber;
			default: return verificationCode;
		}
	}

	@Override
	public int getPropertyCount() {
		return PROPERTY_NAMES.length;
	}

	@Override
	public void setProperty(int index, Object value) {
		String text = (value == null) ? "" : value.toString();
		switch (index) {
			case 0: loginId = text; break;
			case 1: siteId = Integer.parseInt(text); break;
			case 2: customerId = Integer.parseInt(text); break;
			case 3: cardNumber = text; break;
			default: verificationCode = text; break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = PROPERTY_NAMES[index];
		info.type = (index == 1 || index == 2) ? PropertyInfo.INTEGER_CLASS : PropertyInfo.STRING_CLASS;
	}
}
