package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrero.parafaithhlibrary.facility.FacilityList;
import com.talrero.parafaithhlibrary.payment.PaymentModesList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinter.PosPrinterDTOList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinteroverriderules.PosPrintOverrideRulesList;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionDTO;
import com.talrero.parafaithhlibrary.posprinteroverride.posprinterovrrideoptions.PosPrinterOverrideOptionsList;
import com.talrero.parafaithhlibrary.product.ProductList;
import com.talrero.parafaithhlibrary.product.displaygroup.DisplayGroupList;
import com.talrero.parafaithhlibrary.screensaver.ScreenSaverList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * POS data at login: on a POS machine a valid login fetches and stores what the later screens
 * read, and a failing fetch ends the login with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class PosDataTest extends StandInTestBase {

    /** Logs the manager in on this POS machine, through the launch screen to the login screen. */
    private LoginActivity login() throws Exception {
        LoginActivity login = LoginTest.openLoginScreen("POS");
        LoginTest.logIn(login, "manager", "manager1");
        return login;
    }

    private void assertOpenedCardScreen(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        assertTrue(alert() == null ? "no alert" : message(alert()), next != null);
        assertEquals("com.talrero.handheldapp.CardActivity", next.getComponent().getClassName());
    }

    @Test
    public void posLoginStoresWhatTheLaterScreensRead() throws Exception {
        synchronized (server.getState()) {
            server.getState().shifts.customerTermsAndConditions = "M";
        }
        assertOpenedCardScreen(login());

        assertEquals(3, new DisplayGroupList(pref(124)).size());

        // the active products; the go-kart ride carries its waiver set
        ProductList products = new ProductList(pref(164));
        assertEquals(16, products.size());
        assertEquals(List.of(1), products.getWaiverSetIdList());
        // waiver source types, KIOSK and NONE swapped
        assertEquals("KIOSK,TABLET,NONE", pref(213));

        assertEquals(11, new PaymentModesList(pref(120)).getList().size());
        assertEquals("Cafe", new FacilityList(pref(145)).get(0).getFacilityName());
        assertEquals("saver2.png", new ScreenSaverList(pref(155)).get(1).getName());
        assertEquals("7", pref(170));
        assertEquals("terms.png", pref(169));

        // the receipt printer (type 11) of this machine, its override rules and active option,
        // and its paper width
        assertEquals("11", pref(220));
        assertEquals(71, new PosPrinterDTOList(pref(214)).getPosPrinterDTOList().get(0).getPosPrinterId());
        assertEquals(2, new PosPrintOverrideRulesList(pref(215)).getPosPrintOverrideRuleDTOList().size());
        assertEquals(1, new PosPrinterOverrideOptionsList(pref(216)).getPosPrinterOverrideOptionDTOList().size());
        assertEquals("576", pref(219));
        assertTrue(pref(229).contains("V400m"));
        assertTrue(pref(236).contains("CURRENCY"));
    }

    @Test
    public void whatTheMachineOrUserDoesNotHaveIsSkipped() throws Exception {
        synchronized (server.getState()) {
            server.getState().posData.posPrinters.clear();
            for (com.talrero.stubserver.PosDataCalls.Product product : server.getState().posData.products)
                product.waiverSetId = -1;
            server.getState().findPosMachine("02:00:00:00:00:00").name = "Handheld POS 9";
            server.getState().posData.facilities.get(0).posMachines.clear();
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
        assertEquals(16, new ProductList(pref(164)).size());
    }

    @Test
    public void noActivePrinterKeepsTheDefaultPaperWidth() throws Exception {
        // the server answers the active printers with an empty list: the login goes on with the default width
        synchronized (server.getState()) {
            for (com.talrero.stubserver.PosDataCalls.Printer printer : server.getState().posData.printers)
                printer.active = false;
        }
        assertOpenedCardScreen(login());
        assertEquals("576", pref(219));
    }

    @Test
    public void anOptionWithoutARuleForThePrinterGetsNoRule() throws Exception {
        assertOpenedCardScreen(login());
        PosPrintOverrideRulesList rules = new PosPrintOverrideRulesList(pref(215));
        PosPrinterOverrideOptionDTO printReceipt = new PosPrinterOverrideOptionDTO(81, "PRINT_RECEIPT", "Print the receipt", true, 1, 81, "");
        assertEquals(91, rules.getTrxPosPrinterOverrideRules(71, printReceipt).getPosPrinterOverrideRuleId());
        // the kitchen printer (72) has no rules
        assertNull(rules.getTrxPosPrinterOverrideRules(72, printReceipt));
    }

    @Test
    public void aFailingFetchEndsTheLoginWithItsMessage() throws Exception {
        // the machine's receipt printer has no printer: the default width is kept, then the login fails
        synchronized (server.getState()) {
            server.getState().posData.posPrinters.get(0).printerId = -1;
        }
        LoginActivity login = login();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.ValidationFailedMsg) + " " + login.getString(R.string.printerErrorCaption), message(alert()));
        assertEquals("576", pref(219));
        assertEquals("", pref(120));

        // a lookup the server does not have: the lookup's failure is the login's message
        synchronized (server.getState()) {
            server.getState().posData.lookups.removeIf(lookup -> lookup.name.equals("PRINTER_TYPE"));
        }
        prefs.saveSharedPrefProperty(0, ""); // the failed login leaves the user set; logged out, as LogOutActivity leaves it
        login = login();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.ValidationFailedMsg) + " Source TypeLook: " + login.getString(R.string.networkUnavailableMsg),
                message(alert()));
    }
}
