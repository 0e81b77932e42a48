/*
 * Shows a dialog-style login prompt and reports to its caller whether the user was authorized or
 * closed it. Verify runs a background credential check against the server. The result then passes
 * to handleLoginValidation, which either finishes the activity or shows an alert and leaves the
 * prompt open. Both outcomes leave through returnResponse. It puts the Status and SubRequest
 * extras on the launching intent and sets RESULT_CODE.
 */
package com.talrero.commonactivitieslibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.user.User;

public class UserAuthorizeDialogueActivity extends Activity {
    public static final String DIALOGUE_TITLE = "Title";
    public static final String SUB_REQUEST_CODE = "SubRequest";
    public static final String VALIDATION_STATUS = "Status";
    public static final String VALIDATION_STATUS_SUCCESS = "Success";
    public static final String VALIDATION_STATUS_EXIT = "Exit";
    public static final int RESULT_CODE = 9000;
    /**
     * Echoed back unchanged in the result so the caller can tell which request this authorization
     * was for.
     */
    private int subRequestCode = -1;

    private DeviceEnvironment deviceEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            deviceEnvironment = new DeviceEnvironment(getApplicationContext());

            // The theme is applied before super.onCreate so that it affects the window and the
            // views that are created.
            deviceEnvironment.setTheme(this);
            setFinishOnTouchOutside(false);
            getActionBar().setDisplayShowHomeEnabled(false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        /* Show the layout */
            super.onCreate(savedInstanceState);
            setContentView(R.layout.validation_login_prompt_screen);
            Bundle bundle = getIntent().getExtras();
            String title = "";
            try {
                // The fallback title applies only if reading the extra throws, as with a null
                // bundle; a missing key gives null instead.
                title = bundle.getString(DIALOGUE_TITLE);
            } catch (Exception nex) {
                title = "Authorization Needed";
            } finally {
                setTitle(title);
            }
            try {
                // A missing key yields 0 from getInt, so -1 remains only when reading the bundle
                // throws.
                subRequestCode = bundle.getInt(SUB_REQUEST_CODE);
            } catch (Exception nex) {
                subRequestCode = -1;
            }
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.validationPromptMainLayout);
            ViewTreeObserver viewTreeObserver = linearLayout.getViewTreeObserver();
            // Resizes the window after the first layout pass, once the content's measured size is
            // known.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    TypedValue typedValue = new TypedValue();
                    int actionBarHeight = 0;
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());

                    LinearLayout validationPromptMainLayout = (LinearLayout) findViewById(R.id.validationPromptMainLayout);
                    // The window height comes from the layout's measured height plus the action
                    // bar height, which stays 0 if the theme does not define actionBarSize.
                    int width = validationPromptMainLayout.getMeasuredHeight();
                    int screenheight = getResources().getDisplayMetrics().heightPixels;
                    int screenWidthPixils = getResources().getDisplayMetrics().widthPixels;
                    // Leaves a 50 px margin across the screen width; for example, a 1080 px screen
                    // gives a 1030 px wide window.
                    getWindow().setLayout(screenWidthPixils - 50, width + actionBarHeight);

                    // Removing the listener makes the resize run once, since setLayout triggers
                    // further layout passes.
                    validationPromptMainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        }catch (DeviceEnvironment.DeviceEnvironmentException dnex){
            // super.onCreate must still be called in this path. No content view is set, and only
            // the setup-failure alert appears.
            super.onCreate(savedInstanceState);
            TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(this,getResources().getString(R.string.promptSetupFail),""+dnex.getMessage());
            screenLoadFailedAlert.show();
        }
    }

    public void handleClose(View v)
    {
        returnResponse(VALIDATION_STATUS_EXIT);
    }

    public void handleVerifyLogin(View v)
    {
        try {
            EditText loginIdEntryField = (EditText) findViewById(R.id.loginIdEntryFieldInFragment);
            EditText passwordEntryField = (EditText) findViewById(R.id.passwordEntryFieldInFragment);
            String loginId = loginIdEntryField.getText().toString();
            String password = passwordEntryField.getText().toString();
            // Empty fields are rejected before any network work; the thrown message is shown in
            // the alert below.
            if (loginId.compareTo("") == 0)
                throw new Exception(getResources().getString(R.string.enterloginID));
            if (password.compareTo("") == 0)
                throw new Exception(getResources().getString(R.string.enterPassword));
            ValidateLoginTask validateLoginTask = new ValidateLoginTask();
            // The order of these parameters (login ID, password, empty card number, MAC address)
            // must match the indexes read in doInBackground.
            validateLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{loginId, password, "", deviceEnvironment.getMacId()});
        }catch(Exception ex) {
            TalreroAlertDialog validationFailedBox = new TalreroAlertDialog(this,getResources().getString(R.string.validationFail),""+ex.getMessage());
            validationFailedBox.show();
        }
    }
    /**
     * Invalid credentials keep the prompt open with an alert; valid ones finish the activity with
     * the Success status.
     */
    void handleLoginValidation(boolean isCrendialsValid,String validationMessage)
    {
        try {
            if (!isCrendialsValid)
                throw new Exception(""+validationMessage);
            returnResponse(VALIDATION_STATUS_SUCCESS);
        }catch(Exception ex) {
            TalreroAlertDialog loginValidationDBox = new TalreroAlertDialog(this,getResources().getString(R.string.verificationFail),""+ex.getMessage());
            loginValidationDBox.show();
        }
    }

    private  class  ValidateLoginTask extends AsyncTask<String,String,String>
    {
        private TalreroProgressDialog talreroProgressDialog = null;
        /**
         * Written on the background thread and read in onPostExecute on the UI thread after the
         * task completes.
         */
        private  boolean isCredentialsValid = false;
        protected void onPreExecute() {
            talreroProgressDialog = new TalreroProgressDialog(UserAuthorizeDialogueActivity.this,getResources().getString(R.string.pleaseWaitCaption));
            talreroProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            // Stays "OK" unless an exception is caught; otherwise it holds that exception's
            // message, which becomes the alert text if validation fails.
            String statusMessage = "OK";
            String loginId = param[0];
            String passWord = param[1];
            String cardNumber = param[2];
            String macAddress = param[3];
            try {
                if (!Utilities.isNetworkAvailable(UserAuthorizeDialogueActivity.this)) {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }
                User loggedInUser = new User(getApplicationContext());
                isCredentialsValid = loggedInUser.validateCredentials(new Server(UserAuthorizeDialogueActivity.this), loginId, passWord, cardNumber, deviceEnvironment.isGameMachine(), macAddress);
            } catch (Exception ex) {
                statusMessage = "" + ex.getMessage();
            }
            return statusMessage;

        }

        @Override
        protected void onPostExecute(String result)
        {
            // The progress dialog is dismissed before the result is handled, so any alert is not
            // shown beneath it.
            if(talreroProgressDialog.isShowing())
                talreroProgressDialog.dismiss();
            handleLoginValidation(isCredentialsValid,result);
        }
    }

    /**
     * Reuses the launching intent as the result so any extras the caller sent come back along with
     * Status and SubRequest.
     */
    private void returnResponse(String resultStatus)
    {
        final Intent intent = getIntent();
        intent.putExtra(VALIDATION_STATUS, resultStatus);
        intent.putExtra(SUB_REQUEST_CODE,subRequestCode);
        setResult(RESULT_CODE, intent);
        finish();
    }
}
