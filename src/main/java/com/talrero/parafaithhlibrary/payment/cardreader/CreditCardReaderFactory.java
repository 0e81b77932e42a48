/*
 * Chooses and builds the CreditCardReader for the reader type configured on the device. The
 * constructor stores the context, handler, payment amount and payment mode, and creates
 * DeviceEnvironment and PreferencesHandler. getReaderInstance then checks the reader type and
 * reads that type's settings from PreferencesHandler by numeric key. It validates them, constructs
 * the matching subclass and passes the payment to it through setPayment. Any failure inside
 * getReaderInstance, missing settings included, is rethrown as CreditCardReaderFactoryException
 * with the original message.
 */
package com.talrero.parafaithhlibrary.payment.cardreader;

import android.content.Context;
import android.os.Handler;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;

public class CreditCardReaderFactory {
    private final Context context;
    private final Handler handler;
    private DeviceEnvironment devEnvironment;
    private PreferencesHandler preferencesHandler;
    private double paymentAmount;
    private PaymentModeDTO paymentModeDTO;

    /**
     * Only DeviceEnvironmentException is converted here. Other exceptions from the constructor
     * pass through unchanged.
     */
    public CreditCardReaderFactory(final Context context, final Handler handler, double paymentAmount, PaymentModeDTO paymentModeDTO) throws CreditCardReaderFactoryException {
        try {
            this.context = context;
            this.handler = handler;
            devEnvironment = new DeviceEnvironment(context);
            preferencesHandler = new PreferencesHandler(context);
            this.paymentAmount = paymentAmount;
            this.paymentModeDTO = paymentModeDTO;
        } catch (DeviceEnvironment.DeviceEnvironmentException e) {
            throw new CreditCardReaderFactoryException("" + e.getMessage());
        }
    }

    public CreditCardReader getReaderInstance() throws CreditCardReaderFactoryException {
        try {
            CreditCardReader creditCardReader;

            // Without a valid reader type, a plain Exception is thrown and the outer catch
            // converts it.
            if (devEnvironment.isCreditCardReaderTypeValid()) {

                // A payment whose gateway is "CardConnect" is refused unless
                // isCCardReaderTypeIngenicoISMP4 holds, before any type branch runs.
                // paymentModeDTO must be non-null at this point.
                if (paymentModeDTO.getPaymentGateway().equalsIgnoreCase("CardConnect") && !devEnvironment.isCCardReaderTypeIngenicoISMP4()) {
                    throw new CreditCardReaderFactoryException(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg) + "  Please select Ingneico ISMP4 Terminal from credit card type in app settings.");
                }

                // The types are tested in this order, and the first that matches decides the
                // reader.
                if (devEnvironment.iscCardReaderTypeMercury()) {
                    creditCardReader = new MercuryCreditCardReader(context, handler);
                } else if (devEnvironment.iscCardReaderTypeElement()) {
                    creditCardReader = new ElementCreditCardReader(context, handler);
                } else if (devEnvironment.iscCardReaderTypeUniPayIII()) {
                    creditCardReader = new UniPayIIICreditCardReader(context, handler);
                } else if (devEnvironment.iscCardReaderTypeISMP4()) {
                    String ISMP4DeviceName = preferencesHandler.getSharedPreferenceValue(144);
                    // A missing or empty device name stops creation.
                    if (ISMP4DeviceName == null || ISMP4DeviceName.compareTo("") == 0) {
                        throw new Exception("ISMP4 credit card reader not configured. Please check setup.");
                    } else {
                        creditCardReader = new ISMP4CreditCardReader(context, handler, ISMP4DeviceName);
                    }
                } else if (devEnvironment.iscCardReaderTypeIDTECH_VP3300()) {
                    String IDTechDeviceName = preferencesHandler.getSharedPreferenceValue(200);
                    String IDtechDeviceMacAddress = preferencesHandler.getSharedPreferenceValue(199);
                    String CardConnectBaseURL = preferencesHandler.getSharedPreferenceValue(204);
                    // The device name and base URL must be non-empty. The MAC address is passed to
                    // the reader without a check.
                    if (IDTechDeviceName == null || IDTechDeviceName.compareTo("") == 0 || CardConnectBaseURL.compareTo("") == 0) {
                        throw new Exception(context.getResources().getString(R.string.idTechNotConfiguredMsg));
                    } else {
                        creditCardReader = new IDTECHVPCreditCardReader(context, handler, IDtechDeviceMacAddress, CardConnectBaseURL);
                    }
                } else if (devEnvironment.isCCardReaderTypeIngenicoISMP4()) {
                    String CreditCAuthorization = preferencesHandler.getSharedPreferenceValue(206);
                    String CreditCTerminaId = preferencesHandler.getSharedPreferenceValue(207);
                    String CreditCMerchantId = preferencesHandler.getSharedPreferenceValue(201);
                    String CreditCBaseURL = preferencesHandler.getSharedPreferenceValue(209);
                    String showTipAdjustmentKeyPad=preferencesHandler.getSharedPreferenceValue(223);

                    // Checked in this order, so only the first empty setting is reported. Each
                    // value must be non-null, because isEmpty is called on it directly.
                    // showTipAdjustmentKeyPad is passed on without a check.
                    if (CreditCAuthorization.isEmpty()) {
                        throw new Exception(context.getResources().getString(R.string.authNotSetUpMessage));
                    } else if (CreditCTerminaId.isEmpty()) {
                        throw new Exception(context.getResources().getString(R.string.hsnNotSetUpMessage));
                    } else if (CreditCMerchantId.isEmpty()) {
                        throw new Exception(context.getResources().getString(R.string.merchantIdNotSetUpMessage));
                    } else if (CreditCBaseURL.isEmpty()) {
                        throw new Exception(context.getResources().getString(R.string.creditcardDeviceUrlException));
                    } else {
                        creditCardReader = new CardConnectIngenicoISMP4CreditCardReader(context, handler, CreditCAuthorization, CreditCTerminaId, CreditCMerchantId, CreditCBaseURL, paymentAmount, paymentModeDTO,showTipAdjustmentKeyPad);
                    }
                } else if (devEnvironment.isCCardReaderTypeAdyen()) {

                    // All ten settings read here are validated below, but AdyenCreditCardReader
                    // receives only the context and handler. These values therefore only decide
                    // whether a reader is built.
                    String CreditCStoreId = preferencesHandler.getSharedPreferenceValue(230);
                    String CreditCHostUrl = preferencesHandler.getSharedPreferenceValue(231);
                    String CreditCTokenId = preferencesHandler.getSharedPreferenceValue(206);
                    String CreditCTerminalId = preferencesHandler.getSharedPreferenceValue(207);
                    String CreditCDeviceUrl = preferencesHandler.getSharedPreferenceValue(209);
                    String CreditCMinPreauth = preferencesHandler.getSharedPreferenceValue(232);
                    String CurrencyConversionFactor = preferencesHandler.getSharedPreferenceValue(233);
                    String CurrencyCode = preferencesHandler.getSharedPreferenceValue(208);
                    String CurrencySymbol = preferencesHandler.getSharedPreferenceValue(121);
                    String EnableCloudModeCommunication = preferencesHandler.getSharedPreferenceValue(234);

                    // A value counts as unset when it is null, blank, or the literal text
                    // "anyType{}". The checks stop at the first unset value.
                    if (CreditCStoreId == null || CreditCStoreId.trim().isEmpty() || CreditCStoreId.equals("anyType{}")) {
                        throw new Exception("Credit Card Store Id is not set. Please set up.");
                    } else if (CreditCHostUrl == null || CreditCHostUrl.trim().isEmpty() || CreditCHostUrl.equals("anyType{}")) {
                        throw new Exception("Credit Card Host Url is not set. Please set up.");
                    } else if (CreditCTokenId == null || CreditCTokenId.trim().isEmpty() || CreditCTokenId.equals("anyType{}")) {
                        throw new Exception("Credit Card Token Id is not set. Please set up.");
                    } else if (CreditCTerminalId == null || CreditCTerminalId.trim().isEmpty() || CreditCTerminalId.equals("anyType{}")) {
                        throw new Exception("Credit Card Terminal Id is not set. Please set up.");
                    } else if (CreditCDeviceUrl == null || CreditCDeviceUrl.trim().isEmpty() || CreditCDeviceUrl.equals("anyType{}")) {
                        throw new Exception("Credit Card Device Url is not set. Please set up.");
                    } else if (CurrencyConversionFactor == null || CurrencyConversionFactor.trim().isEmpty() || CurrencyConversionFactor.equals("anyType{}")) {
                        throw new Exception("Currency Conversion Factor is not set. Please set up.");
                    } else if (CurrencyCode == null || CurrencyCode.trim().isEmpty() || CurrencyCode.equals("anyType{}")) {
                        throw new Exception("Currency code is not set. Please set up.");
                    } else if (CurrencySymbol == null || CurrencySymbol.trim().isEmpty() || CurrencySymbol.equals("anyType{}")) {
                        throw new Exception("Currency Symbol is not set. Please set up.");
                    } else if (EnableCloudModeCommunication == null || EnableCloudModeCommunication.trim().isEmpty() || EnableCloudModeCommunication.equals("anyType{}")) {
                        throw new Exception("Cloud Mode Communication is not enabled. Please enable");
                    } else if (CreditCMinPreauth.isEmpty()) {
                        throw new Exception("Credit Card Minimum Pre-Auth is not set. Please set up.");
                    } else if (Double.parseDouble(CreditCMinPreauth) < 1) {
                        throw new Exception("Pre-Auth amount value should be minimum 1");
                    }

                    creditCardReader = new AdyenCreditCardReader(context, handler);

                } else {
                    throw new CreditCardReaderFactoryException(context.getResources().getString(R.string.CreditCardReaderInstantiateMsg));
                }
            } else {
                throw new Exception(context.getResources().getString(R.string.creditCardReaderNotSetMessage));
            }

            // Every branch that reaches this point has assigned creditCardReader. The amount and
            // mode are passed on so sendReadCardDetails can fill them in.
            creditCardReader.setPayment(paymentAmount, paymentModeDTO);
            return creditCardReader;
        } catch (Exception e) {
            // Concatenating with "" turns a null message into the text "null". The original
            // exception is not kept as the cause.
            throw new CreditCardReaderFactoryException("" + e.getMessage());
        }
    }

    /**
     * Carries only a message. The constructors shown here take no cause.
     */
    public static class CreditCardReaderFactoryException extends Exception {
        private static final long serialVersionUID = 1L;

        public CreditCardReaderFactoryException() {
        }

        public CreditCardReaderFactoryException(String excepMessage) {
            super(excepMessage);
        }
    }
}
