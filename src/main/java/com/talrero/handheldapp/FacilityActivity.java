/*
 * Shows the facilities as radio buttons and the chosen facility's tables as a grid, and opens an
 * order screen for the table the user taps. Clicking a facility, or the automatic click at
 * startup, runs FetchTableStatusTask. That task loads the table list off the UI thread into the
 * shared field facilityTableList, and handleFacilityTables then either draws the grid or, in
 * single-table mode, jumps straight to the saved table. After each successful load a Handler posts
 * the same fetch again after autoSyncDelay ms. A count of loads since the last user interaction
 * caps this polling, and pause, stop, destroy and every new fetch cancel the pending post.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talrero.parafaithhlibrary.facility.Facility;
import com.talrero.parafaithhlibrary.facility.FacilityList;
import com.talrero.parafaithhlibrary.facility.FacilityTable;
import com.talrero.parafaithhlibrary.facility.FacilityTablesList;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class FacilityActivity extends FoundationActivity {

    /**
     * Facility whose radio button was last clicked; null until the first click, and read for
     * drawing the grid, refreshes and automatic fetches.
     */
    private Facility selectedFacility;
    /**
     * Written by FetchTableStatusTask on its background thread and read on the UI thread by
     * handleFacilityTables after onPostExecute; a failed fetch leaves the previous list in place.
     */
    private FacilityTablesList facilityTableList;
    private DeviceEnvironment devEnv;
    private PreferencesHandler preferencesHandler;

    //Auto sync handling
    public static final int MAX_AUTO_SYNC_WITHOUT_USER_INTERACTION = 6;
    private int autoSyncCount = 0;
    /**
     * Milliseconds between a finished load and the next automatic fetch.
     */
    private long autoSyncDelay = 20000; //20 seconds
    /**
     * Non-null only while an automatic fetch is pending; cancelAutoSync nulls it, and
     * onUserInteraction takes null to mean polling has stopped.
     */
    private Handler autoSyncHandler;
    private Runnable autoSyncRunnable;
    /** True from onPause to onResume. */
    private boolean isPaused;

    public static final String REQUEST_ACTIVITY_FACILITY = "FacilityActivity";
    public static final int RESULT_CODE = 6;

    /**
     * The layout is set before populateFacilityRadioButtons so that it can find its views; any
     * setup exception, such as a bad stored facility list, is shown in an alert rather than ending
     * the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facilityscreen);
        try {
            devEnv = new DeviceEnvironment(context);
            preferencesHandler = new PreferencesHandler(context);
            populateFacilityRadioButtons();
        } catch (Exception e) {
            TalreroAlertDialog screenLoadFailedAlert =
                    new TalreroAlertDialog(FacilityActivity.this, getResources().getString(R.string.screenLoadFailedCaption), getResources().getString(R.string.exceptionTitle) + e.getMessage());
            screenLoadFailedAlert.show();
        }
    }

    /**
     * The alert cannot be dismissed by cancelling, and its Exit button calls handleFoundationHome,
     * which this class inherits, so the user leaves a screen that has nothing to show.
     */
    private void showAlertWithHome(String title, String message) {
        TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(FacilityActivity.this, title, message);
        talreroAlertDialog.setCancelable(false);
        talreroAlertDialog.setPositiveButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleFoundationHome(findViewById(R.id.iconFoundationHome));
            }
        });
        talreroAlertDialog.show();
    }

    /**
     * Adds one radio button per stored facility and then clicks one, which starts the first table
     * fetch. In single-table mode the stored facility id picks the button; otherwise, or with no
     * match, index 0 is used. For example, with facility ids 3, 7 and 9 and a stored id of 7,
     * index 1 is clicked. An empty list shows the exit alert and fetches nothing.
     */
    private void populateFacilityRadioButtons() throws Exception {
        String facilitiesGsonString = preferencesHandler.getSharedPreferenceValue(145);
        FacilityList facilityList = new FacilityList(facilitiesGsonString);
        if (!facilityList.hasFacilities()) {
            showAlertWithHome(getResources().getString(R.string.fetchFacilityStatusCaption), getResources().getString(R.string.noFacilityFailed));
        } else {
            int selectedFacilityIndex = 0;
            int configuredFacilityId = -1;
            //check if single table mode
            if (devEnv.isSingleTableMode()) {
                String configuredFacilityIdStr = preferencesHandler.getSharedPreferenceValue(154);
                // An empty stored value keeps the id at -1, which the loop treats as no configured
                // facility.
                if (configuredFacilityIdStr.compareTo("") != 0) {
                    // A non-numeric stored value throws NumberFormatException, which ends up in
                    // onCreate's alert.
                    configuredFacilityId = Integer.parseInt(configuredFacilityIdStr);
                }
            }
            RadioGroup facilityRadioButtons = (RadioGroup) findViewById(R.id.facilityButtonsGroup);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // One listener serves every button and reads the Facility back from the tag set in the
            // loop; resetting autoSyncCount makes a facility choice restore the full polling
            // budget.
            View.OnClickListener facilityBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        selectedFacility = (Facility) view.getTag();
                        autoSyncCount = 0;
                        fetchTableStatus(String.valueOf(selectedFacility.getFacilityId()));
                    } catch (Exception ex) {
                        TalreroAlertDialog selectFacilityAlertDBox =
                                new TalreroAlertDialog(FacilityActivity.this, getResources().getString(R.string.facilitySelectionFailedCaption), "" + ex.getMessage());
                        selectFacilityAlertDBox.show();
                    }
                }
            };
            for (int fIterator = 0; fIterator < facilityList.size(); fIterator++) {
                Facility facility = facilityList.get(fIterator);
                if(configuredFacilityId != -1) {
                    // If several facilities share the id, the last match wins.
                    if (configuredFacilityId == facility.getFacilityId()) {
                        selectedFacilityIndex = fIterator;
                    }
                }
                RadioButton facilityButton = new RadioButton(FacilityActivity.this);
                facilityButton.setText(facility.getFacilityName());
                facilityButton.setTag(facility);
                facilityButton.setOnClickListener(facilityBtnClickListener);
                facilityButton.setTextAppearance(FacilityActivity.this, android.R.style.TextAppearance_Medium);
                facilityRadioButtons.addView(facilityButton, layoutParams);
            }
            if (facilityRadioButtons.getChildCount() > 0) {
                // performClick checks the button and runs its listener as a tap would, so the
                // first fetch starts without user input; the count check keeps getChildAt off an
                // empty group.
                facilityRadioButtons.getChildAt(selectedFacilityIndex).performClick();
            }
        }
    }

    /**
     * Receives the status from onPostExecute. Anything other than the literal OK is rethrown with
     * that text, which clears the grid, stops polling and shows the message. On success the
     * facility id is stored as the layout's tag for handleSelectedTable. The method then either
     * opens the saved table in single-table mode or draws the grid and decides on the next
     * automatic fetch.
     */
    private void handleFacilityTables(String status, int facilityId) {
        TableLayout orderTableLayout = (TableLayout) findViewById(R.id.facilityTablesLyt);
        try {
            if (status.compareTo("OK") != 0) {
                throw new Exception(status);
            } else {
                orderTableLayout.setTag(facilityId);
                if (devEnv.isSingleTableMode()) {
                    FacilityTable configuredTable = getConfiguredFacility();
                    if (configuredTable != null) {
                        try {
                            // The saved table is looked up in the freshly loaded list, so the
                            // transaction is built from current details such as its transaction id
                            // rather than from the stored copy.
                            FacilityTable configuredTableDetails = facilityTableList.getTableWithId(configuredTable.getTableId());
                            if (configuredTableDetails == null) {
                                throw new Exception(getResources().getString(R.string.autoSelectConfiguredTableFailed));
                            }
                            handleSelectedTable(configuredTableDetails);
                            // Returning skips drawing and scheduling, because handleSelectedTable
                            // has already started the next screen and finished this one.
                            return;
                        } catch (Exception e) {
                            TalreroAlertDialog findTableFailed =
                                    new TalreroAlertDialog(FacilityActivity.this, getResources().getString(R.string.fetchConfiguredTableFailedCaption), "" + e.getMessage());
                            findTableFailed.show();
                        }
                    }
                }
                // Each grid dimension is the larger of the list's extent and the facility's own
                // maximum; for example, tables reaching row 4 in a facility whose maximum is 6
                // give 6 rows.
                int rowCount = 0;
                if(facilityTableList.getMaxRowIndexes() > selectedFacility.getMaxRowIndex()){
                    rowCount = facilityTableList.getMaxRowIndexes();
                } else {
                    rowCount = selectedFacility.getMaxRowIndex();
                }

                createTableLayout(rowCount, (facilityTableList.getMaxColumnIndexes() > selectedFacility
                        .getMaxColumnIndex()) ? facilityTableList
                        .getMaxColumnIndexes() : selectedFacility
                        .getMaxColumnIndex(),
                        facilityTableList);
                setLayoutRefreshedTime();
                // Runs only after a successful draw; validateAutoSync decides whether another
                // automatic fetch follows this load.
                validateAutoSync();
                ((Button) findViewById(
                        R.id.refreshTableLayoutButton)).setEnabled(true);
            }
        } catch (Exception e) {
            orderTableLayout.removeAllViews();
            cancelAutoSync();
            TalreroAlertDialog tableDetailsFetchFailed =
                    new TalreroAlertDialog(FacilityActivity.this, getResources().getString(R.string.fetchTableDetailsCaption), e.getMessage());
            tableDetailsFetchFailed.show();
        }
    }

    /**
     * Decodes the table JSON that handleSelectedTable stored; the caller treats a null result as
     * no configured table.
     */
    private FacilityTable getConfiguredFacility() throws PreferencesHandler.SavePreferencesException {
        String configuredTableString = preferencesHandler.getSharedPreferenceValue(152);
        FacilityTable configuredTable = FacilityTable.convertFromGSON(configuredTableString);
        return configuredTable;
    }

    /**
     * Validate whether auto sync can be called again
     * for the given time interval
     */
    private void validateAutoSync() {
        // The count is incremented before the check. The load that reaches the limit, or one that
        // ends while the screen is paused, cancels polling instead of scheduling another.
        autoSyncCount++;
        if (autoSyncCount < MAX_AUTO_SYNC_WITHOUT_USER_INTERACTION && !isPaused) {
            initiateAutoSyncProcess();
        } else {
            cancelAutoSync();
        }
    }

    /**
     * Set display properties for the passed list of tables
     * based on their row and column indexes
     */
    private void createTableLayout(int rowCount, int columnCount, FacilityTablesList facilityTableList) {
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams tableButtonParams = new TableRow.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.Table_Layout_Item_size),
                getResources().getDimensionPixelSize(R.dimen.Table_Layout_Item_size));
        tableButtonParams.setMargins(3, 3, 3, 3);

        TableLayout facilityTableLayout = (TableLayout) findViewById(R.id.facilityTablesLyt);
        facilityTableLayout.setBackgroundColor(Color.parseColor("#D8D8D8"));
        // Clears the previous grid so that a refresh replaces rows instead of adding more.
        facilityTableLayout.removeAllViews();

        View.OnClickListener tableClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Button selectedTable = (Button) view;
                    // Only cells tagged as Vacant or Occupied act on a click; other cells with a
                    // table get the listener but no tag.
                    if (selectedTable.getTag() != null) {
                        FacilityTable tableInfo = (FacilityTable) selectedTable.getTag();
                        handleSelectedTable(tableInfo);
                    }
                } catch (Exception e) {
                    TalreroAlertDialog moveFailed =
                            new TalreroAlertDialog(FacilityActivity.this, getResources().getString(R.string.selectTableFailedCaption), "" + e.getMessage());
                    moveFailed.show();
                }
            }
        };

        for (int rIterator = 0; rIterator < rowCount; rIterator++) {
            TableRow tableRow = new TableRow(FacilityActivity.this);
            tableRow.setLayoutParams(tableRowParams);
            tableRow.setGravity(Gravity.CENTER);

            for (int cIterator = 0; cIterator < columnCount; cIterator++) {
                Button tableButton = new Button(FacilityActivity.this);
                tableButton.setLayoutParams(tableButtonParams);
                tableButton.setText("");
                tableButton.setEnabled(false);
                tableButton.setBackgroundColor(Color.WHITE);
                tableButton.setTextColor(Color.BLACK);
                // A null result for a cell, including cells beyond the list's own extent when the
                // facility's maxima are larger, leaves a blank disabled button.
                FacilityTable facilityTable = facilityTableList.getObjectAt(rIterator, cIterator);
                if (facilityTable != null) {
                    String tableName = facilityTable.getTableName();
                    int tableNameMaxLength = getResources().getInteger(R.integer.FacilityActivity_Table_Name_Length);
                    if (tableName.length() > tableNameMaxLength) {
                        tableName = tableName.substring(0, tableNameMaxLength);
                    }
                    if (facilityTable.getTableStatus().compareTo("Vacant") == 0) {
                        //setting vacant tables in green

                        tableButton.setEnabled(true);
                        tableButton.setBackground(getResources().getDrawable(R.drawable.green_button));
                        tableButton.setText(tableName);
                        tableButton.setTag(facilityTable);
                    } else if (facilityTable.getTableStatus().compareTo("Occupied") == 0) {
                        //setting occupied tables in red
                        tableButton.setEnabled(true);
                        tableButton.setBackground(getResources().getDrawable(R.drawable.red_button));
                        tableButton.setText(tableName);
                        tableButton.setTag(facilityTable);
                    }
                    tableButton.setOnClickListener(tableClickListener);
                }
                // Every cell gets a button, empty ones included, so columns line up across rows.
                tableRow.addView(tableButton, tableButtonParams);
            }
            facilityTableLayout.addView(tableRow);
        }
    }

    /**
     * Builds a Transaction from the table's transaction id and a new order header, then leaves
     * this screen. In single-table mode it first stores the facility id and the table so the next
     * visit reopens them automatically. The facility id comes from the layout tag that
     * handleFacilityTables sets, so this must run after a successful load.
     */
    private void handleSelectedTable(FacilityTable tableInfo) throws Exception {
        Transaction transaction = new Transaction(tableInfo.getTrxId(),
                getOrderHeaderObject(tableInfo));
        if (devEnv.isSingleTableMode()) {
            TableLayout facilityLayout = (TableLayout) findViewById(R.id.facilityTablesLyt);
            int facilityId = Integer.parseInt(facilityLayout.getTag().toString());
            preferencesHandler.saveSharedPrefProperty(154, String.valueOf(facilityId));
            preferencesHandler.saveSharedPrefProperty(152, tableInfo.convertToGSON());
        }
        handleSelectedTransaction(transaction);
    }

    /**
     * Get Button object from specified location in the given table layout
     */
    private Button getTableAt(TableLayout facilityLayout, int rIndex, int cIndex) {
        TableRow row = (TableRow) facilityLayout.getChildAt(rIndex);
        return (Button) row.getChildAt(cIndex);
    }

    public void handleSelectedTransaction(Transaction transaction) {
        // A saved transaction goes straight to ProductsActivity; an unsaved one goes to
        // OrderInformationActivity first.
        if (transaction.isSaved()) {
            //go to ProductsActivity
            callActivityWithExtra(ProductsActivity.class, transaction);
        } else {
            callActivityWithExtra(OrderInformationActivity.class, transaction);
        }
    }

    private void callActivityWithExtra(Class<?> destinationClass, Transaction transaction) {
        Intent intent = new Intent(FacilityActivity.this, destinationClass);
        // convertListToGson is called before the transaction is put in the intent; after
        // startActivity, finish closes this screen.
        if (transaction != null) {
            transaction.convertListToGson();
        }
        intent.putExtra("Transaction", transaction);
        startActivity(intent);
        finish();
    }

    /**
     * Get Order Header for the specified table
     */
    private OrderHeader getOrderHeaderObject(FacilityTable tableInfo)
            throws Exception {
        // Uses the same stored value and MAC id that fetchTableStatus sends to the task as login
        // id and MAC address.
        OrderHeader orderHeader = new OrderHeader(tableInfo,
                preferencesHandler.getSharedPreferenceValue(0),
                devEnv.getMacId());
        return orderHeader;
    }

    public void handleRefreshButtonClick(View view) {
        try {
            // If no facility has been selected yet, the call on a null selectedFacility throws and
            // the message appears in the refresh alert.
            fetchTableStatus(String.valueOf(selectedFacility.getFacilityId()));
        } catch (Exception e) {
            TalreroAlertDialog refreshFailedAlert =
                    new TalreroAlertDialog(this, getResources().getString(R.string.refreshFailed), "" + e.getMessage());
            refreshFailedAlert.show();
        }
    }

    /**
     * Disables refresh and drops any pending automatic fetch before starting the task. The task
     * gets the stored login value, the MAC id and the facility id in that order, matching
     * doInBackground's params indexes.
     */
    private void fetchTableStatus(String facilityId) throws PreferencesHandler.SavePreferencesException {
        ((Button) findViewById(
                R.id.refreshTableLayoutButton)).setEnabled(false);
        cancelAutoSync();
        FetchTableStatusTask fetchTableStatusTask = new FetchTableStatusTask();
        fetchTableStatusTask.execute(new String[]{preferencesHandler.getSharedPreferenceValue(0),
                devEnv.getMacId(), facilityId});
    }

    /**
     * Shows the time of the last successful load on the refresh button, as day, short month name,
     * year and 12-hour time with AM or PM.
     */
    private void setLayoutRefreshedTime() {
        Date layoutRefreshTime = new Date();
        SimpleDateFormat sdf =
                new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
        String lastRefreshTime = sdf.format(layoutRefreshTime);
        ((Button) findViewById(
                R.id.refreshTableLayoutButton)).setText(getResources().getString(R.string.refreshTxt) + lastRefreshTime);
    }

    /**
     * Creates a Handler on the calling thread's looper and posts a single delayed fetch. The fetch
     * cancels this handler, and the next load's validateAutoSync decides whether to post again, so
     * polling is a chain of single posts rather than a repeating timer.
     */
    private void initiateAutoSyncProcess() {
        autoSyncHandler = new Handler();
        autoSyncRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (selectedFacility != null) {
                        fetchTableStatus(String.valueOf(selectedFacility.getFacilityId()));
                    }
                } catch (Exception e) {
                    TalreroAlertDialog initiateAutoSyncFailedAlert =
                            new TalreroAlertDialog(FacilityActivity.this, getResources().getString(R.string.initiateAutoSyncFailedCaption), "" + e.getMessage());
                    initiateAutoSyncFailedAlert.show();
                }
            }
        };
        autoSyncHandler.postDelayed(autoSyncRunnable, autoSyncDelay);
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key restores the full budget; a new post is made only when polling has
        // stopped, so repeated touches do not stack posts.
        autoSyncCount = 0;
        //check if handler is initiated
        if (autoSyncHandler == null) {
            initiateAutoSyncProcess();
        }
    }

    /**
     * Fetch facility table details in background
     */
    private class FetchTableStatusTask extends
            AsyncTask<String, String, String> {

        private TalreroProgressDialog progressDialog;
        private String facilityId;

        @Override
        protected void onPreExecute() {
            progressDialog =
                    new TalreroProgressDialog(FacilityActivity.this, getResources().getString(R.string.fetchingFacilityTables));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String loginId = params[0];
            String macAddress = params[1];
            facilityId = params[2];
            String webServiceResponse = "OK";
            try {
                // A missing network is turned into an exception with a localized message, so it
                // takes the same status path as a server failure.
                if (Utilities.isNetworkAvailable(FacilityActivity.this)) {
                    facilityTableList = new FacilityTablesList(new Server(
                            FacilityActivity.this), loginId, macAddress,
                            facilityId);
                } else {
                    throw new Exception(
                            getResources().getString(R.string.networkUnavailableMsg));
                }
            } catch (Exception e) {
                // On failure facilityTableList is not replaced, and handleFacilityTables does not
                // read it because the status is not OK.
                webServiceResponse = e.getMessage();
            }
            return webServiceResponse;
        }

        @Override
        public void onPostExecute(String status) {
            // The progress dialog is dismissed before the result is handled, so the alerts and the
            // next screen are not hidden behind it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // facilityId was built from an int in fetchTableStatus, so it parses back.
            handleFacilityTables(status, Integer.parseInt(facilityId));
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending automatic fetch so it cannot run after the screen is destroyed.
        cancelAutoSync();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Polling stops when the screen is no longer visible.
        cancelAutoSync();
        super.onStop();
    }

    /**
     * Removes every pending callback and nulls the handler; the null is what lets
     * onUserInteraction restart polling later. With no handler the call does nothing.
     */
    private void cancelAutoSync() {
        if (autoSyncHandler != null) {
            autoSyncHandler.removeCallbacksAndMessages(null);
            autoSyncHandler = null;
        }
    }

    // Timer task that cancels auto sync when run
    private class CancelAutoSyncTask extends TimerTask {
        @Override
        public void run() {
            cancelAutoSync();
        }
    }

    @Override
    public void onBackPressed() {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(FacilityActivity.this, getResources().
                getString(R.string.BackButtonCaption),
                getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    @Override
    protected void onPause() {
        // With this flag set, a load that finishes while paused cancels polling instead of
        // scheduling more.
        isPaused = true;
        cancelAutoSync();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only clears the flag; polling resumes on the next user interaction or fetch.
        isPaused = false;
    }
}
