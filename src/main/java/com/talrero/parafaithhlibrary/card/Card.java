package com.talrero.parafaithhlibrary.card;

/**
 * A customer's game card and its balances. The amounts (credits, bonus, courtesy, credit plus)
 * are plain decimals and games a whole count, all as text ("" when unknown); subclasses fill
 * them from where the card's data is kept.
 */
public abstract class Card {
	protected String cardNumber = "";
	protected String credits = "";
	protected String bonus = "";
	protected String courtesy = "";
	protected String creditPlus = "";
	protected String games = "";
	protected boolean vipCard = false;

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
}
