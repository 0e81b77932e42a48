package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.GameCalls;
import com.talrero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start(RuntimeEnvironment.getApplication());
        PreferencesHandler prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
        prefs.saveSharedPrefProperty(0, "manager");
        prefs.saveSharedPrefProperty(188, "1");
        prefs.saveSharedPrefProperty(12, "102");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(TransactionRedemptionActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static CheckBox rowCheckBox(TableLayout lines, int row) {
        return (CheckBox) ((TableRow) lines.getChildAt(row)).getChildAt(0);
    }

    private static boolean successShown(TransactionRedemptionActivity a) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
                && a.getString(R.string.redemption_success_message).equals(shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void redeemsTheTickedGamesOnThisMachineAndGoesBack() throws Exception {
        // the transaction is opened from the lookup's results, as the program does
        TransactionLookupActivity lookup = TransactionLookupTest.openLookup("Landing");
        TransactionLookupTest.search(lookup, "1001").getChildAt(0).performClick();
        Intent intent = shadowOf(lookup).getNextStartedActivity();
        TransactionRedemptionActivity redemption = Robolectric.buildActivity(TransactionRedemptionActivity.class, intent).setup().get();

        TableLayout lines = redemption.findViewById(R.id.tableLayoutRedeemTrxLines);
        StandIn.waitFor(() -> lines.getChildCount() == 2);
        assertEquals("Air Hockey Game", rowCheckBox(lines, 0).getText().toString());
        assertEquals("1", ((TextView) ((TableRow) lines.getChildAt(0)).getChildAt(2)).getText().toString());
        assertEquals(redemption.getString(R.string.totalLineRedeem) + " 2", text(redemption, R.id.labelTotalLine));
        assertEquals(redemption.getString(R.string.totalPendingLineRedeem) + " 2", text(redemption, R.id.labelTotalLinePendingToRedeem));

        // Redeem with nothing ticked is refused
        redemption.findViewById(R.id.redeemBtn).performClick();
        assertEquals(redemption.getString(R.string.redeem_validation_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        rowCheckBox(lines, 0).performClick();
        redemption.findViewById(R.id.redeemBtn).performClick();
        StandIn.waitFor(() -> successShown(redemption));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> text(redemption, R.id.labelTotalLineRedeemed).equals(redemption.getString(R.string.totalLineRedeemed) + " 1"));
        assertEquals(redemption.getString(R.string.totalPendingLineRedeem) + " 1", text(redemption, R.id.labelTotalLinePendingToRedeem));
        assertFalse(rowCheckBox(lines, 0).isEnabled());
        synchronized (server.getState()) {
            GameCalls.Redemption redeemed = server.getState().game.redemptions.get(0);
            assertEquals(102, redeemed.machineId);
            assertEquals(5001, redeemed.trxLineId);
        }

        redemption.findViewById(R.id.redeemGoBack).performClick();
        Intent back = shadowOf(redemption).getNextStartedActivity();
        assertEquals(TransactionLookupActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Landing", back.getStringExtra("Caller"));
    }
}
