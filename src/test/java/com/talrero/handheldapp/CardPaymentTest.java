package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import com.talrero.stubserver.CardPaymentCalls;
import com.talrero.stubserver.PaymentProcessors;
import com.talrero.stubserver.State;
import com.talrero.stubserver.TransactionCalls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Card payments on the payment screen: the cashier picks the card mode of a gateway, confirms the
 * amount, the device's card reader reads the card, Apply asks the gateway's processor (the
 * stand-in server's), and an approval is applied to the sale, recorded on the server and its
 * receipts printed; a decline shows the processor's message and applies nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends StandInTestBase {

    /**
     * Saved as key 60; printed reads the file named after it with the colons dropped,
     * "printer-AABBCCDDEEFF".
     */
    private static final String PRINTER = "AA:BB:CC:DD:EE:FF";
    /**
     * The reader text the swipe tests write to ttyUSB0; their checks then look the card up as
     * 4111111111111111 in used and in the recorded card transactions.
     */
    private static final String VISA_SWIPE = "%B4111********1111^DOE/JOHN^3012101?|A7C1E94B2D0F8836|FFFF9876543210E00001";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any appendTo or printer read in it.
        useDevices();
    }

    /**
     * Logs in on the POS device, with a Zebra receipt printer printing both copies of card
     * receipts, and opens the payment screen for a sale of two pizza slices (7.35) as the
     * transaction screen's Pay does: the transaction and the payment modes of key 120.
     */
    interface Settings {
        /**
         * Unlike Runnable, save may throw checked exceptions, so a callback can call methods such
         * as cardConnectSettings directly.
         */
        void save() throws Exception;
    }

    private PaymentActivity openPaymentScreen(String readerType, Settings settings) throws Exception {
        openCardScreen("manager", "manager1");
        // The gateway settings are saved after the login and before the keys below, so a fixed key
        // here wins over the same key set by a callback.
        settings.save();
        prefs.saveSharedPrefProperty(104, readerType);
        prefs.saveSharedPrefProperty(106, "Zebra");
        prefs.saveSharedPrefProperty(60, PRINTER);
        prefs.saveSharedPrefProperty(219, "Y");
        prefs.saveSharedPrefProperty(114, "Y");
        prefs.saveSharedPrefProperty(115, "Y");
        Server server = new Server(RuntimeEnvironment.getApplication());
        Transaction transaction = new Transaction();
        // Two slices at 3.5 each; the tests expect 7.35 to be due on the screen.
        transaction.add(new TrxLineWithModifier(203, "Pizza Slice", "", "MANUAL", false, "", 2, "Food",
                new ProductCategory(-1, ""), 2, 3.5, 0.0, 0.0, "", -1, null, null, false), server);
        // Fetched before the order header is built, because that header parses getTrxId as an int
        // and would fail without an id.
        transaction.fetchTrxDetails(server, new TransactionParams(pref(72), "manager", true, "", "", "", "", -1, "", -1, "", "", "", "2024-03-05T12:00:00"));
        // the tent number the transaction screen's Pay asks for an order's sale
        transaction.setOrderHeader(new OrderHeader(-1, "7", "", "manager", "", "OPEN", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                "0.0", -1, Integer.parseInt(transaction.getTrxId()), pref(72), ""));
        // Called before the transaction is put into the intent.
        transaction.convertListToGson();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
        intent.putExtra("Transaction", transaction);
        // The screen's mode buttons, which pickMode finds by their text, come from this list.
        intent.putExtra("paymentModesList", pref(120));
        // visible() attaches the window, so that findViewsWithText over the decor view can reach
        // the mode buttons.
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().visible().get();
    }

    /** Picks the mode by its button and confirms the amount the screen offers (the balance). */
    private static void pickMode(PaymentActivity screen, String mode) {
        // A null amount keeps what the dialog offers, which is the balance.
        pickMode(screen, mode, null);
    }

    /** Picks the mode by its button and confirms paid, or the amount offered when it is null. */
    private static void pickMode(PaymentActivity screen, String mode, String paid) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches any text containing mode, ignoring case, and get(0) takes the
        // first match, so mode must be the first button whose text contains it.
        screen.getWindow().getDecorView().findViewsWithText(found, mode, View.FIND_VIEWS_WITH_TEXT);
        AlertDialog amount = clickForAlert(found.get(0));
        // With paid null the offered amount stands; otherwise it replaces the first field, the
        // amount.
        if (paid != null)
            PaymentTest.fields(amount).get(0).setText(paid);
        amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the confirm click posted before the caller looks at the
        // screen.
        idle();
    }

    private String printed() throws Exception {
        File printer = new File(devices, "printer-" + PRINTER.replace(":", ""));
        // An empty string when the file was never written, which the decline test checks for.
        return printer.exists() ? new String(Files.readAllBytes(printer.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Saved as key 207 in cardConnectSettings and used by appendTo as the file the terminal reads
     * its card from.
     */
    private static final String TERMINAL = "C032UQ03960163";
    /**
     * Plays the same role for Adyen: key 207 in adyenSettings and the file appendTo writes.
     */
    private static final String ADYEN_TERMINAL = "V400m-324688179";

    /** The CardConnect merchant and its Ingenico terminal, as the POS machine's settings give them. */
    private void cardConnectSettings() throws Exception {
        String base = "https://127.0.0.1:" + pref(33) + "/";
        prefs.saveSharedPrefProperty(201, "496160873888");
        prefs.saveSharedPrefProperty(202, "testing");
        prefs.saveSharedPrefProperty(203, "testing123");
        prefs.saveSharedPrefProperty(204, base);
        prefs.saveSharedPrefProperty(206, "BOLTKEY01");
        prefs.saveSharedPrefProperty(207, TERMINAL);
        prefs.saveSharedPrefProperty(208, "USD");
        prefs.saveSharedPrefProperty(209, base + "bolt/");
        prefs.saveSharedPrefProperty(223, "N");
    }

    /** The card the terminal reads, then Apply; returns the alert that ends the payment. */
    private AlertDialog payOnTheTerminal(PaymentActivity screen, String card) throws Exception {
        // The card is queued on the terminal before the mode is picked.
        appendTo(TERMINAL, card);
        pickMode(screen, "CardConnect Card");
        // The card number label fills once the read has reached the screen; Apply is pressed only
        // after that.
        StandIn.waitFor(() -> text(screen, R.id.creditCardNumberLabelValue).length() > 0);
        return applyForTheGatewaysAnswer(screen);
    }

    /** Apply; returns the gateway's answer, the alert after the "contacting the gateway" one. */
    private static AlertDialog applyForTheGatewaysAnswer(PaymentActivity screen) {
        // The alert clickForAlert returns is the "contacting the gateway" one and is dropped.
        clickForAlert(screen.findViewById(R.id.applyPaymentButton));
        // Waits until an alert is up whose message is no longer the gateway-request text, i.e. the
        // gateway's answer.
        StandIn.waitFor(() -> alert() != null
                && !message(alert()).equals(screen.getString(com.talrero.parafaithhlibrary.R.string.requestingGatewayMsg)));
        return alert();
    }

    /**
     * The sale is paid in full with the mode: the processor charged the card, the server keeps the
     * card request and the saved payment with its card transaction (returned), and the printer
     * printed the merchant's copy and the customer's.
     */
    private Map<String, String> assertPaid(AlertDialog done, int paymentModeId, String card) throws Exception {
        // The message is passed as the failure text, so a failed check shows what the screen said.
        assertEquals(message(done), "Transaction complete", title(done));
        assertEquals(7.35, used(card), 0.001);
        // Splitting on the marker gives one piece more than there are receipts: two receipts give
        // 3 pieces. A trailing empty piece is dropped by split, so this relies on text following
        // the last marker.
        assertEquals(3, printed().split("Invoice Number :").length);
        State state = server.getState();
        // The lock keeps the server's threads from changing State while it is read.
        synchronized (state) {
            // Exactly one card request: the card was charged once, as a SALE of the full 7.35.
            assertEquals(1, state.payments.requests.size());
            CardPaymentCalls.Request request = state.payments.requests.get(0);
            assertEquals("SALE", request.type);
            assertEquals("7.35", request.amount);
            // The last saved transaction is taken to be this sale.
            TransactionCalls.Trx trx = state.transactions.transactions.get(state.transactions.transactions.size() - 1);
            TransactionCalls.Payment payment = trx.payments.get(0);
            assertEquals(paymentModeId, payment.paymentModeId);
            assertEquals(7.35, payment.amount, 0.001);
            // ccResponseId counts from 1 into the server's card transactions: id 1 is index 0.
            return state.payments.transactions.get(payment.ccResponseId - 1);
        }
    }

    /** Picks the mode, swipes the card on the reader and applies the payment. */
    private AlertDialog payBySwipe(PaymentActivity screen, String mode, String swipe) throws Exception {
        swipe(screen, mode, swipe, null);
        return applyForTheGatewaysAnswer(screen);
    }

    /** Picks the mode for paid (the balance when null) and swipes the card on the reader. */
    private void swipe(PaymentActivity screen, String mode, String swipe, String paid) throws Exception {
        pickMode(screen, mode, paid);
        // The swipe goes to the reader's file only after the mode is picked and its amount
        // confirmed.
        appendTo("ttyUSB0", swipe);
        StandIn.waitFor(() -> text(screen, R.id.creditCardNumberLabelValue).length() > 0);
    }

    @Test
    public void cardConnectTerminalPaysTheSaleAndPrintsBothReceipts() throws Exception {
        // Mode 13 is expected for "CardConnect Card".
        PaymentActivity screen = openPaymentScreen("Ingenico ISMP4 Terminal", this::cardConnectSettings);
        Map<String, String> recorded = assertPaid(payOnTheTerminal(screen, "4111111111111111|1230|JOHN DOE"), 13, "4111111111111111");
        assertEquals("VISA", recorded.get("UserTraceData"));
        assertEquals("7.35", recorded.get("Purchase"));
    }

    @Test
    public void elementExpressPaysWithTheSwipedCard() throws Exception {
        System.setProperty("stub.elementExpress", "https://127.0.0.1:" + pref(33) + "/elementexpress/");
        try {
            appendTo("ttyUSB0", "");
            PaymentActivity screen = openPaymentScreen("Element", () -> {
                prefs.saveSharedPrefProperty(74, "1013963");
                prefs.saveSharedPrefProperty(75, "ELEMENTTOKEN01");
                prefs.saveSharedPrefProperty(76, "3928907");
                prefs.saveSharedPrefProperty(77, "1234");
                prefs.saveSharedPrefProperty(78, "0001");
                prefs.saveSharedPrefProperty(79, "https://certtransaction.elementexpress.com/");
            });
            AlertDialog done = payBySwipe(screen, "Element Card", VISA_SWIPE);
            // Mode 12 is expected for "Element Card".
            assertEquals("VISA", assertPaid(done, 12, "4111111111111111").get("UserTraceData"));
        } finally {
            System.clearProperty("stub.elementExpress");
        }
    }

    @Test
    public void firstDataPaysWithTheSwipedCard() throws Exception {
        appendTo("ttyUSB0", "");
        PaymentActivity screen = openPaymentScreen("Mercury", () -> {
            prefs.saveSharedPrefProperty(131, "30");
            prefs.saveSharedPrefProperty(132, "160");
            prefs.saveSharedPrefProperty(133, "00010000001");
            prefs.saveSharedPrefProperty(134, "HANDHELDPOS");
            prefs.saveSharedPrefProperty(135, "RCT001");
            prefs.saveSharedPrefProperty(136, "00000001");
            prefs.saveSharedPrefProperty(137, "RCTST0000001");
            prefs.saveSharedPrefProperty(138, "10001");
            prefs.saveSharedPrefProperty(139, "840");
            prefs.saveSharedPrefProperty(140, "5812");
            prefs.saveSharedPrefProperty(141, "RPGTT");
            prefs.saveSharedPrefProperty(142, "https://127.0.0.1:" + pref(33) + "/firstdata");
        });
        // The "Mercury" reader type with First Data keys pays through the "Credit Card" mode,
        // which is expected to be saved as mode 2.
        AlertDialog done = payBySwipe(screen, "Credit Card", VISA_SWIPE);
        assertEquals("Sale", assertPaid(done, 2, "4111111111111111").get("TranCode"));
    }

    @Test
    public void mercuryPaysPartOfTheSaleWithTheSwipedCard() throws Exception {
        appendTo("ttyUSB0", "");
        PaymentActivity screen = openPaymentScreen("Mercury", () -> { });
        // Pays 3.00 of the 7.35, so 7.35 − 3.00 = 4.35 should stay due.
        swipe(screen, "Mercury Card", VISA_SWIPE, "3.00");
        PaymentTest.apply(screen, "3.00");
        // The balance, the receipts and the saved sale follow the gateway's answer
        StandIn.waitFor(() -> !text(screen, R.id.balanceTextField).endsWith("7.35"));
        assertTrue(text(screen, R.id.balanceTextField), text(screen, R.id.balanceTextField).endsWith("4.35"));
        assertEquals(3.0, used("4111111111111111"), 0.001);
        // The printer file is written asynchronously, so the test waits for two receipts (3
        // pieces) instead of reading once.
        StandIn.waitFor(() -> {
            try {
                return printed().split("Invoice Number :").length == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        State state = server.getState();
        // The payment reaches the server after the screen updates, so the wait ends when the sale
        // has a payment.
        StandIn.waitFor(() -> {
            synchronized (state) {
                return !state.transactions.transactions.get(state.transactions.transactions.size() - 1).payments.isEmpty();
            }
        });
        synchronized (state) {
            TransactionCalls.Trx trx = state.transactions.transactions.get(state.transactions.transactions.size() - 1);
            TransactionCalls.Payment payment = trx.payments.get(0);
            assertEquals(11, payment.paymentModeId);
            assertEquals(3.0, payment.amount, 0.001);
            // Still OPEN because 4.35 of the sale is unpaid.
            assertEquals("OPEN", trx.status);
            // Mercury's gateway passes on only its invoice, reference and status: the record is empty
            Map<String, String> recorded = state.payments.transactions.get(payment.ccResponseId - 1);
            assertEquals("", recorded.get("TranCode"));
            assertEquals("-1", recorded.get("AcctNo"));
        }
    }

    /** The site's Adyen account and its terminal, as the POS machine's settings give them. */
    private void adyenSettings() throws Exception {
        String base = "https://127.0.0.1:" + pref(33) + "/adyen/";
        prefs.saveSharedPrefProperty(230, "TalreroStore");
        prefs.saveSharedPrefProperty(231, base + "checkout");
        prefs.saveSharedPrefProperty(206, "ADYENKEY01");
        prefs.saveSharedPrefProperty(207, ADYEN_TERMINAL);
        prefs.saveSharedPrefProperty(209, base + "sync");
        // Key 232 is the minimum pre-authorization, here 5, which the Adyen authorization test
        // relies on.
        prefs.saveSharedPrefProperty(232, "5");
        prefs.saveSharedPrefProperty(233, "2");
        prefs.saveSharedPrefProperty(208, "USD");
        prefs.saveSharedPrefProperty(121, "$");
        prefs.saveSharedPrefProperty(234, "Y");
        prefs.saveSharedPrefProperty(235, "N");
        prefs.saveSharedPrefProperty(237, "N");
        prefs.saveSharedPrefProperty(223, "N");
        prefs.saveSharedPrefProperty(236, "{\"STORE_NAME\":\"TalreroStore\",\"MERCHANT_OS\":\"Android\",\"SERVICE_INTEGRATOR_NAME\":\"Talrero\","
                + "\"MERCHANT_APPLICATION_NAME\":\"Handheld POS\",\"POS_SUPPLIER_NAME\":\"Talrero\","
                + "\"POS_PRE_AUTH_ADJUST_API_URL\":\"" + base + "adjustAuthorisation\",\"POS_WEB_API_VERSION\":\"v71\"}");
    }

    @Test
    public void adyenTerminalPaysTheSale() throws Exception {
        // The card is queued before the screen opens; this mode starts the terminal without an
        // Apply click.
        appendTo(ADYEN_TERMINAL, "4111111111111111|1230|JOHN DOE");
        PaymentActivity screen = openPaymentScreen("Adyen CC Terminal", this::adyenSettings);
        pickMode(screen, "Adyen Card");
        // Waits past both the amount dialog and the gateway-request alert, leaving the gateway's
        // answer.
        StandIn.waitFor(() -> alert() != null && !title(alert()).equals(screen.getString(R.string.amtEntryFormCaption))
                && !message(alert()).equals(screen.getString(com.talrero.parafaithhlibrary.R.string.requestingGatewayMsg)));
        // Mode 14 is expected for "Adyen Card".
        Map<String, String> recorded = assertPaid(alert(), 14, "4111111111111111");
        assertEquals("SALE", recorded.get("TranCode"));
        assertEquals("XXXXXXXXXXXX1111", recorded.get("AcctNo"));
        // both copies name the POS machine's terminal
        assertEquals(3, printed().split("TID :" + pref(68) + "\r\n").length);
    }

    /**
     * Set by payByWalletCode so that the WeChat test can pay the rest on the same screen after a
     * decline.
     */
    private PaymentActivity walletScreen;

    /** After a voucher of 1.50, picks the wallet mode and scans the customer's payment code with the PDA's scanner. */
    private AlertDialog payByWalletCode(String mode, String code) throws Exception {
        // Key 103 "PDA Broadcast" makes the screen take codes from the scanner broadcast sent
        // below.
        PaymentActivity screen = walletScreen = openPaymentScreen("Mercury", () -> prefs.saveSharedPrefProperty(103, "PDA Broadcast"));
        // The voucher leaves 7.35 − 1.50 = 5.85 for the wallet.
        PaymentTest.payVoucher(screen, "1.50");
        pickMode(screen, mode);
        // Kept so alertAfter returns the alert that follows the one already shown.
        AlertDialog before = alert();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.barcode.sendBroadcast").putExtra("BARCODE", code));
        idle();
        return alertAfter(before);
    }

    private double walletBalance(String code) {
        State state = server.getState();
        synchronized (state) {
            for (PaymentProcessors.Wallet wallet : state.payments.wallets)
                if (wallet.code.equals(code))
                    return wallet.balance;
        }
        throw new AssertionError("no wallet " + code);
    }

    @Test
    public void alipayPaysWithTheScannedPaymentCode() throws Exception {
        AlertDialog done = payByWalletCode("Alipay", "281234567890123456");
        assertEquals(message(done), "Transaction complete", title(done));
        // The wallet's balance after the 5.85 wallet payment.
        assertEquals(94.15, walletBalance("281234567890123456"), 0.001);
        State state = server.getState();
        synchronized (state) {
            TransactionCalls.Trx trx = state.transactions.transactions.get(state.transactions.transactions.size() - 1);
            assertEquals(1.5, trx.payments.get(0).amount, 0.001);
            // Mode 15 is expected for Alipay, paying the 5.85 left after the voucher.
            assertEquals(15, trx.payments.get(1).paymentModeId);
            assertEquals(5.85, trx.payments.get(1).amount, 0.001);
        }
    }

    @Test
    public void weChatPayDeclinesAWalletWithoutEnoughLeft() throws Exception {
        AlertDialog declined = payByWalletCode("WeChat Pay", "134567890123456789");
        assertTrue(message(declined).contains("Payment declined: Insufficient balance"));
        // The wallet's 5.00 is less than the 5.85 asked, and the decline leaves it untouched.
        assertEquals(5.0, walletBalance("134567890123456789"), 0.001);
        // the first voucher stays: another pays the 5.85 left and closes the sale
        declined.dismiss();
        // The voucher pays the whole 5.85, so the sale closes.
        PaymentTest.payVoucher(walletScreen, "5.85");
        synchronized (server.getState()) {
            TransactionCalls.Trx trx = server.getState().transactions.transactions.get(server.getState().transactions.transactions.size() - 1);
            // Status and both amounts are compared as one string so a failure shows all three.
            assertEquals("CLOSED 1.5 5.85", trx.status + " " + trx.payments.get(0).amount + " " + trx.payments.get(1).amount);
        }
    }

    /** Clicks the button of the "Transaction Types" dialog that shows the text. */
    private static void pickTransactionType(String type) {
        AlertDialog types = alert();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches substrings, so "Authorization" would also find
        // "Pre-Authorization"; only the button whose text is exactly type is clicked.
        types.getWindow().getDecorView().findViewsWithText(found, type, View.FIND_VIEWS_WITH_TEXT);
        for (View button : found)
            if (((android.widget.TextView) button).getText().toString().equals(type))
                button.performClick();
        idle();
    }

    /**
     * With authorizations on (key 226 "Y", minimum pre-authorization 5.00 in key 232): a
     * pre-authorization of the minimum, the authorization of the sale, and its settlement with a
     * 1.50 tip entered when asked; presentCard puts the card on the terminal before each.
     */
    private void preAuthorizeAuthorizeAndSettle(PaymentActivity screen, String mode, Runnable presentCard) {
        // The card is presented again before each step, since each one reads it from the terminal.
        presentCard.run();
        pickMode(screen, mode);
        pickTransactionType("Pre-Authorization");
        android.widget.TableLayout applied = screen.findViewById(R.id.appliedPaymentsTable);
        // The pre-authorization is done once the applied table has a row and no alert is left up.
        StandIn.waitFor(() -> applied.getChildCount() > 0 && alert() == null);
        presentCard.run();
        pickMode(screen, mode);
        pickTransactionType("Authorization");
        StandIn.waitFor(() -> alert() != null && title(alert()).equals(screen.getString(R.string.settlementDialogCaption)));
        AlertDialog settle = alert();
        settle.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog tip = alertAfter(settle);
        java.util.ArrayList<View> fields = new java.util.ArrayList<>();
        // The tip field is found by its "0.0" text; only EditTexts are filled, as a label may show
        // the same text.
        tip.getWindow().getDecorView().findViewsWithText(fields, "0.0", View.FIND_VIEWS_WITH_TEXT);
        for (View field : fields)
            if (field instanceof android.widget.EditText)
                ((android.widget.EditText) field).setText("1.50");
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = alertAfter(tip);
        assertEquals(message(done), "Transaction complete", title(done));
    }

    /** The card requests the server recorded, by type, and the card transactions' codes. */
    private String recorded() {
        State state = server.getState();
        synchronized (state) {
            StringBuilder all = new StringBuilder();
            for (CardPaymentCalls.Request request : state.payments.requests)
                all.append(request.type).append(" ").append(request.amount).append(", ");
            all.append("/ ");
            for (Map<String, String> transaction : state.payments.transactions)
                all.append(transaction.get("TranCode")).append(" ").append(transaction.get("Authorize")).append(", ");
            return all.toString();
        }
    }

    @Test
    public void cardConnectAuthorizesTheSaleThenSettlesItWithATip() throws Exception {
        PaymentActivity screen = openPaymentScreen("Ingenico ISMP4 Terminal", () -> {
            cardConnectSettings();
            prefs.saveSharedPrefProperty(226, "Y");
            prefs.saveSharedPrefProperty(232, "5");
            prefs.saveSharedPrefProperty(227, "50");
        });
        preAuthorizeAuthorizeAndSettle(screen, "CardConnect Card", () -> {
            try {
                appendTo(TERMINAL, "4111111111111111|1230|JOHN DOE");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        State state = server.getState();
        synchronized (state) {
            TransactionCalls.Trx trx = state.transactions.transactions.get(state.transactions.transactions.size() - 1);
            assertEquals("CLOSED", trx.status);
            // the pre-authorization's token is applied as nothing paid, the authorization as the sale
            assertEquals(0.0, trx.payments.get(0).amount, 0.001);
            assertEquals(7.35, trx.payments.get(1).amount, 0.001);
            assertEquals(1.5, trx.payments.get(1).tipAmount, 0.001);
        }
        // The pre-authorization asks for the 5 of key 232; the capture of 8.85 is the 7.35 sale
        // plus the 1.50 tip.
        assertEquals("TATokenRequest 5, Authorization 7.35, CREDIT CARD PAYMENT 7.35, / TATokenRequest 5.00, AUTHORIZATION 7.35, Capture 8.85, ",
                recorded());
    }

    @Test
    public void aTipIsSettledWhenNoTipLimitIsSet() throws Exception {
        PaymentActivity screen = openPaymentScreen("Ingenico ISMP4 Terminal", () -> {
            cardConnectSettings();
            prefs.saveSharedPrefProperty(226, "Y");
            // Key 227 is not set here, unlike the other authorization tests; the test passes if
            // the tip still settles.
            prefs.saveSharedPrefProperty(232, "5");
        });
        preAuthorizeAuthorizeAndSettle(screen, "CardConnect Card", () -> {
            try {
                appendTo(TERMINAL, "4111111111111111|1230|JOHN DOE");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void adyenAuthorizesTheSaleThenSettlesItWithATip() throws Exception {
        PaymentActivity screen = openPaymentScreen("Adyen CC Terminal", () -> {
            adyenSettings();
            prefs.saveSharedPrefProperty(226, "Y");
            // Key 232's minimum of 5 comes from adyenSettings.
            prefs.saveSharedPrefProperty(227, "50");
        });
        preAuthorizeAuthorizeAndSettle(screen, "Adyen Card", () -> {
            try {
                appendTo(ADYEN_TERMINAL, "4111111111111111|1230|JOHN DOE");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the settlement is sent as a capture of the authorization; the processor holds it with the tip
        assertTrue(recorded(), recorded().endsWith("Authorization 7.35, CAPTURE 0, "));
        // The card is charged 7.35 + 1.50 = 8.85 by the processor, though the capture request
        // reads 0.
        assertEquals(8.85, used("4111111111111111"), 0.001);
        State state = server.getState();
        synchronized (state) {
            TransactionCalls.Trx trx = state.transactions.transactions.get(state.transactions.transactions.size() - 1);
            assertEquals("CLOSED", trx.status);
            assertEquals(7.35, trx.payments.get(1).amount, 0.001);
        }
    }

    @Test
    public void aDeclinedCardShowsTheProcessorsMessageAndAppliesNothing() throws Exception {
        PaymentActivity screen = openPaymentScreen("Ingenico ISMP4 Terminal", this::cardConnectSettings);
        AlertDialog declined = payOnTheTerminal(screen, "4000000000000069|0120|OLD CARD");
        assertTrue(message(declined).contains("Expired card"));
        // Nothing applied: the table has no rows.
        assertEquals(0, screen.<android.widget.TableLayout>findViewById(R.id.appliedPaymentsTable).getChildCount());
        // Nothing was printed, so the printer's file was never written.
        assertEquals("", printed());
    }
}
