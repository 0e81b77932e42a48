package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.talrero.parafaithhlibrary.executioncontext.ExecutionContext;
import com.talrero.parafaithhlibrary.executioncontext.ExecutionContextParams;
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
 * facility maps, over REST) and the reports a POS user may print, against the stand-in server;
 * and the execution context, which moves the web API token to the site's POS machine.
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

    @Test
    public void theExecutionContextMovesTheTokenToThePosMachine() throws Exception {
        synchronized (server.getState()) {
            server.getState().tokens.put("card-test-token", "system");
        }
        prefs.saveSharedPrefProperty(184, "card-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ExecutionContext(prefs, activity, new ExecutionContextParams(pref(158), "Handheld POS 1")).getExcecutionContext();
        String token = pref(184);
        assertFalse(token.equals("card-test-token"));
        synchronized (server.getState()) {
            assertEquals("system", server.getState().tokens.get(token));
        }
    }
}
