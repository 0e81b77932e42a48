package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.talrero.parafaithhlibrary.executioncontext.ExecutionContext;
import com.talrero.parafaithhlibrary.executioncontext.ExecutionContextParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What no screen reaches of the payment screen's library: the execution context (REST), which
 * moves the web API token to the POS machine. The payment screen's own jobs are PaymentTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentLibraryTest extends StandInTestBase {

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void webApiToken() throws Exception {
        synchronized (server.getState()) {
            server.getState().tokens.put("payment-test-token", "system");
        }
        prefs.saveSharedPrefProperty(184, "payment-test-token");
    }

    @Test
    public void theExecutionContextMovesTheTokenToThePosMachine() throws Exception {
        webApiToken();
        new ExecutionContext(prefs, activity(), new ExecutionContextParams(pref(158), "Handheld POS 1")).getExcecutionContext();
        String token = pref(184);
        assertFalse(token.equals("payment-test-token"));
        synchronized (server.getState()) {
            assertEquals("system", server.getState().tokens.get(token));
            assertFalse(server.getState().tokens.containsKey("payment-test-token"));
        }
        try {
            new ExecutionContext(prefs, activity(), new ExecutionContextParams(pref(158), "No such POS")).getExcecutionContext();
            fail("moved to an unknown machine");
        } catch (Exception e) {
            assertEquals("POS machine No such POS not found", e.getMessage());
        }
    }
}
