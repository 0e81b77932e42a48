package com.talrero.parafaithhlibrary.card.cardcode;

import org.ksoap2.serialization.SoapObject;

/**
 * The games a transaction line loaded on a card and how many of them are still to be redeemed.
 */
public class CardBalance {
	private int trxLineId;
	private int gameLoaded;
	private int remainingGames;
	private String fromDate;

	/**
	 * Reads one CardBalance element of the server's reply.
	 */
	public CardBalance(SoapObject balance) {
		this.trxLineId = Integer.parseInt(balance.getPropertyAsString("TrxLineId"));
		this.gameLoaded = Integer.parseInt(balance.getPropertyAsString("GameLoaded"));
		this.remainingGames = Integer.parseInt(balance.getPropertyAsString("RemainingGames"));
		this.fromDate = balance.getPropertyAsString("FromDate");
	}

	/** Database id of the transaction line that loaded the games. */
	public int getTrxLineId() {
		return trxLineId;
	}

	public int getGameLoaded() {
		return gameLoaded;
	}

	public int getRemainingGames() {
		return remainingGames;
	}

	/** From when the games may be played, in the database date format. */
	public String getFromDate() {
		return fromDate;
	}
}
