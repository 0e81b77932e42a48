/*
 * Seeds the stub server with an unpaid game transaction and two paid POS transactions, one on this
 * handheld's machine and one on another. It then drives the card screen: today's sales are read
 * back from an alert, and a looked-up card's fingerprint is turned off through a confirmation
 * dialog followed by a success dialog. Server state is changed and read only while holding the
 * state object's lock.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.talrero.stubserver.GameCalls;
import com.talrero.stubserver.TransactionCalls;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card screen's today's sales, what the POS machine's transactions were paid today
 * (GetWeeklyCollectionPOS), and the deactivation of a card's fingerprint (DeactivateFingerprint).
 */
@RunWith(RobolectricTestRunner.class)
public class CardSalesAndFingerprintTest extends StandInTestBase {

    @Test
    public void todaysSalesAreShownAndACardsFingerprintIsDeactivated() throws Exception {
        // Seeding happens before the card screen opens, so the first sales request already sees
        // these records.
        synchronized (server.getState()) {
            GameCalls.Transaction unpaid = new GameCalls.Transaction(); // listed, not paid
            unpaid.id = 1100;
            unpaid.date = LocalDate.now() + "T09:00:00";
            unpaid.netAmount = 40;
            server.getState().game.transactions.add(unpaid);
            // Both payments are 25.75 and dated today. Only the first machine's payment should
            // reach the total, so the second one checks that other machines' payments are left
            // out.
            for (String machine : new String[] { "02:00:00:00:00:00", "02:00:00:00:00:02" }) { // this machine's and another's
                TransactionCalls.Trx trx = new TransactionCalls.Trx();
                trx.posMachine = machine;
                TransactionCalls.Payment payment = new TransactionCalls.Payment();
                payment.amount = 25.75;
                payment.date = LocalDate.now() + "T09:30:00";
                trx.payments.add(payment);
                server.getState().transactions.transactions.add(trx);
            }
        }
        CardActivity screen = CardLookupTest.cardScreen(server.getState(), "LF Wedge", "").get();

        // the collection is shown in whole units
        screen.findViewById(R.id.showTodaySalesButton).performClick();
        String sales = screen.getString(R.string.todaySalesMessage);
        // The reply is asynchronous. Matching on the message prefix keeps an unrelated alert from
        // ending the wait.
        StandIn.waitFor(() -> alert() != null && message(alert()).startsWith(sales));
        // 25.75 from this machine shows as $25.00: the fraction is dropped, the other machine's
        // 25.75 is not added, and the unpaid 40 is not counted.
        assertEquals(sales + " $25.00", message(alert()));

        CardLookupTest.typeAndGo(screen, "1A2B3C4D");
        CardLookupTest.waitForCard(screen, "Normal");
        View deactivate = screen.findViewById(R.id.deactivateFingerPrintButton);
        // The button is visible for this card before deactivation; the end of the test checks that
        // it is hidden afterwards.
        assertEquals(View.VISIBLE, deactivate.getVisibility());
        AlertDialog confirmation = clickForAlert(deactivate);
        assertEquals(screen.getString(R.string.deActivateFingerPrintMessage), message(confirmation));
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = alertAfter(confirmation);
        assertEquals(screen.getString(R.string.deactivateFingerPrintSuccessMessage), message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the success dialog's click handler run on the main looper before the visibility is
        // read.
        idle();
        assertEquals(View.GONE, deactivate.getVisibility());
        synchronized (server.getState()) {
            // The server's own card record confirms that the flag was cleared, not only that the
            // button was hidden.
            assertFalse(server.getState().game.findCard("1A2B3C4D").fingerPrint);
        }
    }
}
