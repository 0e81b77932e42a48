/*
 * Holds the outcome of one card payment as a flat record of identifiers, amounts kept as text,
 * processor codes, receipt texts and a timestamp, so it can travel through Java serialization and
 * through ksoap2 SOAP calls. Every constructor except the all-values one first runs the default
 * constructor, which fills sentinel values, and then maps one gateway's argument names onto these
 * fields. For SOAP, getProperty, setProperty and getPropertyInfo share one index-to-field table of
 * 24 entries, and getPropertyCount must report that same size. Static helpers build pipe-separated
 * strings from card-brand-specific response values.
 */
package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.framework.Utilities;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * responseID, statusID, guid, synchStatus and masterEntityId have no index in the SOAP property
 * table, so ksoap2 neither writes nor reads them through this class; each of the other 24 fields
 * sits at one fixed index.
 */
public class CCTransactionsPGWDTO implements Serializable , KvmSerializable {

    /**
     * SimpleDateFormat pattern in which the quoted T is a literal separator between date and time
     * and SSS adds milliseconds, giving 23 characters for a four-digit year (10 for the date, 1
     * for T, 8 for the time, 4 for the fraction).
     */
    public static final String TRANSACTION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private int responseID;
    private String invoiceNo;
    private String tokenID;
    private String recordNo;
    /**
     * Exposed to SOAP as DSIXReturnCode at index 6, while its Java accessors keep the lowercase-d
     * spelling getdSIXReturnCode and setdSIXReturnCode.
     */
    private String dSIXReturnCode;
    private int statusID;
    private String textResponse;
    private String acctNo;
    private String cardType;
    private String tranCode;
    private String refNo;
    /**
     * purchase, authorize, tipAmount and amount are all held as text, so this class does no
     * arithmetic or rounding on them; the default constructor starts tipAmount and amount at "0"
     * but purchase and authorize at "".
     */
    private String purchase;
    private String authorize;
    /**
     * Kept as a String rather than a Date; the Date-taking constructors convert through
     * Utilities.convertToDBDateFormat before storing it.
     */
    private String transactionDatetime;
    private String authCode;
    private String processData;
    private String responseOrigin;
    private String userTraceData;
    private String captureStatus;
    private int siteId;
    private String tipAmount;
    private String customerCopy;
    private String merchantCopy;
    /**
     * Travels over SOAP as an Integer at index 22 and starts at -1 from the default constructor.
     */
    private int parentResponseId;
    private String amount;
    /**
     * The default constructor does not assign acqRefData or guid, so both stay null until a
     * constructor argument or setter fills them.
     */
    private String acqRefData;
    private String guid;
    /**
     * synchStatus and masterEntityId take the Java defaults false and 0 unless the all-values
     * constructor or their setters assign them.
     */
    private boolean synchStatus;
    private int masterEntityId;

    /**
     * Joins the three values with | in argument order, e.g. ("A", "42", "C") gives A|42|C; a null
     * argument shows up as the text null through string concatenation.
     */
    public static String getVisaDetails(String aci, String transId, String cardLevelResult) {
        return aci + "|" + transId + "|" + cardLevelResult;
    }

    /**
     * Unlike the other helpers this one appends a trailing separator, so "X" gives X| and an empty
     * argument gives a lone |.
     */
    public static String getMCDetails(String banknetData) {
        return banknetData + "|";
    }

    public static String getDiscoverDetails(String discProcCode, String discPOSEntry, String discRespCode
            , String discPOSData, String discTransQualifier, String discNRID) {

        // Six values joined by five separators, so each value's position in the result matches its
        // parameter position; all-empty arguments give |||||.
        return discProcCode + "|" + discPOSEntry + "|" + discRespCode +
                "|" + discPOSData + "|" + discTransQualifier + "|" + discNRID;
    }

    public static String getAmexDetails(String amExPOSData, String amExTranId) {
        // Two values and one separator: ("P", "7") gives P|7.
        return amExPOSData + "|" + amExTranId;
    }

    /**
     * Default constructor
     */
    public CCTransactionsPGWDTO() {
        // Sentinel scheme: numeric ids -1, identifier strings "-1", free text "", tip and amount
        // "0"; every constructor except the all-values one calls this first, so any field it
        // leaves alone keeps these values.
        this.responseID = -1;
        this.invoiceNo = "-1";
        this.tokenID = "-1";
        this.recordNo = "-1";
        this.dSIXReturnCode = "-1";
        this.statusID = -1;
        this.textResponse = "";
        this.acctNo = "-1";
        this.cardType = "";
        this.tranCode = "";
        this.refNo = "";
        this.purchase = "";
        this.authorize = "";
        this.transactionDatetime = "";
        this.authCode = "";
        this.processData = "";
        this.responseOrigin = "";
        this.userTraceData = "";
        this.captureStatus = "";
        this.siteId = -1;
        this.tipAmount = "0";
        this.customerCopy = "";
        this.merchantCopy = "";
        this.responseOrigin = "";
        this.parentResponseId = -1;
        this.amount = "0";
    }

    /**
     * Constructor containing all values
     */
    public CCTransactionsPGWDTO(int responseID, String invoiceNo, String tokenID, String recordNo
            , String dSIXReturnCode, int statusID, String textResponse, String acctNo
            , String cardType, String tranCode, String refNo, String purchase, String authorize
            , String transactionDatetime, String authCode, String processData, String responseOrigin
            , String userTraceData, String captureStatus, String acqRefData, String guid
            , boolean synchStatus, int siteId, String tipAmount, int masterEntityId) {
        // Does not chain to the default constructor, so fields missing from the parameter list
        // keep Java defaults: merchantCopy, customerCopy and amount are null and parentResponseId
        // is 0, rather than the "" , "0" and -1 the other constructors start from.
        this.responseID = responseID;
        this.invoiceNo = invoiceNo;
        this.tokenID = tokenID;
        this.recordNo = recordNo;
        this.dSIXReturnCode = dSIXReturnCode;
        this.statusID = statusID;
        this.textResponse = textResponse;
        this.acctNo = acctNo;
        this.cardType = cardType;
        this.tranCode = tranCode;
        this.refNo = refNo;
        this.purchase = purchase;
        this.authorize = authorize;
        this.transactionDatetime = transactionDatetime;
        this.authCode = authCode;
        this.processData = processData;
        this.responseOrigin = responseOrigin;
        this.userTraceData = userTraceData;
        this.captureStatus = captureStatus;
        this.acqRefData = acqRefData;
        this.guid = guid;
        this.synchStatus = synchStatus;
        this.siteId = siteId;
        this.tipAmount = tipAmount;
        this.masterEntityId = masterEntityId;
    }

    public CCTransactionsPGWDTO(int CCResponseId, String cardtype , String InvoiceNo,
                                String Authorize, String tokenID,
                                String UserTraceData, String DSIXReturnCode,
                                String Transaction_datetime, String ProcessData,
                                String Auth_code){
        // Runs the default constructor first, so fields absent here, such as refNo, purchase and
        // tipAmount, keep their sentinels "" and "0", and recordNo and acctNo stay "-1".
        this();
        this.responseID = CCResponseId;
        this.cardType = cardtype;
        this.invoiceNo = InvoiceNo;
        this.authorize = Authorize;
        this.tokenID= tokenID;
        this.userTraceData = UserTraceData;
        this.dSIXReturnCode = DSIXReturnCode;
        this.transactionDatetime = Transaction_datetime;
        this.processData = ProcessData;
        this.authCode = Auth_code;
   }

    public CCTransactionsPGWDTO(String referenceNumber, String paymentType, String invoiceNo, String trxAmount, String authAmount, String token, String cardType, Date trxLocalDate,
                                    String authCode, String transactionStatus, String acqRefData, String entryMode, String transactionType, String acctNo, String ccd, String tipAmount) {
            this();
            // Argument names differ from field names: paymentType goes to cardType, cardType to
            // userTraceData, trxAmount to purchase, authAmount to authorize, transactionStatus to
            // textResponse, entryMode to captureStatus and transactionType to tranCode.
            this.setRefNo(referenceNumber);
            this.setCardType(paymentType);
            this.setInvoiceNo(invoiceNo);
            this.setPurchase(trxAmount);
            this.setAuthorize(authAmount);
            this.setTokenID(token);
            this.setUserTraceData(cardType);
            // The Date is turned into text by Utilities.convertToDBDateFormat before storage
            // because transactionDatetime holds a String.
            this.setTransactionDatetime(Utilities.convertToDBDateFormat(trxLocalDate));
            this.setAuthCode(authCode);
            this.setTextResponse(transactionStatus);
            this.setAcqRefData(acqRefData);
            this.setCaptureStatus(entryMode);
            this.setTranCode(transactionType);
            this.setAcctNo(acctNo);
            this.setTipAmount(tipAmount);
    }

    public CCTransactionsPGWDTO(String invoiceNo, String recordNo, String textResponse, String accNo, String cardType, String refNo, String tranCode, String purchase, String authCode, String processData, String captureStatus,
                                String acqrefData, String tipAmount, String authorisedAmount, double amount,
                                Date trxLocalDate, String responseOrigin, int parentResponseId, String DSIXReturnCode) {
        this();
        // Fills nearly every text field from one response; authorisedAmount goes to authorize,
        // accNo to acctNo and DSIXReturnCode to dSIXReturnCode, while tokenID keeps its "-1"
        // sentinel.
        this.setInvoiceNo(invoiceNo);
        this.setRecordNo(recordNo);
        this.setTextResponse(textResponse);
        this.setAcctNo(accNo);
        this.setCardType(cardType);
        this.setRefNo(refNo);
        this.setTranCode(tranCode);
        this.setPurchase(purchase);
        this.setAuthCode(authCode);
        this.setProcessData(processData);
        this.setCaptureStatus(captureStatus);
        this.setAcqRefData(acqrefData);
        this.setTipAmount(tipAmount);
        this.setAuthorize(authorisedAmount);
        // amount arrives as a double and setAmount stores its text form, so 12.5 becomes "12.5"
        // and 10 becomes "10.0".
        this.setAmount(amount);
        this.setTransactionDatetime(Utilities.convertToDBDateFormat(trxLocalDate));
        this.setResponseOrigin(responseOrigin);
        this.setParentResponseId(parentResponseId);
        this.setdSIXReturnCode(DSIXReturnCode);
    }

    public CCTransactionsPGWDTO(String paymentType, String invoiceNo, String trxAmount, String authAmount, String token, String cardType, String responseCode, Date trxLocalDate,
                                String STAN, String authId, String transactionStatus, String captureStatus, String transactionType, String acqRefData, String refNo) {
            this();
            // In this mapping responseCode fills dSIXReturnCode, STAN fills processData, authId
            // fills authCode and cardType again goes to userTraceData; recordNo and acctNo keep
            // "-1".
            this.setCardType(paymentType);
            this.setInvoiceNo(invoiceNo);
            this.setPurchase(trxAmount);
            this.setAuthorize(authAmount);
            this.setTokenID(token);
            this.setUserTraceData(cardType);
            this.setdSIXReturnCode(responseCode);
            this.setTransactionDatetime(Utilities.convertToDBDateFormat(trxLocalDate));
            this.setProcessData(STAN);
            this.setAuthCode(authId);
            this.setTextResponse(transactionStatus);
            // String.valueOf with a String argument resolves to the Object overload, so a null
            // captureStatus is stored as the four-letter text null, not as null.
            this.setCaptureStatus(String.valueOf(captureStatus));
            this.setTranCode(transactionType);
            this.setAcqRefData(acqRefData);
            this.setRefNo(refNo);
    }

    public CCTransactionsPGWDTO(String paymentType, String invoiceNumber, String approvalNumber, String trxAmount, String authAmount, String cardType, String responseCode, String transactionStatus, String captureStatus, String transactionType, String trxDateTime) {
            // Takes the time as text: trxDateTime is stored exactly as passed, without the
            // Utilities conversion the Date-taking constructors apply, so its format is whatever
            // the caller supplies; approvalNumber goes to refNo and tokenID keeps "-1".
            this();
            this.setCardType(paymentType);
            this.setInvoiceNo(invoiceNumber);
            this.setRefNo(approvalNumber);
            this.setPurchase(trxAmount);
            this.setAuthorize(authAmount);
            this.setUserTraceData(cardType);
            this.setdSIXReturnCode(responseCode);
            this.setTextResponse(transactionStatus);
            this.setCaptureStatus(String.valueOf(captureStatus));
            this.setTranCode(transactionType);
            this.setTransactionDatetime(trxDateTime);
    }

    public int getResponseID() {
        return responseID;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getTokenID() {
        return tokenID;
    }

    public String getRecordNo() {
        return recordNo;
    }

    public String getdSIXReturnCode() {
        return dSIXReturnCode;
    }

    public int getStatusID() {
        return statusID;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTranCode() {
        return tranCode;
    }

    public String getRefNo() {
        return refNo;
    }

    public String getPurchase() {
        return purchase;
    }

    public String getAuthorize() {
        return authorize;
    }

    /**
     * Returns text; setAmount accepts only a double and converts it, whereas setProperty index 23
     * stores a String unchanged.
     */
    public String getAmount() {
        return amount;
    }

    public String getTransactionDatetime() {
        return transactionDatetime;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getProcessData() {
        return processData;
    }

    public String getResponseOrigin() {
        return responseOrigin;
    }

    public String getUserTraceData() {
        return userTraceData;
    }

    public String getCaptureStatus() {
        return captureStatus;
    }

    public String getAcqRefData() {
        return acqRefData;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isSynchStatus() {
        return synchStatus;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public int getMasterEntityId() {
        return masterEntityId;
    }

    @Override
    public Object getProperty(int i) {
        Object value = null;
        switch (i) {
            case 0:
                value = this.cardType;
                break;
            case 1:
                value = this.invoiceNo;
                break;
            case 2:
                value = this.purchase;
                break;
            case 3:
                value = this.authorize;
                break;
            case 4:
                value = this.tokenID;
                break;
            case 5:
                value = this.userTraceData;
                break;
            case 6:
                value = this.dSIXReturnCode;
                break;
            case 7:
                value = this.transactionDatetime;
                break;
            case 8:
                value = this.processData;
                break;
            case 9:
                value = this.authCode;
                break;
            case 10:
                value = this.textResponse;
                break;
            case 11:
                value = this.acqRefData;
                break;
            case 12:
                value = this.captureStatus;
                break;
            case 13:
                value = this.recordNo;
                break;
            case 14:
                value = this.siteId;
                break;
            case 15:
                value = this.tipAmount;
                break;
            case 16:
                value = this.tranCode;
                break;
            case 17:
                value = this.acctNo;
                break;
            case 18:
                value = this.merchantCopy;
                break;
            case 19:
                value = this.customerCopy;
                break;
            case 20:
                value = this.refNo;
                break;
            case 21:
                value = this.responseOrigin;
                break;
            case 22:
                value = this.parentResponseId;
                break;
            case 23 :
                value = this.amount;
                break;
        }
        return value;
    }
    @Override
    public int getPropertyCount() {
        // Must equal the number of cases in the three switch statements (0 to 23); ksoap2 walks
        // the indices below this count, so a new SOAP field needs this raised and a matching case
        // added to all three switches.
        return 24;
    }

    @Override
    public void setProperty(int i, Object o) {
        // Casts without checking: a value of the wrong type throws ClassCastException, a null at
        // index 14 or 22 throws NullPointerException when unboxed into the int field, and an
        // unknown index changes nothing.
        switch (i) {
            case 0:
                this.cardType = (String) o;
                break;
            case 1:
                this.invoiceNo = (String) o;
                break;
            case 2:
                this.purchase = (String) o;
                break;
            case 3:
                this.authorize = (String) o;
                break;
            case 4:
                this.tokenID = (String) o;
                break;
            case 5:
                this.userTraceData = (String) o;
                break;
            case 6:
                this.dSIXReturnCode = (String) o;
                break;
            case 7:
                this.transactionDatetime = (String) o;
                break;
            case 8:
                this.processData = (String) o;
                break;
            case 9:
                this.authCode = (String) o;
                break;
            case 10:
                this.textResponse = (String) o;
                break;
            case 11:
                this.acqRefData = (String) o;
                break;
            case 12:
                this.captureStatus = (String) o;
                break;
            case 13:
                this.recordNo = (String) o;
                break;
            case 14:
                // Expects an Integer, matching the INTEGER_CLASS type that getPropertyInfo reports
                // for index 14.
                this.siteId = (Integer) o;
                break;
            case 15:
                this.tipAmount = (String) o;
                break;
            case 16:
                this.tranCode = (String) o;
                break;
            case 17:
                this.acctNo = (String) o;
                break;
            case 18:
                this.merchantCopy = (String) o;
                break;
            case 19:
                this.customerCopy = (String) o;
                break;
            case 20:
                this.refNo = (String) o;
                break;
            case 21:
                this.responseOrigin = (String) o;
                break;
            case 22:
                this.parentResponseId = (Integer) o;
                break;
            case 23:
                // The String is assigned directly here, bypassing the double-to-text conversion
                // that setAmount performs.
                this.amount = (String) o;
        }
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        // Fills the caller's PropertyInfo in place with the SOAP element name and type for index
        // i; the names are capitalized unlike the fields, and an index outside 0 to 23 leaves
        // propertyInfo untouched.
        switch (i) {
            case 0:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "CardType";
                break;
            case 1:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "InvoiceNo";
                break;
            case 2:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Purchase";
                break;
            case 3:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Authorize";
                break;
            case 4:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "TokenID";
                break;
            case 5:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "UserTraceData";
                break;
            case 6:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "DSIXReturnCode";
                break;
            case 7:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "TransactionDatetime";
                break;
            case 8:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "ProcessData";
                break;
            case 9:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "AuthCode";
                break;
            case 10:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "TextResponse";
                break;
            case 11:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "AcqRefData";
                break;
            case 12:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "CaptureStatus";
                break;
            case 13:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "RecordNo";
                break;
            case 14:
                // Integer type pairs with the boxed int that getProperty returns at index 14 and
                // the Integer cast in setProperty.
                propertyInfo.type = PropertyInfo.INTEGER_CLASS;
                propertyInfo.name = "SiteId";
                break;
            case 15:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "TipAmount";
                break;
            case 16:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "TranCode";
                break;
            case 17:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "AcctNo";
                break;
            case 18:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "MerchantCopy";
                break;
            case 19:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "CustomerCopy";
                break;
            case 20:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "RefNo";
                break;
            case 21:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "ResponseOrigin";
                break;
            case 22:
                // Integer type, as at index 14, so getProperty, setProperty and this entry agree
                // for parentResponseId.
                propertyInfo.type = PropertyInfo.INTEGER_CLASS;
                propertyInfo.name = "ParentResponseId";
                break;
            case 23:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "Amount";
                break;
        }
    }

    public void setResponseID(int responseID) {
        this.responseID = responseID;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }

    /**
     * Lowercase d follows the field name; the constructors call it for their DSIXReturnCode and
     * responseCode arguments.
     */
    public void setdSIXReturnCode(String dSIXReturnCode) {
        this.dSIXReturnCode = dSIXReturnCode;
    }

    public void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    public void setTextResponse(String textResponse) {
        this.textResponse = textResponse;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }

    public void setAuthorize(String authorize) {
        this.authorize = authorize;
    }

    public void setTransactionDatetime(String transactionDatetime) {
        this.transactionDatetime = transactionDatetime;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    public void setResponseOrigin(String responseOrigin) {
        this.responseOrigin = responseOrigin;
    }

    public void setUserTraceData(String userTraceData) {
        this.userTraceData = userTraceData;
    }

    public void setCaptureStatus(String captureStatus) {
        this.captureStatus = captureStatus;
    }

    public void setAcqRefData(String acqRefData) {
        this.acqRefData = acqRefData;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setSynchStatus(boolean synchStatus) {
        this.synchStatus = synchStatus;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setMasterEntityId(int masterEntityId) {
        this.masterEntityId = masterEntityId;
    }

    public void setMerchantCopy(String merchantCopy) {
        this.merchantCopy = merchantCopy;
    }

    public void setCustomerCopy(String customerCopy) {
        this.customerCopy = customerCopy;
    }

    /** The merchant's receipt of the card transaction, "" when none was made. */
    public String getMerchantCopy() {
        return merchantCopy;
    }

    /** The customer's receipt of the card transaction, "" when none was made. */
    public String getCustomerCopy() {
        return customerCopy;
    }

    /**
     * Alias of getAuthorize: both return the authorize field, which the constructors fill from
     * Authorize, authAmount or authorisedAmount.
     */
    public String getAuthorizedAmount() {
        return authorize;
    }

    public void setAmount(double amount) {
        // Stores String.valueOf(amount), so a whole number gains .0 (5 gives "5.0"), and values of
        // ten million or more, or below one thousandth, come out in exponent form such as "1.0E7".
        this.amount = String.valueOf(amount);
    }

    public void setParentResponseId(int parentResponseId) {
        // Plain int assignment; over SOAP the same field is read and written as an Integer at
        // index 22.
        this.parentResponseId = parentResponseId;
    }

    public int getParentResponseId() {
        return parentResponseId;
    }

}
