package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.stubserver.PosDataCalls;
import com.talrero.stubserver.State;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Looking a card up on the card screen of a POS device, its user logged in: the card number
 * comes from an NFC tap, the configured card reader, a barcode or the number typed with Go, and
 * the screen shows the card the server keeps (cards 1A2B3C4D and 5E6F7A8B of game.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CardLookupTest extends StandInTestBase {

    @Before
    public void setUpTheDevices() throws Exception {
        // the serial card readers' devices, as the serial port stand-in finds them
        useDevices();
    }

    /**
     * The manager logs in on a POS device with this card reader (key 101) and barcode reader (key
     * 103) and lands on the card screen. The device serves no food and beverage facility (which
     * would send it on to the facility's tables).
     */
    static ActivityController<CardActivity> cardScreen(State state, String cardReader, String barcodeReader) throws Exception {
        synchronized (state) {
            for (PosDataCalls.Facility facility : state.posData.facilities)
                facility.posMachines.clear();
        }
        LoginActivity login = LoginTest.openLoginScreen("POS");
        PreferencesHandler prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
        prefs.saveSharedPrefProperty(101, cardReader);
        prefs.saveSharedPrefProperty(103, barcodeReader);
        LoginTest.logIn(login, "manager", "manager1");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CardActivity.class, next).setup();
    }

    /** Waits until the screen shows the fetched card with this status caption. */
    static void waitForCard(CardActivity screen, String status) {
        StandIn.waitFor(() -> screen.findViewById(R.id.gamePlayDetailsLayout).getVisibility() == View.VISIBLE
                && status.equals(text(screen, R.id.labelCardStatusValue)));
    }

    /** Types the number and presses Go. */
    static void typeAndGo(CardActivity screen, String cardNumber) {
        set(screen, R.id.cardNumberEntryField, cardNumber);
        screen.findViewById(R.id.fetchCardDetails).performClick();
    }

    private static int visibility(CardActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void aTappedScannedOrTypedCardIsShown() throws Exception {
        synchronized (server.getState()) {
            server.getState().game.findCard("5E6F7A8B").techCard = true;
        }
        ActivityController<CardActivity> controller = cardScreen(server.getState(), "HF NFC", "PDA Broadcast");
        CardActivity screen = controller.get();

        // an NFC tap: the first 4 bytes of the tag's id; a normal card with its balances and customer
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D, 0x11, 0x22, 0x33 }));
        waitForCard(screen, "Normal");
        assertEquals("1A2B3C4D", text(screen, R.id.cardNumberEntryField));
        assertEquals("1A2B3C4D", pref(5));
        assertEquals("10.00", text(screen, R.id.labelCardCreditsValue));
        assertEquals("2.00", text(screen, R.id.labelCardBonusValue));
        assertEquals("0.50", text(screen, R.id.labelCardCreditPlusValue));
        assertEquals("John Smith", text(screen, R.id.labelCardCustomerNameValue));
        assertEquals("120.00", text(screen, R.id.labelCardTicketsValue));
        assertEquals("1", pref(126));
        assertEquals(View.VISIBLE, visibility(screen, R.id.relativeLayoutPurchaseGamePlay));
        assertEquals(View.VISIBLE, visibility(screen, R.id.loadItemsButton));
        assertEquals(View.VISIBLE, visibility(screen, R.id.deactivateFingerPrintButton));

        // a scanned barcode: the tech card's layout, without purchases, refund or loading
        screen.findViewById(R.id.clearCardDetailsButton).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.barcode.sendBroadcast").putExtra("BARCODE", "5E6F7A8B"));
        waitForCard(screen, screen.getString(R.string.CardDetailsTechCardCaption));
        assertEquals("1.00", text(screen, R.id.labelCardCreditsValue));
        assertEquals("Mary Jones", text(screen, R.id.labelCardCustomerNameValue));
        assertEquals(View.GONE, visibility(screen, R.id.relativeLayoutPurchaseGamePlay));
        assertEquals(View.GONE, visibility(screen, R.id.refundCardButton));
        assertEquals(View.GONE, visibility(screen, R.id.loadItemsButton));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.showProductsButton));

        // a typed number the server doesn't know: a new card, for which products are sold
        screen.findViewById(R.id.clearCardDetailsButton).performClick();
        typeAndGo(screen, "DEADBEEF");
        waitForCard(screen, "New Card");
        assertEquals(View.GONE, visibility(screen, R.id.gamePlayCardDetailsLayout));
        assertEquals(View.GONE, visibility(screen, R.id.loadItemsButton));
        assertEquals(View.VISIBLE, visibility(screen, R.id.showProductsButton));
    }

    @Test
    public void theConfiguredReaderShowsTheCard() throws Exception {
        File reader = new File(devices, "ttyS1");
        reader.createNewFile();
        CardActivity screen = cardScreen(server.getState(), "LF ESW", "").get();

        appendTo("ttyS1", "1A2B3C4D\r\n".getBytes(StandardCharsets.US_ASCII));
        waitForCard(screen, "Normal");
        assertEquals("1A2B3C4D", text(screen, R.id.cardNumberEntryField));
        assertEquals("John Smith", text(screen, R.id.labelCardCustomerNameValue));
    }

    @Test
    public void aNumberTypedWithNoReaderStartedIsLookedUp() throws Exception {
        CardActivity screen = cardScreen(server.getState(), "", "").get();
        assertEquals(screen.getString(R.string.CardReaderUsageMsg), message(alert()));

        typeAndGo(screen, "1A2B3C4D");
        waitForCard(screen, "Normal");
        assertEquals("John Smith", text(screen, R.id.labelCardCustomerNameValue));
    }
}
