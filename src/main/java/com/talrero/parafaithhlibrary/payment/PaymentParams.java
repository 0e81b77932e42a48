/*
 * Holds the data for one card-payment request in a mutable object: constructors fill overlapping
 * sets of fields, and setters attach more before processing code reads the values back through
 * getters. Five constructors run the three-argument base constructor first, directly or through
 * another constructor. Three constructors assign fields directly and leave card details null: the
 * reversal one, the one taking a pre-auth id and adjusted amount, and the settlement one. Values
 * are stored as given, except the settlement constructor's id split, and most amounts stay
 * strings. Any field no constructor or setter assigns keeps its Java default (null, 0 or false).
 */
package com.talrero.parafaithhlibrary.payment;

import java.util.Date;

public class PaymentParams
{
    /**
     * Only the base constructor assigns this, and there is no setter, so it is null for every
     * constructor that does not chain to it.
     */
    private PaymentCardDetails paymentCardDetails;
    /**
     * Visa data set together by setVisaCardInfo; banknetData comes from setMCCardInfo.
     */
    private String aci;
    private String cardLevelResult;
    private String transID;
    private String banknetData;

    /**
     * The six Discover values are written together by setDiscoverCardInfo, so calling it again
     * replaces all six, including with nulls.
     */
    private String discProcCode;
    private String discPOSEntry;
    private String discRespCode;
    private String discPOSData;
    private String discTransQualifier;
    private String discNRID;
    private String amExPOSData;
    private String amExTranID;
    /**
     * Package-private, so classes in this package can read or write it directly as well as through
     * setGuid and getGuid.
     */
    String guid;

    private String invoiceNumber;
    /**
     * Kept as text and never parsed here; getReversalAmount falls back to it when no reversal
     * amount was given.
     */
    private String trxAmount;
    private String machineId;
    private String loginId;
    private String applicationVersion;
    /**
     * False until setVoid is called; no constructor sets it.
     */
    private boolean isVoid;

    private Date requestDate;
    private String merchantId;

    int siteId;
    int masterEntityId;
    String reference; 
    private String purchase;
    /**
     * Starts as "-1" and only setTrxId changes it.
     */
    private String trxId = "-1";
    /**
     * Only the settlement constructor or code in this package can make this true.
     */
    boolean isSettlement = false;

    /**
     * Both amounts are assigned only by the settlement constructor and are 0.0 otherwise.
     */
    double tipAmount;
    private double settlementAmount;

    /**
     * Nothing in a constructor sets these original-transaction values; each has its own setter and
     * getter.
     */
    private String originalAuthNetworkID;
    private String originalAuthId;
    private String originalSTAN;
    private String originalTransmissionDateTime;
    private String originalLocalDateTime;
    private String originalResponseCode;
    private String authCardType;
    private String authToken;
    private String originalAuthAmount;
    private String originalTrxAmount;
    private String originalRefNumber;
    private String authPaymentType;

    private String lastTrxResponseOrigin;
    /**
     * An int, so it reads 0 until the First Data constructor or setFirstDataParams supplies a
     * value.
     */
    private int STAN;
    private String transmissionDateTime;
    private String localDateTime;
    private String preAuthPaymentId;
    private String ccRequestId;
    private String recordNo;
	private String reversalAmount;
    /**
     * Assigned only by the constructor that also takes the pre-auth id, otherwise 0.0.
     */
    double latestAuthAdjustedAmount;
	private String transactionType;
	private double amount;
	private String typeOfAuth;

    /**
     * Written by the constructors that take a transaction id, by the settlement constructor from
     * adjusId, and by setTransactionId.
     */
    String transactionid;
    /**
     * Only the constructor that takes a PaymentModeDTO and a customer id sets this;
     * getRegisteredCustomerId returns it.
     */
    int customerId;
    private String responseOrigin;
	private String AccNo;
	private String CardType;
	/**
	 * Set by the settlement constructor or setParentResponseId, otherwise 0.
	 */
	private int parentResponseId;


    /**
     * After the base constructor stores card, invoice and amount, this adds login, application
     * version and request date; machineId stays null.
     */
    public PaymentParams(PaymentCardDetails paymentCardDetails, String invoiceNumber, String trxAmount, String loginId, String applicationVersion, Date trxDate) {
        this(paymentCardDetails, invoiceNumber, trxAmount);
        this.loginId = loginId;
        this.applicationVersion = applicationVersion;
        this.requestDate = trxDate;
    }

    /**
     * Writes the same two fields as the constructor above, so an instance built another way can
     * get them later.
     */
    public void setElementParams(String loginId, String applicationVersion)
    {
        this.loginId = loginId;
        this.applicationVersion = applicationVersion;
    }

    /**
     * Stores the sequence number and both timestamp strings exactly as passed, with no format
     * check.
     */
    public PaymentParams(PaymentCardDetails paymentCardDetails, String invoiceNumber, String trxAmount,
    		int STAN, Date trxDate, String localDateTime, String transmissionDateTime){
        this(paymentCardDetails,invoiceNumber,trxAmount);
        this.STAN = STAN;
        this.requestDate = trxDate;
        this.localDateTime = localDateTime;
        this.transmissionDateTime = transmissionDateTime;
    }

    /**
     * Overwrites the same three values the matching constructor sets, so a later call replaces
     * earlier ones.
     */
    public void setFirstDataParams(int STAN, String localDateTime, String transmissionDateTime)
    {
    	this.STAN = STAN;
        this.localDateTime = localDateTime;
        this.transmissionDateTime = transmissionDateTime;
    }

    /**
     * The base constructor runs first; the payment mode, transaction id, date, machine, login and
     * customer id are then stored on top.
     */
    public PaymentParams(PaymentModeDTO selectedPaymentMode, String invoiceNumber, PaymentCardDetails paymentCardDetails,
    		String trxAmount, String transactionid, Date paymentDate, String macId, String loginId, int customerId)
    {
        this(paymentCardDetails, invoiceNumber, trxAmount);
        this.selectedPaymentMode = selectedPaymentMode;
        this.transactionid = transactionid;
        this.requestDate = paymentDate;
        this.machineId = macId;
        this.loginId = loginId;
        this.customerId = customerId;
    }

    /**
     * Reversal variant. It does not chain to the base constructor, so card details stay null.
     * currentDate is kept as the local date-time, and reversalAmount can only be set here (other
     * voids reverse their own amount).
     */
    public PaymentParams(PaymentModeDTO selectedPaymentMode, String invoiceNumber, String paymentAmount, String reversalAmount,
    		Date trxDate, String currentDate, String machineId, String loginId)
    {
        this.selectedPaymentMode = selectedPaymentMode;
        this.invoiceNumber = invoiceNumber;
        this.trxAmount = paymentAmount;
        this.machineId = machineId;
        this.requestDate = trxDate;
        this.localDateTime = currentDate;
        this.loginId = loginId;
        this.reversalAmount = reversalAmount;
    }

    /**
     * Card details, machineId and loginId stay null here; currentDate is stored as the local
     * date-time, as in the reversal constructor.
     */
    public PaymentParams(PaymentModeDTO selectedPaymentMode, String invoiceNumber, String trxAmount, Date trxDate,
    		String currentDate, String lastTrxResponseOrigin, String preAuthPaymentId, double latestAuthAdjustedAmount)
    {
        this.selectedPaymentMode = selectedPaymentMode;
        this.invoiceNumber = invoiceNumber;
        this.trxAmount = trxAmount;
        this.requestDate = trxDate;
        this.localDateTime = currentDate;
        this.lastTrxResponseOrigin = lastTrxResponseOrigin;
        this.preAuthPaymentId = preAuthPaymentId;
        this.latestAuthAdjustedAmount = latestAuthAdjustedAmount;
    }

    /**
     * The id must contain a dot: the value kept is the second dot-separated piece, so "7.12" and
     * "7.12.3" both store "12". "7" or "7." splits into one element, so index 1 throws
     * ArrayIndexOutOfBoundsException, and a null id throws NullPointerException.
     */
    public PaymentParams(String preAuthPaymentId, String lastTrxResponseOrigin, boolean isSettlement, String adjusId,
    		double tipAmount, double settlementAmount, int parentResponseId, String AccNo, String CardType, String localDateTime) {
    	// keeps only the part after the first dot of the given id
    	this.preAuthPaymentId = preAuthPaymentId.split("\\.")[1];
        this.lastTrxResponseOrigin = lastTrxResponseOrigin;
        this.isSettlement = isSettlement;
        // The adjustment id is stored as the transaction id, which getTransactionid returns.
        this.transactionid = adjusId;
        this.tipAmount = tipAmount;
        this.settlementAmount = settlementAmount;
        this.parentResponseId = parentResponseId;
        this.AccNo = AccNo;
        this.CardType = CardType;
        this.localDateTime = localDateTime;
    }

    /**
     * Adds machine and request date to the base fields; the longest constructor below builds on
     * this one.
     */
    public PaymentParams(PaymentCardDetails paymentCardDetails, String invoiceNumber, String trxAmount, String machineId, Date trxDate) {
        this(paymentCardDetails, invoiceNumber, trxAmount);
        this.machineId = machineId;
        this.requestDate = trxDate;
    }
	/**
	 * Sets only machineId, the same field the constructor above adds.
	 */
	public void setMercuryParams(String machineId)
    {
        this.machineId = machineId;
    }
    /**
     * Base constructor that every chaining constructor runs before adding its own fields; it
     * checks none of its arguments.
     */
    public PaymentParams(PaymentCardDetails paymentCardDetails, String invoiceNumber, String trxAmount) {
        this.paymentCardDetails = paymentCardDetails;
        this.invoiceNumber = invoiceNumber;
        this.trxAmount = trxAmount;
    }

	/**
	 * The argument order (aci, transID, cardLevelResult) differs from the order of the fields.
	 * Pass the transaction id second.
	 */
	public void setVisaCardInfo(String aci, String transID, String cardLevelResult)
    {
        this.aci = aci;
        this.cardLevelResult = cardLevelResult;
        this.transID = transID;
    }

    /**
     * Single Mastercard value, read back through getBanknetData.
     */
    public void setMCCardInfo(String banknetData)
    {
        this.banknetData = banknetData;
    }

    /**
     * Sets both Amex values at once; the separate setters below change one without touching the
     * other.
     */
    public void setAmexCardInfo(String amExPOSData, String amExTranID)
    {
        this.amExPOSData = amExPOSData;
        this.amExTranID = amExTranID;
    }

    public void setDiscoverCardInfo(String discProcCode, String discPOSEntry, String discRespCode, String discPOSData, String discTransQualifier, String discNRID)
    {
        this.discProcCode = discProcCode;
        this.discPOSEntry = discPOSEntry;
        this.discRespCode = discRespCode;
        this.discPOSData = discPOSData;
        this.discTransQualifier = discTransQualifier;
        this.discNRID = discNRID;
    }

    /**
     * Chains through the machine-and-date constructor, so card, invoice, amount, machine and
     * request date are stored before the remaining fields.
     */
    public PaymentParams(PaymentModeDTO selectedPaymentMode, String invoiceNumber, PaymentCardDetails paymentCardDetails,
						 String paymentAmount, String transactionid, Date requestDate, String localDateTime, String transmissionDateTime,
						 String machineId, String loginId){
        this(paymentCardDetails,invoiceNumber,paymentAmount,machineId,requestDate);
		this.selectedPaymentMode = selectedPaymentMode;
        this.transactionid = transactionid;
		this.loginId = loginId;
		this.localDateTime = localDateTime;
		this.transmissionDateTime = transmissionDateTime;
    }

    public String getDiscProcCode()
    {
        return discProcCode;
    }
    public String getDiscPOSEntry()
    {
        return discPOSEntry;
    }
    public String getDiscRespCode()
    {
        return discRespCode;
    }
    public String getDiscPOSData()
    {
        return discPOSData;
    }
    public String getDiscTransQualifier()
    {
        return discTransQualifier;
    }
    public String getDiscNRID()
    {
        return discNRID;
    }

    public String getAci()
    {
        return aci;
    }

    public String getCardLevelResult()
    {
        return cardLevelResult;
    }

    public String getTransID()
    {
        return transID;
    }

    public String getBanknetData()
    {
        return banknetData;
    }

    public String getAmExPOSData()
    {
        return amExPOSData;
    }
    /**
     * Replaces only the Amex POS data and leaves the transaction id as it was.
     */
    public void setAmExPOSData(String data)
    {
        amExPOSData = data;
    }

    public String getAmExTranID()
    {
        return amExTranID;
    }
    public void setAmExTranID(String data)
    {
        amExTranID = data;
    }

    public PaymentCardDetails getPaymentCardDetails() {
        return paymentCardDetails;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getTrxAmount() {
        return trxAmount;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

	public int getSTAN() {
		return STAN;
	}

	public String getLocalDateTime() {
		return localDateTime;
	}

	public String getTransmissionDateTime() {
		return transmissionDateTime;
	}

    /**
     * Like the original-transaction setters below, this writes one field; nothing sets the others,
     * so callers must set each value they need.
     */
    public void setAuthPaymentType(String paymentType)
    {
        authPaymentType = paymentType;
    }

	public void setOriginalRefNumber(String refNum)
	{
		originalRefNumber = refNum;
	}

	public void setOriginalTrxAmount(String orginalAmount)
	{
		originalTrxAmount = orginalAmount;
	}

	public void setOriginalAuthAmount(String orginalAuthAmount)
	{
		originalAuthAmount = orginalAuthAmount;
	}

	public void setAuthToken(String token)
	{
		authToken = token;
	}

	public void setAuthCardType(String cardType)
	{
		authCardType = cardType;
	}
	public void setOriginalResponseCode(String originalRespCode) { originalResponseCode = originalRespCode; }

	public void setOriginalLocalDateTime(String originalLocalDateTime) { this.originalLocalDateTime = originalLocalDateTime; }

	public void setOriginalTransmissionDateTime(String originalTransmissionDateTime) {
		this.originalTransmissionDateTime = originalTransmissionDateTime;
	}

	public void setOriginalSTAN(String originalSTAN) { this.originalSTAN = originalSTAN; }

	public void setOriginalAuthId(String originalAuthId) { this.originalAuthId = originalAuthId; }

	public void setOriginalAuthNetworkID(String networkID) { this.originalAuthNetworkID = networkID; }

	public String getOriginalRefNumber()
	{
		return originalRefNumber;
	}

	public String getOriginalTrxAmount()
	{
		return originalTrxAmount;
	}

	public String getOriginalAuthAmount()
	{
		return originalAuthAmount;
	}

    public String getAuthPaymentType()
    {
        return authPaymentType;
    }

	public String getAuthToken()
	{
		return authToken;
	}

	public String getAuthCardType()
	{
		return authCardType;
	}

	public String getOriginalResponseCode() {
		return originalResponseCode;
	}

	public String getOriginalLocalDateTime() { return originalLocalDateTime; }

	public String getOriginalTransmissionDateTime() {
		return originalTransmissionDateTime;
	}

	public String getOriginalSTAN() {
		return originalSTAN;
	}

	public String getOriginalAuthId() { return originalAuthId; }

	public String getOriginalAuthNetworkID() { return originalAuthNetworkID; }

	/**
	 * The only way to mark the request as a void; isVoid reads it back.
	 */
	public void setVoid(boolean aVoid) {
		isVoid = aVoid;
	}

	public boolean isVoid() {
		return isVoid;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public String getTransactionid() {
		return transactionid;
	}

    /**
     * Set by the constructors that take a PaymentModeDTO, or by setPaymentMode; null for instances
     * built from card details alone.
     */
    PaymentModeDTO selectedPaymentMode;
    public PaymentModeDTO getPaymentMode()
    {
        return selectedPaymentMode;
    }

    public void setPaymentMode(PaymentModeDTO selectedPaymentMode)
    {
        this.selectedPaymentMode = selectedPaymentMode;
    }

    /**
     * Returns 0 unless the customer-id constructor built this instance.
     */
    public int getRegisteredCustomerId() {
        return customerId;
    }

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setTransactionId(String transactionId) {
		this.transactionid = transactionId;
	}

    public void setTrxId(String trxId) {
        this.trxId = trxId;
    }

    public void setMerchantId(String merchantId) {
	    this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Also changes what getReversalAmount returns when no reversal amount was passed.
     */
    public void setTrxAmount(String amount) {
        this.trxAmount = amount;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionType() { return transactionType; }

    public String getLastTrxResponseOrigin() { return lastTrxResponseOrigin; }

    public String getPreAuthPaymentId() { return preAuthPaymentId; }

    public double getLatestAuthAdjustedAmount() { return latestAuthAdjustedAmount; }

    public void setAccNo(String AccNo){
    	this.AccNo = AccNo;
	}
    public void setCardType(String CardType){
    	this.CardType = CardType;
	}
    public  void setParentResponseId(int parentResponseId){
    	this.parentResponseId = parentResponseId;
	}
    public String getAccNo(){
		return AccNo;
	}
	public String getCardType(){
		return CardType;
	}
    public int getParentResponseId(){
		return parentResponseId;
	}
	public void setAmount(double amount){
    	this.amount = amount;
	}

	public void setRecordNo(String recordNo){
		this.recordNo = recordNo;
	}
	public void setTypeOfAuth(String typeOfAuth){
    	this.typeOfAuth = typeOfAuth;
	}
	public String getTypeOfAuth(){
    	return typeOfAuth;
	}
	/**
	 * Reports the flag the settlement constructor stored, false otherwise.
	 */
	public boolean getIsSettlement(){
		return isSettlement;
	}
	public double getTipAmount(){
    	return tipAmount;
	}
	public double getSettlementAmount(){
		return settlementAmount;
	}

	public void setCcRequestId(String ccRequestId){
    	this.ccRequestId = ccRequestId;
	}
	public String getRecordNo(){
    	return recordNo;
	}
	public String getCcRequestId(){
		return ccRequestId;
	}

	/** The amount a void reverses: the reversal constructor's, else the payment's own amount. */
	public String getReversalAmount() {
		// A reversal built with amounts "10.00" and "4.00" returns "4.00"; any other instance
		// returns its trxAmount, or null if that is null too.
		return reversalAmount != null ? reversalAmount : trxAmount;
	}

    public void setLastTrxResponseOrigin(String lastTrxResponseOrigin)
    {
        this.lastTrxResponseOrigin = lastTrxResponseOrigin;
    }

    /**
     * Stores the id unchanged, unlike the settlement constructor, which keeps only the second
     * dot-separated piece.
     */
    public void setPreAuthPaymentId(String preAuthPaymentId)
    {
        this.preAuthPaymentId = preAuthPaymentId;
    }
}
