package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.talrero.parafaithhlibrary.attraction.ScheduleDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Where the card screen's buttons go: the POS machine serves a food and beverage facility (the
 * Cafe of posdata.json), so the card screen opens its tables first, and their Close comes back
 * to the card screen; from there products, customers, orders and the attraction rescheduling
 * screens (key 193 "true"), and the header's Home, Config and Logout.
 */
@RunWith(RobolectricTestRunner.class)
public class CardNavigationTest extends StandInTestBase {

    /**
     * The manager's card screen, as the tables' Close opens it after the POS login; the device
     * settings given (key, value, ...) are made after the login.
     */
    static ActivityController<CardActivity> cardScreen(String... deviceSettings) throws Exception {
        CardActivity first = openCardScreen("manager", "manager1").get();
        for (int i = 0; i < deviceSettings.length; i += 2)
            new com.talrero.parafaithhlibrary.framework.PreferencesHandler(first).saveSharedPrefProperty(Integer.parseInt(deviceSettings[i]), deviceSettings[i + 1]);
        Intent tablesIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(FnBTabActivity.class.getName(), tablesIntent.getComponent().getClassName());
        FnBTabActivity tables = Robolectric.buildActivity(FnBTabActivity.class, tablesIntent).setup().get();
        viewWithText(tables, R.string.closeButtonText).performClick();
        Intent back = shadowOf(tables).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(FnBTabActivity.REQUEST_ACTIVITY_FNB_TAB, back.getStringExtra("caller"));
        return Robolectric.buildActivity(CardActivity.class, back).setup();
    }

    /** A setting as the app keeps it, read where a test cannot throw. */
    private static String saved(int key) {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("HandheldPreferences", 0).getString(String.valueOf(key), "");
    }

    /** The button of the screen with exactly this text (other buttons' texts may contain it). */
    private static View button(Activity screen, int textId) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (((android.widget.TextView) view).getText().toString().equals(screen.getString(textId)))
                return view;
        throw new AssertionError("no button " + screen.getString(textId));
    }

    /** Clicks the view and returns what the screen started. */
    private static Intent opened(Activity screen, View button, Class<? extends Activity> expected) {
        button.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void theCardScreensButtonsOpenTheirScreensWithWhatTheyRead() throws Exception {
        prefs.saveSharedPrefProperty(193, "true");
        prefs.saveSharedPrefProperty(128, "Y");
        prefs.saveSharedPrefProperty(35, "Y");
        CardActivity card = cardScreen().get();
        // the slot colours and facility maps for rescheduling
        StandIn.waitFor(() -> saved(196).contains("Laser Arena"));

        // without a card
        opened(card, card.findViewById(R.id.customerDetailsButton), CustomerActivity.class);
        opened(card, viewWithText(card, R.string.productsWithoutCardButtonText), ProductsActivity.class);
        assertEquals("", pref(5));
        opened(card, button(card, R.string.viewOrdersButtonText), ViewOrderActivity.class);
        opened(card, viewWithText(card, R.string.pendingOrdersButtonText), ViewPendingOrdersActivity.class);
        Intent slots = opened(card, card.findViewById(R.id.rescheduleAttractions), ScheduleSlotActivity.class);
        assertEquals(ScheduleDetails.flowType.get(1), slots.getSerializableExtra("FlowType"));
        ScheduleDetails details = (ScheduleDetails) slots.getSerializableExtra("ScheduleDetails");
        assertEquals("Laser Arena", details.getFacilityNameById(details.getFacilityByName("Laser Arena")));
        assertEquals(7, details.getAllStatus().size());
        opened(card, card.findViewById(R.id.rescheduleAttractionsBooking), RescheduleBookingActivity.class);
        assertTrue(pref(194), pref(194).contains("Laser Arena"));

        // with a card shown: its products and customer
        set(card, R.id.cardNumberEntryField, "1A2B3C4D");
        card.findViewById(R.id.fetchCardDetails).performClick();
        StandIn.waitFor(() -> "1".equals(saved(126)));
        opened(card, card.findViewById(R.id.showProductsButton), ProductsActivity.class);
        assertEquals("1A2B3C4D", pref(5));
        opened(card, card.findViewById(R.id.customerAddDetailsButton), CustomerActivity.class);

        // the header: each leaves the card screen without its customer
        pressHeaderButton(card, R.id.iconFoundationHome, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LaunchActivity.class.getName(), nextScreen(card));
        assertEquals("", pref(126));
        pressHeaderButton(card, R.id.iconFoundationConfig, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConfigurationActivity.class.getName(), nextScreen(card));
        pressHeaderButton(card, R.id.iconFoundationLogOut, DialogInterface.BUTTON_POSITIVE);
        Intent logout = shadowOf(card).getNextStartedActivity();
        assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals("FoundationActivity", logout.getStringExtra("callerTask"));
    }
}
