/*
 * Binds a list of order headers to ListView rows and lets those rows be narrowed by transaction
 * id. The adapter keeps the full list and a filtered list, which start out as the same object.
 * getCount, getItem and getView read only the filtered list, and ItemFilter replaces it with a new
 * list when results are published. Tapping a row marks the order's table "Occupied", wraps the
 * order in a Transaction, opens ProductsActivity and finishes the hosting activity.
 */
package com.talrero.handheldapp;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeadersList;

public class ViewOrdersAdapter extends BaseAdapter implements Filterable
{
    Activity activity;
    /**
     * This field is never reassigned, so each search scans the full list and not the previous
     * search's result.
     */
    private OrderHeadersList originalHeaderList;
    private ItemFilter mFilter = new ItemFilter();
    private OrderHeadersList filteredData;
    boolean showAmountFields;
    TalreroFormatter talreroFormatter;

    public ViewOrdersAdapter(Activity activity, OrderHeadersList orderHeaderList,boolean showAmountFields) throws Exception {
        this.activity = activity;
        originalHeaderList = orderHeaderList;
        filteredData = orderHeaderList;
        this.showAmountFields = showAmountFields;
        talreroFormatter = new TalreroFormatter(activity);
    }

    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * The position doubles as the id, so ids shift whenever the filtered list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's views in the row's tag so recycled rows skip findViewById. The cell widths
     * must stay in step with the header row built by ViewOrderActivity.
     */
    private class ViewHolder
    {
        LinearLayout orderViewRow;
        TextView tableNameTextField, waiterTextField, trxIdTextField,posMachineTextField, dateTextField, amountTextField, customerTextField, remarksTextField;

        public ViewHolder(View view)
        {
            orderViewRow = view.findViewById(R.id.orderViewRow);
            tableNameTextField = view.findViewById(R.id.tableNameTextField);
            setLayoutParamsAndSetTextSize(tableNameTextField, 150);
            waiterTextField = view.findViewById(R.id.waiterTextField);
            setLayoutParamsAndSetTextSize(waiterTextField, 200);
            trxIdTextField = view.findViewById(R.id.trxIdTextField);
            setLayoutParamsAndSetTextSize(trxIdTextField, 150);
            posMachineTextField = view.findViewById(R.id.posTextField);
            setLayoutParamsAndSetTextSize(posMachineTextField, 200);
            dateTextField = view.findViewById(R.id.dateTextField);
            setLayoutParamsAndSetTextSize(dateTextField, 300);
            amountTextField = view.findViewById(R.id.amountTextField);
            setLayoutParamsAndSetTextSize(amountTextField, 180);
            customerTextField = view.findViewById(R.id.customerTextField);
            setLayoutParamsAndSetTextSize(customerTextField, 250);
            remarksTextField = view.findViewById(R.id.remarksTextField);
            setLayoutParamsAndSetTextSize(remarksTextField, 250);
        }

        public void setLayoutParamsAndSetTextSize(TextView textView, int width)
        {
            textView.setLayoutParams(new LinearLayout.LayoutParams(width, 130));
            // getDimensionPixelOffset returns pixels, hence COMPLEX_UNIT_PX.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelOffset(R.dimen.ViewOrder_Layout_Row_Text_size));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        final OrderHeader orderHeader = (OrderHeader) getItem(position);

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            // The root is passed as null, so the row's own layout parameters come from the
            // inflated XML rather than the ListView.
            convertView = inflater.inflate(R.layout.order_row_layout, null, true);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try
        {
            // The header is stored on the row so the click handler reads the item currently bound
            // to a recycled view.
            viewHolder.orderViewRow.setTag(orderHeader);
            // A table number of "-1" is shown as an empty cell.
            viewHolder.tableNameTextField.setText((orderHeader.getTableNumber()).compareTo("-1") == 0 ? "":orderHeader.getTableNumber());
            viewHolder.waiterTextField.setText(orderHeader.getWaiterName());
            viewHolder.trxIdTextField.setText(String.valueOf(orderHeader.getTrxId()));
            viewHolder.posMachineTextField.setText(orderHeader.getPosMachine());
            viewHolder.dateTextField.setText(talreroFormatter.formatDateTime(orderHeader.getOrderDate()));
            viewHolder.customerTextField.setText(orderHeader.getCustomerName());
            viewHolder.remarksTextField.setText(orderHeader.getRemarks());
            // For example, "12.5" is parsed to 12.5, then formatted and prefixed with the currency
            // symbol. A failure anywhere in this block, such as an amount string that
            // Double.parseDouble cannot read, leaves the amount cell empty.
            viewHolder.amountTextField.setText(showAmountFields?talreroFormatter.getCurrencySymbol()+talreroFormatter.formatAmount(Double.parseDouble(orderHeader.getOrderAmount())):"-");
        }catch (Exception e){
            viewHolder.amountTextField.setText("");
            e.printStackTrace();
        }

        viewHolder.orderViewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                OrderHeader orderHeader = (OrderHeader) v.getTag();
                // This changes the shared OrderHeader object in place, so the change is also
                // visible through the adapter's lists.
                orderHeader.setTableStatus("Occupied");
                String trxId = String.valueOf(orderHeader.getTrxId());
                // An order id of -1 passes a null header, so the Transaction receives only the trx
                // id string.
                if(orderHeader.getOrderId() == -1)
                    orderHeader = null;
                Transaction transaction = new Transaction(trxId,orderHeader);
                ViewOrdersAdapter.this.moveToScreen(transaction);
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public OrderHeadersList getFilteredData() {
        return filteredData;
    }

    public class ItemFilter extends Filter {

        /**
         * Runs on the Filter's worker thread. The trx id is turned into a string and matched as a
         * substring, so for example 1045 matches "04" and "45". The constraint itself is not
         * lowercased or trimmed.
         */
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterString = constraint.toString();
            OrderHeadersList tempOrderHeaderList = originalHeaderList;
            String filterAbleString;
            OrderHeadersList nList = new OrderHeadersList();
            for(int i=0; i<originalHeaderList.size();i++){
                filterAbleString = String.valueOf(tempOrderHeaderList.get(i).getTrxId());
                if(filterAbleString.toLowerCase().contains(filterString)){
                    nList.getOrderHeadersList().add(tempOrderHeaderList.get(i));
                }
            }
            results.values = nList;
            results.count = nList.size();
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Only filteredData is replaced, and originalHeaderList keeps the full list for the
            // next search.
            filteredData = (OrderHeadersList) results.values;
            notifyDataSetChanged();
        }
    }
    private void moveToScreen(Transaction transaction)
    {
        callActivityWithExtra(ProductsActivity.class, transaction);
    }

    /**
     * convertListToGson is called on the transaction before it is added as an extra. Finishing the
     * hosting activity afterwards means going back does not return to the order list.
     */
    private void callActivityWithExtra(Class<?> targetActivity, Transaction transaction)
    {
        Intent intent = new Intent(activity, targetActivity);
        transaction.convertListToGson();
        intent.putExtra("Transaction", transaction);
        activity.startActivity(intent);
        activity.finish();
    }
}
