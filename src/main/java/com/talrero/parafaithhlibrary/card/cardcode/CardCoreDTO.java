package com.talrero.parafaithhlibrary.card.cardcode;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A card's core details: its id (-1: a card the server hasn't issued), number, status, customer
 * and the amount it can pay with (its credits and credit plus).
 */
public class CardCoreDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String NEW_CARD = "New Card";

	private int cardId;
	private String cardNumber;
	private String cardStatus;
	private boolean techCard;
	private double credits;
	private double creditPlus;

	/** Reads one CardCoreDTO element of the server's reply. */
	public CardCoreDTO(SoapObject card) {
		cardId = Integer.parseInt(card.getPrimitivePropertyAsString("CardId"));
		cardNumber = card.getPrimitivePropertyAsString("CardNumber");
		cardStatus = card.getPrimitivePropertyAsString("CardStatus");
		techCard = card.getPrimitivePropertyAsString("TechCard").equals("Y");
		credits = Double.parseDouble(card.getPrimitivePropertyAsString("Credits"));
		creditPlus = Double.parseDouble(card.getPrimitivePropertyAsString("CreditPlus"));
	}

	public int getCardId() {
		return cardId;
	}

	public String getCard_number() {
		return cardNumber;
	}

	public boolean isTechCard() {
		return techCard;
	}

	/** A card the server hasn't issued yet. */
	public boolean isNewCard() {
		return cardId == -1 || cardStatus.equals(NEW_CARD);
	}

	/** What the card can pay with: its credits and credit plus. */
	public double getAvailableCardAmount() {
		return credits + creditPlus;
	}
}
