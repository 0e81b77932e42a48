/*
 * Drives the card screen for card 1A2B3C4D into its game-play list and then into its purchase
 * list. It checks the row cells each grid fills in and that each list's back handler names the
 * card screen as the next screen. Both lists are opened from the same card-screen controller,
 * which is resumed between them.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game plays and purchases of the card shown on the card screen (card 1A2B3C4D: plays and
 * purchases of cards.json, then the line of closed transaction 1003), each on its screen, which
 * goes back to the card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlaysAndPurchasesTest extends StandInTestBase {

    @Test
    public void theCardsGamePlaysAndPurchasesAreListed() throws Exception {
        // Opens the card screen with this card loaded; both lists below are started from this one
        // controller.
        ActivityController<CardActivity> card = LinkCardsTest.cardShown("1A2B3C4D");

        GamePlayActivity plays = LinkCardsTest.open(card, viewWithText(card.get(), R.string.gamePlaysButtonText), GamePlayActivity.class);
        TableLayout playGrid = plays.findViewById(R.id.tableLayoutGamePlayGrid);
        // The grid fills asynchronously, so the test polls until all three rows exist before
        // reading cells, which it reads only from row index 2.
        StandIn.waitFor(() -> playGrid.getChildCount() == 3);
        assertEquals(plays.getString(R.string.cardNumber) + " 1A2B3C4D", text(plays, R.id.labelGamePlayCardDetails));
        assertEquals("21-02-2024 18:20", cell(playGrid, 2, 0));
        assertEquals("Basketball", cell(playGrid, 2, 1));
        assertEquals("2.00", cell(playGrid, 2, 2));
        assertEquals("0.50", cell(playGrid, 2, 3));
        assertEquals("35.00", cell(playGrid, 2, 5));
        // Calls the back handler directly instead of clicking a view, passing null as the view
        // argument.
        plays.handleGamePlayGoBack(null);
        assertEquals(CardActivity.class.getName(), nextScreen(plays));

        // Resumes the card screen, as when coming back from the play list, before the purchases
        // button is clicked on it.
        card.resume();
        PurchaseActivity purchases = LinkCardsTest.open(card, viewWithText(card.get(), R.string.purchasesButtonText), PurchaseActivity.class);
        TableLayout purchaseGrid = purchases.findViewById(R.id.tableLayoutPurchaseGrid);
        // Waits for all five purchase rows; only rows 3 and 4 are checked.
        StandIn.waitFor(() -> purchaseGrid.getChildCount() == 5);
        assertEquals("Credits 10", cell(purchaseGrid, 3, 1));
        assertEquals("10.00", cell(purchaseGrid, 3, 2));
        assertEquals("10.00", cell(purchaseGrid, 3, 3));
        assertEquals("2.00", cell(purchaseGrid, 3, 4));
        assertEquals("1.00", cell(purchaseGrid, 3, 5));
        // Joins the fourth row's name and amount cells with a space so both are checked in one
        // assertion.
        assertEquals("Laser Tag Session 20.00", cell(purchaseGrid, 4, 1) + " " + cell(purchaseGrid, 4, 2));
        purchases.handlePurchaseGoBack(null);
        assertEquals(CardActivity.class.getName(), nextScreen(purchases));
    }
}
