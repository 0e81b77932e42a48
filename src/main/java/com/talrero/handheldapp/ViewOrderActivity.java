/*
 * Shows the open orders for the logged-in user in a list and keeps it current by fetching them
 * again on a repeating timer. populateOpenOrderDetails starts a Timer. Each tick of the timer
 * launches FetchOpenOrdersTask, which builds a new OrderHeadersList off the UI thread and passes a
 * status string to handleOpenOrdersResponse. On "OK", that method rebuilds the header row and
 * binds a fresh ViewOrdersAdapter to the list. The timer is shared state: onPause and onStop
 * cancel it and set it to null, and onResume restarts it only when it is null. A search filters
 * the current adapter by transaction id and does not fetch again.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeadersList;

import java.util.Timer;
import java.util.TimerTask;

public class ViewOrderActivity extends FoundationActivity
{
    public static final String REQUEST_ACTIVITY_VIEW_ORDER = "ViewOrderActivity";
    public static final int RESULT_CODE = 7;

    private DeviceEnvironment devEnv;
    private OrderHeadersList orderHeadersList;
    private PreferencesHandler preferencesHandler;
    ViewOrdersAdapter orderViewAdapter;
    String loginId;
    ListView ordersViewTableLyt;
    Timer timer;
    /**
     * Set to false in onCreate when preference 181 is "N". It is passed to each new adapter, which
     * then shows "-" in the amount column instead of a formatted amount.
     */
    private boolean showAmountFields = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = this.getApplicationContext();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vieworderscreen);
        // A failure while reading preferences or starting the refresh shows an alert with the
        // exception message, and the screen stays open.
        try {

            // A non-null parent activity means the screen is hosted as a tab. The go-back button
            // is shown only when the screen runs on its own.
            if (isTabActivity())
            {
                Button goBackButton =  findViewById(R.id.goBackButton);
                goBackButton.setVisibility(View.GONE);
            }
            else
            {
                Button goBackButton =  findViewById(R.id.goBackButton);
                goBackButton.setVisibility(View.VISIBLE);
            }

            devEnv = new DeviceEnvironment(context);
            preferencesHandler = new PreferencesHandler(context);
            // compareTo returns 0 only for exactly "N". Any other stored value leaves the amounts
            // visible.
            if(preferencesHandler.getSharedPreferenceValue(181).compareTo("N") == 0)
                showAmountFields = false;
            populateOpenOrderDetails();
        } catch (Exception e) {
            TalreroAlertDialog screenLoadFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.screenLoadFailedCaption),
                    getResources().getString(R.string.exceptionTitle) + e.getMessage());
            screenLoadFailedAlert.show();
        }
    }

    private boolean isTabActivity()
    {
        return (getParent() != null);
    }

    public void populateOpenOrderDetails() throws Exception
    {
        // The login id is stored in a field because the TimerTask reads it on every tick, and it
        // is read again each time the refresh is restarted.
        loginId = preferencesHandler.getSharedPreferenceValue(0);
        // Cancelling any previous timer before creating a new one keeps a single refresh loop.
        // Without this, each call from the clear-search handler would add another fetch every
        // minute.
        if (timer != null)
            timer.cancel();
        // Refresh the open orders every minute
        timer = new java.util.Timer();
        // An initial delay of 0 fetches at once, then again every 60,000 ms. run executes on the
        // Timer's own thread and starts a new AsyncTask on each tick, whether or not the previous
        // fetch has finished.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                FetchOpenOrdersTask fetchOpenOrdersTask = new FetchOpenOrdersTask();
                fetchOpenOrdersTask.execute(loginId, devEnv.getMacId());
            }
        }, 0, 60 *1000);
    }

    /**
     * Starts CardActivity as a new activity. This activity is not finished.
     */
    public void handleBackButton(View view)
    {
        Intent intent = new Intent(this, CardActivity.class);
        startActivity(intent);
    }

    /**
     * The transaction travels as a Serializable extra under the key "Transaction", which
     * TransactionActivity reads back.
     */
    private void passResultToTransaction(Transaction transObj)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Transaction", transObj);
        Intent intent = new Intent(this, TransactionActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The status is "OK" on success, or else the exception message from the fetch. Any other value
     * is thrown, so it becomes the text of the alert, as does any failure while building the list.
     */
    private void handleOpenOrdersResponse(String status)
    {
        try
        {
            if (status.compareTo("OK") != 0)
                throw new Exception(status);

            populateOrdersLayout();
        }
        catch (Exception ex)
        {
            TalreroAlertDialog ordersFetchFailedAlert = new TalreroAlertDialog(this, getResources().getString(R.string.fetchOpenOrdersFailedCaption), "" + ex.getMessage());
            ordersFetchFailedAlert.show();
        }
    }

    /**
     * Each call creates a new adapter over the latest list, so a search filter applied before a
     * refresh does not carry over to it.
     */
    private void populateOrdersLayout() throws Exception
    {
        populateHeaderRowLayout();
        ordersViewTableLyt = findViewById(R.id.ordersViewTableLyt);
        orderViewAdapter = new ViewOrdersAdapter(this, orderHeadersList,showAmountFields);
        ordersViewTableLyt.setAdapter(orderViewAdapter);
    }

    /**
     * Old header cells are removed first because this runs on every refresh and every search. The
     * widths 150, 200, 150, 200, 300, 180, 250 and 250 match the row cell widths set in
     * ViewOrdersAdapter, which keeps the columns aligned.
     */
    public void populateHeaderRowLayout()
    {
        LinearLayout trxHeaderGridLayout = findViewById(R.id.ordersViewTableHeaderLyt);

        if(trxHeaderGridLayout.getChildCount() > 0)
            trxHeaderGridLayout.removeAllViews();
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_table), 150, true));
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_waiter), 200, true));
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_trxId), 150, true));
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_pos), 200, true));
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_date), 300, true));
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_amount), 180, true));
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_customer), 250, true));
        trxHeaderGridLayout.addView(createTextViewObject(getResources().getString(R.string.column_remarks), 250, true));
    }

    /**
     * The width is in pixels as given, and the height is fixed at 130. Header cells get bold text
     * with the header size dimension, and other cells get the row size.
     */
    private TextView createTextViewObject(String textToDisplay, int width, boolean isHeader)  {
        TextView textViewField = new TextView(this);
        textViewField.setText(textToDisplay);
        LinearLayout.LayoutParams rowElementsLytParam = new LinearLayout.LayoutParams(width, 130);
        textViewField.setLayoutParams(rowElementsLytParam);
        textViewField.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.view_order_border));
        textViewField.setTextColor(Color.BLACK);
        textViewField.setGravity(Gravity.CENTER);
        if (isHeader)  {
            textViewField.setTypeface(null, Typeface.BOLD);
            // getDimensionPixelOffset already returns pixels, so the unit is COMPLEX_UNIT_PX to
            // avoid scaling the value a second time.
            textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Header_Text_size));
        }
        else  {
            textViewField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Row_Text_size));
        }
        textViewField.setPadding(10, 5, 10, 5);
        return textViewField;
    }

    /**
     * super.onBackPressed is not called, so the back key only shows an alert and the activity
     * stays open.
     */
    @Override
    public void onBackPressed()
    {
        TalreroAlertDialog backButtonDBox = new TalreroAlertDialog(this, getResources().getString(R.string.BackButtonCaption), getResources().getString(R.string.BackButtonMessage));
        backButtonDBox.show();
    }

    /**
     * Returns "OK" or an error message as its String result. The fetched list is not returned: it
     * is written into the activity's orderHeadersList field, which onPostExecute then reads
     * through populateOrdersLayout.
     */
    private class FetchOpenOrdersTask extends AsyncTask<String, String, String>
    {
        private TalreroProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the thread that calls execute, which here is the Timer thread.
            // For that reason the dialog is created inside runOnUiThread, and it is skipped while
            // the activity is finishing.
            if (!isFinishing())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog = new TalreroProgressDialog(ViewOrderActivity.this, getResources().getString(R.string.fetchOpenOrders));
                        progressDialog.show();
                    }
                });
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params come from the timer tick in the order login id, then MAC id.
            String loginId = params[0],
                    macAddress = params[1],
                    webServiceResponse = "OK";
            try
            {
                if (!Utilities.isNetworkAvailable(ViewOrderActivity.this))
                {
                    throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
                }

                // The OrderHeadersList constructor performs the server request. Any exception,
                // including the network check above, turns its message into the returned status.
                orderHeadersList = new OrderHeadersList(new Server(ViewOrderActivity.this), loginId, macAddress);
            }
            catch (Exception e)
            {
                webServiceResponse = e.getMessage();
            }
            return webServiceResponse;
        }

        @Override
        public void onPostExecute(String status)
        {
            // The null check covers the case where onPreExecute skipped the dialog because the
            // activity was finishing.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            handleOpenOrdersResponse(status);
        }
    }

    /**
     * Switches the search panel between GONE and VISIBLE and swaps the icon on the clicked view,
     * which must be a Button for the cast. Errors here are only printed.
     */
    public void expandCollapseTrxSearchLayout (View view)
    {
        try
        {
            if (findViewById(R.id.searchLayoutViewOrder).getVisibility() == View.GONE) {
                findViewById(R.id.searchLayoutViewOrder).setVisibility(View.VISIBLE);
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_plus_icon), null);
            } else {
                findViewById(R.id.searchLayoutViewOrder).setVisibility(View.GONE);
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_minu_icon), null);
            }

            hideSoftKeyBoard(view);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field and restarting the refresh fetches at once and binds a new adapter, so
     * the full unfiltered list comes back.
     */
    public void handleClearTrxSearchClick(View view)
    {
        try
        {
            ((EditText) findViewById(R.id.trxIdSearchField)).setText(null);
            hideSoftKeyBoard(view);
            populateOpenOrderDetails();
        }
        catch (Exception e)
        {
            TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, "Clear Exception", e.getMessage());
            talreroAlertDialog.show();
        }
    }

    public void handleTrxOrderSearchClick(View view)
    {
        try
        {
            if (!Utilities.isNetworkAvailable(this))
            {
                throw new Exception(getResources().getString(R.string.networkUnavailableMsg));
            }

            // Trimming makes an input of only spaces count as empty.
            String trxID = ((EditText) findViewById(R.id.trxIdSearchField)).getText().toString().trim();

            if(trxID.isEmpty() || trxID.equals(""))
            {
                hideSoftKeyBoard(view);
                throw new Exception("Enter The TrxId To Search");
            }

            // The dialog is dismissed after a fixed 300 ms. The filter runs asynchronously, and
            // its completion is not awaited.
            final TalreroProgressDialog talreroProgressDialog = new TalreroProgressDialog(this, "Fetching Orders...");
            talreroProgressDialog.show();

            // The header row is rebuilt even though the columns are unchanged.
            populateHeaderRowLayout();
            // Before the first fetch completes there is no adapter, so the search only shows and
            // dismisses the dialog.
            if (orderViewAdapter != null) orderViewAdapter.getFilter().filter(trxID);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    talreroProgressDialog.dismiss();
                }
            }, 300);

            hideSoftKeyBoard(view);
        }
        catch (Exception e)
        {
            TalreroAlertDialog talreroAlertDialog = new TalreroAlertDialog(this, "Order Search", e.getMessage());
            talreroAlertDialog.show();
        }
    }

    /**
     * Uses the given view's window token, so the view must be attached to a window.
     */
    public void hideSoftKeyBoard(View view) throws Exception
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Cancelling here stops further fetches from starting once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the refresh timer if it was stopped while the screen was paused or stopped.
        if (timer == null) {
            try {
                populateOpenOrderDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting the timer to null here is what lets onResume see that the refresh must be restarted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
