/*
 * Groups the site's payment modes by kind, keyed by kind name, and is built either from the
 * server's GetPaymentModes answer or from a string written earlier by getGsonString. Each mode
 * goes to the first kind whose flag it has, checked in the order cash, credit card, debit card.
 * Any other mode goes to Other. Kinds keep the order in which their first mode arrived. getList
 * flattens the groups back into one list in that order.
 */
package com.talrero.parafaithhlibrary.payment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * The payment modes of the site by kind: "Cash", "Credit Card", "Debit Card" and "Other", each
 * kind with its modes in the server's order. Kept as its Gson string in preference 120.
 */
public class PaymentModesList extends LinkedHashMap<String, ArrayList<PaymentModeDTO>> {
	private static final long serialVersionUID = 1L;

	private static final String CASH = "Cash";
	private static final String CREDIT_CARD = "Credit Card";
	private static final String DEBIT_CARD = "Debit Card";
	private static final String OTHER = "Other";

	/**
	 * Reads a list stored by getGsonString; "" gives an empty list.
	 */
	public PaymentModesList(String paymentModesGsonString) {
		// A null or empty string leaves the map empty; anything else must be Gson text of the same
		// shape, or fromJson throws.
		if (paymentModesGsonString != null && paymentModesGsonString.compareTo("") != 0) {
			// The TypeToken keeps the generic types, so Gson builds PaymentModeDTO elements and
			// not plain maps.
			LinkedHashMap<String, ArrayList<PaymentModeDTO>> modes = new Gson().fromJson(paymentModesGsonString,
					new TypeToken<LinkedHashMap<String, ArrayList<PaymentModeDTO>>>() {}.getType());
			putAll(modes);
		}
	}

	/** Fetches the payment modes from the server. */
	public PaymentModesList(Server server) throws Exception {
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetPaymentModes", "http://vendor.example/GetPaymentModes", null);
		// The first property holds the list; each of its children is one mode.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++) {
			SoapObject mode = (SoapObject) result.getProperty(i);
			// A non-numeric id makes parseInt throw, and the constructor fails.
			// Boolean.parseBoolean gives false for anything but "true" in any case.
			PaymentModeDTO paymentMode = new PaymentModeDTO(Integer.parseInt(mode.getPrimitivePropertyAsString("PaymentModeId")),
					mode.getPrimitivePropertyAsString("PaymentMode"),
					Boolean.parseBoolean(mode.getPrimitivePropertyAsString("IsCash")),
					Boolean.parseBoolean(mode.getPrimitivePropertyAsString("IsCreditCard")),
					Boolean.parseBoolean(mode.getPrimitivePropertyAsString("IsDebitCard")),
					Integer.parseInt(mode.getPrimitivePropertyAsString("PaymentGatewayId")),
					Boolean.parseBoolean(mode.getPrimitivePropertyAsString("ManagerApprovalRequired")),
					mode.getPrimitivePropertyAsString("PaymentGateway"));
			paymentMode.setCreditCardEnabledWithQrCodeOption(
					Boolean.parseBoolean(mode.getPrimitivePropertyAsString("CreditCardEnabledWithQrCodeOption")));
			String isQRCode = mode.getPrimitivePropertyAsString("IsQRCode");
			// An empty value becomes 'N'; otherwise only the first character is kept, e.g. "Yes"
			// gives 'Y'.
			paymentMode.setIsQRCode(isQRCode.isEmpty() ? 'N' : isQRCode.charAt(0));
			add(paymentMode);
		}
	}

	private void add(PaymentModeDTO paymentMode) {
		// The flags are checked in order, so a mode flagged both IsCash and IsCreditCard goes
		// under Cash.
		String kind = paymentMode.isCash() ? CASH : paymentMode.isCreditCard() ? CREDIT_CARD : paymentMode.isDebitCard() ? DEBIT_CARD : OTHER;
		// The list is made with the kind's first mode, and that fixes the kind's place in the map.
		if (!containsKey(kind))
			put(kind, new ArrayList<PaymentModeDTO>());
		get(kind).add(paymentMode);
	}

	public boolean hasCashPayments() {
		// Checks emptiness too, since a map read from a Gson string may hold a Cash key with an
		// empty list.
		return containsKey(CASH) && !get(CASH).isEmpty();
	}

	/** All the modes, kind by kind. */
	public ArrayList<PaymentModeDTO> getList() {
		ArrayList<PaymentModeDTO> modes = new ArrayList<PaymentModeDTO>();
		// Follows the map's insertion order, so the modes come out kind by kind, each kind in the
		// order added.
		for (ArrayList<PaymentModeDTO> kind : values())
			modes.addAll(kind);
		return modes;
	}

	public String getGsonString() {
		// Writes the map of kind to mode list that the String constructor reads back.
		return new Gson().toJson(new LinkedHashMap<String, ArrayList<PaymentModeDTO>>(this));
	}
}
