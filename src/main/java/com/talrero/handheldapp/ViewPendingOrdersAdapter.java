/*
 * Feeds the pending-order table with one row per order header and filters the rows by transaction
 * id. The full list and the currently shown list are held separately; the ItemFilter always
 * searches the full list and swaps the shown list in publishResults. Tapping a row marks its
 * header "Occupied" and builds a Transaction. FetchTransactionDetailsTask then loads its details
 * from the server, and if the transaction is pending, handleFetchTrxDetails opens
 * TransactionActivity with it as an extra; any failure is shown in an alert.
 */
package com.talrero.handheldapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.TalreroProgressDialog;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import com.talrero.parafaithhlibrary.transaction.pendingOrder.PendingOrderHeadersList;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewPendingOrdersAdapter extends BaseAdapter implements Filterable {

   /**
    * Both fields refer to the same list until the first filter result replaces filteredData.
    * getCount, getItem and getView read only filteredData.
    */
   private PendingOrderHeadersList originalHeaderList, filteredData;

   private String loginId,macId;
    Activity activity;
    boolean showAmountFields;
    TalreroFormatter talreroFormatter;
    /**
     * One filter instance is reused for every search on this adapter.
     */
    private ItemFilter mFilter = new ItemFilter();



    public ViewPendingOrdersAdapter(Activity activity, PendingOrderHeadersList originalHeaderList,
                                	boolean showAmountFields, String loginId, String macId) throws Exception{
        this.activity = activity;
        this.originalHeaderList = originalHeaderList;
        this.filteredData = originalHeaderList;
        this.showAmountFields = showAmountFields;
        this.loginId = loginId;
        this.macId = macId;
        talreroFormatter = new TalreroFormatter(activity);

    }

    public int getCount() {
        return filteredData.size();
    }

    public Object getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * The row id is just the position within the currently filtered list.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final OrderHeader orderHeader = (OrderHeader) getItem(position);

        // New rows are inflated only when there is no recycled view. A recycled view already holds
        // its ViewHolder in its tag, so the findViewById and sizing work happens once per row
        // view.
        if (convertView == null) {
            convertView = ((LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.order_row_layout, null, true);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            // The header is stored on the row itself so that the click listener reads the header
            // of the row's current order, even after the view is recycled for another position.
            viewHolder.orderViewRow.setTag(orderHeader);
            // A table number of "-1" is shown as an empty cell.
            viewHolder.tableNameTextField.setText("-1".equals(orderHeader.getTableNumber()) ? "" : orderHeader.getTableNumber());
            viewHolder.waiterTextField.setText(orderHeader.getWaiterName());
            viewHolder.trxIdTextField.setText(String.valueOf(orderHeader.getTrxId()));
            viewHolder.posMachineTextField.setText(orderHeader.getPosMachine());
            viewHolder.dateTextField.setText(talreroFormatter.formatDateTime(orderHeader.getOrderDate()));
            viewHolder.customerTextField.setText(orderHeader.getCustomerName());
            viewHolder.remarksTextField.setText(orderHeader.getRemarks());
            // When amounts are enabled, the value is parsed from its string form and prefixed with
            // the currency symbol. If any setter above throws, for example because the amount
            // string is not a number, the catch below blanks only the amount cell.
            viewHolder.amountTextField.setText(showAmountFields == true ? talreroFormatter.getCurrencySymbol() + talreroFormatter.formatAmount(Double.valueOf(Double.parseDouble(orderHeader.getOrderAmount()))) : "-");
        }
        catch (Exception ex) {
            viewHolder.amountTextField.setText("");
            ex.printStackTrace();
        }

        viewHolder.orderViewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	OrderHeader OrderHeader = (OrderHeader) view.getTag();
            	OrderHeader.setTableStatus("Occupied");
                // The header is passed along only when its order id is not -1; otherwise the
                // Transaction gets null in its place.
                Transaction transaction = new Transaction(String.valueOf(OrderHeader.getTrxId()), OrderHeader.getOrderId() == -1 ? null : OrderHeader);
                fetchTrxDetails(loginId, macId, transaction);
            }
        });

        return convertView;
    }
    public Filter getFilter() {
    	return mFilter;
    }

    public PendingOrderHeadersList getFilteredData(){
    	return filteredData;
    }

    /**
     * Matching is a substring test on the transaction id as text; for example, "12" matches ids
     * 12, 112 and 1203. The constraint must not be null because toString() is called on it.
     */
    public  class ItemFilter extends Filter {

    	@Override
    	public FilterResults performFiltering(CharSequence constraint) {

    		FilterResults results = new FilterResults();
    		String filterString = constraint.toString();

    		PendingOrderHeadersList tempOrderHeaderList = originalHeaderList;
    		PendingOrderHeadersList nList = new PendingOrderHeadersList();

    		for (int i = 0; i < originalHeaderList.size(); i++) {
                String filterAbleString = String.valueOf(tempOrderHeaderList.get(i).getTrxId());
                if (filterAbleString.toLowerCase().contains(filterString)) nList.getPendingOrderHeadersList().add(tempOrderHeaderList.get(i));
            }

    		results.values = nList;
    		results.count = nList.size();
    		return results;
    	}

    	@Override
    	public void publishResults(CharSequence constraint, FilterResults results) {
    		// Replacing filteredData and notifying makes the ListView redraw with only the
    		// matching rows.
    		filteredData = (PendingOrderHeadersList) results.values;
    		notifyDataSetChanged();
    	}

    }

    /**
     * Holds the eight cells of a row. Each cell gets the same pixel width as its column in the
     * activity's header row.
     */
    private class ViewHolder {
        LinearLayout orderViewRow;
        TextView  tableNameTextField,waiterTextField,trxIdTextField,posMachineTextField,
                dateTextField,amountTextField,customerTextField,remarksTextField;

        public ViewHolder(View view) {
            orderViewRow     = (LinearLayout) view.findViewById(R.id.orderViewRow);
            tableNameTextField = (TextView) view.findViewById(R.id.tableNameTextField);
            setLayoutParamsAndSetTextSize(tableNameTextField,150);
            waiterTextField = (TextView) view.findViewById(R.id.waiterTextField);
            setLayoutParamsAndSetTextSize(waiterTextField, 200);
            trxIdTextField = (TextView) view.findViewById(R.id.trxIdTextField);
            setLayoutParamsAndSetTextSize(trxIdTextField, 150);
            posMachineTextField = (TextView) view.findViewById(R.id.posTextField);
            setLayoutParamsAndSetTextSize(posMachineTextField, 200);
            dateTextField = (TextView) view.findViewById(R.id.dateTextField);
            setLayoutParamsAndSetTextSize(dateTextField, 300);
            amountTextField = (TextView) view.findViewById(R.id.amountTextField);
            setLayoutParamsAndSetTextSize(amountTextField, 180);
            customerTextField = (TextView) view.findViewById(R.id.customerTextField);
            setLayoutParamsAndSetTextSize(customerTextField, 250);
            remarksTextField = (TextView) view.findViewById(R.id.remarksTextField);
            setLayoutParamsAndSetTextSize(remarksTextField, 250);
        }

        public void setLayoutParamsAndSetTextSize(TextView textView,int width) {
            // Fixed pixel width, height 130, and the row text size, matching the header cells
            // built in ViewPendingOrdersActivity.
            textView.setLayoutParams(new LinearLayout.LayoutParams(width, 130));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Row_Text_size));
        }

    }

    private void moveToTransactionScreen(Transaction transaction) {
        callActivityWithExtra(transaction);
    }
    /**
     * Targets TransactionActivity by explicit package and class name. convertListToGson is called
     * before the transaction is attached as the "Transaction" extra.
     */
    private void callActivityWithExtra(Transaction transaction) {
        Intent intent =  new Intent();
        intent.setClassName("com.talrero.handheldapp", "com.talrero.handheldapp.TransactionActivity");
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        activity.startActivity(intent);
    }

    private void fetchTrxDetails(String loginId, String macid, Transaction Transaction) {
    	// The timestamp uses the pattern yyyy-MM-dd'T'HH:mm:ss in the device's default time zone,
    	// with no zone suffix. The other arguments are passed as literal values.
    	TransactionParams transactionParams = new TransactionParams(loginId, macid, false , "", "", -1, "", "",	new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
    	FetchTransactionDetailsTask transactionDetailsTask = new FetchTransactionDetailsTask();
    	transactionDetailsTask.execute(transactionParams, Transaction);
    }



    /*
     * Task to fetch Transaction details
     */
    private class FetchTransactionDetailsTask extends AsyncTask<Object, String, String> {
        /**
         * Fetches a transaction's details in the background. It returns "OK" or "Exception: " plus
         * the error message, and the result is passed to handleFetchTrxDetails.
         */
        private TalreroProgressDialog progressDialog;
        private Transaction transaction;

        @Override
        protected void onPreExecute() {
            progressDialog = new TalreroProgressDialog(activity,
                    activity.getResources().getString(R.string.fetchingTransactionCaptioin));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object ... param) {
            String statusMessage = "OK";
            TransactionParams transactionParams = (TransactionParams) param[0];
            // Kept in a field so that onPostExecute can hand the same transaction to
            // handleFetchTrxDetails.
            transaction = (Transaction) param[1];

            try {
                transaction.fetchTrxDetails(new Server(activity), transactionParams);
            }

            catch (Exception ex) {
                statusMessage = "Exception: " + ex.getMessage();
            }
            return statusMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleFetchTrxDetails(result, transaction);
        }
    }

    private void handleFetchTrxDetails(String serverResponse, Transaction transaction) {
        try {
            // Any status other than "OK" is rethrown so that it appears in the fetch-failed alert.
            if (serverResponse.compareTo("OK") != 0) {
                throw new Exception(serverResponse);
            }

            // After a successful fetch, the screen changes only when the transaction is still
            // pending; otherwise nothing further happens.
            if (transaction.isPending()) {
                moveToTransactionScreen(transaction);

            }
        }

        catch (Exception ex) {
            TalreroAlertDialog transactionDBox = new TalreroAlertDialog(activity,activity.getResources().getString(R.string.fetchTrxFailedCaption), "" + ex.getMessage());
            transactionDBox.show();
        }
    }

}
