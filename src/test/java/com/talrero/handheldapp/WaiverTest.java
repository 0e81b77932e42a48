package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.waiver.CustomerSearchParams;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDTO;
import com.talrero.parafaithhlibrary.waiver.WaiverSetDetailsDTO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Waiver-signed customers as the waiver mapping screen finds them (WaiverMappingTest takes the
 * screen's job): the customer search by name, ids and waiver code, and the check of a customer's
 * signed waivers against a waiver line, which an expired waiver fails.
 */
@RunWith(RobolectricTestRunner.class)
public class WaiverTest extends StandInTestBase {

    private Activity activity;

    @Before
    public void setSystemUser() throws Exception {
        activity = openLaunchFromSplash(); // the app's start sets what the REST login sends
        EncryptedPreferencesHandler.savePreferences("SystemUserId", "system", activity);
        EncryptedPreferencesHandler.savePreferences("SystemUserPassword", "system1", activity);
    }

    private ArrayList<CustomerDTO> search(String... keysAndValues) throws Exception {
        CustomerSearchParams params = new CustomerSearchParams();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.addKeyAndValueToQueryString(keysAndValues[i], keysAndValues[i + 1]);
        return new DataManager(activity, activity).getDataManager().fetchCustomers(params.getQueryParams(), activity);
    }

    /** A go-kart ride: the product with the site's waiver set (one release form, in effect since 2024). */
    private static TrxLineWithModifier goKartLine() {
        ArrayList<WaiverSetDetailsDTO> details = new ArrayList<>();
        details.add(new WaiverSetDetailsDTO(1, 1, "Release form", "kart_release.pdf", 365, "2024-01-01", true, "", "", "", "", "", 1, false, -1, false));
        TrxLineWithModifier line = new TrxLineWithModifier(204, "Go Kart Ride", "", "", false, "", 1, "Rides", 1, 25, 0, 25, null);
        line.setWaiverSetDTOToProduct(new WaiverSetDTO(1, "Go Kart Waiver", true, "", "", "", "", "", 1, false, -1, "", details, new ArrayList<>(), false, false));
        return line;
    }

    @Test
    public void theSearchFindsCustomersWithTheWaiversTheySignedAndChecksThemAgainstAWaiverLine() throws Exception {
        List<CustomerDTO> byName = search("firstName", "jo");
        assertEquals(1, byName.size());
        CustomerDTO john = byName.get(0);
        assertEquals(1, john.getId());
        assertEquals(1, john.getWaiverSignatureDTOList().size());
        assertEquals(1, john.getWaiverSignatureDTOList().get(0).getWaiverSetDetailId());
        assertTrue(john.validateSignedWaiverSetAndWaiverDetails(goKartLine(), "1001"));

        // the transaction's own customers, by id: Mary's waiver has expired
        List<CustomerDTO> byId = search("customerIdList", "1,2");
        assertEquals(2, byId.size());
        assertFalse(byId.get(1).validateSignedWaiverSetAndWaiverDetails(goKartLine(), "1001"));

        assertEquals(2, search("waiverCode", "WV1002", "source", "KIOSK").get(0).getId());
        try {
            search("lastName", "Nobody");
            fail();
        } catch (Exception e) {
            // what the screens take for "no customers found"
            assertEquals("Value  at data of type java.lang.String cannot be converted to JSONArray", e.getMessage());
        }
    }
}
