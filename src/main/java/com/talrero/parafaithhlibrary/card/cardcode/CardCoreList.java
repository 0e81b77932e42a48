package com.talrero.parafaithhlibrary.card.cardcode;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * A customer's cards, and the card a payment is taken from.
 */
public class CardCoreList extends ArrayList<CardCoreDTO> {
	private static final long serialVersionUID = 1L;

	/**
	 * Fetches the valid cards of the customer customerId (GetCustomerCards) and adds them to this
	 * list.
	 */
	public void fetchCardList(Server server, int customerId) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("customerId", String.valueOf(customerId)));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCustomerCards", "http://vendor.example/GetCustomerCards", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Customer cards response empty");
		// Property 0 is GetCustomerCardsResult, one CardCoreDTO element per card.
		SoapObject result = (SoapObject) response.getProperty(0);
		for (int i = 0; i < result.getPropertyCount(); i++)
			add(new CardCoreDTO((SoapObject) result.getProperty(i)));
	}

	/**
	 * The card cardNumber to pay paymentAmount with (GetCardForPayment): a card the server hasn't
	 * issued comes back with id -1; a card that cannot pay that much throws with the server's
	 * message.
	 */
	public CardCoreDTO fetchCard(Server server, String cardNumber, String paymentAmount) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("amount", paymentAmount));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCardForPayment", "http://vendor.example/GetCardForPayment", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Card details response empty");
		// Property 0 is GetCardForPaymentResult, holding the card's CardCoreDTO element.
		return new CardCoreDTO((SoapObject) ((SoapObject) response.getProperty(0)).getProperty(0));
	}

	/** The cards' numbers, in the list's order. */
	public CharSequence[] getArray() {
		CharSequence[] cardNumbers = new CharSequence[size()];
		for (int i = 0; i < size(); i++)
			cardNumbers[i] = get(i).getCard_number();
		return cardNumbers;
	}
}
