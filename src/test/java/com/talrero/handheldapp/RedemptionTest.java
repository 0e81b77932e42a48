package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talrero.stubserver.GameCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedemptionTest extends StandInTestBase {

    @Before
    public void logInOnTheMachine() throws Exception {
        // Key 12 is the machine id that the recorded redemption is expected to carry.
        prefs.saveSharedPrefProperty(0, "manager");
        prefs.saveSharedPrefProperty(188, "1");
        prefs.saveSharedPrefProperty(12, "102");
    }

    private static CheckBox rowCheckBox(TableLayout lines, int row) {
        // Each line's checkbox is column 0. The table has no header, so row 0 is the first line.
        return (CheckBox) ((TableRow) lines.getChildAt(row)).getChildAt(0);
    }

    /** Transaction 1001 on the redemption screen, opened from the lookup's results as the program does. */
    private static TransactionRedemptionActivity openRedemption() {
        TransactionLookupActivity lookup = TransactionLookupTest.openLookup("Landing");
        // Clicking row 0 of the search results starts the redemption screen, and its intent is
        // built here.
        TransactionLookupTest.search(lookup, "1001").getChildAt(0).performClick();
        Intent intent = shadowOf(lookup).getNextStartedActivity();
        return Robolectric.buildActivity(TransactionRedemptionActivity.class, intent).setup().get();
    }

    @Test
    public void redeemsTheTickedGamesOnThisMachineAndGoesBack() throws Exception {
        TransactionRedemptionActivity redemption = openRedemption();

        TableLayout lines = redemption.findViewById(R.id.tableLayoutRedeemTrxLines);
        // Transaction 1001 shows two game lines.
        StandIn.waitFor(() -> lines.getChildCount() == 2);
        assertEquals("Air Hockey Game", rowCheckBox(lines, 0).getText().toString());
        assertEquals("1", cell(lines, 0, 2));
        // Before any redemption, both lines count as pending.
        assertEquals(redemption.getString(R.string.totalLineRedeem) + " 2", text(redemption, R.id.labelTotalLine));
        assertEquals(redemption.getString(R.string.totalPendingLineRedeem) + " 2", text(redemption, R.id.labelTotalLinePendingToRedeem));

        // Redeem with nothing ticked is refused
        redemption.findViewById(R.id.redeemBtn).performClick();
        // The refusal shows without any server call, so alert() can read it at once.
        AlertDialog refused = alert();
        assertEquals(redemption.getString(R.string.redeem_validation_message), message(refused));

        // this device is machine 102, Basketball: ticking its line redeems that game
        rowCheckBox(lines, 1).performClick();
        AlertDialog success = clickForAlert(redemption.findViewById(R.id.redeemBtn));
        assertEquals(redemption.getString(R.string.redemption_success_message), message(success));
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> text(redemption, R.id.labelTotalLineRedeemed).equals(redemption.getString(R.string.totalLineRedeemed) + " 1"));
        assertEquals(redemption.getString(R.string.totalPendingLineRedeem) + " 1", text(redemption, R.id.labelTotalLinePendingToRedeem));
        assertFalse(rowCheckBox(lines, 1).isEnabled());
        synchronized (server.getState()) {
            GameCalls.Redemption redeemed = server.getState().game.redemptions.get(0);
            assertEquals(102, redeemed.machineId);
            assertEquals(5002, redeemed.trxLineId);
        }

        redemption.findViewById(R.id.redeemGoBack).performClick();
        Intent back = shadowOf(redemption).getNextStartedActivity();
        assertEquals(TransactionLookupActivity.class.getName(), back.getComponent().getClassName());
        // Go Back returns to the lookup with the caller that openLookup was given.
        assertEquals("Landing", back.getStringExtra("Caller"));
    }

    @Test
    public void tappingATickedRowUnticksItAndATableThatFailsStillTakesTicks() throws Exception {
        TransactionRedemptionActivity redemption = openRedemption();
        TableLayout lines = redemption.findViewById(R.id.tableLayoutRedeemTrxLines);
        StandIn.waitFor(() -> lines.getChildCount() == 2);
        rowCheckBox(lines, 1).performClick();
        lines.getChildAt(1).performClick(); // outside the checkbox: the line leaves the selection
        assertFalse(rowCheckBox(lines, 1).isChecked());
        redemption.findViewById(R.id.redeemBtn).performClick();
        assertEquals(redemption.getString(R.string.redeem_validation_message), message(alert()));

        // a game with no start date stops the table at its row; the rows above it can be ticked
        synchronized (server.getState()) {
            // Clearing the second game's start date makes the fetch fail at that line, so only row
            // 0 is built and it can still be ticked.
            server.getState().game.findCard("1A2B3C4D").games.get(1).fromDate = "";
        }
        TransactionRedemptionActivity failed = openRedemption();
        TableLayout shown = failed.findViewById(R.id.tableLayoutRedeemTrxLines);
        StandIn.waitFor(() -> alert() != null && title(alert()).equals(failed.getString(R.string.fetchDetailsFailedCaption)));
        assertEquals(1, shown.getChildCount());
        rowCheckBox(shown, 0).performClick();
        assertTrue(rowCheckBox(shown, 0).isChecked());
    }
}
