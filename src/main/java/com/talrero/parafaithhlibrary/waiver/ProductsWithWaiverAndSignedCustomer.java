package com.talrero.parafaithhlibrary.waiver;

import com.talrero.parafaithhlibrary.customer.CustomerDTO;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;

import java.util.ArrayList;

/**
 * A group of a transaction's lines that need the same waiver and the customers mapped to them,
 * one customer per line in order: how many are mapped and how many lines still wait for one.
 */
public class ProductsWithWaiverAndSignedCustomer {

    private ArrayList<TrxLineWithModifier> groupedWaiverList;
    private ArrayList<CustomerDTO> mappedCustomers;
    private int mappedCustomerCount;
    private int pendingMappingCustomerCount;

    public ProductsWithWaiverAndSignedCustomer(ArrayList<TrxLineWithModifier> groupedWaiverList, ArrayList<CustomerDTO> mappedCustomers) {
        this.groupedWaiverList = groupedWaiverList;
        setMappedCustomers(mappedCustomers);
    }

    public ArrayList<TrxLineWithModifier> getGroupedWaiverList() {
        return groupedWaiverList;
    }

    /**
     * Maps a copy of customers to the group's lines; the lines without a customer are pending.
     */
    public void setMappedCustomers(ArrayList<CustomerDTO> customers) {
        mappedCustomers = new ArrayList<CustomerDTO>(customers);
        pendingMappingCustomerCount = Math.max(0, groupedWaiverList.size() - mappedCustomers.size());
    }

    public ArrayList<CustomerDTO> getMappedCustomersList() {
        return mappedCustomers;
    }

    /** Takes the customer off the group. */
    public void removeMappedCustomerFromSpecificPosition(CustomerDTO customer) {
        mappedCustomers.remove(customer);
    }

    public int getmappedCustomerCount() {
        return mappedCustomerCount;
    }

    public void setmappedCustomerCount(int mappedCustomerCount) {
        this.mappedCustomerCount = mappedCustomerCount;
    }

    public int getPendingMappingCustomerCount() {
        return pendingMappingCustomerCount;
    }

    public void setPendingMappingCustomerCount(int pendingMappingCustomerCount) {
        this.pendingMappingCustomerCount = pendingMappingCustomerCount;
    }
}
