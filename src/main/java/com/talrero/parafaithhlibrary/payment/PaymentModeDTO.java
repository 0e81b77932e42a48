package com.talrero.parafaithhlibrary.payment;

/**
 * A way of paying the site accepts: cash, credit card (through a payment gateway), debit card
 * (a game card's credits) or another mode.
 */
public class PaymentModeDTO {
	private int paymentModeId;
	private String paymentMode;
	private boolean isCash;
	private boolean isCreditCard;
	private boolean isDebitCard;
	private int paymentGatewayId;
	private boolean managerApprovalRequired;
	private String paymentGateway;
	private boolean creditCardEnabledWithQrCodeOption;

	/**
	 * @param paymentGatewayId the id of the gateway a credit card payment goes through, -1 for none
	 * @param paymentGateway   that gateway's name
	 */
	public PaymentModeDTO(int paymentModeId, String paymentMode, boolean isCash, boolean isCreditCard, boolean isDebitCard,
			int paymentGatewayId, boolean managerApprovalRequired, String paymentGateway) {
		this.paymentModeId = paymentModeId;
		this.paymentMode = paymentMode;
		this.isCash = isCash;
		this.isCreditCard = isCreditCard;
		this.isDebitCard = isDebitCard;
		this.paymentGatewayId = paymentGatewayId;
		this.managerApprovalRequired = managerApprovalRequired;
		this.paymentGateway = paymentGateway;
	}

	public int getPaymentModeId() {
		return paymentModeId;
	}

	public String getPaymentMode() {
		return paymentMode;
	}

	public boolean isCash() {
		return isCash;
	}

	public boolean isCreditCard() {
		return isCreditCard;
	}

	public boolean isDebitCard() {
		return isDebitCard;
	}

	/** Whether a credit card payment of this mode goes through a gateway. */
	public boolean isGatewayConfigured() {
		return paymentGatewayId != -1;
	}

	/** The name of the gateway a credit card payment goes through, "" for none. */
	public String getPaymentGateway() {
		return paymentGateway;
	}

	public boolean isManagerApprovalRequired() {
		return managerApprovalRequired;
	}

	/** Whether this mode's gateway is paid by scanning the customer's wallet code (ALIPAY, WECHAT). */
	public boolean isCreditCardEnabledWithQrCodeOption() {
		return creditCardEnabledWithQrCodeOption;
	}

	public void setCreditCardEnabledWithQrCodeOption(boolean creditCardEnabledWithQrCodeOption) {
		this.creditCardEnabledWithQrCodeOption = creditCardEnabledWithQrCodeOption;
	}

	/** 'Y' when a debit card of this mode is presented as a QR code to scan, 'N' otherwise. */
	private char isQRCode = 'N';

	public char getIsQRCode() {
		return isQRCode;
	}

	public void setIsQRCode(char isQRCode) {
		this.isQRCode = isQRCode;
	}
}
