/*
 * Caches the handheld's configured roles and hardware choices, read from PreferencesHandler, and
 * answers questions about them and about the current Wi-Fi link. The constructor reads each cached
 * setting once through a numbered key. Each setter writes to the preference store first and
 * updates its field only after that write succeeds. The is... checks compare a field with a fixed
 * position in the matching public list, so the order of those lists is part of the contract. The
 * network methods query the Wi-Fi and connectivity services on every call instead of caching.
 */
package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What this handheld is set up as (usage, readers, printer, screen and POS options) and what it
 * is connected to. The settings are kept in the numbered preferences 100 to 113 and are read
 * once, when the object is made; the setters write them back at once.
 */
public class DeviceEnvironment
{
    /** The entries of each setting's list, in the order the configuration screens show them. */
    public static final List<String> usageTypes = Collections.unmodifiableList(Arrays.asList(
            "POS", "Game", "Reservation"));
    /**
     * Positions 0 to 6 are read by isCardReaderLFWedge through isCardReaderAdyen, so inserting or
     * reordering entries changes what each check matches. A stored value counts only if it equals
     * an entry exactly, case included.
     */
    public static final List<String> cardReaderTypes = Collections.unmodifiableList(Arrays.asList(
            "LF Wedge", "LF ESW", "HF NFC", "HF I2C", "LF A125", "UniPay III", "Adyen NFC"));
    public static final List<String> functionTypes = Collections.unmodifiableList(Arrays.asList(
            "Read Only", "Read Write"));
    /**
     * Positions 0 to 3 back isBarcodeReaderPDABroadcast, isBarcodeReaderTC70X,
     * isSunmiBarcodeReader and isAdyenBarcodeReader, in that order.
     */
    public static final List<String> barcodeReaderTypes = Collections.unmodifiableList(Arrays.asList(
            "PDA Broadcast", "Zebra TC70X", "Sunmi", "Adyen"));
    /**
     * Positions 0 to 6 back the iscCardReaderType... and isCCardReaderType... checks in the order
     * they appear below. "UniPay III" is also in cardReaderTypes, but each list is compared only
     * against its own field.
     */
    public static final List<String> creditCardReaderTypes = Collections.unmodifiableList(Arrays.asList(
            "Mercury", "Element", "UniPay III", "ISMP4", "IDTECH VP3300", "Ingenico ISMP4 Terminal", "Adyen CC Terminal"));
    /** Screen types are the colour themes; getScreenType gives the position in this list. */
    public static final List<String> screenTypes = Collections.unmodifiableList(Arrays.asList(
            "Black", "White"));
    /**
     * isPrinterTypeVaild accepts any of these four entries, and isPrinterZebraVaild through
     * isPrinterAdyenValid each test one fixed position.
     */
    public static final List<String> printerTypes = Collections.unmodifiableList(Arrays.asList(
            "Zebra", "Sunmi", "Rugtek", "Adyen"));
    /**
     * This list is named like a field but is distinct from the posUsage field. isPOSUserMode tests
     * position 0 and isCustomerMode tests position 1.
     */
    public static final List<String> posUsageType = Collections.unmodifiableList(Arrays.asList(
            "POS User", "Customer"));
    public static final List<String> productLayoutTypes = Collections.unmodifiableList(Arrays.asList(
            "Tile", "List Item"));
    /**
     * These are the offered choices only: getProductLayoutDivision parses whatever string was
     * stored and does not look it up here.
     */
    public static final List<Integer> productLayoutDivisions = Collections.unmodifiableList(Arrays.asList(
            1, 2, 3, 4, 5, 6));
    /** Entry 1 redeems through the transaction lookup screen. */
    public static final List<String> redemptionType = Collections.unmodifiableList(Arrays.asList(
            "Card", "Transaction"));
    /** Position 0 is not a device type; the positions of the others are fixed. */
    public static final List<String> peripheralDevicesList = Collections.unmodifiableList(Arrays.asList(
            "Select Device Type", "Printer", "Credit Card Reader"));
    /** Credit card gateways the payment screen can work with. */
    public static final List<String> paymentGateways = Collections.unmodifiableList(Arrays.asList(
            "Mercury", "ElementExpress", "FirstData", "CardConnect", "AdyenPayment", "ALIPAY", "WECHAT"));

    /**
     * These are the keys handed to PreferencesHandler. Keys 100 to 113 are cached by the
     * constructor, while 114 and 115 are not cached and are read from the store on every call to
     * the receipt-print getters.
     */
    private static final int USAGE_TYPE = 100;
    private static final int CARD_READER_TYPE = 101;
    private static final int FUNCTION_TYPE = 102;
    private static final int BARCODE_READER_TYPE = 103;
    private static final int CREDIT_CARD_READER_TYPE = 104;
    private static final int SCREEN_TYPE = 105;
    private static final int PRINTER_TYPE = 106;
    private static final int KIOSK_MODE = 107;
    private static final int POS_USAGE_TYPE = 108;
    private static final int PRODUCT_LAYOUT_TYPE = 109;
    private static final int PRODUCT_LAYOUT_DIVISION = 110;
    private static final int AUTHORIZE_CHECKOUT = 111;
    private static final int SINGLE_TABLE_MODE = 112;
    private static final int REDEMPTION_MODE_TYPE = 113;
    private static final int CUSTOMER_RECEIPT_PRINT = 114;
    private static final int MERCHANT_RECEIPT_PRINT = 115;

    /** The hardware address Android reports when an app may not see the real one. */
    private static final String UNKNOWN_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * Each manager can be null if the system service is unavailable, which is why every network
     * method checks it before use.
     */
    private PreferencesHandler prefHandler;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    /**
     * Each field holds what the constructor read or what the last successful setter wrote. A write
     * to the same key made elsewhere does not reach an instance that already exists.
     */
    private String usageType;
    private String cardReaderType;
    private String functionType;
    private String barcodeReaderType;
    private String creditCardReaderType;
    private String screenType;
    private String printerType;
    private boolean kioskMode;
    private String posUsage;
    private String productLayoutType;
    private String productLayoutDivision;
    private boolean authorizeCheckout;
    private boolean singleTableMode;
    private String redemptionModeType;

    public DeviceEnvironment(Context context) throws DeviceEnvironmentException {
        try {
            // The application context lives as long as the process, so the handler and managers
            // held here do not keep the caller's Activity alive.
            Context applicationContext = context.getApplicationContext();
            prefHandler = new PreferencesHandler(applicationContext);
            wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Any string comes back as is, including one that is not in its list; the isXxxValid
            // methods are the way to detect that.
            usageType = prefHandler.getSharedPreferenceValue(USAGE_TYPE);
            cardReaderType = prefHandler.getSharedPreferenceValue(CARD_READER_TYPE);
            functionType = prefHandler.getSharedPreferenceValue(FUNCTION_TYPE);
            barcodeReaderType = prefHandler.getSharedPreferenceValue(BARCODE_READER_TYPE);
            creditCardReaderType = prefHandler.getSharedPreferenceValue(CREDIT_CARD_READER_TYPE);
            screenType = prefHandler.getSharedPreferenceValue(SCREEN_TYPE);
            printerType = prefHandler.getSharedPreferenceValue(PRINTER_TYPE);
            // Boolean.parseBoolean gives true only for "true" in any letter case. A missing value
            // (null), an empty string or any other text all give false, so the three flags default
            // to off.
            kioskMode = Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(KIOSK_MODE));
            posUsage = prefHandler.getSharedPreferenceValue(POS_USAGE_TYPE);
            productLayoutType = prefHandler.getSharedPreferenceValue(PRODUCT_LAYOUT_TYPE);
            productLayoutDivision = prefHandler.getSharedPreferenceValue(PRODUCT_LAYOUT_DIVISION);
            authorizeCheckout = Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(AUTHORIZE_CHECKOUT));
            singleTableMode = Boolean.parseBoolean(prefHandler.getSharedPreferenceValue(SINGLE_TABLE_MODE));
            redemptionModeType = prefHandler.getSharedPreferenceValue(REDEMPTION_MODE_TYPE);
        } catch (Exception e) {
            // Any failure, from creating the handler, fetching a service or reading a key, becomes
            // this checked exception, and only the original message is carried over.
            throw new DeviceEnvironmentException("Unable to read the device settings: " + e.getMessage());
        }
    }

    /*
     * Network
     */

    /**
     * The Wi-Fi hardware address as the Wi-Fi service reports it ("xx:xx:xx:xx:xx:xx"). Since
     * Android 6 the service hides the real address from apps and always reports
     * 02:00:00:00:00:00 (so does Robolectric); that value is also returned when Wi-Fi is absent.
     */
    public String getMacId() {
        // A null manager and null connection info both fall through to the fallback address
        // instead of throwing.
        WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        String macAddress = (wifiInfo == null) ? null : wifiInfo.getMacAddress();
        return (macAddress == null) ? UNKNOWN_MAC_ADDRESS : macAddress;
    }

    /**
     * Name of the Wi-Fi network, without the quotes Android puts around it.
     */
    public String getSSID() {
        WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        String ssid = (wifiInfo == null) ? null : wifiInfo.getSSID();
        // A missing SSID yields "" so that callers can concatenate or compare without a null
        // check.
        if (ssid == null)
            return "";
        // For example, "\"Lobby\"" becomes "Lobby". The length test keeps a lone quote character
        // from reaching substring(1, 0), which would throw, and a name without surrounding quotes
        // is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * The Wi-Fi IPv4 address in dotted form, e.g. "192.168.1.20"; "0.0.0.0" when there is none.
     */
    public String getIpAddress() {
        WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        int ipAddress = (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
        // Android keeps the address with its first byte lowest.
        return (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
                + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 24) & 0xff);
    }

    /**
     * "Connected", "Connecting" or "Not connected", from the active network.
     */
    public String networkUserReadableStatus() {
        NetworkInfo networkInfo = (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting is also true for a connected network, so isConnected must be
        // tested first or "Connected" could never be returned.
        if (networkInfo != null && networkInfo.isConnected())
            return "Connected";
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
            return "Connecting";
        return "Not connected";
    }

    /*
     * Usage
     */

    public String getUsageType() {
        return usageType;
    }

    public void setUsageType(String usageType) throws PreferencesHandler.SavePreferencesException {
        // The save runs before the field is assigned, so if it throws, the cached value still
        // matches what is stored. The same order holds in every setter below.
        prefHandler.saveSharedPrefProperty(USAGE_TYPE, usageType);
        this.usageType = usageType;
    }

    public boolean isUsageTypeValid() {
        // Returns false for null and for any string that differs from every entry, such as "pos"
        // in lower case.
        return usageTypes.contains(usageType);
    }

    public boolean isPOSMachine() {
        // Calling equals on the constant list entry means a null usageType simply gives false. All
        // the is... checks in this class use this form.
        return usageTypes.get(0).equals(usageType);
    }

    public boolean isGameMachine() {
        return usageTypes.get(1).equals(usageType);
    }

    public boolean isReservation() {
        return usageTypes.get(2).equals(usageType);
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(FUNCTION_TYPE, functionType);
        this.functionType = functionType;
    }

    public boolean isWriteEnabled() {
        // Only "Read Write" enables writing, so a null or unknown function type is treated as read
        // only.
        return functionTypes.get(1).equals(functionType);
    }

    public String getRedemptionModeType() {
        return redemptionModeType;
    }

    public void setRedemptionModeType(String redemptionModeType) throws PreferencesHandler.SavePreferencesException {
        // No is... checks exist for this setting, so callers compare the returned string against
        // redemptionType themselves.
        prefHandler.saveSharedPrefProperty(REDEMPTION_MODE_TYPE, redemptionModeType);
        this.redemptionModeType = redemptionModeType;
    }

    /*
     * Card reader
     */

    public String getCardReaderType() {
        return cardReaderType;
    }

    public void setCardReaderType(String cardReaderType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(CARD_READER_TYPE, cardReaderType);
        this.cardReaderType = cardReaderType;
    }

    public boolean isCardReaderTypeValid() {
        return cardReaderTypes.contains(cardReaderType);
    }

    public boolean isCardReaderLFWedge() {
        return cardReaderTypes.get(0).equals(cardReaderType);
    }

    public boolean isCardReaderLFESW() {
        return cardReaderTypes.get(1).equals(cardReaderType);
    }

    public boolean isCardReaderHFNFC() {
        return cardReaderTypes.get(2).equals(cardReaderType);
    }

    public boolean isCardReaderHFI2C() {
        return cardReaderTypes.get(3).equals(cardReaderType);
    }

    public boolean isCardReaderLFA125() {
        return cardReaderTypes.get(4).equals(cardReaderType);
    }

    public boolean isCardReaderUnipayIII() {
        return cardReaderTypes.get(5).equals(cardReaderType);
    }

    public boolean isCardReaderAdyen() {
        return cardReaderTypes.get(6).equals(cardReaderType);
    }

    /**
     * Whether the device keeps card data on the cards: it is set to write (function type Read
     * Write) and its reader is the one that writes cards, the HF I2C reader/writer.
     */
    public boolean isCardReaderWriteCapable() {
        // Both conditions must hold: a device with the HF I2C reader set to "Read Only", or set to
        // "Read Write" with any other reader, gives false.
        return isWriteEnabled() && isCardReaderHFI2C();
    }

    /*
     * Barcode reader
     */

    public String getBarcodeReaderType() {
        return barcodeReaderType;
    }

    public void setBarcodeReaderType(String barcodeReaderType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(BARCODE_READER_TYPE, barcodeReaderType);
        this.barcodeReaderType = barcodeReaderType;
    }

    public boolean isBarcodeReaderTypeValid() {
        return barcodeReaderTypes.contains(barcodeReaderType);
    }

    public boolean isBarcodeReaderPDABroadcast() {
        return barcodeReaderTypes.get(0).equals(barcodeReaderType);
    }

    public boolean isBarcodeReaderTC70X() {
        return barcodeReaderTypes.get(1).equals(barcodeReaderType);
    }

    public boolean isSunmiBarcodeReader() {
        return barcodeReaderTypes.get(2).equals(barcodeReaderType);
    }

    public boolean isAdyenBarcodeReader() {
        return barcodeReaderTypes.get(3).equals(barcodeReaderType);
    }

    /*
     * Credit card reader
     */

    public String getCreditCardReaderType() {
        return creditCardReaderType;
    }

    public void setCreditCardReaderType(String creditCardReaderType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(CREDIT_CARD_READER_TYPE, creditCardReaderType);
        this.creditCardReaderType = creditCardReaderType;
    }

    public boolean isCreditCardReaderTypeValid() {
        return creditCardReaderTypes.contains(creditCardReaderType);
    }

    public boolean iscCardReaderTypeMercury() {
        return creditCardReaderTypes.get(0).equals(creditCardReaderType);
    }

    public boolean iscCardReaderTypeElement() {
        return creditCardReaderTypes.get(1).equals(creditCardReaderType);
    }

    public boolean iscCardReaderTypeUniPayIII() {
        return creditCardReaderTypes.get(2).equals(creditCardReaderType);
    }

    public boolean iscCardReaderTypeISMP4() {
        return creditCardReaderTypes.get(3).equals(creditCardReaderType);
    }

    public boolean iscCardReaderTypeIDTECH_VP3300() {
        return creditCardReaderTypes.get(4).equals(creditCardReaderType);
    }

    public boolean isCCardReaderTypeIngenicoISMP4() {
        return creditCardReaderTypes.get(5).equals(creditCardReaderType);
    }

    public boolean isCCardReaderTypeAdyen() {
        return creditCardReaderTypes.get(6).equals(creditCardReaderType);
    }

    /*
     * Printer
     */

    public String getPrinterType() {
        return printerType;
    }

    public void setPrinter(String printerType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(PRINTER_TYPE, printerType);
        this.printerType = printerType;
    }

    public boolean isPrinterTypeVaild() {
        return printerTypes.contains(printerType);
    }

    public boolean isPrinterZebraVaild() {
        return printerTypes.get(0).equals(printerType);
    }

    public boolean isPrinterSunmiValid() {
        return printerTypes.get(1).equals(printerType);
    }

    public boolean isPrinterRugtekValid() {
        return printerTypes.get(2).equals(printerType);
    }

    public boolean isPrinterAdyenValid() {
        return printerTypes.get(3).equals(printerType);
    }

    /**
     * Whether the customer's copy of a card payment receipt is printed: one of PrintHandler's
     * print statuses ("Y" print, "N" don't, "A" ask), "" when not set.
     */
    public String getCustomerReceiptPrintStatus() throws PreferencesHandler.SavePreferencesException {
        // This value is read from the store on every call rather than cached, so a change saved
        // elsewhere shows up at once.
        return prefHandler.getSharedPreferenceValue(CUSTOMER_RECEIPT_PRINT);
    }

    /** Whether the merchant's copy of a card payment receipt is printed, as the customer's. */
    public String getMerchantReceiptPrintStatus() throws PreferencesHandler.SavePreferencesException {
        return prefHandler.getSharedPreferenceValue(MERCHANT_RECEIPT_PRINT);
    }

    /*
     * Screen
     */

    /**
     * Position of the stored screen type in screenTypes, or -1 when none is stored.
     */
    public int getScreenType() {
        // indexOf returns -1 for null and for any name not in screenTypes, so "black" in lower
        // case also counts as no screen type.
        return screenTypes.indexOf(screenType);
    }

    public void setScreenType(String screenType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(SCREEN_TYPE, screenType);
        this.screenType = screenType;
    }

    /**
     * The stored screen type's name ("Black" or "White"), "" when none is stored.
     */
    public String getThemeBackgroundType() {
        return screenType;
    }

    /**
     * Applies the theme of the stored screen type to the activity; it must be called before the
     * activity's super.onCreate. With no screen type stored the activity keeps its own theme.
     */
    public void setTheme(Activity activity) {
        // Position 0 ("Black") maps to the dark Material theme and position 1 ("White") to the
        // light theme with a dark action bar. A -1 matches no case, so setTheme is never called.
        switch (getScreenType()) {
        case 0:
            activity.setTheme(android.R.style.Theme_Material);
            break;
        case 1:
            activity.setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
            break;
        }
    }

    public boolean isKioskMode() {
        return kioskMode;
    }

    public void setKioskMode(boolean kioskMode) throws PreferencesHandler.SavePreferencesException {
        // The flag is stored as "true" or "false", which the constructor's Boolean.parseBoolean
        // reads back as the same value.
        prefHandler.saveSharedPrefProperty(KIOSK_MODE, String.valueOf(kioskMode));
        this.kioskMode = kioskMode;
    }

    /*
     * POS
     */

    public String getPOSUsageType() {
        return posUsage;
    }

    public void setPOSUsageType(String posUsageType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(POS_USAGE_TYPE, posUsageType);
        this.posUsage = posUsageType;
    }

    public boolean isPOSUserMode() {
        return posUsageType.get(0).equals(posUsage);
    }

    public boolean isCustomerMode() {
        return posUsageType.get(1).equals(posUsage);
    }

    public String getProductLayoutType() {
        return productLayoutType;
    }

    public void setProductLayoutType(String productLayoutType) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(PRODUCT_LAYOUT_TYPE, productLayoutType);
        this.productLayoutType = productLayoutType;
    }

    public boolean isPLTypeTile() {
        return productLayoutTypes.get(0).equals(productLayoutType);
    }

    public boolean isPLTypeListItem() {
        return productLayoutTypes.get(1).equals(productLayoutType);
    }

    /**
     * Number of products per row (tiles) or rows per screen (list); 0 when none is stored.
     */
    public int getProductLayoutDivision() {
        try {
            // A stored "3" gives 3. Integer.parseInt throws NumberFormatException for null, "" and
            // non-numeric text, and all of these map to 0. A value outside 1 to 6, such as "9", is
            // returned as parsed.
            return Integer.parseInt(productLayoutDivision);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setProductLayoutDivision(String productLayoutDivision) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(PRODUCT_LAYOUT_DIVISION, productLayoutDivision);
        // The division is kept as a string, the same way it is stored, and is converted to a
        // number only when read.
        this.productLayoutDivision = productLayoutDivision;
    }

    public boolean isAuthorizeCheckout() {
        return authorizeCheckout;
    }

    public void setAuthorizeCheckout(boolean authorizeCheckout) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(AUTHORIZE_CHECKOUT, String.valueOf(authorizeCheckout));
        this.authorizeCheckout = authorizeCheckout;
    }

    public boolean isSingleTableMode() {
        return singleTableMode;
    }

    public void setSingleTableMode(boolean singleTableMode) throws PreferencesHandler.SavePreferencesException {
        prefHandler.saveSharedPrefProperty(SINGLE_TABLE_MODE, String.valueOf(singleTableMode));
        this.singleTableMode = singleTableMode;
    }

    public static class DeviceEnvironmentException extends Exception {
        /**
         * Exception is Serializable, so a fixed serialVersionUID keeps serialized instances
         * readable across builds of this class.
         */
        private static final long serialVersionUID = 1L;

        public DeviceEnvironmentException(String message) {
            super(message);
        }
    }
}
