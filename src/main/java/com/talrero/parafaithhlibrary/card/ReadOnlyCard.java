package com.talrero.parafaithhlibrary.card;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * A card whose data is kept on the server (read-only devices): its details are fetched with the
 * GetCardDetails web service when the object is made, and every change to it is made by the
 * server.
 */
public class ReadOnlyCard extends Card {

	/**
	 * Fetches the card's details; an unknown card or a failed call throws with the server's
	 * message.
	 */
	public ReadOnlyCard(Server server, String loginId, String cardNumber) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCardDetails", "http://webservice.example/GetCardDetails", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Card details empty, please check setups..");
		// Property 0 is GetCardDetailsResult
		SoapObject details = (SoapObject) response.getProperty(0);
		this.cardNumber = details.getPropertyAsString("CardNumber");
		this.vipCard = details.getPropertyAsString("VipCard").compareTo("Y") == 0;
		this.credits = details.getPropertyAsString("Credits");
		this.bonus = details.getPropertyAsString("Bonus");
		this.courtesy = details.getPropertyAsString("Courtesy");
		this.creditPlus = details.getPropertyAsString("CreditPlus");
		this.games = details.getPropertyAsString("Games");
	}
}
