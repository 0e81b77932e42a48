/*
 * Shows customers as rows of email and name and lets the user toggle each row as selected. The
 * selection is kept in two places: a flag on the CustomerDTO itself and the selectedCustomers list
 * supplied by the caller. The adapter adds to and removes from that list directly, so the caller
 * sees changes without a callback. A tick image in each row mirrors the flag.
 */
package com.talrero.handheldapp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;

import java.util.ArrayList;

public class CustomerSearchResultsAdapter extends RecyclerView.Adapter
{
    Context context;
    ArrayList<CustomerDTO> customerDTOArrayList;
    ArrayList<CustomerDTO> selectedCustomers;

    public CustomerSearchResultsAdapter(Context context, ArrayList<CustomerDTO> customerDTOArrayList,ArrayList<CustomerDTO> selectedCustomers)
    {
        this.context = context;
        this.customerDTOArrayList = customerDTOArrayList;
        this.selectedCustomers = selectedCustomers;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.customer_search_results_list_item, parent, false);

        SearchCustomerViewHolder searchCustomerViewHolder = new SearchCustomerViewHolder(view);
        // With recycling off, a holder is not reused for another row while in use; binding still
        // sets the tick from the DTO flag each time.
        searchCustomerViewHolder.setIsRecyclable(false);

        return searchCustomerViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        final SearchCustomerViewHolder searchCustomerViewHolder = (SearchCustomerViewHolder) holder;

        searchCustomerViewHolder.labelCustomerEmail.setText(customerDTOArrayList.get(position).getEmail());
        searchCustomerViewHolder.labelCustomerName.setText(customerDTOArrayList.get(position).getCustomerName());

        // The DTO is stored as the row's tag so the click handler reads it from the clicked view
        // instead of capturing the position.
        searchCustomerViewHolder.searchCustomersLinearLayout.setTag(customerDTOArrayList.get(position));

        ImageView imageView = searchCustomerViewHolder.searchCustomersLinearLayout.findViewById(R.id.selectedRow);
        CustomerDTO customerDTO = (CustomerDTO) searchCustomerViewHolder.searchCustomersLinearLayout.getTag();
        // A zero resource clears the image, so an unselected row shows no tick.
        if (customerDTO.getSelectedCustomerWaiverSignedRow())
            imageView.setImageResource(R.drawable.ic_correct);
        else
            imageView.setImageResource(0);

        searchCustomerViewHolder.searchCustomersLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CustomerDTO customerDTO = (CustomerDTO) v.getTag();
                // findViewWithTag also checks the view itself, and v carries this tag, so the
                // result is v.
                LinearLayout eachRowCustomerSearch =  v.findViewWithTag(customerDTO);
                ImageView imageView = eachRowCustomerSearch.findViewById(R.id.selectedRow);
                // Each toggle changes the flag, the tick and the list together; selecting then
                // unselecting the same row removes the object that was added.
                if(!customerDTO.getSelectedCustomerWaiverSignedRow())
                {
                    imageView.setImageResource(R.drawable.ic_correct);
                    customerDTO.setSelectedCustomerWaiverSignedRow(true);
                    selectedCustomers.add(customerDTO);
                }
                else
                {
                    imageView.setImageResource(0);
                    customerDTO.setSelectedCustomerWaiverSignedRow(false);
                    selectedCustomers.remove(customerDTO);
                }


            }
        });

    }

    @Override
    public int getItemCount()
    {
        // Row count comes only from the customer list; the selected list does not change it.
        return customerDTOArrayList.size();
    }

}
