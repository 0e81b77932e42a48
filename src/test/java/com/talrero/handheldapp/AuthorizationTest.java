package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talrero.commonactivitieslibrary.UserAuthorizeDialogueActivity;
import com.talrero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Manager authorization (UserAuthorizeDialogueActivity, opened by
 * FoundationActivity.promptAuthorization) against the stand-in: manager/manager1 is a manager,
 * cashier/cashier1 is not.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    private static final int REQUEST = 12;
    private static final int SUB_REQUEST = 3;

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the prompt as a screen of the program asks for it. */
    private static UserAuthorizeDialogueActivity openPrompt() {
        FoundationActivity caller = Robolectric.buildActivity(FoundationActivity.class).setup().get();
        caller.promptAuthorization(caller, REQUEST, SUB_REQUEST, "Discount");
        ShadowActivity.IntentForResult prompt = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(REQUEST, prompt.requestCode);
        return Robolectric.buildActivity(UserAuthorizeDialogueActivity.class, prompt.intent).setup().get();
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The latest alert that is not the progress dialog, or null. */
    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : dialog;
    }

    /** Enters the credentials, presses Verify and waits for the result or an alert. */
    private static String verify(UserAuthorizeDialogueActivity prompt, String loginId, String password) {
        ((EditText) prompt.findViewById(R.id.loginIdEntryFieldInFragment)).setText(loginId);
        ((EditText) prompt.findViewById(R.id.passwordEntryFieldInFragment)).setText(password);
        ShadowAlertDialog.reset();
        button(prompt.getWindow().getDecorView(), prompt.getString(R.string.verifyButtonText)).performClick();
        StandIn.waitFor(() -> prompt.isFinishing() || alert() != null);
        return prompt.isFinishing() ? null : shadowOf(alert()).getMessage().toString();
    }

    @Test
    public void managerAuthorizes() {
        UserAuthorizeDialogueActivity prompt = openPrompt();
        assertEquals("Discount", prompt.getTitle().toString());

        verify(prompt, "manager", "manager1");
        assertEquals(UserAuthorizeDialogueActivity.RESULT_CODE, shadowOf(prompt).getResultCode());
        Intent result = shadowOf(prompt).getResultIntent();
        assertEquals(UserAuthorizeDialogueActivity.VALIDATION_STATUS_SUCCESS, result.getStringExtra(UserAuthorizeDialogueActivity.VALIDATION_STATUS));
        assertEquals(SUB_REQUEST, result.getIntExtra(UserAuthorizeDialogueActivity.SUB_REQUEST_CODE, -1));
    }

    @Test
    public void wrongPasswordOrNonManagerIsRefusedAndTheDialogStaysOpen() {
        UserAuthorizeDialogueActivity prompt = openPrompt();
        assertEquals(prompt.getString(R.string.enterPassword), verify(prompt, "manager", ""));
        assertEquals("Invalid login id or password", verify(prompt, "manager", "cashier1"));
        assertEquals("cashier is not a manager", verify(prompt, "cashier", "cashier1"));
        assertFalse(prompt.isFinishing());

        button(prompt.getWindow().getDecorView(), prompt.getString(R.string.closeButtonText)).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(UserAuthorizeDialogueActivity.RESULT_CODE, shadowOf(prompt).getResultCode());
        assertEquals(UserAuthorizeDialogueActivity.VALIDATION_STATUS_EXIT,
                shadowOf(prompt).getResultIntent().getStringExtra(UserAuthorizeDialogueActivity.VALIDATION_STATUS));
    }
}
