package com.talrero.parafaithhlibrary.transaction;

import org.ksoap2.serialization.SoapObject;

/**
 * A transaction profile: a tax rule a line or a whole transaction can be sold under (e.g. tax
 * exempt), which may need the customer's details verified.
 */
public class TransactionProfileDTO {

    private int transactionProfileID;
    private String profileName;
    private boolean verificationRequired;

    /**
     * Reads one TransactionProfileDTO element of the server's reply.
     */
    public TransactionProfileDTO(SoapObject profile) {
        this.transactionProfileID = Integer.parseInt(profile.getPropertyAsString("TransactionProfileId"));
        this.profileName = profile.getPrimitivePropertyAsString("ProfileName");
        this.verificationRequired = Boolean.parseBoolean(profile.getPropertyAsString("VerificationRequired"));
    }

    public int getTransactionProfileID() {
        return transactionProfileID;
    }

    public String getProfileName() {
        return profileName;
    }

    /** The user's id and name must be entered when the profile is chosen. */
    public boolean isVerificationRequired() {
        return verificationRequired;
    }
}
