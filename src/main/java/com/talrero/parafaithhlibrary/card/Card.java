package com.talrero.parafaithhlibrary.card;

import android.content.Context;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * A customer's game card and its balances. The amounts (credits, bonus, courtesy, credit plus,
 * deposit, credits played, tickets, loyalty points) are plain decimals and games a whole count,
 * all as text ("" when unknown); subclasses fill them from where the card's data is kept. A plain
 * Card holds only what a screen sets on it, e.g. a child card to link (id, number, name, age).
 * The card id is the server's ("-1" when the server doesn't know the card), the customer id -1
 * when the card has no customer.
 */
public class Card {
	protected String cardId = "-1";
	protected String cardNumber = "";
	protected String credits = "";
	protected String bonus = "";
	protected String courtesy = "";
	protected String creditPlus = "";
	protected String games = "";
	protected boolean vipCard = false;
	protected String status = "";
	protected int customerId = -1;
	protected String customerName = "";
	protected String customerAge = "";
	protected boolean techCard = false;
	protected boolean fingerPrint = false;
	protected String deposit = "";
	protected String creditsPlayed = "";
	protected String tickets = "";
	protected String loyaltyPoints = "";
	protected String membership = "";
	protected String issueDate = "";
	/** What a refund may give back, filled by ReadOnlyCard.getRefundDetails. */
	protected double refundableDeposit;
	protected double refundableCredits;
	protected double refundableCreditPlus;
	protected double totalRefund;
	protected boolean partialRefundAllowed = false;

	public String getCardNumber() {
		return cardNumber;
	}

	public String getCredits() {
		return credits;
	}

	public String getBonus() {
		return bonus;
	}

	public String getCourtesy() {
		return courtesy;
	}

	public String getCreditPlus() {
		return creditPlus;
	}

	/** Number of games still loaded on the card. */
	public String getGames() {
		return games;
	}

	/** A VIP card pays the machine's VIP price. */
	public boolean isVipCard() {
		return vipCard;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/** The card's status as the server names it, e.g. "New Card", "Normal", "MIP". */
	public String getStatus() {
		return status;
	}

	public int getCustomerId() {
		return customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerAge(String customerAge) {
		this.customerAge = customerAge;
	}

	/** A tech card is a staff card for testing the machines. */
	public boolean isTechCard() {
		return techCard;
	}

	/** Whether a fingerprint is registered for the card. */
	public boolean hasFingerPrint() {
		return fingerPrint;
	}

	public String getDeposit() {
		return deposit;
	}

	public String getCreditsPlayed() {
		return creditsPlayed;
	}

	public String getTickets() {
		return tickets;
	}

	public String getLoyaltyPoints() {
		return loyaltyPoints;
	}

	/** The name of the card's membership, "" for none. */
	public String getMembership() {
		return membership;
	}

	/** When the card was issued, yyyy-MM-dd'T'HH:mm:ss as the server sends dates. */
	public String getIssueDate() {
		return issueDate;
	}

	public double getRefundableDeposit() {
		return refundableDeposit;
	}

	public double getRefundableCredits() {
		return refundableCredits;
	}

	public double getRefundableCreditPlus() {
		return refundableCreditPlus;
	}

	/** The whole refund: refundable deposit, credits and credit plus together. */
	public double getTotalRefund() {
		return totalRefund;
	}

	/** Whether less than the whole refund may be given. */
	public boolean isPartialRefundAllowed() {
		return partialRefundAllowed;
	}

	/**
	 * Loads value (a decimal) of type BONUS, TICKETS or LOYALTY onto the card at the server with
	 * the LoadCardValue web service, and takes the card's new balance of that type from the
	 * reply. The reply is one row: SUCCESS and the new balance, or ERROR and the reason, which is
	 * thrown.
	 */
	public void loadValue(Context context, Server server, String loginId, String macAddress, String type, String value) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardNumber", this.cardNumber));
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("loadType", type));
		params.add(new BasicNameValuePair("loadValue", value));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "LoadCardValue", "http://cardservice.example/LoadCardValue", params);
		if (response == null || response.getPropertyCount() != 1)
			throw new Exception("Invalid response on loading the card, please check setups..");
		SoapObject row = (SoapObject) response.getProperty(0);
		String name = row.getProperty(0).toString();
		String balance = row.getProperty(1).toString();
		if (name.compareTo("SUCCESS") != 0)
			throw new Exception(balance);
		setBalance(type, balance);
	}

	/** Sets the balance of load type BONUS, TICKETS or LOYALTY. */
	protected void setBalance(String type, String balance) throws Exception {
		if (type.compareTo("BONUS") == 0)
			this.bonus = balance;
		else if (type.compareTo("TICKETS") == 0)
			this.tickets = balance;
		else if (type.compareTo("LOYALTY") == 0)
			this.loyaltyPoints = balance;
		else
			throw new Exception("Unknown load type " + type);
	}
}
