package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.talrero.stubserver.CardCalls;
import com.talrero.stubserver.GameCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Refunds of the card shown on the card screen, where refunds are allowed (key 7 "Y"): card
 * 1A2B3C4D holds deposit 5.00, credits 10.00 and credit plus 0.50 and games 5001 and 5002 of
 * transaction 1001; the site allows partial refunds.
 */
@RunWith(RobolectricTestRunner.class)
public class RefundTest extends StandInTestBase {

    /** Opens the refund screen from the card screen and waits for the card's refund details. */
    private static RefundActivity openRefund(ActivityController<CardActivity> card) {
        card.resume();
        RefundActivity screen = LinkCardsTest.open(card, card.get().findViewById(R.id.refundCardButton), RefundActivity.class);
        StandIn.waitFor(() -> screen.findViewById(R.id.relativeLayoutRefundFields).getVisibility() == View.VISIBLE);
        return screen;
    }

    private GameCalls.Card stateCard() {
        synchronized (server.getState()) {
            return server.getState().game.findCard("1A2B3C4D");
        }
    }

    @Test
    public void aTransactionsGamesThenTheCardsBalancesAreRefunded() throws Exception {
        ActivityController<CardActivity> card = LinkCardsTest.cardShown("1A2B3C4D");

        // the games: ticking one game ticks the other of its transaction
        RefundActivity games = openRefund(card);
        assertEquals("15.50", text(games, R.id.labelRefundCardValue));
        games.findViewById(5001).performClick();
        assertTrue(((CheckBox) games.findViewById(5002)).isChecked());
        assertEquals(games.getString(R.string.CardRefundSuccessMsg), message(clickForAlert(games.findViewById(R.id.refundCardButton))));
        for (GameCalls.CardGame game : stateCard().games)
            assertEquals(0, game.remaining);

        // the balances, split from the amount as the screen does: credit plus, credits, then the
        // deposit, which goes back whole or not at all
        RefundActivity balances = openRefund(card);
        set(balances, R.id.labelRefundCardValue, "12");
        assertEquals(balances.getString(R.string.depositPartialRefundFailed),
                message(clickForAlert(balances.findViewById(R.id.refundCardButton))));
        assertEquals("1.5", text(balances, R.id.labelRefundCardDepositRefundAmt));
        set(balances, R.id.labelRefundCardValue, "10.25");
        assertEquals(balances.getString(R.string.CardRefundSuccessMsg), message(clickForAlert(balances.findViewById(R.id.refundCardButton))));
        assertEquals(0.0, stateCard().creditPlus, 0);
        assertEquals(0.25, stateCard().credits, 0.001);
        assertEquals(5.0, stateCard().deposit, 0);
        synchronized (server.getState()) {
            CardCalls.Refund refund = server.getState().cards.refunds.get(0);
            assertEquals(1001, refund.trxId);
            assertEquals(2, server.getState().cards.refunds.size());
        }
    }
}
