/*
 * Caches the views of one customer search result row, as a RecyclerView.ViewHolder, so they need
 * no lookup when the row is rebound; the constructor finds both labels, the row layout and the
 * selection image once.
 */
package com.talrero.handheldapp;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchCustomerViewHolder extends RecyclerView.ViewHolder {
    public TextView labelCustomerName,labelCustomerEmail;
    public ImageView selectedRow;
    public LinearLayout searchCustomersLinearLayout;

    /**
     * Each field stays null if the inflated item view lacks that id.
     */
    public SearchCustomerViewHolder(@NonNull View itemView) {
        super(itemView);

        labelCustomerEmail = (TextView) itemView.findViewById(R.id.labelCustomerEmail);
        labelCustomerName = (TextView) itemView.findViewById(R.id.labelCustomerName);
        searchCustomersLinearLayout = (LinearLayout) itemView.findViewById(R.id.searchCustomersLinearLayout);
        selectedRow = (ImageView) itemView.findViewById(R.id.selectedRow);

    }
}
