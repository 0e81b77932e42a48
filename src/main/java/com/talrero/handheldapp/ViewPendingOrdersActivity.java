/*
 * Shows a self-refreshing table of pending orders. A Timer fetches at once and then every 60
 * seconds; each tick starts a FetchPendingOrdersTask that loads the list off the UI thread and
 * then rebuilds the header row and hands a new ViewPendingOrdersAdapter to the ListView. The timer
 * field is state shared with the lifecycle methods: onPause and onStop cancel it and set it to
 * null, and onResume restarts it only when it is null. A search box filters the current adapter by
 * transaction id, and clearing the search restarts the timer so the full list is fetched again.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyDataDTO;
import com.talrero.parafaithhlibrary.customer.customersurvey.CustomerFeedbackSurveyMappingDTO;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.pendingOrder.PendingOrderHeadersList;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ViewPendingOrdersActivity extends FoundationActivity {

    private PreferencesHandler preferencesHandler;
    private DeviceEnvironment devEnvironment;
    /**
     * Starts true and becomes false only when preference 181 reads exactly "N"; the adapter then
     * shows "-" in the amount column.
     */
    private boolean showAmountFields = true;
    /**
     * Replaced by every background fetch and read by populatePendingOrdersLayout when the new
     * adapter is built.
     */
    private PendingOrderHeadersList pendingOrderHeaderList;
    ListView pendingOrdersViewTableLyt;
    ViewPendingOrdersAdapter pendingOrderViewAdapter;
    /**
     * Filled from the "Answered survey" intent extra in onCreate; stays null when the intent
     * carries no extras.
     */
    private HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO> answeredSurveys = null;

    public void onCreate(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpendingordersscreen);
        try {

            // The go-back button is hidden when this screen is hosted inside a parent activity
            // (see isTabActivity), and shown otherwise.
            if (isTabActivity()) {
                (((Button) findViewById(R.id.goBackButton))).setVisibility(View.GONE);
            } else {
                (((Button) findViewById(R.id.goBackButton))).setVisibility(View.VISIBLE);
            }
            preferencesHandler = new PreferencesHandler(context);
            devEnvironment = new DeviceEnvironment(context);
            if(preferencesHandler.getSharedPreferenceValue(181).compareTo("N") == 0 ) {
                showAmountFields = false;
            }
            // Starts the refresh timer. onResume runs right after onCreate, finds the timer
            // non-null and does not start a second one.
            populatePendingOrderDetails();
        } catch (Exception ex) {
            // Any failure while setting up the screen is shown as an alert whose text ends with
            // the exception message.
            TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(this,
                    getResources().getString(R.string.screenLoadFailedCaption),
                    getResources().getString(R.string.exceptionTitle)  + ex.getMessage());
            screenLoadFailedAlert.show();
        }

        try{
            // getExtras() returns null when the intent has no extras, which throws here; the catch
            // leaves the field null in that case.
            answeredSurveys = (HashMap<CustomerFeedbackSurveyMappingDTO, CustomerFeedbackSurveyDataDTO>)this.getIntent().getExtras().getSerializable("Answered survey");
        }catch (NullPointerException npe){
            answeredSurveys = null;
        }

    }

    private boolean isTabActivity() {
        if (getParent() != null)
            return true;
        return false;
    }

    Timer timer;

    /**
     * Cancels any running timer before scheduling a new one, so repeated calls (onCreate,
     * onResume, clearing the search) leave only one refresh cycle running.
     */
    public void populatePendingOrderDetails() throws Exception {

        // stop a previously scheduled refresh so only one timer is running
        if (timer != null) {
            timer.cancel();
        }
        timer=new Timer();
        // With a delay of 0 and a period of 60000 ms, the first fetch runs immediately and then
        // once a minute. run() executes on the Timer's own thread, not the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.e("Message", "Timer is called");
                FetchPendingOrdersTask fetchPendingOrdersTask = new FetchPendingOrdersTask();
                // A new task object is created on each tick because an AsyncTask instance can be
                // executed only once.
                fetchPendingOrdersTask.execute(preferencesHandler);
            }
        }, 0, 60000);


    }

    /**
     * Starts CardActivity; this activity is not finished here.
     */
    public void handleBackButton(View view) {
        Intent intent = new Intent(this, CardActivity.class);
        this.startActivity(intent);
    }

    /**
     * Loads the pending-order headers in the background. It reports the outcome as a status
     * string, "OK" or an error message, which handlePendingOrdersResponse turns into either a
     * rebuilt list or an alert.
     */
    private class FetchPendingOrdersTask extends AsyncTask<Object, String, String> {
        private TalreroProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (!isFinishing()) {
                // onPreExecute runs on the thread that called execute(), which here is the Timer
                // thread. The dialog is therefore created through runOnUiThread, and it may not
                // exist yet when onPostExecute runs; that is why onPostExecute checks for null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new TalreroProgressDialog(ViewPendingOrdersActivity.this,
                                getResources().getString(R.string.fetchPendingOrders));
                        progressDialog.show();
                    }
                });
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            PreferencesHandler prefHandler = (PreferencesHandler)params[0];
            String webServiceResponse = "OK";
            try {
                if (Utilities.isNetworkAvailable(ViewPendingOrdersActivity.this) == false) {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }

                // The result is stored in the activity field rather than returned, so
                // populatePendingOrdersLayout can read it on the UI thread afterwards.
                pendingOrderHeaderList = new PendingOrderHeadersList(ViewPendingOrdersActivity.this, prefHandler ,
                        "PENDING", "0", "100");
                Log.e("PendingOrderHeaderList", ": "+pendingOrderHeaderList);
            }
            catch (Exception ex) {
                // The status becomes the exception message, for example the network-unavailable
                // text thrown just above.
                webServiceResponse = ex.getMessage();
            }
            return webServiceResponse;
        }

        @Override
        public void onPostExecute(String status) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The dialog is still dismissed first, but no views are touched once the activity is
            // finishing.
            if (isFinishing()) {
                return;
            }
            handlePendingOrdersResponse(status);
        }

        private void handlePendingOrdersResponse(String status) {
            try {
                // A non-"OK" status is rethrown so that it reaches the same alert as a failure
                // while building the layout.
                if (status.compareTo("OK") != 0) {
                    throw new Exception(status);
                }
             populatePendingOrdersLayout();
            }
            catch (Exception ex) {
                TalreroAlertDialog ordersFetchFailedAlert = new TalreroAlertDialog(ViewPendingOrdersActivity.this,
                        getResources().getString(R.string.fetchPendingOrdersFailedCaption),
                        "" + ex.getMessage());
                ordersFetchFailedAlert.show();
            }
        }
    }

    /**
     * Builds a new adapter on every refresh, so a search filter applied to the old adapter lasts
     * only until the next timer tick.
     */
    private void populatePendingOrdersLayout() throws Exception {


        populateHeaderRowLayout();
        pendingOrdersViewTableLyt =  (ListView) findViewById(R.id.pendingOrdersViewTableLyt);
        pendingOrderViewAdapter = new ViewPendingOrdersAdapter(this, pendingOrderHeaderList, showAmountFields,preferencesHandler.getSharedPreferenceValue(0), devEnvironment.getMacId());
        pendingOrdersViewTableLyt.setAdapter(pendingOrderViewAdapter);
    }


	/**
	 * Removes the existing children first, because this runs on every refresh and every search and
	 * would otherwise stack duplicate headers. The eight widths match those set in the adapter's
	 * ViewHolder, so the header cells line up with the row cells.
	 */
	public void populateHeaderRowLayout() {
		LinearLayout trxHeaderGridLayout = (LinearLayout) findViewById(R.id.pendingOrdersViewTableHeaderLyt);
		if (trxHeaderGridLayout.getChildCount() > 0) {
			trxHeaderGridLayout.removeAllViews();
		}

		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_table), 150, true));
		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_waiter), 200, true));
		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_trxId), 150, true));
		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_pos), 200, true));
		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_date), 300, true));
		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_amount), 180, true));
		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_customer) , 250, true));
		trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_remarks), 250, true));


	}

    /*
     * Method to create a textview object to be added to the header row layout
     */
	private TextView createTextViewObject(String textToDisplay, int width,
			boolean isHeader) {
		// Width is in pixels and the height is a fixed 130. isHeader chooses bold text and the
		// header text size; every call in this class passes true.
		TextView textViewField = new TextView(ViewPendingOrdersActivity.this);
		textViewField.setText(textToDisplay);
		LinearLayout.LayoutParams rowElementsLytParam = new LinearLayout.LayoutParams(
				width, 130);
		textViewField.setLayoutParams(rowElementsLytParam);
		textViewField.setBackground(getApplicationContext().getResources()
				.getDrawable(R.drawable.view_order_border));
		textViewField.setTextColor(Color.BLACK);
		textViewField.setGravity(Gravity.CENTER);

		if (isHeader) {
			textViewField.setTypeface(null, Typeface.BOLD);
			textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Header_Text_size));
		} else {
			textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Row_Text_size));
		}
		textViewField.setPadding(10, 5, 10, 5);
		return textViewField;
	}

	@Override
	public void onBackPressed() {
		TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(
				ViewPendingOrdersActivity.this, getResources().getString(
                R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
		backButtonDBox.show();
	}

    public void expandCollapseTrxSearchLayout(View view){
        try {
                /*If search layout is not visible then "on click" will make it visible :*/
                if ((findViewById(R.id.searchLayoutViewPendingOrder).getVisibility() == View.GONE)) {
                    findViewById(R.id.searchLayoutViewPendingOrder).setVisibility(View.VISIBLE);

                    /*updating drawable for expanding collapsing layout*/
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_plus_icon), null);

                    /* If search layout is visible then "on click" will make it in-visible  :*/
                } else {
                    findViewById(R.id.searchLayoutViewPendingOrder).setVisibility(View.GONE);
                /*updating drawable for expanding collapsing layout*/
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_minu_icon), null);
                }

                // Runs after either branch, so the keyboard is hidden whether the panel opens or
                // closes.
                hideSoftKeyBoard(view);
            }

        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void handleClearTrxSearchClick(View view){
        try{
            ((EditText) findViewById(R.id.trxIdSearchField)).setText(null);
            hideSoftKeyBoard(view);

            //displaying all elements
            populatePendingOrderDetails();


        }

            catch (Exception ex){
                TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(ViewPendingOrdersActivity.this,"Clear Exception",ex.getMessage());
                talreroAlertDialog.show();
            }
    }

    public void handleTrxOrderSearchClick(View view){
         try {
             // The network is checked before any input is read, so with no connection the alert
             // shows the network message even if the field is empty.
             if (Utilities.isNetworkAvailable(this) == false) {
                 throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
             }

             //on clicking search button retrieving trxId to search
             String trxID = ((EditText) findViewById(R.id.trxIdSearchField)).getText().toString().trim();

             if(trxID.isEmpty() || trxID.equals("")){
                 hideSoftKeyBoard(view);
                 throw new Exception("Enter The TrxId To Search");

             }
             // The adapter stays null until the first fetch has completed successfully, so a
             // search before then ends in this alert.
             if (pendingOrderViewAdapter == null) {
                 hideSoftKeyBoard(view);
                 throw new Exception("No Orders To Search");
             }
             final TalreroProgressDialog talreroProgressDialog = new TalreroProgressDialog(this,"Fetching Orders...");
             talreroProgressDialog.show();

             //initially populating header row and then add data
             populateHeaderRowLayout();

             // filter() returns at once; the adapter's performFiltering runs on a worker thread
             // and publishResults then updates the list on the UI thread.
             pendingOrderViewAdapter.getFilter().filter(trxID);
             Handler handler = new Handler();
             // The progress dialog is dismissed after a fixed 300 ms, regardless of when the
             // filter actually finishes.
             handler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     talreroProgressDialog.dismiss();
                 }
             },300);

             hideSoftKeyBoard(view);
         }
         catch (Exception ex){
             TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(ViewPendingOrdersActivity.this,"Order Search",ex.getMessage());
             talreroAlertDialog.show();
         }
    }

    //for hiding soft keyboard
    public void hideSoftKeyBoard(View view) throws Exception{
        // The keyboard is hidden using the window token of whichever view was clicked.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(timer == null) {
            try {
                populatePendingOrderDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

    }
    @Override
    protected void onStop(){
        super.onStop();
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
