package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrero.commonactivitieslibrary.PaymentActivity;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.stubserver.TransactionCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Payments as a POS user takes them: a sale of Cola and Lemonade (4.00) taken from the card
 * screen's Products to the transaction screen, whose transaction and payment modes (key 120) the
 * payment screen gets as its Pay passes them on.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends StandInTestBase {

    /** The intent of the screen of this class that the given screen started last (earlier starts passed over). */
    static Intent started(Activity screen, Class<?> screenClass) {
        Intent next;
        // Drains the started intents in order and skips those for other classes; once none are
        // left, the assertion fails instead of looping forever.
        do {
            next = shadowOf(screen).getNextStartedActivity();
            assertNotNull("no " + screenClass.getSimpleName() + " started", next);
        } while (!next.getComponent().getClassName().equals(screenClass.getName()));
        return next;
    }

    /**
     * Set by openPayment and kept so the first test can hand the payment screen's result back to
     * this transaction screen.
     */
    private TransactionActivity trx;

    /**
     * Products without a card, Cola and Lemonade from Food, Next: the transaction screen; its Pay
     * (Food's order type has the sale saved as an order first) opens the payment screen.
     */
    private ActivityController<PaymentActivity> openPayment(String cardReader) throws Exception {
        // Saved before the card screen opens; the reader setting is saved only afterwards, before
        // Products is pressed.
        prefs.saveSharedPrefProperty(110, "3");
        CardActivity card = openCardScreen("manager", "manager1").get();
        prefs.saveSharedPrefProperty(101, cardReader);
        viewWithText(card, R.string.productsWithoutCardButtonText).performClick();
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, started(card, ProductsActivity.class)).setup().visible().get();
        GridView productGrid = products.findViewById(R.id.productsGrid);
        // Waits until the grid has its adapter, or until an alert shows so a failed fetch stops
        // the wait instead of hanging it.
        StandIn.waitFor(() -> productGrid.getAdapter() != null || alert() != null);
        ViewGroup groups = products.findViewById(R.id.displayGroupListView);
        // There is no break, so every group titled Food is clicked, and a duplicate title is
        // clicked twice.
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView title = groups.getChildAt(i).findViewById(R.id.displayGroupListItem);
            if (title.getText().toString().equals("Food"))
                title.performClick();
        }
        // Lets the group click's work finish before the grid's adapter is read.
        idle();
        for (String name : new String[] { "Cola", "Lemonade" }) {
            // The adapter is read afresh for each name, so both lookups use the grid as it stands
            // after the earlier add.
            ListAdapter adapter = productGrid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (((Product) adapter.getItem(i)).getProductName().equals(name)) {
                    TableLayout order = products.findViewById(R.id.orderTableLayout);
                    // The row count before the click lets the wait below require one new order
                    // row, so each add finishes before the next starts.
                    int before = order.getChildCount();
                    // getView builds a fresh item view from the adapter, and its add button is
                    // clicked rather than one of the grid's own children.
                    adapter.getView(i, null, productGrid).findViewById(R.id.buttonAddProduct).performClick();
                    StandIn.waitFor(() -> order.getChildCount() > before || alert() != null);
                }
        }
        products.findViewById(R.id.proceedToTransaction).performClick();
        idle();
        trx = Robolectric.buildActivity(TransactionActivity.class, started(products, TransactionActivity.class)).setup().visible().get();
        idle();
        // Pay; Food's order type asks for the kitchen printer's override option first
        AlertDialog before = alert();
        // The alert captured before the click lets alertAfter return only the dialog this click
        // opens.
        trx.findViewById(R.id.paymentButton).performClick();
        AlertDialog options = alertAfter(before);
        assertEquals(trx.getString(R.string.posPrintOverrideOptions), title(options));
        List<View> grids = new ArrayList<>();
        collect(options.getWindow().getDecorView(), GridView.class, grids);
        // Takes the first grid in the options dialog; if the dialog has none, get(0) throws.
        GridView grid = (GridView) grids.get(0);
        // The first option is chosen.
        grid.getAdapter().getView(0, null, grid).performClick();
        List<Intent> seen = new ArrayList<>();
        // Every intent the transaction screen starts is kept, because other screens may start
        // before the payment screen. The wait also ends on any alert other than the options
        // dialog.
        StandIn.waitFor(() -> {
            for (Intent next = shadowOf(trx).getNextStartedActivity(); next != null; next = shadowOf(trx).getNextStartedActivity())
                seen.add(next);
            return seen.stream().anyMatch(i -> i.getComponent().getClassName().equals(PaymentActivity.class.getName())) || (alert() != null && alert() != options);
        });
        // If no payment screen was started, the failure carries the title and message of the alert
        // that ended the wait.
        Intent intent = seen.stream().filter(i -> i.getComponent().getClassName().equals(PaymentActivity.class.getName())).findFirst()
                .orElseThrow(() -> new AssertionError(title(alert()) + ": " + message(alert())));
        // Returns the controller rather than the activity, so a test can send later intents, such
        // as a tapped card, to the same screen.
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().visible();
    }

    /** Presses the payment mode's button. */
    private static void mode(PaymentActivity pay, String name) {
        // Clicks the first button under the payment modes layout whose text matches the name
        // exactly, and fails if there is none.
        List<View> found = new ArrayList<>();
        collect(pay.findViewById(R.id.paymentModesLayout), Button.class, found);
        for (View button : found)
            if (((Button) button).getText().toString().equals(name)) {
                button.performClick();
                return;
            }
        throw new AssertionError("no payment mode " + name);
    }

    /**
     * Walks the tree depth first, the parent before its children, so the views come back in layout
     * order; fields relies on that order for its indexes.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The entry fields of the dialog, in their order. */
    static List<EditText> fields(AlertDialog dialog) {
        // Index 0 is the first entry field in the dialog's layout, such as the amount in the mode
        // dialogs.
        List<View> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, found);
        List<EditText> fields = new ArrayList<>();
        for (View view : found)
            fields.add((EditText) view);
        return fields;
    }

    /** Presses Apply and waits for the save: the paid amount shows the new sum, or an alert. */
    static void apply(PaymentActivity pay, String paid) {
        // Capturing the current alert keeps one that is already open from ending the wait.
        // endsWith ignores any currency prefix; paid is the running total, not this payment alone.
        AlertDialog before = alert();
        pay.findViewById(R.id.applyPaymentButton).performClick();
        StandIn.waitFor(() -> text(pay, R.id.paidTextField).endsWith(paid) || (alert() != null && alert() != before));
    }

    /**
     * Copies the newest transaction's payments inside the lock, so later server changes cannot
     * alter the list the test checks. With no transactions the index is -1 and get throws.
     */
    private List<TransactionCalls.Payment> saved() {
        synchronized (server.getState()) {
            TransactionCalls.Trx saved = server.getState().transactions.transactions.get(server.getState().transactions.transactions.size() - 1);
            return new ArrayList<>(saved.payments);
        }
    }

    /** The FirstData settings of the POS machine, its reader (a swipe reader on ttyUSB0). */
    private static final String[][] FIRST_DATA = { { "104", "Mercury" }, { "131", "30" }, { "132", "160" }, { "133", "00010000001" },
            { "134", "HANDHELDPOS" }, { "135", "RCT001" }, { "136", "00000001" }, { "137", "RCTST0000001" }, { "138", "10001" },
            { "139", "840" }, { "140", "5812" }, { "141", "RPGTT" }, { "142", "{rest}firstdata" } };

    /**
     * Appended to a serial device to act as a swipe when a test gives no other reader input.
     */
    private static final String VISA_SWIPE = "%B4111********1111^DOE/JOHN^3012101?|A7C1E94B2D0F8836|FFFF9876543210E00001";

    /** Saves the POS machine's settings ({rest}: the stand-in's REST address), with a Zebra printer for both receipts. */
    private void configure(String[][] settings) throws Exception {
        // The printer settings are saved before the given settings, so a table naming the same
        // keys overrides them.
        prefs.saveSharedPrefProperty(106, "Zebra");
        prefs.saveSharedPrefProperty(60, "AA:BB:CC:DD:EE:FF");
        prefs.saveSharedPrefProperty(219, "Y");
        // Each key is parsed as a number, and {rest} becomes an https base on the local host with
        // the port held in preference 33.
        for (String[] setting : settings)
            prefs.saveSharedPrefProperty(Integer.parseInt(setting[0]), setting[1].replace("{rest}", "https://127.0.0.1:" + pref(33) + "/"));
    }

    /** Pays the amount with a voucher, whose reference is VCH-42. */
    static void payVoucher(PaymentActivity pay, String paid) {
        // Enters the amount in the mode's dialog, then the reference in the first field of the
        // first row of the payment form, which depends on that form's layout.
        mode(pay, "Voucher");
        AlertDialog amount = alert();
        fields(amount).get(0).setText(paid);
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) ((LinearLayout) ((LinearLayout) pay.findViewById(R.id.paymentFormWrapper)).getChildAt(0)).getChildAt(0)).setText("VCH-42");
        // The wait checks the running paid total, so paid equals the new total only when nothing
        // else counts toward it.
        apply(pay, paid);
    }

    @Test
    public void cashOtherModesAndAKeyedInCardPayTheSaleAndReturnToTheTransactionScreen() throws Exception {
        // Saved before the payment screen is opened.
        prefs.saveSharedPrefProperty(157, "Y");
        PaymentActivity pay = openPayment("LF Wedge").get();
        // The balance is Cola plus Lemonade, 4.00.
        assertTrue(text(pay, R.id.balanceTextField), text(pay, R.id.balanceTextField).endsWith("4.00"));

        // a voucher pays 1.00 of it, with its reference
        payVoucher(pay, "1.00");
        // 4.00 less the 1.00 voucher leaves 3.00.
        assertTrue(text(pay, R.id.balanceTextField).endsWith("3.00"));

        // a card keyed in without a gateway pays 1.00: last four, expiry, name, authorization, type
        mode(pay, "Card Keyed In");
        AlertDialog amount = alert();
        fields(amount).get(0).setText("1.00");
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        set(pay, R.id.creditCardNumberLabelValue, "41111");
        set(pay, R.id.creditCardExpDateLabelValue, "1230");
        set(pay, R.id.creditCardNameLabelValue, "JOHN DOE");
        set(pay, R.id.creditCardAuthLabelValue, "AUTH77");
        set(pay, R.id.creditCardTypeLabelValue, "Visa");
        // Five digits are refused with the last-four message; the alert is dismissed and the field
        // refilled with four digits.
        pay.findViewById(R.id.applyPaymentButton).performClick();
        assertEquals(pay.getString(R.string.enterLastFourDigitOfCardMessage), message(alert()));
        alert().dismiss();
        set(pay, R.id.creditCardNumberLabelValue, "1111");
        // The paid total is now 1.00 voucher plus 1.00 card, which makes 2.00.
        apply(pay, "2.00");

        // cash: 5.00 tendered for the 2.00 left gives 3.00 change and closes the sale
        mode(pay, "Cash");
        AlertDialog cash = alert();
        // Field 1 takes the amount tendered and field 2 shows the change: 5.00 less the 2.00 still
        // owed is 3.00.
        fields(cash).get(1).setText("5.00");
        assertEquals("3.00", fields(cash).get(2).getText().toString());
        cash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The completion alert appears only once the balance reaches zero.
        AlertDialog done = clickForAlert(pay.findViewById(R.id.applyPaymentButton));
        assertEquals(pay.getString(R.string.transactionCompleteCaption), title(done));

        List<TransactionCalls.Payment> payments = saved();
        // The payments are saved in the order they were applied: voucher, keyed-in card, cash.
        assertEquals(3, payments.size());
        assertEquals("Voucher", payments.get(0).paymentMode);
        assertEquals("VCH-42", payments.get(0).reference);
        assertEquals(1.0, payments.get(0).amount, 0.001);
        assertEquals("Card Keyed In", payments.get(1).paymentMode);
        assertEquals("1111", payments.get(1).cardNumber);
        assertEquals("AUTH77", payments.get(1).reference);
        assertEquals("Cash", payments.get(2).paymentMode);
        assertEquals(2.0, payments.get(2).amount, 0.001);
        // Once fully paid, the newest server transaction is CLOSED.
        synchronized (server.getState()) {
            assertEquals("CLOSED", server.getState().transactions.transactions.get(server.getState().transactions.transactions.size() - 1).status);
        }

        // OK: back to the transaction screen with the payment screen's result code, which shows the sale saved
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PaymentActivity.RESULT_CODE, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
        // The two screens were built separately, so the payment screen's result is handed to the
        // transaction screen by hand.
        shadowOf(trx).receiveResult(pay.getIntent(), PaymentActivity.RESULT_CODE, shadowOf(pay).getResultIntent());
        idle();
        String trxId;
        synchronized (server.getState()) {
            trxId = String.valueOf(server.getState().transactions.transactions.get(server.getState().transactions.transactions.size() - 1).id);
        }
        // The status label ends with the id of the newest server transaction.
        assertEquals(trx.getString(R.string.TransactionSavedMsg) + " " + trxId, text(trx, R.id.labelTrxStatus));
    }

    @Test
    public void aTappedGameCardPaysWhatItHoldsAndIsRefusedWhenShort() throws Exception {
        // The payment screen opens with the NFC reader setting, so tapped tags reach the screen as
        // new intents.
        ActivityController<PaymentActivity> controller = openPayment("HF NFC");
        PaymentActivity pay = controller.get();
        mode(pay, "Game Card");
        // Confirms the dialog the game card mode opens before any tag is tapped.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // 5E6F7A8B holds 1.00: refused, and the card form comes back
        AlertDialog before = alert();
        // The tag id shows in the message as uppercase hex, 5E6F7A8B.
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x5E, 0x6F, 0x7A, (byte) 0x8B }));
        idle();
        AlertDialog refused = alertAfter(before);
        assertEquals(pay.getString(R.string.CardDetailsFetchCaption), title(refused));
        // The card's 1.00 cannot cover the 4.00 sale, so the card is refused.
        assertTrue(message(refused), message(refused).contains("5E6F7A8B has only 1.00 to pay 4.00"));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // 1A2B3C4D holds 10.50: its details, then Apply pays the sale with it
        controller.newIntent(nfcTagDiscovered(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D, 0x11, 0x22, 0x33 }));
        StandIn.waitFor(() -> pay.findViewById(R.id.debitCardDetailsForm) != null || (alert() != null && alert() != refused));
        assertNotNull(pay.findViewById(R.id.debitCardDetailsForm));
        AlertDialog done = clickForAlert(pay.findViewById(R.id.applyPaymentButton));
        assertEquals(pay.getString(R.string.transactionCompleteCaption), title(done));
        List<TransactionCalls.Payment> payments = saved();
        assertEquals(1, payments.size());
        assertEquals("1A2B3C4D", payments.get(0).paymentCardNumber);
        // The card pays the whole 4.00 sale in one payment.
        assertEquals(4.0, payments.get(0).amount, 0.001);
        synchronized (server.getState()) {
            assertEquals(6.0, server.getState().game.findCard("1A2B3C4D").credits, 0.001);
            // The refused card's credits stay at 1.00.
            assertEquals(1.0, server.getState().game.findCard("5E6F7A8B").credits, 0.001);
        }
    }

    /** Presses the X of the payment's row and answers Yes. */
    private static void remove(PaymentActivity pay, int row) {
        TableLayout payments = pay.findViewById(R.id.appliedPaymentsTable);
        // Child 0 of each applied-payment row is the X control; clickForAlert returns the
        // confirmation it opens.
        AlertDialog confirm = clickForAlert(((ViewGroup) payments.getChildAt(row)).getChildAt(0));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aFirstDataPaymentIsVoidedAndAVoucherRemoved() throws Exception {
        // 2.00 by a swiped Visa through FirstData, voided within its window
        PaymentActivity pay = payAndRemove("Credit Card", "ttyUSB0", "", FIRST_DATA);
        assertVoided(pay);
        synchronized (server.getState()) {
            List<java.util.Map<String, String>> recorded = server.getState().payments.transactions;
            // The gateway's first recorded call is the sale and its last is the void.
            assertEquals("Sale VOID", recorded.get(0).get("TranCode") + " " + recorded.get(recorded.size() - 1).get("TranCode"));
        }

        // a voucher of 1.00, saved, then removed: the server keeps it with its reversal
        payVoucher(pay, "1.00");
        // The voucher follows the card payment and its reversal, so it is row 2.
        remove(pay, 2);
        StandIn.waitFor(() -> text(pay, R.id.balanceTextField).endsWith("4.00"));
        List<TransactionCalls.Payment> payments = saved();
        assertEquals(4, payments.size());
        // The reversal is -1.00 and points to the voucher through parentId.
        assertEquals(-1.0, payments.get(3).amount, 0.001);
        assertEquals(payments.get(2).id, payments.get(3).parentId);
    }

    @Test
    public void aCardPaymentTheServerDoesNotSaveIsVoided() throws Exception {
        // The serial device is created empty before the screen opens; the swipe is appended only
        // after the amount is entered.
        useDevices();
        appendTo("ttyUSB0", "");
        PaymentActivity pay = openPayment("LF Wedge").get();
        configure(FIRST_DATA);
        // a voucher saves the sale; then another device closes it on the server
        payVoucher(pay, "1.00");
        synchronized (server.getState()) {
            // Closing the newest transaction on the server makes the card payment's save fail
            // after the charge.
            server.getState().transactions.transactions.get(server.getState().transactions.transactions.size() - 1).status = "CLOSED";
        }

        // the card is charged, the server refuses the save, and the charge is voided
        mode(pay, "Credit Card");
        AlertDialog amount = alert();
        fields(amount).get(0).setText("2.00");
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        appendTo("ttyUSB0", VISA_SWIPE);
        // The card number field fills once the swipe has been read.
        StandIn.waitFor(() -> text(pay, R.id.creditCardNumberLabelValue).length() > 0);
        pay.findViewById(R.id.applyPaymentButton).performClick();
        // The wait ends only when an authorization for this card is marked voided.
        StandIn.waitFor(() -> {
            synchronized (server.getState()) {
                return server.getState().payments.authorizations.values().stream().anyMatch(a -> a.card.equals("4111111111111111") && a.voided);
            }
        });
        // Nothing stays charged to the card, and only the voucher was saved.
        assertEquals(0.0, used("4111111111111111"), 0.001);
        assertEquals(1, saved().size());
    }

    /**
     * Pays 2.00 of the sale with the gateway's card mode, the card 4111111111111111 read by the
     * device the settings name (what it sends is given first; a swipe when nothing is), applied
     * (the Adyen terminal pays at once), and asks to remove the payment; returns the payment screen.
     */
    private PaymentActivity payAndRemove(String mode, String device, String read, String[][] settings) throws Exception {
        // Non-empty reader input is written before the payment screen opens; an empty one is
        // followed by the swipe once the amount is entered.
        useDevices();
        appendTo(device, read);
        PaymentActivity pay = openPayment("LF Wedge").get();
        configure(settings);
        mode(pay, mode);
        AlertDialog amount = alert();
        fields(amount).get(0).setText("2.00");
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        if (read.isEmpty())
            appendTo(device, VISA_SWIPE);
        // Modes matched by this prefix are paid on the terminal at once, so there is no card
        // number to wait for and no Apply to press.
        if (!mode.startsWith("Adyen")) {
            StandIn.waitFor(() -> text(pay, R.id.creditCardNumberLabelValue).length() > 0);
            pay.findViewById(R.id.applyPaymentButton).performClick();
        }
        // 4.00 less the 2.00 card payment leaves 2.00.
        StandIn.waitFor(() -> text(pay, R.id.balanceTextField).endsWith("2.00"));
        assertEquals(2.0, used("4111111111111111"), 0.001);
        // The card payment is the only applied row, so it is row 0.
        remove(pay, 0);
        return pay;
    }

    /** The void reverses the card's charge, and the server keeps the payment with its reversal. */
    private void assertVoided(PaymentActivity pay) {
        // Removing the payment brings the balance back to the full 4.00.
        StandIn.waitFor(() -> text(pay, R.id.balanceTextField).endsWith("4.00"));
        List<TransactionCalls.Payment> payments = saved();
        // Payment 1 is the -2.00 reversal of payment 0, and no charge stays on the card.
        assertEquals(-2.0, payments.get(1).amount, 0.001);
        assertEquals(payments.get(0).id, payments.get(1).parentId);
        assertEquals(0.0, used("4111111111111111"), 0.001);
    }

    @Test
    public void aCardConnectPaymentIsVoidedOnItsTerminal() throws Exception {
        // Each pair is a preference key and its value; {rest} is replaced when the settings are
        // saved.
        assertVoided(payAndRemove("CardConnect Card", "C032UQ03960163", "4111111111111111|1230|JOHN DOE", new String[][] {
                { "104", "Ingenico ISMP4 Terminal" }, { "201", "496160873888" }, { "202", "testing" }, { "203", "testing123" },
                { "204", "{rest}" }, { "206", "BOLTKEY01" }, { "207", "C032UQ03960163" }, { "208", "USD" }, { "209", "{rest}bolt/" },
                { "223", "N" } }));
    }

    @Test
    public void anAdyenPaymentIsRefundedOnItsTerminal() throws Exception {
        assertVoided(payAndRemove("Adyen Card", "V400m-324688179", "4111111111111111|1230|JOHN DOE", new String[][] {
                { "104", "Adyen CC Terminal" }, { "230", "TalreroStore" }, { "231", "{rest}adyen/checkout" }, { "206", "ADYENKEY01" },
                { "207", "V400m-324688179" }, { "209", "{rest}adyen/sync" }, { "232", "5" }, { "233", "2" }, { "208", "USD" },
                { "121", "$" }, { "234", "Y" }, { "235", "N" }, { "237", "N" }, { "223", "N" },
                { "236", "{\"STORE_NAME\":\"TalreroStore\",\"MERCHANT_OS\":\"Android\",\"SERVICE_INTEGRATOR_NAME\":\"Talrero\","
                        + "\"MERCHANT_APPLICATION_NAME\":\"Handheld POS\",\"POS_SUPPLIER_NAME\":\"Talrero\","
                        + "\"POS_PRE_AUTH_ADJUST_API_URL\":\"{rest}adyen/adjustAuthorisation\",\"POS_WEB_API_VERSION\":\"v71\"}" } }));
    }

    @Test
    public void anElementPaymentIsNotVoidedFromTheHandheld() throws Exception {
        System.setProperty("stub.elementExpress", "https://127.0.0.1:" + pref(33) + "/elementexpress/");
        try {
            PaymentActivity pay = payAndRemove("Element Card", "ttyUSB0", "", new String[][] {
                    { "104", "Element" }, { "74", "1013963" }, { "75", "ELEMENTTOKEN01" }, { "76", "3928907" }, { "77", "1234" },
                    { "78", "0001" }, { "79", "https://certtransaction.elementexpress.com/" } });
            // Removal is refused with this message, so only the card payment is saved and its 2.00
            // stays charged.
            assertEquals("Void or Refund is not supported by ElementExpress gateway in handheld", message(alert()));
            assertEquals(1, saved().size());
            assertEquals(2.0, used("4111111111111111"), 0.001);
        } finally {
            System.clearProperty("stub.elementExpress");
        }
    }
}
