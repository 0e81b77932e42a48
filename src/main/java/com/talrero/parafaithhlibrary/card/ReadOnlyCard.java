package com.talrero.parafaithhlibrary.card;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * A card whose data is kept on the server (read-only devices): its details are fetched with the
 * GetCardDetails web service when the object is made, and every change to it is made by the
 * server. Its refund details and the games that may be refunded are fetched on demand
 * (getRefundDetails, getRefundGamesDetails).
 */
public class ReadOnlyCard extends Card {

	/** The card's credit plus time in minutes, as text ("0" for none). */
	private String cardTime = "0";
	/** The games loaded on the card that may be refunded, filled by getRefundGamesDetails. */
	private List<CardGames> cardGames = new ArrayList<CardGames>();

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
		this.cardId = details.getPropertyAsString("CardId");
		this.status = details.getPrimitivePropertyAsString("CardStatus");
		this.customerId = Integer.parseInt(details.getPropertyAsString("CustomerId"));
		this.customerName = details.getPrimitivePropertyAsString("CustomerName");
		this.techCard = details.getPropertyAsString("TechCard").compareTo("Y") == 0;
		this.fingerPrint = details.getPropertyAsString("FingerPrint").compareTo("Y") == 0;
		this.deposit = details.getPropertyAsString("Deposit");
		this.creditsPlayed = details.getPropertyAsString("CreditsPlayed");
		this.tickets = details.getPropertyAsString("Tickets");
		this.loyaltyPoints = details.getPropertyAsString("LoyaltyPoints");
		this.membership = details.getPrimitivePropertyAsString("Membership");
		this.issueDate = details.getPrimitivePropertyAsString("IssueDate");
		this.cardTime = details.getPropertyAsString("Time");
	}

	public String getCardTime() {
		return cardTime;
	}

	/**
	 * Fetches what a refund of the card may give back (GetCardRefundDetails): the refundable
	 * deposit, credits and credit plus, and whether a part of them may be refunded. The total
	 * refund is their sum.
	 */
	public void getRefundDetails(Server server, String loginId, String cardNumber, String macAddress) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCardRefundDetails", "http://cardservice.example/GetCardRefundDetails", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Refund details empty, please check setups..");
		SoapObject details = (SoapObject) response.getProperty(0);
		this.refundableDeposit = Double.parseDouble(details.getPropertyAsString("RefundableDeposit"));
		this.refundableCredits = Double.parseDouble(details.getPropertyAsString("RefundableCredits"));
		this.refundableCreditPlus = Double.parseDouble(details.getPropertyAsString("RefundableCreditPlus"));
		this.partialRefundAllowed = details.getPropertyAsString("PartialRefundAllowed").compareTo("Y") == 0;
		this.totalRefund = Math.round((refundableDeposit + refundableCredits + refundableCreditPlus) * 100) / 100.0;
	}

	/**
	 * Fetches the games loaded on the card that may still be refunded (GetCardRefundGames), one
	 * CardGamesDTO per loaded game.
	 */
	public void getRefundGamesDetails(Server server, String loginId, String cardNumber, String macAddress) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "GetCardRefundGames", "http://cardservice.example/GetCardRefundGames", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Refund games empty, please check setups..");
		List<CardGames> games = new ArrayList<CardGames>();
		Object result = response.getProperty(0);
		if (result instanceof SoapObject) {
			SoapObject list = (SoapObject) result;
			for (int i = 0; i < list.getPropertyCount(); i++) {
				SoapObject game = (SoapObject) list.getProperty(i);
				games.add(new CardGames(Integer.parseInt(game.getPropertyAsString("CardGameId")),
						Integer.parseInt(game.getPropertyAsString("TrxId")),
						game.getPrimitivePropertyAsString("GameProfileName"),
						game.getPrimitivePropertyAsString("GameName"),
						Integer.parseInt(game.getPropertyAsString("GamesLoaded")),
						Integer.parseInt(game.getPropertyAsString("GamesBalance"))));
			}
		}
		this.cardGames = games;
	}

	public boolean gamesToRefundExists() {
		return !cardGames.isEmpty();
	}

	public List<CardGames> cardGamesToRefund() {
		return cardGames;
	}

	/**
	 * Refunds the given deposit, credits and credit plus of the card (RefundCard) and returns the
	 * server's answer, which holds SUCCESS when the card was refunded.
	 */
	public String refundCard(Server server, String cardNumber, String loginId, String macAddress, double depositRefund,
			double creditsRefund, double creditPlusRefund, String remarks) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("depositRefund", String.valueOf(depositRefund)));
		params.add(new BasicNameValuePair("creditsRefund", String.valueOf(creditsRefund)));
		params.add(new BasicNameValuePair("creditPlusRefund", String.valueOf(creditPlusRefund)));
		params.add(new BasicNameValuePair("remarks", remarks));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "RefundCard", "http://cardservice.example/RefundCard", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Refund response empty, please check setups..");
		return response.getPropertyAsString(0);
	}

	/**
	 * Refunds amount for the games the card got in transaction trxId (RefundCardGames) and
	 * returns the server's answer, which holds SUCCESS when they were refunded.
	 */
	public String refundCardGames(Server server, String cardNumber, String loginId, String macAddress, double amount,
			int trxId, String remarks) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardNumber", cardNumber));
		params.add(new BasicNameValuePair("loginId", loginId));
		params.add(new BasicNameValuePair("macAddress", macAddress));
		params.add(new BasicNameValuePair("refundAmount", String.valueOf(amount)));
		params.add(new BasicNameValuePair("trxId", String.valueOf(trxId)));
		params.add(new BasicNameValuePair("remarks", remarks));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "RefundCardGames", "http://cardservice.example/RefundCardGames", params);
		if (response == null || response.getPropertyCount() == 0)
			throw new Exception("Refund response empty, please check setups..");
		return response.getPropertyAsString(0);
	}

	/**
	 * A game loaded on the card by a transaction, with how many were loaded and how many are
	 * left.
	 */
	public static class CardGames {
		private int cardGamesId;
		private int transactionId;
		private String gameProfileName;
		private String gameName;
		private int gamesLoaded;
		private int gamesBalance;

		public CardGames(int cardGamesId, int transactionId, String gameProfileName, String gameName, int gamesLoaded,
				int gamesBalance) {
			this.cardGamesId = cardGamesId;
			this.transactionId = transactionId;
			this.gameProfileName = gameProfileName;
			this.gameName = gameName;
			this.gamesLoaded = gamesLoaded;
			this.gamesBalance = gamesBalance;
		}

		public int getCardGamesId() {
			return cardGamesId;
		}

		public int getTransactionId() {
			return transactionId;
		}

		public String getGameProfileName() {
			return gameProfileName;
		}

		public String getGameName() {
			return gameName;
		}

		public int getGamesLoaded() {
			return gamesLoaded;
		}

		public int getGamesBalance() {
			return gamesBalance;
		}
	}
}
