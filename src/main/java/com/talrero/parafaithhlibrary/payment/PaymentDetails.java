/*
 * Carries the outcome of one card payment as a serializable value object, filled almost entirely
 * through overloaded constructors and read back through getters. Four constructors chain into the
 * no-argument one, which resets the common fields, while the long constructor taking an int parent
 * response id fills its fields directly. A fields-only default keeps its initializer unless a
 * constructor sets it. Network-specific data for Visa, Mastercard, Amex and Discover is not set by
 * any constructor and only arrives through the set*CardInfo methods or the two Amex setters.
 */
package com.talrero.parafaithhlibrary.payment;

import com.talrero.parafaithhlibrary.payment.gateway.EMVTagData;

import java.io.Serializable;

/**
 * Serializable lets instances be written to an ObjectOutputStream, which also needs the EMVTagData
 * in emvTagData to be serializable whenever that field is non-null.
 */
public class PaymentDetails implements Serializable {
	String invoiceNumber = "";
	String referenceNumber = "";
	String transactionStatus = "";
	String approvalNumber = "";
	String cardType = "";
	String transactionType = "";
	String paymentType = "";
	String trxAmount = "";
	String trxCurrencyCode = "";
	String authAmount = "";
	String responseCode = "";
	String trxLocalDateTime = "";
	String trxTransmissionDateTime = "";
	String STAN = "";
	String authID = "";
	String authNetworkID = "";
	String token = "";
	String captureStatus = "";
	String cardExpDate = "";
	String entryMode = "";
	boolean isSecurityKeyUpdateRequired = false;
	/**
	 * These fields are assigned only by the constructor that takes recordNo and textResponse;
	 * after any other constructor they keep these empty-string initializers.
	 */
	String recordNo = "", authCode = "", accNo = "", textResponse = "", processData = "", acqrefData = "";
	/**
	 * This numeric amount is separate from the text trxAmount, and only the recordNo/textResponse
	 * constructor sets both; every other path leaves it at 0.
	 */
	double amount = 0;
	String cCardExpDate = "";
	String terminalId = "", responseOrigin = "";
	/**
	 * The -1 default stays unless the recordNo/textResponse constructor supplies a parent response
	 * id.
	 */
	int parentResponseId = -1;
	// visa data
	String aci;
	/**
	 * Like the other per-network fields below, this has no initializer, so it stays null until the
	 * matching set*CardInfo call.
	 */
	String cardLevelResult;
	String transID;

	// amex data
	String amExPOSData;
	String amExTranID;

	// MC data
	String banknetData;

	// Discover data
	String discProcCode;
	String discPOSEntry;
	String discRespCode;
	String discPOSData;
	String discTransQualifier;
	String discNRID;
	/**
	 * This has no initializer, so it is null after the recordNo/textResponse constructor, which
	 * never sets it, and empty after the no-argument constructor.
	 */
	private String cardHolderName;
	private String tipAmount;
	public EMVTagData emvTagData;
	String authorisedAmount = "";
	/**
	 * The -1 default survives every constructor except the recordNo/textResponse one, which
	 * overwrites it with its argument.
	 */
	String DSIXReturnCode = "-1";
	String requestId = "";
	/**
	 * These are int constants, while captureStatus is held as text, so comparing against them
	 * needs a conversion.
	 */
	public static final int CAPTURE_STATUS_KEYED = 0;
	public static final int CAPTURE_STATUS_SWIPED = 1;

	/**
	 * Callers can compare transactionStatus with these strings; nothing in this class performs
	 * that comparison.
	 */
	public static final String AUTH_STATUS_APPROVED = "Approved";
	public static final String AUTH_STATUS_PARTIALLY_APPROVED = "Partially Approved";

	/**
	 * The reset leaves captureStatus at "-1", unlike its empty-string initializer, so an object
	 * made through this path or any constructor chained to it reports "-1" until a capture status
	 * is given. transactionType is not reset here and keeps its empty initializer.
	 */
	public PaymentDetails() {
		this.invoiceNumber = "";
		this.referenceNumber = "";
		this.transactionStatus = "";
		this.approvalNumber = "";
		this.cardType = "";
		this.paymentType = "";
		this.trxAmount = "";
		this.trxCurrencyCode = "";
		this.authAmount = "";
		this.responseCode = "";
		this.trxLocalDateTime = "";
		this.trxTransmissionDateTime = "";
		this.STAN = "";
		this.authID = "";
		this.authNetworkID = "";
		this.token = "";
		this.captureStatus = "-1";
		this.cardExpDate = "";
		this.entryMode = "";
		cardHolderName = "";
		tipAmount = "";
		authorisedAmount = "";
	}

	/**
	 * This constructor does not call this(), so any field it does not set keeps its declaration
	 * initializer. For example, STAN stays "", cardHolderName and emvTagData stay null, and
	 * captureStatus becomes exactly the argument rather than "-1".
	 */
	public PaymentDetails(String invoiceNo, String recordNo, String textResponse, String accNo, String cardType,
			String refNo, String tranCode, String purchase, String authCode, String processData, String captureStatus,
			String acqrefData, String tipAmount, String authorisedAmount, double amount, String transactionStatus,
			String cCardExpDate, String localDateTime, String terminalId, String responseOrigin, int parentResponseId,
			String DSIXReturnCode, String requestIde) {
		this.invoiceNumber = invoiceNo;
		this.recordNo = recordNo;
		this.textResponse = textResponse;
		this.accNo = accNo;
		this.cardType = cardType;
		this.referenceNumber = refNo;
		// The tranCode argument is stored as transactionType, and purchase on the next line
		// becomes trxAmount.
		this.transactionType = tranCode;
		this.trxAmount = purchase;
		this.authCode = authCode;
		this.processData = processData;
		this.captureStatus = captureStatus;
		this.acqrefData = acqrefData;
		this.tipAmount = tipAmount;
		this.authorisedAmount = authorisedAmount;
		this.amount = amount;
		this.transactionStatus = transactionStatus;
		this.cCardExpDate = cCardExpDate;
		this.trxLocalDateTime = localDateTime;
		this.terminalId = terminalId;
		this.responseOrigin = responseOrigin;
		this.parentResponseId = parentResponseId;
		this.DSIXReturnCode = DSIXReturnCode;
		requestId = requestIde;
	}

	/**
	 * Constructor
	 * 
	 * @param invoiceNumber
	 * @param referenceNumber
	 * @param transactionStatus
	 */
	public PaymentDetails(String invoiceNumber, String referenceNumber, String transactionStatus) {
		// Running this() first gives every unassigned common field its reset value before the
		// three given fields are overwritten.
		this();
		this.invoiceNumber = invoiceNumber;
		this.referenceNumber = referenceNumber;
		this.transactionStatus = transactionStatus;
	}

	public PaymentDetails(String referenceNumber, String invoiceNumber, String paymentType, String cardType,
			String trxAmount, String trxLocalDateTime, String trxTransmissionDateTime, String authID, String token,
			String transactionStatus, String authAmount, String cardSource, String cardExpDate, EMVTagData emvTagData,
			String transactionType, String entryMode, String cardHolderName, String tipAmount) {
		// Because this() runs first, fields not among these parameters, such as STAN and
		// approvalNumber, read as "" rather than null.
		this();
		this.referenceNumber = referenceNumber;
		this.invoiceNumber = invoiceNumber;
		this.paymentType = paymentType;
		this.cardType = cardType;
		this.trxAmount = trxAmount;
		this.trxLocalDateTime = trxLocalDateTime;
		this.trxTransmissionDateTime = trxTransmissionDateTime;
		this.authID = authID;
		this.token = token;
		this.transactionStatus = transactionStatus;
		this.authAmount = authAmount;
		// The cardSource argument is stored as captureStatus, so getCaptureStatus returns it.
		this.captureStatus = cardSource;
		this.cardExpDate = cardExpDate;
		this.emvTagData = emvTagData;
		this.transactionType = transactionType;
		this.entryMode = entryMode;
		this.cardHolderName = cardHolderName;
		this.tipAmount = tipAmount;
	}

	/**
	 * Constructor
	 * 
	 * @param invoiceNumber
	 * @param referenceNumber
	 * @param transactionStatus
	 * @param approvalNumber
	 * @param cardType
	 */
	public PaymentDetails(String invoiceNumber, String referenceNumber, String transactionStatus, String approvalNumber,
			String cardType, String TransactionType, String paymentType, String captureStatus, String trxAmount,
			String authAmount, String trxLocalDateTime) {
		// This call chains through the three-argument constructor into the no-argument reset, and
		// only then are the remaining fields assigned.
		this(invoiceNumber, referenceNumber, transactionStatus);
		this.approvalNumber = approvalNumber;
		this.cardType = cardType;
		this.transactionType = TransactionType;
		this.transactionStatus = transactionStatus;
		this.paymentType = paymentType;
		this.captureStatus = captureStatus;
		this.trxAmount = trxAmount;
		this.authAmount = authAmount;
		this.trxLocalDateTime = trxLocalDateTime;
	}

	/**
	 * Constructor
	 * 
	 * @param transactionType
	 * @param paymentType
	 * @param trxAmount
	 * @param trxCurrencyCode
	 * @param authAmount
	 * @param refNumber
	 * @param transactionStatus
	 * @param responseCode
	 * @param localDateTime
	 * @param transmissionDateTime
	 * @param STAN
	 * @param authID
	 * @param authNetworkID
	 * @param cardType
	 * @param token
	 * @param captureStatus
	 * @param cardExpDate
	 */
	public PaymentDetails(String transactionType, String paymentType, String trxAmount, String trxCurrencyCode,
			String authAmount, String refNumber, String transactionStatus, String responseCode, String localDateTime,
			String transmissionDateTime, String STAN, String authID, String authNetworkID, String cardType,
			String token, String captureStatus, String cardExpDate, boolean isSecurityKeyUpdateRequired) {

		// refNumber is passed as both of the first two arguments, so invoiceNumber and
		// referenceNumber end up with the same value.
		this(refNumber, refNumber, transactionStatus);
		this.transactionType = transactionType;
		this.paymentType = paymentType;
		this.trxAmount = trxAmount;
		this.trxCurrencyCode = trxCurrencyCode;
		this.authAmount = authAmount;

		this.responseCode = responseCode;
		this.trxLocalDateTime = localDateTime;
		this.trxTransmissionDateTime = transmissionDateTime;
		this.STAN = STAN;
		this.authID = authID;
		this.authNetworkID = authNetworkID;
		this.cardType = cardType;
		this.token = token;
		this.captureStatus = captureStatus;
		this.cardExpDate = cardExpDate;
		this.isSecurityKeyUpdateRequired = isSecurityKeyUpdateRequired;

	}

	/**
	 * Each call overwrites all three Visa fields at once, including with nulls if those are
	 * passed.
	 */
	public void setVisaCardInfo(String aci, String cardLevelResult, String transID) {
		this.aci = aci;
		this.cardLevelResult = cardLevelResult;
		this.transID = transID;
	}

	/**
	 * The single argument becomes banknetData, which getBanknetData returns.
	 */
	public void setMCCardInfo(String bank) {
		this.banknetData = bank;
	}

	public void setAmexCardInfo(String posData, String transactionID) {
		this.amExPOSData = posData;
		this.amExTranID = transactionID;
	}

	/**
	 * All six Discover fields are replaced together. The argument order is processing code, POS
	 * entry, response code, POS data, transaction qualifier, then NRID.
	 */
	public void setDiscoverCardInfo(String procCode, String posEntry, String respCode, String pOSData, String transQua,
			String nrid) {
		this.discProcCode = procCode;
		this.discPOSEntry = posEntry;
		this.discRespCode = respCode;
		this.discPOSData = pOSData;
		this.discTransQualifier = transQua;
		this.discNRID = nrid;
	}

	public String getBanknetData() {
		return banknetData;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public String getApprovalNumber() {
		return approvalNumber;
	}

	public String getCardType() {
		return cardType;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getTrxAmount() {
		return trxAmount;
	}

	public String getTrxCurrencyCode() {
		return trxCurrencyCode;
	}

	public String getAuthAmount() {
		return authAmount;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getTrxLocalDateTime() {
		return trxLocalDateTime;
	}

	public String getTrxTransmissionDateTime() {
		return trxTransmissionDateTime;
	}

	public String getSTAN() {
		return STAN;
	}

	public String getAuthID() {
		return authID;
	}

	public String getAuthNetworkID() {
		return authNetworkID;
	}

	public String getToken() {
		return token;
	}

	/**
	 * This returns the flag set only by the constructor ending in isSecurityKeyUpdateRequired;
	 * every other path leaves it false.
	 */
	public boolean isSecurityKeyUpdateRequired() {
		return isSecurityKeyUpdateRequired;
	}

	public String getAci() {
		return aci;
	}

	public String getCardLevelResult() {
		return cardLevelResult;
	}

	public String getTransID() {
		return transID;
	}

	public String getAmExPOSData() {
		return amExPOSData;
	}

	public void setAmExPOSData(String amExPOSData) {
		this.amExPOSData = amExPOSData;
	}

	public String getAmExTranID() {
		return amExTranID;
	}

	public void setAmExTranID(String amExTranID) {
		this.amExTranID = amExTranID;
	}

	public String getDiscProcCode() {
		return discProcCode;
	}

	public String getDiscPOSEntry() {
		return discPOSEntry;
	}

	public String getDiscRespCode() {
		return discRespCode;
	}

	public String getDiscPOSData() {
		return discPOSData;
	}

	public String getDiscTransQualifier() {
		return discTransQualifier;
	}

	public String getDiscNRID() {
		return discNRID;
	}

	public String getCaptureStatus() {
		return captureStatus;
	}

	public String getCardExpDate() {
		return cardExpDate;
	}

	/**
	 * The public field can also be read or replaced directly, and it is null unless the
	 * constructor taking emvTagData was used or a caller assigned it.
	 */
	public EMVTagData getEmvTagData() {
		return emvTagData;
	}

	public String getEntryMode() {
		return entryMode;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public String getRecordNo() {
		return recordNo;
	}

	public String getTextResponse() {
		return textResponse;
	}

	/**
	 * This returns accNo, which only the recordNo/textResponse constructor sets, and is empty
	 * otherwise.
	 */
	public String getAccountNo() {
		return accNo;
	}

	public String getAcqrefData() {
		return acqrefData;
	}

	public String getProcessData() {
		return processData;
	}

	public double getAmount() {
		return this.amount;
	}

	private void setAuthCode() {
		this.authCode = authCode;
	}

	public String getAuthCode() {
		return this.authCode;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getResponseOrigin() {
		return responseOrigin;
	}

	public int getParentResponseId() {
		return parentResponseId;
	}

	/**
	 * This returns authorisedAmount, not authAmount. The two are distinct fields filled by
	 * different constructors.
	 */
	public String getAuthorise() {
		return authorisedAmount;
	}

	public String getDSIXReturnCode() {
		return DSIXReturnCode;
	}

	/**
	 * The value comes from the last argument of the recordNo/textResponse constructor; otherwise
	 * it is the empty initializer.
	 */
	public String getRequestId() {
		return requestId;
	}
}
