package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.talrero.stubserver.GameCalls;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card screen's today's sales, what the POS machine's site took today
 * (GetWeeklyCollectionPOS), and the deactivation of a card's fingerprint (DeactivateFingerprint).
 */
@RunWith(RobolectricTestRunner.class)
public class CardSalesAndFingerprintTest extends StandInTestBase {

    @Test
    public void todaysSalesAreShownAndACardsFingerprintIsDeactivated() throws Exception {
        synchronized (server.getState()) {
            GameCalls.Transaction trx = new GameCalls.Transaction();
            trx.id = 1100;
            trx.date = LocalDate.now() + "T09:00:00";
            trx.netAmount = 25.75;
            server.getState().game.transactions.add(trx);
        }
        CardActivity screen = CardLookupTest.cardScreen(server.getState(), "LF Wedge", "").get();

        // the collection is shown in whole units
        screen.findViewById(R.id.showTodaySalesButton).performClick();
        String sales = screen.getString(R.string.todaySalesMessage);
        StandIn.waitFor(() -> alert() != null && message(alert()).startsWith(sales));
        assertEquals(sales + " $25.00", message(alert()));

        CardLookupTest.typeAndGo(screen, "1A2B3C4D");
        CardLookupTest.waitForCard(screen, "Normal");
        View deactivate = screen.findViewById(R.id.deactivateFingerPrintButton);
        assertEquals(View.VISIBLE, deactivate.getVisibility());
        AlertDialog confirmation = clickForAlert(deactivate);
        assertEquals(screen.getString(R.string.deActivateFingerPrintMessage), message(confirmation));
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = alertAfter(confirmation);
        assertEquals(screen.getString(R.string.deactivateFingerPrintSuccessMessage), message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, deactivate.getVisibility());
        synchronized (server.getState()) {
            assertFalse(server.getState().game.findCard("1A2B3C4D").fingerPrint);
        }
    }
}
