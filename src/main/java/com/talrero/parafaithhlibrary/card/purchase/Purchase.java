package com.talrero.parafaithhlibrary.card.purchase;

/**
 * A product bought for a card: when, what, its amount and what it put on the card. The date is
 * the server's (yyyy-MM-dd'T'HH:mm:ss), the amounts plain decimals, all as text.
 */
public class Purchase {
	private String purchaseDate, productName, amount, credits, bonus, courtesy, tickets;

	public Purchase(String purchaseDate, String productName, String amount, String credits, String bonus, String courtesy,
			String tickets) {
		this.purchaseDate = purchaseDate;
		this.productName = productName;
		this.amount = amount;
		this.credits = credits;
		this.bonus = bonus;
		this.courtesy = courtesy;
		this.tickets = tickets;
	}

	public String getPurchaseDate() {
		return purchaseDate;
	}

	public String getProductName() {
		return productName;
	}

	public String getAmount() {
		return amount;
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

	public String getTickets() {
		return tickets;
	}
}
