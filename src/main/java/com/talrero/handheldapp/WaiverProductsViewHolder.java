/*
 * Caches the views of one waiver product card when the holder is created, so binding does not
 * search the layout again. The adapter fills the header text views and tags the card and scroll
 * view. It finds those same views by tag when the card is clicked.
 */
package com.talrero.handheldapp;

import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class WaiverProductsViewHolder extends RecyclerView.ViewHolder {
    public TextView labelProductName, selectedProductCount, labelTotalProductCount;
    public ScrollView customerMappingScrollView;
    public CardView waiverProductsCard;
    public View mView;

    public WaiverProductsViewHolder(@NonNull View itemView) {
        super(itemView);
        labelProductName = itemView.findViewById(R.id.labelProductName);
        selectedProductCount = itemView.findViewById(R.id.selectedProductCount);
        labelTotalProductCount = itemView.findViewById(R.id.labelTotalProductCount);
        customerMappingScrollView = itemView.findViewById(R.id.customerMappingScrollView);
        waiverProductsCard = itemView.findViewById(R.id.waiverProductsCard);
        mView=itemView;

    }
}
