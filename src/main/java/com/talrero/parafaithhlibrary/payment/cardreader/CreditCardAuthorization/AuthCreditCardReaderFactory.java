/*
 * Picks and builds the card reader for an authorization, based on the reader type stored in the
 * device environment and the payment gateway of the given payment mode. The constructor keeps the
 * Android context, a handler, the amount and the payment mode, and creates the environment and
 * preferences helpers that getAuthReaderInstance later reads. That method first rejects an unset
 * reader type or a gateway that does not match the configured reader. It then walks the reader
 * types in a fixed order, reads and checks the settings the matching type needs, builds the reader
 * and hands it the amount and payment mode. Every failure reaches the caller as a
 * CreditCardReaderFactory.CreditCardReaderFactoryException carrying only the message text.
 */
package com.talrero.parafaithhlibrary.payment.cardreader.CreditCardAuthorization;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.cardreader.AdyenCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReaderFactory;
import com.talrero.parafaithhlibrary.payment.cardreader.ElementCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.IDTECHVPCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.ISMP4CreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.MercuryCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.UniPayIIICreditCardReader;

public class AuthCreditCardReaderFactory {
    private final Context context;
    private final Handler handler;
    private PreferencesHandler preferencesHandler;
    private DeviceEnvironment devEnvironment;
    /**
     * Amount and payment mode are fixed at construction and go both to the Ingenico constructor
     * and to setPayment on whichever reader is built.
     */
    private double paymentAmount;
    private PaymentModeDTO paymentModeDTO;

    /**
     * Only DeviceEnvironment's checked exception is caught here, and it is rewrapped so callers
     * deal with a single exception type. PreferencesHandler is created after the environment, so
     * it is never created if that step fails.
     */
    public AuthCreditCardReaderFactory(Context context, Handler handler, double paymentAmount, PaymentModeDTO paymentModeDTO) throws CreditCardReaderFactory.CreditCardReaderFactoryException {
        try {
            this.context = context;
            this.handler = handler;
            devEnvironment = new DeviceEnvironment(context);
            preferencesHandler = new PreferencesHandler(context);
            this.paymentAmount = paymentAmount;
            this.paymentModeDTO = paymentModeDTO;
        } catch (DeviceEnvironment.DeviceEnvironmentException e) {
            // String concatenation turns a null message into the text "null" instead of passing
            // null on.
            throw new CreditCardReaderFactory.CreditCardReaderFactoryException(""+e.getMessage());
        }
    }

    /**
     * preAuthCompleted and typeOfAuth reach only the Ingenico ISMP4 reader, and every other branch
     * ignores them. Each call reads the preferences again, so a setting changed between calls
     * takes effect on the next one.
     */
    public CreditCardReader getAuthReaderInstance(boolean preAuthCompleted,String typeOfAuth) throws CreditCardReaderFactory.CreditCardReaderFactoryException {
        CreditCardReader creditCardReader = null;
        String IDTechDeviceName;
        String IDtechDeviceMacAddress;
        String CardConnectBaseURL;
        String authorizationKey;
        String hsn;
        String merchantId;
        String ingenicoISMP4BaseURL;
        String showTipAdjustmentKeyPad;
        String CreditCStoreId;
        String CreditCHostUrl;
        String CreditCMinPreauth;
        String CreditCTokenId;
        String CreditCTerminalId;
        String CreditCDeviceUrl;
        String CurrencyConversionFactor;
        String CurrencyCode;
        String CurrencySymbol;
        String EnableCloudModeCommunication;
        // Branch order matters. The unset-type check runs first, then the two gateway mismatch
        // checks, so a wrong terminal for CardConnect or AdyenPayment is reported before any
        // reader type is tried or any setting is read. If more than one type test would pass, the
        // earliest branch wins.
        try {
            /* Instantiate concrete reader */
            if  (!devEnvironment.isCreditCardReaderTypeValid()){
                throw new Exception(""+context.getResources().getString(R.string.creditCardReaderNotSetMessage));
            } else if(paymentModeDTO.getPaymentGateway().equalsIgnoreCase("CardConnect") && !devEnvironment.isCCardReaderTypeIngenicoISMP4()){
                // The gateway name is matched without regard to case. A null gateway or payment
                // mode raises a NullPointerException here, which the catch below rewraps.
                throw new CreditCardReaderFactory.CreditCardReaderFactoryException(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg)
                        +"  Please select Ingneico ISMP4 Terminal from credit card type in app settings.");
            } else if(paymentModeDTO.getPaymentGateway().equalsIgnoreCase("AdyenPayment") && !devEnvironment.isCCardReaderTypeAdyen()){
                throw new CreditCardReaderFactory.CreditCardReaderFactoryException(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg)+
                        "  Please select Adyen CC Terminal from credit card type in app settings.");
            } else if (devEnvironment.iscCardReaderTypeMercury()) {
                creditCardReader = new MercuryCreditCardReader(context, handler);
            } else if (devEnvironment.iscCardReaderTypeElement()) {
                creditCardReader = new ElementCreditCardReader(context, handler);
            } else if (devEnvironment.iscCardReaderTypeUniPayIII()) {
                creditCardReader = new UniPayIIICreditCardReader(context, handler);
            } else if (devEnvironment.iscCardReaderTypeISMP4()) {
                String deviceLocator;
                // Mercury, Element and UniPayIII need no stored settings. This reader needs the
                // value under key 144, which is passed on as its device locator.
                deviceLocator = preferencesHandler.getSharedPreferenceValue(144);
                // compareTo("") == 0 holds only for the empty string, so this is the same test as
                // isEmpty, and a value made only of spaces is accepted.
                if (deviceLocator == null  || deviceLocator.compareTo("") == 0) {
                    throw new Exception("ISMP4 credit card reader not configured. Please check setup.");
                }
                creditCardReader = new ISMP4CreditCardReader(context, handler, deviceLocator);
            } else if (devEnvironment.iscCardReaderTypeIDTECH_VP3300()) {
                IDTechDeviceName = preferencesHandler.getSharedPreferenceValue(200);
                IDtechDeviceMacAddress = preferencesHandler.getSharedPreferenceValue(199);
                CardConnectBaseURL = preferencesHandler.getSharedPreferenceValue(204);
                // Only the device name and base URL are checked. The MAC address is passed to the
                // reader without a check, while the device name is checked but not passed.
                if (IDTechDeviceName == null || IDTechDeviceName.compareTo("") == 0 || CardConnectBaseURL == null || CardConnectBaseURL.compareTo("") == 0) {
                    throw new Exception(context.getResources().getString(R.string.idTechNotConfiguredMsg));
                }
                creditCardReader = new IDTECHVPCreditCardReader(context, handler, IDtechDeviceMacAddress, CardConnectBaseURL);
            } else if (devEnvironment.isCCardReaderTypeIngenicoISMP4()) {
                authorizationKey = preferencesHandler.getSharedPreferenceValue(206);
                hsn = preferencesHandler.getSharedPreferenceValue(207);
                merchantId = preferencesHandler.getSharedPreferenceValue(201);
                ingenicoISMP4BaseURL = preferencesHandler.getSharedPreferenceValue(209);
                // The tip keypad setting is read but not validated, so it may reach the reader as
                // null or empty.
                showTipAdjustmentKeyPad = preferencesHandler.getSharedPreferenceValue(223);


                // Only null and isEmpty are tested, so a value of only spaces passes. The first
                // empty setting in this order is the one reported.
                if (authorizationKey == null || authorizationKey.isEmpty()) {
                    throw new Exception("" + context.getResources().getString(R.string.authNotSetUpMessage));
                } else if (hsn == null || hsn.isEmpty()) {
                    throw new Exception("" + context.getResources().getString(R.string.hsnNotSetUpMessage));
                } else if (merchantId == null || merchantId.isEmpty()) {
                    throw new Exception("" + context.getResources().getString(R.string.merchantIdNotSetUpMessage));
                } else if (ingenicoISMP4BaseURL == null || ingenicoISMP4BaseURL.isEmpty()) {
                    throw new Exception("" + context.getResources().getString(R.string.creditcardDeviceUrlException));
                } else {
                    // Unlike the other readers, this one receives the amount, payment mode and
                    // both authorization arguments at construction, before setPayment below is
                    // also called with the amount and payment mode.
                    creditCardReader = new AuthCardConnectIngenicoISMP4CreditCardReader(context, handler, authorizationKey, hsn, merchantId, ingenicoISMP4BaseURL, paymentAmount, paymentModeDTO, showTipAdjustmentKeyPad,preAuthCompleted, typeOfAuth);
                }
            } else if(devEnvironment.isCCardReaderTypeAdyen()){
                // Keys 206, 207 and 209 are the same keys the Ingenico branch reads as
                // authorization key, HSN and base URL. Here they are read as token id, terminal id
                // and device URL.
                CreditCStoreId = preferencesHandler.getSharedPreferenceValue(230);
                CreditCHostUrl = preferencesHandler.getSharedPreferenceValue(231);
                CreditCTokenId = preferencesHandler.getSharedPreferenceValue(206);
                CreditCTerminalId = preferencesHandler.getSharedPreferenceValue(207);
                CreditCDeviceUrl = preferencesHandler.getSharedPreferenceValue(209);
                CreditCMinPreauth = preferencesHandler.getSharedPreferenceValue(232);
                CurrencyConversionFactor = preferencesHandler.getSharedPreferenceValue(233);
                CurrencyCode = preferencesHandler.getSharedPreferenceValue(208);
                CurrencySymbol = preferencesHandler.getSharedPreferenceValue(121);
                EnableCloudModeCommunication = preferencesHandler.getSharedPreferenceValue(234);
                // Unlike the Ingenico checks, these trim the value and also reject the literal
                // text anyType{}. The first failing setting in this order is the one reported, and
                // the minimum pre-auth is checked last even though it is read earlier.
                if(CreditCStoreId == null || CreditCStoreId.trim().isEmpty() || CreditCStoreId.equals("anyType{}")){
                    throw  new Exception("Credit Card Store Id is not set. Please set up.");
                } else if(CreditCHostUrl == null || CreditCHostUrl.trim().isEmpty() || CreditCHostUrl.equals("anyType{}")){
                    throw  new Exception("Credit Card Host Url is not set. Please set up.");
                } else if(CreditCTokenId == null || CreditCTokenId.trim().isEmpty() || CreditCTokenId.equals("anyType{}")){
                    throw  new Exception("Credit Card Token Id is not set. Please set up.");
                } else if(CreditCTerminalId == null || CreditCTerminalId.trim().isEmpty() || CreditCTerminalId.equals("anyType{}")){
                    throw  new Exception("Credit Card Terminal Id is not set. Please set up.");
                } else if(CreditCDeviceUrl == null || CreditCDeviceUrl.trim().isEmpty() || CreditCDeviceUrl.equals("anyType{}")){
                    throw  new Exception("Credit Card Device Url is not set. Please set up.");
                } else if(CurrencyConversionFactor == null || CurrencyConversionFactor.trim().isEmpty() || CurrencyConversionFactor.equals("anyType{}")){
                    throw  new Exception("Currency Conversion Factor is not set. Please set up.");
                } else if(CurrencyCode == null || CurrencyCode.trim().isEmpty() || CurrencyCode.equals("anyType{}")){
                    throw  new Exception("Currency code is not set. Please set up.");
                } else if(CurrencySymbol == null || CurrencySymbol.trim().isEmpty() || CurrencySymbol.equals("anyType{}")){
                    throw  new Exception("Currency Symbol is not set. Please set up.");
                } else if(EnableCloudModeCommunication == null || EnableCloudModeCommunication.trim().isEmpty() || EnableCloudModeCommunication.equals("anyType{}")){
                    throw  new Exception("Cloud Mode Communication is not enabled. Please enable");
                } else if(CreditCMinPreauth == null || CreditCMinPreauth.isEmpty()){
                    throw  new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
                } else if(Double.parseDouble(CreditCMinPreauth) < 1){
                    throw new Exception("Pre-Auth amount value should be minimum 1");
                }
                // The settings checked above are not passed to this constructor. They only decide
                // whether the reader is built.
                creditCardReader = new AdyenCreditCardReader(context, handler);
            } else {
                // Reached when the type is valid but matches none of the branches above.
                throw new CreditCardReaderFactory.CreditCardReaderFactoryException(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg));
            }

            // Every branch that does not throw assigns creditCardReader, so it is non-null here.
            creditCardReader.setPayment(paymentAmount, paymentModeDTO);
            return creditCardReader;
        } catch (Exception e) {
            // This also catches the factory exceptions thrown above, so the caller gets a new
            // exception with the same message, and the original cause and stack trace are dropped.
            throw new CreditCardReaderFactory.CreditCardReaderFactoryException(""+e.getMessage());
        }
    }

    /**
     * Checked exception that carries only a message. The no-argument constructor leaves the
     * message null.
     */
    public static class CreditCardReaderFactoryException extends Exception {
        private static final long serialVersionUID = 1L;

        public CreditCardReaderFactoryException() {}
        public CreditCardReaderFactoryException(String excepMessage) {
            super(excepMessage);
        }

    }

}
