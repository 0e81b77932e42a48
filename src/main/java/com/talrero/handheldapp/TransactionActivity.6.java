package com.talrero.handheldapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import com.talrero.parafaithhlibrary.barcode.BarcodeReader;
import com.talrero.parafaithhlibrary.barcode.PDABarcodeReader;
import com.talrero.parafaithhlibrary.discount.DiscountApplicationHistoryDTO;
import com.talrero.parafaithhlibrary.discount.DiscountList;
import com.talrero.parafaithhlibrary.discount.DiscountsDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileDTO;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileList;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionActivity extends FoundationActivity
        implements BarcodeReader.OnBarcodeReadListener,
        View.OnClickListener {
    private PreferencesHandler prefHandler;
    private DeviceEnvironment devEnvironment;
    private Transaction transaction;
    private DiscountList discountList;
    private TransactionProfileList transactionProfileList;
    private BarcodeReader barcodeReader;
    private AlertDialog discountEntryPromptObject;
    private boolean isLineLevel = false;
    private boolean applyTrxProfileInDiscount = false;
    private TrxLine selectedRowLine = null;
    private DiscountsDTO selectedDiscount;
    private AlertDialog trxProfilesAlertObject = null;
    AlertDialog profileValidationObject;
    boolean barcodeReaderReleased;

    private ArrayAdapter<DiscountsDTO> getDiscountAdaptor(View.OnClickListener discountButtonClickListener) {
        // The layout id -1 is never inflated because getView builds every button itself.
        // convertView is not reused, so each call creates a new Button.
        return new ArrayAdapter<DiscountsDTO>(TransactionActivity.this, -1, discountList.getDiscountsToDisplay()) {
            @Override
            @NonNull
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Button discountButton = new Button(TransactionActivity.this);
                // Names are limited to four lines and cut with an ellipsis so the buttons keep one
                // size in the grid.
                discountButton.setLines(4);
                discountButton.setEllipsize(TextUtils.TruncateAt.END);
                DiscountsDTO discount = discountList.get(position);
                discountButton.setTag(discount);
                discountButton.setText(discount.getDiscountName());
                // Auto-apply discounts are shown but disabled, so they cannot be picked by hand.
                if (discount.isAutoApply()) {
                    discountButton.setEnabled(false);
                }
                discountButton.setOnClickListener(discountButtonClickListener);

                return discountButton;
            }
        };
    }

    private void handleSelectedDiscount(DiscountsDTO selectedDiscount, String couponNumber, TrxLine trxDiscountLine) {
        // Wraps the discount in a fresh history record with default values, and passes the line
        // the discount targets.
        handleSelectedDiscount(selectedDiscount, new DiscountApplicationHistoryDTO(selectedDiscount.getDiscountId(), couponNumber, "0.0", -1, "", false, trxDiscountLine));
    }

    private void handleSelectedDiscount(final DiscountsDTO selectedDiscount,
                                        final DiscountApplicationHistoryDTO discountApplicationHistoryDTO) {
        try {
            if (selectedDiscount.isManagerApprovalRequired()) {
                // Manager approval is checked again on every pass through the chain. When the
                // preference is not "Y", the discount stops here with an error and no prompt is
                // shown.
                if (prefHandler.getSharedPreferenceValue(6).compareTo("Y") == 0) {
                    // A non-numeric preference value makes parseInt throw; the catch below then
                    // shows it as a failed discount.
                    discountApplicationHistoryDTO.setApprovedBy(Integer.parseInt(prefHandler.getSharedPreferenceValue(163)));
                } else {
                    throw new Exception(getResources().getString(R.string.managerApprovalRequired) + selectedDiscount.getDiscountName());
                }
            }

            // The checks run in a fixed order and only the first unmet one acts per pass. Each
            // prompt's OK handler calls back into this method, so the order here decides the order
            // of the prompts.
            if (selectedDiscount.isCouponMandatory() && Utilities.isNullOrEmpty(discountApplicationHistoryDTO.getCouponNumber())) {
                Button redeemCouponButton = (Button) findViewById(R.id.redeemCouponButton);
                redeemCouponButton.performClick();
            } else if (selectedDiscount.isRemarksMandatory() && Utilities.isNullOrEmpty(discountApplicationHistoryDTO.getRemarks())) {
                handleDiscountEntryPrompt("REMARKS_MANDATORY", selectedDiscount, discountApplicationHistoryDTO);
            } else if (selectedDiscount.isVariableMandatory() && (
                    Utilities.isNullOrEmpty(discountApplicationHistoryDTO.getVariableDiscountAmount())
                            || discountApplicationHistoryDTO.getVariableDiscountAmount().compareTo("0.0") == 0)) {
                handleDiscountEntryPrompt("VARIABLE_DISCOUNT", selectedDiscount, discountApplicationHistoryDTO);
            } else {
                handleApplyDiscount(discountApplicationHistoryDTO);
            }

        } catch (Exception e) {
            // String concatenation turns a null exception message into the text "null" instead of
            // passing null to the dialog.
            TalreroAlertDialog discountSelectionFailed = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.applyDiscountFailedCaption), "" + e.getMessage());
            discountSelectionFailed.show();
        }
    }

    private void handleApplyDiscount(DiscountApplicationHistoryDTO discountApplicationHistoryDTO) throws PreferencesHandler.SavePreferencesException {
        // The timestamp is local time in the form yyyy-MM-dd'T'HH:mm:ss, without zone or
        // milliseconds.
        TransactionParams transactionParams = new TransactionParams(devEnvironment.getMacId(), prefHandler.getSharedPreferenceValue(0), false, "",
                "", "", "", -1, "", -1, "", "", "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

        ApplyDiscountTask applyDiscountTask = new ApplyDiscountTask();
        applyDiscountTask.execute(discountApplicationHistoryDTO, prefHandler.getSharedPreferenceValue(5), transactionParams);
    }

    /**
     * promptUsage selects the title, the field id and the validation. Any other value returns
     * without showing a dialog.
     */
    private void handleDiscountEntryPrompt(String promptUsage, final DiscountsDTO selectedDiscount, final DiscountApplicationHistoryDTO discountApplicationHistoryDTO) {
        String title;
        final EditText alertEntryField;
        int entryFieldId;
        switch (promptUsage){
            case "REMARKS_MANDATORY":
                title = getResources().getString(R.string.enterRemarks);
                entryFieldId = R.id.discountRemarksEntryField;
                break;
            case "VARIABLE_DISCOUNT":
                title = getResources().getString(R.string.emptyPaidAmountMsg);
                entryFieldId = R.id.discountVariableEntryField;
                break;
            default:
                return;
        }

        final TalreroAlertDialog discountEntryPrompt = new TalreroAlertDialog(this, title, "");
        alertEntryField = new EditText(TransactionActivity.this);
        // The id lets the field be found later through discountEntryPromptObject.
        alertEntryField.setId(entryFieldId);

        if (promptUsage.compareTo("VARIABLE_DISCOUNT") == 0) {
            // A decimal keypad without the signed flag; the value is still checked with
            // parseDouble on OK.
            alertEntryField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        discountEntryPrompt.setView(alertEntryField);
        discountEntryPrompt.setPositiveButton(
                getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String enteredValue = alertEntryField.getText().toString();
                            switch (promptUsage) {
                                case "REMARKS_MANDATORY":
                                    if (enteredValue.compareTo("") == 0) {
                                        throw new Exception(getResources().getString(R.string.enterRemarkCaption));
                                    }
                                    discountApplicationHistoryDTO.setRemarks(enteredValue);
                                    break;
                                case "VARIABLE_DISCOUNT":
                                    if (enteredValue.compareTo("") == 0) {
                                        throw new Exception(getResources().getString(R.string.enterDiscountCaption));
                                    }
                                    try {
                                        // Only checks that the entered amount is a number
                                        Double.parseDouble(enteredValue);
                                        discountApplicationHistoryDTO.setVariableDiscountAmount(enteredValue);
                                    } catch (Exception e) {
                                        throw new Exception(getResources().getString(R.string.invalidAmountCaption) + e.getMessage());
                                    }
                                    break;
                            }
                            // Re-entering the check chain with the same record means each missing
                            // field is asked for in turn: coupon, then remarks, then variable
                            // amount. The discount is applied only once every required field is
                            // filled.
                            handleSelectedDiscount(selectedDiscount ,discountApplicationHistoryDTO);
                        } catch (Exception e) {
                            TalreroAlertDialog failedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.invalidAmountCaption), "" + e.getMessage());
                            failedAlert.show();
                        }
                    }
                }
        );

        // Closing leaves the record as it was and applies no discount.
        discountEntryPrompt.setNegativeButton(
                getResources().getString(R.string.vAmountClear),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }
        );

        // Kept in a field so onBarcodeRead can find an entry field inside the prompt that is open.
        discountEntryPromptObject = discountEntryPrompt.create();
        discountEntryPromptObject.show();
    }

    @Override
    public void onResume() {
        try {
            // In broadcast mode the reader runs for as long as the screen is resumed, and it is
            // started before super.onResume. Other modes start it per scanner key press in
            // onKeyUp.
            if (barcodeReader != null && devEnvironment.isBarcodeReaderPDABroadcast() && !barcodeReader.getBarcodeReaderStatus()) {
                barcodeReader.startBarcodeReader();
            }
        } catch (BarcodeReader.BarcodeReaderException e) {
            TalreroAlertDialog startReaderFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getString(R.string.barcodeReaderStartCaption), "" + e.getMessage());
            startReaderFailedAlert.show();
        }

        super.onResume();
    }

    @Override
    public void onBarcodeReadFailed(String failureMessage) {
        TalreroAlertDialog barcodeReadFailed = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.barcodeReadErrorCaption), "" + failureMessage);
        barcodeReadFailed.show();
    }

    @Override
    public void onBarcodeRead(String barcodeNumber) {
        Log.i("XX: onBarcodeRead", "barcodeNumber: " + barcodeNumber);

        // A scan is used only while the last entry prompt has a coupon field. Otherwise the reader
        // is stopped; stopBarcodeReader acts only in broadcast mode.
        if (discountEntryPromptObject == null) {
            stopBarcodeReader();
        } else {
            View entryFieldView = discountEntryPromptObject.findViewById(R.id.discountCouponEntryField);
            if (entryFieldView == null) {
                stopBarcodeReader();
            } else {
                ((EditText) entryFieldView).setText(barcodeNumber);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (PDABarcodeReader.isValidScannerKey(keyCode)) {
            try {
                if(!devEnvironment.isBarcodeReaderTypeValid()){
                    throw new Exception(getResources().getString(R.string.barcodeReaderNotSetup));
                }
                if (barcodeReader != null && !devEnvironment.isBarcodeReaderPDABroadcast()) {
                    barcodeReader.startBarcodeReader();
                }
            } catch (Exception e) {
                TalreroAlertDialog barcodeScanFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.barcodeReadFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
                barcodeScanFailedAlert.show();
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    private void releaseBarcodeReader() {
        // The flag makes release run at most once. It is set only after a release succeeds, so a
        // release that threw is tried again on the next back press.
        if (!barcodeReaderReleased) {
            try {
                if (barcodeReader != null) {
                    if (barcodeReader.getBarcodeReaderStatus()) {
                        barcodeReader.stopBarcodeReader();
                    }
                    barcodeReader.releaseBarcodeReader();
                    barcodeReaderReleased = true;
                    // Dropping the reference turns the later resume, key and stop paths into
                    // no-ops.
                    barcodeReader = null;
                }
            } catch (Exception e) {
                //Ignored
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopBarcodeReader();
    }

    private void stopBarcodeReader() {
        try {
            // Stops only a running broadcast-mode reader. Errors are swallowed because this runs
            // from onPause and scan callbacks.
            if (barcodeReader != null && devEnvironment.isBarcodeReaderPDABroadcast() && barcodeReader.getBarcodeReaderStatus()) {
                barcodeReader.stopBarcodeReader();
            }
        } catch (Exception e) {
            //Ignored
        }
    }

    @Override
    public void onBackPressed() {
        // The reader is released before the dialog is shown and super is not called, so this
        // method alone does not finish the activity. Scanning stays off afterwards.
        releaseBarcodeReader();
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this,
                getResources().getString(R.string.BackButtonCaption),
                getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    private void handleGetTransactionProfile(String status) {
        try {
            // Any status other than "OK" becomes the message of the failure alert.
            if (status.compareTo("OK") == 0) {
                TransactionProfileDTO transactionProfile = transactionProfileList.getTransactionProfileDTO();
                // A profile that needs verification continues the flow from the verification
                // dialog's OK handler instead of here.
                if (transactionProfile.isVerificationRequired()) {
                    displayVerificationAlert(this, transactionProfile.getTransactionProfileID());
                } else {
                    isLineLevel = false;
                    handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                }
            } else {
                throw new Exception(status);
            }
        } catch (Exception e) {
            TalreroAlertDialog fetchProfile = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.fetchingTransactionProfileFail), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchProfile.show();
        }
    }

    private void handleGetTransactionProfiles(String status) {
        try {
            if (status.compareTo("OK") == 0) {
                // Without a selected discount the user picks a profile from a grid. With one, the
                // discount's own profile is used and no picker is shown.
                if (selectedDiscount == null) {
                    final View.OnClickListener trxProfileButtonClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The picker is closed first so that a verification dialog or an error
                            // alert opened below is not shown behind it.
                            trxProfilesAlertObject.dismiss();
                            TransactionProfileDTO transactionProfileDTO = (TransactionProfileDTO) view.getTag();
                            if (transactionProfileDTO.isVerificationRequired()) {
                                displayVerificationAlert(TransactionActivity.this, transactionProfileDTO.getTransactionProfileID());
                            } else {
                                // isLineLevel is reset on every path so that a later profile
                                // choice is not applied to a stale row.
                                if (isLineLevel) {
                                    selectedRowLine.taxRuleId = String.valueOf(transactionProfileDTO.getTransactionProfileID());
                                    isLineLevel = false;
                                    // applyTrxProfileInDiscount decides what follows a line-level
                                    // profile: continue the discount chain, or fetch the
                                    // transaction details again.
                                    if (applyTrxProfileInDiscount) {
                                        handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                    } else {
                                        handleSelectedTrxProfile(selectedRowLine);
                                    }
                                } else {
                                    transaction.setTaxRuleId(String.valueOf(transactionProfileDTO.getTransactionProfileID()));
                                    isLineLevel = false;
                                    handleSelectedTrxProfile(null);
                                }
                            }
                        }
                    };

                    GridView gridView = new GridView(this);
                    gridView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    gridView.setNumColumns(2);
                    gridView.setAdapter(getTrxProfileAdaptor(trxProfileButtonClickListener));
                    final TalreroAlertDialog trxProfilesAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.transactionProfile), "");
                    trxProfilesAlert.setView(gridView);
                    trxProfilesAlert.setPositiveButton(
                            getResources().getString(R.string.close),
                            null);
                    // Not cancelable, so back or outside touches do not close the picker. Only a
                    // profile button or Close (null listener, plain dismiss) ends it.
                    trxProfilesAlert.setCancelable(false);
                    trxProfilesAlertObject = trxProfilesAlert.create();
                    trxProfilesAlertObject.show();
                } else
                    {
                    // -1 means the discount has no transaction profile, so the discount is applied
                    // directly without any profile step.
                    if (selectedDiscount.getTransactionProfileId() != -1) {
                        TransactionProfileDTO transactionProfile = transactionProfileList.getTransactionProfileDTO(selectedDiscount.getTransactionProfileId());
                        if (transactionProfile != null && transactionProfile.isVerificationRequired()) {
                            displayVerificationAlert(TransactionActivity.this, selectedDiscount.getTransactionProfileId());
                        } else {
                            if (selectedRowLine == null) {
                                selectedRowLine = transaction.getLine(0);
                                transaction.setTaxRuleId(String.valueOf(transactionProfile.getTransactionProfileID()));
                                isLineLevel = false;
                                handleSelectedTrxProfile(null);
                            } else {
                                selectedRowLine.taxRuleId = String.valueOf(transactionProfile.getTransactionProfileID());
                                isLineLevel = false;
                                updateTrxLine();
                                if (applyTrxProfileInDiscount) {
                                    handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                } else {
                                    handleSelectedTrxProfile(selectedRowLine);
                                }
                            }
                        }
                    } else {
                        handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                    }
                }
            } else {
                throw new Exception(status);
            }
        } catch (Exception e) {
            TalreroAlertDialog fetchTrxProfilesFailedAlert = new TalreroAlertDialog(TransactionActivity.this, getResources().getString(R.string.fetchingTransactionProfileFail), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            fetchTrxProfilesFailedAlert.show();
        }
    }

    private ArrayAdapter<TransactionProfileDTO> getTrxProfileAdaptor(View.OnClickListener trxProfileButtonClickListener) {
        return new ArrayAdapter<TransactionProfileDTO>(TransactionActivity.this, -1, transactionProfileList.getTransactionsProfiles()) {
            @Override
            @NonNull
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Button trxProfileButton = new Button(TransactionActivity.this);
                trxProfileButton.setLines(4);
                trxProfileButton.setEllipsize(TextUtils.TruncateAt.END);
                TransactionProfileDTO trxProfile = transactionProfileList.get(position);
                trxProfileButton.setTag(trxProfile);
                trxProfileButton.setText(trxProfile.getProfileName());
                trxProfileButton.setOnClickListener(trxProfileButtonClickListener);
                return trxProfileButton;
            }
        };
    }

    public void displayVerificationAlert(Context context, final int trxProfileId) {
        final TalreroAlertDialog userDetailsPromptBox = new TalreroAlertDialog(this, getResources().getString(R.string.profileValidation), "");
        final EditText userName = new EditText(TransactionActivity.this);
        final EditText userId = new EditText(TransactionActivity.this);
        // The passed context is used only for this layout; the dialog and fields use this
        // activity.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5, 10, 5, 10);
        userId.setHint("User verification id");
        // Entry is limited to 200 characters.
        userId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editParams.topMargin = convertPixelsToDp((float) 10.0, this);
        editParams.bottomMargin = convertPixelsToDp((float) 10.0, this);
        userName.setLayoutParams(editParams);
        userName.setHint("User verification name");
        userName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        // Add the views to the layout
        layout.addView(userId);
        layout.addView(userName);
        // Not cancelable, so the user must press OK or Cancel.
        userDetailsPromptBox.setCancelable(false);
        userDetailsPromptBox.setView(layout);

        userDetailsPromptBox.setPositiveButton(
                getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Both fields must be non-empty. The emptiness check runs on the
                            // untrimmed text, while the stored values are trimmed.
                            if(Utilities.isNullOrEmpty(userName.getText().toString())){
                                throw new Exception(getResources().getString(R.string.validate_user_error));
                            }
                            else if(Utilities.isNullOrEmpty(userId.getText().toString())){
                                throw new Exception(getResources().getString(R.string.validate_user_id));
                            }
                            if (selectedRowLine == null) {
                                selectedRowLine = transaction.getLine(0);
                                transaction.setTaxRuleId(String.valueOf(trxProfileId));
                                selectedRowLine.userVerificationName = userName.getText().toString().trim();
                                selectedRowLine.userVerificationId = userId.getText().toString().trim();
                                isLineLevel = false;
                                updateTrxLine();
                                handleSelectedTrxProfile(null);
                            } else {
                                transaction.setTaxRuleId("");
                                selectedRowLine.userVerificationName = userName.getText().toString().trim();
                                selectedRowLine.userVerificationId = userId.getText().toString().trim();
                                selectedRowLine.taxRuleId = String.valueOf(trxProfileId);
                                isLineLevel = false;
                                updateTrxLine();
                                if (applyTrxProfileInDiscount) {
                                    handleSelectedDiscount(selectedDiscount, "", selectedRowLine);
                                } else {
                                    handleSelectedTrxProfile(selectedRowLine);
                                }
                            }
                        } catch (Exception e) {
                            final TalreroAlertDialog remarksEntryErrorAlertDBox = new TalreroAlertDialog(TransactionActivity.this,
                                    getResources().getString(R.string.enterUserDetail),
                                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
                            remarksEntryErrorAlertDBox.setPositiveButton(getResources().getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Shows the same verification dialog again so the user
                                            // can correct the entry. The field holds the dialog
                                            // built most recently.
                                            profileValidationObject.show();
                                        }
                                    });
                            remarksEntryErrorAlertDBox.show();
                        }
                    }
                });

        userDetailsPromptBox.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        profileValidationObject = userDetailsPromptBox.create();
        profileValidationObject.show();
    }


    /**
     * The line argument is not used; the whole transaction is fetched again. Failures are only
     * printed and never shown to the user.
     */
    private void handleSelectedTrxProfile(TrxLine selectedRowLine) {
        try {
            fetchTransactionDetails(prefHandler.getSharedPreferenceValue(0), devEnvironment.getMacId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the row and profile selection state. selectedDiscount is left as it is.
     */
    private void clearLocalMembers() {
        isLineLevel = false;
        applyTrxProfileInDiscount = false;
        selectedRowLine = null;
    }
}
