/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: a reply: its ExpressResponseCode and message, the host's date
 * (yyyyMMdd) and time (HHmmss), the transaction and the card.
 */
package com.elementps.TransForm.Mobile.SDK.Express;

/**
 * Express.parse sets these fields directly. Code.of maps the numeric ExpressResponseCode to its
 * constant, giving Unknown, which is also the field's default, for any number not listed.
 */
public class Response {
    public enum Code {
        Approved(0), PartialApproval(5), Decline(20), ExpiredCard(21), DuplicateApproved(22), Duplicate(23),
        InvalidData(101), InvalidAccount(102), InvalidRequest(103), AuthorizationFailed(104), NotAllowed(105),
        CommunicationError(1001), HostError(1002), Error(1009), Unknown(-1);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static Code of(int value) {
            for (Code code : values())
                if (code.value == value)
                    return code;
            return Unknown;
        }
    }

    Code expressResponseCode = Code.Unknown;
    String expressResponseMessage;
    String expressTransactionDate;
    String expressTransactionTime;
    Transaction transaction;
    Card card;

    public Code getExpressResponseCode() {
        return expressResponseCode;
    }

    public String getExpressResponseMessage() {
        return expressResponseMessage;
    }

    public String getExpressTransactionDate() {
        return expressTransactionDate;
    }

    public String getExpressTransactionTime() {
        return expressTransactionTime;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Card getCard() {
        return card;
    }
}
