package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrero.parafaithhlibrary.customer.CustomerFieldList;
import com.talrero.parafaithhlibrary.facility.FacilityList;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinter.PosPrinterDTOList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrintOverrideRulesList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionsList;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.screensaver.ScreenSaverList;
import com.talrero.stubserver.State;
import com.talrero.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * POS data at login: on a POS machine a valid login fetches and stores what the later screens
 * read, and a failing fetch ends the login with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class PosDataTest {

    private StubServer server;
    private State state;
    private PreferencesHandler prefs;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start(RuntimeEnvironment.getApplication());
        state = server.getState();
        prefs = new PreferencesHandler(RuntimeEnvironment.getApplication());
        prefs.saveSharedPrefProperty(100, "POS");
        prefs.saveSharedPrefProperty(101, "LF Wedge");
        // the app starts at the splash screen, which sets the application details the REST calls send
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the manager in on the login screen, opened as the launch screen opens it. */
    private LoginActivity login() {
        Intent intent = new Intent().setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.LoginActivity");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // the system user the configuration screen stores; the REST calls log in with it
        EncryptedPreferencesHandler.savePreferences("SystemUserId", "system", login);
        EncryptedPreferencesHandler.savePreferences("SystemUserPassword", "system1", login);
        ((EditText) login.findViewById(R.id.loginEntryField)).setText("manager");
        ((EditText) login.findViewById(R.id.passwordEntryField)).setText("manager1");
        login.findViewById(R.id.loginOkButton).performClick();
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || alertShown());
        return login;
    }

    private static boolean alertShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "no alert" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private String pref(int key) throws Exception {
        return prefs.getSharedPreferenceValue(key);
    }

    private void assertOpenedCardScreen(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        assertTrue(alertMessage(), next != null);
        assertEquals("com.talrero.handheldapp.CardActivity", next.getComponent().getClassName());
    }

    @Test
    public void posLoginStoresWhatTheLaterScreensRead() throws Exception {
        synchronized (state) {
            state.shifts.customerTermsAndConditions = "M";
        }
        assertOpenedCardScreen(login());

        List<String> groups = new ArrayList<>();
        for (int i = 0; i < new DisplayGroupList(pref(124)).size(); i++)
            groups.add(new DisplayGroupList(pref(124)).get(i).getName());
        assertEquals(List.of("Game Cards", "Food", "Attractions"), groups);

        // the active products; the go-kart ride carries its waiver set
        ProductList products = new ProductList(pref(164));
        assertEquals(4, products.size());
        assertEquals(List.of(1), products.getWaiverSetIdList());
        JsonObject waiverSets = JsonParser.parseString(pref(164)).getAsJsonObject().getAsJsonObject("waiverSets");
        assertEquals("Go Kart Waiver", waiverSets.getAsJsonObject("204").get("name").getAsString());
        // waiver source types, KIOSK and NONE swapped
        assertEquals("KIOSK,TABLET,NONE", pref(213));

        assertEquals(3, new PaymentModesList(pref(120)).getList().size());
        FacilityList facilities = new FacilityList(pref(145));
        assertEquals(1, facilities.size());
        assertEquals("Cafe", facilities.get(0).getFacilityName());
        ScreenSaverList savers = new ScreenSaverList(pref(155));
        assertEquals("saver2.png", savers.get(1).getName());
        assertEquals("15", savers.get(1).getValue());
        assertEquals("7", pref(170));
        assertEquals("terms.png", pref(169));

        // the receipt printer (type 11) of this machine, its override rules and active option,
        // and its paper width
        assertEquals("11", pref(220));
        PosPrinterDTOList printers = new PosPrinterDTOList(pref(214));
        assertEquals(1, printers.getPosPrinterDTOList().size());
        assertEquals(71, printers.getPosPrinterDTOList().get(0).getPosPrinterId());
        assertEquals(2, new PosPrintOverrideRulesList(pref(215)).getPosPrintOverrideRuleDTOList().size());
        assertEquals(1, new PosPrinterOverrideOptionsList(pref(216)).getPosPrinterOverrideOptionDTOList().size());
        assertEquals("576", pref(219));
        assertTrue(pref(229).contains("V400m"));
        assertTrue(pref(236).contains("CURRENCY"));
    }

    @Test
    public void whatTheMachineOrUserDoesNotHaveIsSkipped() throws Exception {
        synchronized (state) {
            state.posData.posPrinters.clear();
            for (com.talrero.stubserver.PosDataCalls.Product product : state.posData.products)
                product.waiverSetId = -1;
            state.findPosMachine("02:00:00:00:00:00").name = "Handheld POS 9";
            state.posData.facilities.get(0).posMachines.clear();
        }
        assertOpenedCardScreen(login());

        // no receipt printer: no printers, rules or paper width
        assertEquals("", pref(214));
        assertEquals("", pref(215));
        assertEquals("", pref(219));
        // no product needs a waiver: the waivers are not fetched
        assertEquals("", pref(213));
        // no screen savers for this POS, no facility; the user has no terms to accept
        assertEquals(0, new ScreenSaverList(pref(155)).size());
        assertEquals("", pref(145));
        assertEquals("-1", pref(170));
        assertEquals("", pref(169));
        assertEquals(4, new ProductList(pref(164)).size());
    }

    @Test
    public void aFailingFetchEndsTheLoginWithItsMessage() throws Exception {
        // the machine's receipt printer has no printer: the default width is kept, then the login fails
        synchronized (state) {
            state.posData.posPrinters.get(0).printerId = -1;
        }
        LoginActivity login = login();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.ValidationFailedMsg) + " " + login.getString(R.string.printerErrorCaption), alertMessage());
        assertEquals("576", pref(219));
        assertEquals("", pref(120));

        // a lookup the server does not have: the lookup's failure is the login's message
        synchronized (state) {
            state.posData.lookups.removeIf(lookup -> lookup.name.equals("PRINTER_TYPE"));
        }
        ShadowAlertDialog.reset();
        login = login();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.ValidationFailedMsg) + " Source TypeLook: " + login.getString(R.string.networkUnavailableMsg),
                alertMessage());
    }
}
