package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's transaction profiles, from the GetTransactionProfiles web service.
 */
public class TransactionProfileList {

    private ArrayList<TransactionProfileDTO> transactionProfiles = new ArrayList<TransactionProfileDTO>();

    /**
     * Fetches the profile transactionProfileId, or every profile for "-1"; a failed call throws
     * with the server's message.
     */
    public void fetchTransactionProfileList(Server server, String transactionProfileId) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("transactionProfileId", transactionProfileId));
        SoapObject response = ServerCallHandler.performServerWSCall(server, "GetTransactionProfiles",
                "http://webservice.example/GetTransactionProfiles", params);
        transactionProfiles.clear();
        // Property 0 is GetTransactionProfilesResult, one TransactionProfileDTO element per profile.
        SoapObject result = (SoapObject) response.getProperty(0);
        for (int i = 0; i < result.getPropertyCount(); i++)
            transactionProfiles.add(new TransactionProfileDTO((SoapObject) result.getProperty(i)));
    }

    public int size() {
        return transactionProfiles.size();
    }

    public ArrayList<TransactionProfileDTO> getTransactionsProfiles() {
        return transactionProfiles;
    }

    /** The first profile fetched (the one asked for by id); null when none came. */
    public TransactionProfileDTO getTransactionProfileDTO() {
        return transactionProfiles.isEmpty() ? null : transactionProfiles.get(0);
    }

    /** The profile of this id; null when it is not in the list. */
    public TransactionProfileDTO getTransactionProfileDTO(int transactionProfileId) {
        for (TransactionProfileDTO profile : transactionProfiles)
            if (profile.getTransactionProfileID() == transactionProfileId)
                return profile;
        return null;
    }
}
