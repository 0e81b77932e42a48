package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talrero.parafaithhlibrary.facility.FacilityMapDTO;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.lookups.LookupValuesDTO;
import com.talrero.parafaithhlibrary.user.User;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lookups of the card screen besides cards (the attraction schedule's colour codes and the
 * facility maps, over REST) and the reports a POS user may print, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLibraryTest extends StandInTestBase {

    @Test
    public void colourCodesFacilityMapsAndReports() throws Exception {
        // a web API token the REST login issued to the system user
        synchronized (server.getState()) {
            server.getState().tokens.put("card-test-token", "system");
        }
        prefs.saveSharedPrefProperty(184, "card-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataManager data = new DataManager(RuntimeEnvironment.getApplication(), activity).getDataManager();
        ArrayList<LookupValuesDTO> colours = data.getLookupValue("ATTRACTION_SCHEDULE_COLOR_CODE");
        assertEquals(7, colours.size());
        assertEquals("OPEN", colours.get(0).getLookupValue());
        ArrayList<FacilityMapDTO> maps = data.getFacilityMapList();
        assertEquals(2, maps.size());
        assertEquals("Laser Arena", maps.get(0).getFacilityMapName());

        prefs.saveSharedPrefProperty(178, "Y");
        assertEquals("[POSX, POSZ]", new User(RuntimeEnvironment.getApplication()).getPOSEnabledReports().toString());
        prefs.saveSharedPrefProperty(178, "N");
        assertEquals("[POSX]", new User(RuntimeEnvironment.getApplication()).getPOSEnabledReports().toString());
    }
}
