/*
 * Binds each product group that needs a waiver to a card that maps the selected customers onto the
 * group's transaction lines. Binding fills the header and attaches a click handler. A click pairs
 * customer i with line i, builds a removable row for each pair, and copies a customer's waiver
 * signatures onto its line when validation passes. Binding with auto-populate on triggers that
 * same click itself. The card and scroll view are found again through tags set during binding, and
 * the header counts change together with the counts stored on the product entry.
 */
package com.talrero.handheldapp;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.waiver.ProductsWithWaiverAndSignedCustomer;

import java.util.ArrayList;

public class WaiverAssignedProductsAdapter extends RecyclerView.Adapter<WaiverProductsViewHolder> {
    Activity activity;
    Context context;
    ArrayList<ProductsWithWaiverAndSignedCustomer> productsWithWaiverAndSignedCustomersList;
    /**
     * Customers chosen for mapping. If there are more of them than a group has lines, the click
     * ends in an alert instead of a mapping.
     */
    ArrayList<CustomerDTO> selectedCustomers;
    Transaction transaction;
    /**
     * The parent captured by the latest onCreateViewHolder, reused as the layout parent when
     * customer rows are inflated.
     */
    ViewGroup viewGroup;
    /**
     * When true, binding clicks each card itself, and an empty customer selection is allowed.
     */
    boolean autoPopulateWaiverSignedCustomers;
    /**
     * A new dialog is created for each error caught in the click handler.
     */
    TalreroAlertDialog talreroAlertDialog;



    public WaiverAssignedProductsAdapter(Context context, ArrayList<CustomerDTO> selectedCustomers, ArrayList<ProductsWithWaiverAndSignedCustomer> productsWithWaiverAndSignedCustomers, Transaction transaction, Activity activity,boolean autoPopulateWaiverSignedCustomers) {
        this.context = context;
        this.productsWithWaiverAndSignedCustomersList = productsWithWaiverAndSignedCustomers;
        this.selectedCustomers = selectedCustomers;
        this.transaction = transaction;
        this.activity = activity;
        this.autoPopulateWaiverSignedCustomers = autoPopulateWaiverSignedCustomers;
    }

    @NonNull
    @Override
    public WaiverProductsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated against the parent for its layout params but not attached, because
        // RecyclerView attaches item views itself.
        View view = inflater.inflate(R.layout.map_customer_to_waiver, viewGroup, false);
        this.viewGroup = viewGroup;
        WaiverProductsViewHolder waiverProductsViewHolder = new WaiverProductsViewHolder(view);
        return waiverProductsViewHolder;

    }

    @Override
    public void onBindViewHolder(@NonNull final WaiverProductsViewHolder waiverProductsViewHolder, final int position) {
        // Tagging the card with its position lets the auto-populate step at the end of binding
        // find it with findViewWithTag.
        waiverProductsViewHolder.waiverProductsCard.setTag(position);
        // The scroll view's tag is the group's line list. The click handler finds the scroll view
        // by this tag and reads the lines back from it.
        waiverProductsViewHolder.customerMappingScrollView.setTag(productsWithWaiverAndSignedCustomersList.get(position).getGroupedWaiverList());
        // A recycled holder may still hold rows from another product, so old rows are dropped
        // before the header is reset to a selected count of zero.
        waiverProductsViewHolder.customerMappingScrollView.removeAllViews();
        updateHeaderDetails(waiverProductsViewHolder, this.productsWithWaiverAndSignedCustomersList.get(position).getGroupedWaiverList());
        waiverProductsViewHolder.waiverProductsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With no customers and auto-populate off, the thrown message reaches the
                    // catch below and is shown as an alert, and nothing is mapped.
                    if (selectedCustomers.size() <= 0 && autoPopulateWaiverSignedCustomers == false)
                        throw new Exception(activity.getResources().getString(R.string.selectingCustomersCaption));

                    CardView cardView = (CardView) view;
                    ScrollView scrollView = (ScrollView) cardView.findViewWithTag(productsWithWaiverAndSignedCustomersList.get(position).getGroupedWaiverList());
                    scrollView.setScrollbarFadingEnabled(false);
                    ArrayList<TrxLineWithModifier> waiverGrouped = (ArrayList<TrxLineWithModifier>) scrollView.getTag();
                    // Reading the last line that would be needed throws before anything is changed.
                    if (selectedCustomers.size() > waiverGrouped.size())
                        waiverGrouped.get(selectedCustomers.size() - 1);
                    // Stores the selection on the product entry. The rows below are built from the
                    // entry's mapped list, which is read back next.
                    productsWithWaiverAndSignedCustomersList.get(position).setMappedCustomers(selectedCustomers);
                    if (scrollView.getChildCount() > 0) {
                        scrollView.removeAllViews();
                    }
                    final LinearLayout linearLayoutForScrollView = getLinearLayoutForScrollView();
                    ArrayList<CustomerDTO> customerDTOArrayList = productsWithWaiverAndSignedCustomersList.get(position).getMappedCustomersList();
                    for (TrxLineWithModifier groupedLine : waiverGrouped) {
                        if (!customerDTOArrayList.isEmpty())
                            groupedLine.setWaiverSignatureDTOList(null);
                    }
                    // Customer i is paired with line i. With three customers, the first three
                    // lines get rows and the header count steps 1, 2, 3.
                    for (int waiverMappingIndex = 0; waiverMappingIndex < customerDTOArrayList.size(); waiverMappingIndex++) {
                        final TrxLineWithModifier trxLineWithModifiers = waiverGrouped.get(waiverMappingIndex);
                        final View customerMappingView = getCustomerMappingView();
                        // The row carries its line, so the delete handler can clear that line's
                        // signatures through the delete button's parent.
                        customerMappingView.setTag(trxLineWithModifiers);
                        TextView mappedCustomerName = customerMappingView.findViewById(R.id.waiverSignedCustomerName);
                        mappedCustomerName.setText(customerDTOArrayList.get(waiverMappingIndex).getCustomerName());
                        ImageView deleteCustomerButton = customerMappingView.findViewById(R.id.deleteCustomer);
                        // The button carries its customer, so a deletion removes that exact entry
                        // from the mapping.
                        deleteCustomerButton.setTag(customerDTOArrayList.get(waiverMappingIndex));
                        deleteCustomerButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProductsWithWaiverAndSignedCustomer waiverCustomerMapping = productsWithWaiverAndSignedCustomersList.get(position);
                                waiverCustomerMapping.removeMappedCustomerFromSpecificPosition((CustomerDTO) v.getTag());
                                // Assumes the delete button sits directly inside the row's root
                                // LinearLayout, whose tag is the line.
                                LinearLayout parentViewOfDeleteButton = (LinearLayout) v.getParent();
                                ((TrxLineWithModifier) parentViewOfDeleteButton.getTag()).setWaiverSignatureDTOList(null);
                                linearLayoutForScrollView.removeView(parentViewOfDeleteButton);
                                // Each deletion moves one customer from mapped to pending. For
                                // example, 3 mapped and 0 pending become 2 and 1, and the header
                                // shows 2.
                                int mappedCustomerCount = waiverCustomerMapping.getmappedCustomerCount();
                                mappedCustomerCount--;
                                waiverCustomerMapping.setmappedCustomerCount(mappedCustomerCount);
                                updateProductHeaderTotalcount(waiverProductsViewHolder, mappedCustomerCount);
                                int pendingMappingCustomerCount = waiverCustomerMapping.getPendingMappingCustomerCount();
                                pendingMappingCustomerCount++;
                                waiverCustomerMapping.setPendingMappingCustomerCount(pendingMappingCustomerCount);
                            }
                        });
                        // Inserting at the loop index keeps the rows in the same order as the
                        // mapped list.
                        linearLayoutForScrollView.addView(customerMappingView, waiverMappingIndex);
                        productsWithWaiverAndSignedCustomersList.get(position).setmappedCustomerCount(waiverMappingIndex + 1);
                        updateProductHeaderTotalcount(waiverProductsViewHolder, waiverMappingIndex + 1);
                        ImageView validSignedCustomer = customerMappingView.findViewById(R.id.validSignedCustomer);
                        // Only a customer whose waiver validates for this line and transaction
                        // gets the tick and has its signatures copied onto the line. Otherwise the
                        // line is left without signatures.
                        if (customerDTOArrayList.get(waiverMappingIndex).validateSignedWaiverSetAndWaiverDetails(trxLineWithModifiers,transaction.getTrxId())) {
                            validSignedCustomer.setImageResource(R.drawable.ic_correct);
                            trxLineWithModifiers.setWaiverSignatureDTOList(customerDTOArrayList.get(waiverMappingIndex).getWaiverSignatureDTOList()); //set the selected waiver list to the product
                        } else
                            validSignedCustomer.setImageResource(R.drawable.ic_action_wrong);
                    }
                    // The layout is attached only after every row is built. An exception partway
                    // through leaves the scroll view empty, since it was cleared above.
                    scrollView.addView(linearLayoutForScrollView);
                } catch (Exception e) {
                    talreroAlertDialog = new TalreroAlertDialog(activity, activity.getResources().getString(R.string.alertCaption), e.getMessage());
                    talreroAlertDialog.show();
                }
            }
        });
        // findViewWithTag on the card returns the card itself, because its own tag is the
        // position. So this runs the same click path as a user tap.
        if(autoPopulateWaiverSignedCustomers)
           waiverProductsViewHolder.waiverProductsCard.findViewWithTag(position).callOnClick();
    }


    @Override
    public int getItemCount() {
        return productsWithWaiverAndSignedCustomersList.size();
    }

    /**
     * The group must be non-empty, since the product name comes from its first line. Total shows
     * the number of lines in the group, and selected starts at 0.
     */
    private void updateHeaderDetails(WaiverProductsViewHolder waiverProductsViewHolder, ArrayList<TrxLineWithModifier> groupedWaiverProductList) {
        waiverProductsViewHolder.labelProductName.setText(groupedWaiverProductList.get(0).getProductName());
        updateProductHeaderTotalcount(waiverProductsViewHolder, 0);
        waiverProductsViewHolder.labelTotalProductCount.setText(String.valueOf(groupedWaiverProductList.size()));
    }


    private void updateProductHeaderTotalcount(WaiverProductsViewHolder waiverProductsViewHolder, int count) {
        waiverProductsViewHolder.selectedProductCount.setText(String.valueOf(count));
    }

    /**
     * Inflates one customer row, using the saved parent only for layout parameters. The caller
     * adds the row to the scroll view's container.
     */
    private View getCustomerMappingView() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customerMappingView = inflater.inflate(R.layout.customer_mapping, viewGroup, false);
        return customerMappingView;
    }

    /**
     * A fresh vertical container is made on each click, filled with rows, then placed in the
     * cleared scroll view.
     */
    private LinearLayout getLinearLayoutForScrollView() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return linearLayout;
    }
}
