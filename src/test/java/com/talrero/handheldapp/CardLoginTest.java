package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrero.stubserver.State;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login by card: the card number reaches the login screen from an NFC tap, from the card reader
 * the device type selects, or from the barcode reader, and the card's user is logged in. The
 * device is set up for reservations, so the login goes straight on to the reservation screen; on a
 * POS device it fetches the POS data for the card's user and goes on to the card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLoginTest extends StandInTestBase {

    private static final String MANAGER_CARD = "0A1B2C3D";

    @Before
    public void giveTheManagerACard() throws Exception {
        prefs.saveSharedPrefProperty(100, "Reservation");
        State state = server.getState();
        synchronized (state) {
            state.findUser("manager").cardNumber = MANAGER_CARD;
        }
        // the serial card readers' devices, as the serial port stand-in finds them
        useDevices();
    }

    private ActivityController<LoginActivity> openLogin() {
        Intent intent = new Intent().setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LoginActivity");
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    private static String cardField(LoginActivity login) {
        return text(login, R.id.cardNumberEntryFieldInLogin);
    }

    private String loggedIn() throws Exception {
        return prefs.getSharedPreferenceValue(0);
    }

    /** OK logs in the card's user, the manager, and opens the reservation screen. */
    private void assertOkLogsTheManagerIn(LoginActivity login) throws Exception {
        clickOk(login);
        assertEquals("com.talrero.handheldapp.MakeReservationActivity", nextScreen(login));
        assertEquals("manager", loggedIn());
    }

    /** Clicks OK and waits until the screen has moved on or shown an alert. */
    private static void clickOk(LoginActivity login) {
        ShadowAlertDialog.reset();
        login.findViewById(R.id.loginOkButton).performClick();
        waitForNextScreenOrAlert(login);
    }

    @Test
    public void nfcTapLogsInTheCardsUser() throws Exception {
        prefs.saveSharedPrefProperty(101, "HF NFC");
        prefs.saveSharedPrefProperty(36, "left over");
        ActivityController<LoginActivity> controller = openLogin();
        LoginActivity login = controller.get();

        controller.newIntent(nfcTagDiscovered(new byte[] { 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 0x60 }));
        assertEquals(MANAGER_CARD, cardField(login));

        assertOkLogsTheManagerIn(login);
        // a reservation device starts a new reservation: the saved one is cleared
        assertEquals("", prefs.getSharedPreferenceValue(36));
    }

    @Test
    public void nfcTagsThatAreNoCardOrNoOnesCardAreRefused() throws Exception {
        prefs.saveSharedPrefProperty(101, "HF NFC");
        ActivityController<LoginActivity> controller = openLogin();
        LoginActivity login = controller.get();

        // a 3-byte id has no 8 hex characters
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x01, 0x02, 0x03 }));
        assertEquals("", cardField(login));
        assertEquals(login.getString(R.string.nfc_card_read), title(alert()));

        // a card no user has
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x77, 0x66, 0x55, 0x44 }));
        assertEquals("77665544", cardField(login));
        clickOk(login);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(message(alert()), message(alert()).contains("Invalid card number 77665544"));
        assertEquals("", loggedIn());
    }

    @Test
    public void cardFromTheSerialReaderTheDeviceTypeSelectsLogsIn() throws Exception {
        prefs.saveSharedPrefProperty(101, "LF A125");
        appendTo("ttyS3", new byte[0]);
        LoginActivity login = openLogin().get();

        // a frame with a wrong checksum is not taken; the cashier is asked to present the card again
        appendTo("ttyS3", frame("010A1B2C3D", "00"));
        StandIn.waitFor(() -> login.getString(R.string.cardReadRetryMsg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", cardField(login));

        appendTo("ttyS3", frame("010A1B2C3D", checksum("010A1B2C3D")));
        StandIn.waitFor(() -> MANAGER_CARD.equals(cardField(login)));

        assertOkLogsTheManagerIn(login);
    }

    @Test
    public void aNumberOfTheWrongLengthIsShownAndTheReaderKeepsReading() throws Exception {
        prefs.saveSharedPrefProperty(101, "LF ESW");
        appendTo("ttyS1", new byte[0]);
        LoginActivity login = openLogin().get();

        appendTo("ttyS1", "12345\r\n".getBytes(StandardCharsets.US_ASCII));
        StandIn.waitFor(() -> alert() != null);
        assertEquals(login.getString(R.string.CardReadInvalidLength) + " 12345", message(alert()));
        assertEquals("", cardField(login));

        appendTo("ttyS1", (MANAGER_CARD + "\r\n").getBytes(StandardCharsets.US_ASCII));
        StandIn.waitFor(() -> MANAGER_CARD.equals(cardField(login)));
    }

    @Test
    public void scannedCardFromThePdaBroadcastLogsIn() throws Exception {
        prefs.saveSharedPrefProperty(101, "LF Wedge");
        prefs.saveSharedPrefProperty(103, "PDA Broadcast");
        LoginActivity login = openLogin().get();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.barcode.sendBroadcast").putExtra("BARCODE", " " + MANAGER_CARD + "\n"));
        idle();
        assertEquals(MANAGER_CARD, cardField(login));

        // the reader stopped with the first scan
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.barcode.sendBroadcast").putExtra("BARCODE", "77665544"));
        idle();
        assertEquals(MANAGER_CARD, cardField(login));

        assertOkLogsTheManagerIn(login);
    }

    @Test
    public void aPosUsersCardLogsInAsTheirPasswordDoes() throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        set(login, R.id.cardNumberEntryFieldInLogin, MANAGER_CARD);
        clickOk(login);
        assertEquals("com.talrero.handheldapp.CardActivity", nextScreen(login));
        assertEquals("manager", loggedIn());
        synchronized (server.getState()) {
            assertEquals("manager", server.getState().findPosMachine("02:00:00:00:00:00").loggedInLoginId);
        }
    }

    /** STX, data, checksum, ETX, as the LF A125 module sends a card. */
    private static byte[] frame(String data, String checksum) {
        return ("\u0002" + data + checksum + "\u0003").getBytes(StandardCharsets.US_ASCII);
    }

    private static String checksum(String data) {
        int sum = 0;
        for (int i = 0; i < data.length(); i += 2)
            sum ^= Integer.parseInt(data.substring(i, i + 2), 16);
        return String.format("%02X", sum);
    }
}
