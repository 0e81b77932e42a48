/*
 * Drives the manager authorization prompt through Robolectric against the stub server. openPrompt
 * takes the intent that a FoundationActivity starts for a result and builds the prompt from it.
 * verify types the credentials, clicks Verify and waits for an outcome: it returns null when the
 * prompt finishes, or the alert's message otherwise. Both tests chain these two helpers.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrero.commonactivitieslibrary.UserAuthorizeDialogueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Manager authorization (UserAuthorizeDialogueActivity, opened by
 * FoundationActivity.promptAuthorization) against the stand-in: manager/manager1 is a manager,
 * cashier/cashier1 is not.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest extends StandInTestBase {

    /**
     * The two codes differ so the assertions can tell them apart: the request code is checked on
     * the launch, and the sub-request code must come back in the result's extra.
     */
    private static final int REQUEST = 12;
    private static final int SUB_REQUEST = 3;

    /** Opens the prompt as a screen of the program asks for it. */
    private static UserAuthorizeDialogueActivity openPrompt() {
        FoundationActivity caller = Robolectric.buildActivity(FoundationActivity.class).setup().get();
        caller.promptAuthorization(caller, REQUEST, SUB_REQUEST, "Discount");
        ShadowActivity.IntentForResult prompt = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(REQUEST, prompt.requestCode);
        return Robolectric.buildActivity(UserAuthorizeDialogueActivity.class, prompt.intent).setup().get();
    }

    /** Enters the credentials, presses Verify and waits for the result or an alert. */
    private static String verify(UserAuthorizeDialogueActivity prompt, String loginId, String password) {
        set(prompt, R.id.loginIdEntryFieldInFragment, loginId);
        set(prompt, R.id.passwordEntryFieldInFragment, password);
        // Clearing the recorded dialogs first means alert() sees only a dialog raised by this
        // click, not one left from an earlier attempt on the same prompt.
        ShadowAlertDialog.reset();
        viewWithText(prompt, R.string.verifyButtonText).performClick();
        // The answer can arrive after the click returns, so this polls until one of two outcomes
        // shows: the prompt finishing, or an alert.
        StandIn.waitFor(() -> prompt.isFinishing() || alert() != null);
        return prompt.isFinishing() ? null : message(alert());
    }

    @Test
    public void managerAuthorizes() {
        UserAuthorizeDialogueActivity prompt = openPrompt();
        // The label given to promptAuthorization becomes the prompt's title.
        assertEquals("Discount", prompt.getTitle().toString());

        verify(prompt, "manager", "manager1");
        // On success the prompt finishes with RESULT_CODE and a result intent carrying the success
        // status and the caller's sub-request code, 3.
        assertEquals(UserAuthorizeDialogueActivity.RESULT_CODE, shadowOf(prompt).getResultCode());
        Intent result = shadowOf(prompt).getResultIntent();
        assertEquals(UserAuthorizeDialogueActivity.VALIDATION_STATUS_SUCCESS, result.getStringExtra(UserAuthorizeDialogueActivity.VALIDATION_STATUS));
        assertEquals(SUB_REQUEST, result.getIntExtra(UserAuthorizeDialogueActivity.SUB_REQUEST_CODE, -1));
    }

    @Test
    public void wrongPasswordOrNonManagerIsRefusedAndTheDialogStaysOpen() {
        UserAuthorizeDialogueActivity prompt = openPrompt();
        // Three refusals on one prompt: the empty password gets the enterPassword string, and the
        // wrong password and the non-manager get the literal texts below. Each check sees only its
        // own alert because verify resets the dialogs.
        assertEquals(prompt.getString(R.string.enterPassword), verify(prompt, "manager", ""));
        assertEquals("Invalid login id or password", verify(prompt, "manager", "cashier1"));
        assertEquals("cashier is not a manager", verify(prompt, "cashier", "cashier1"));
        assertFalse(prompt.isFinishing());

        // Close also finishes with RESULT_CODE, so callers must read the status extra, here
        // VALIDATION_STATUS_EXIT, to tell a dismissal from an authorization.
        viewWithText(prompt, R.string.closeButtonText).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(UserAuthorizeDialogueActivity.RESULT_CODE, shadowOf(prompt).getResultCode());
        assertEquals(UserAuthorizeDialogueActivity.VALIDATION_STATUS_EXIT,
                shadowOf(prompt).getResultIntent().getStringExtra(UserAuthorizeDialogueActivity.VALIDATION_STATUS));
    }
}
