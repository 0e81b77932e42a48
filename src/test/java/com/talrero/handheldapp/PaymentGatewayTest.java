/*
 * Drives the library's card readers and payment gateways directly, without a payment screen,
 * against the local server. setUp builds a bare Activity and a main-looper Handler that keeps a
 * copy of every message the readers and gateways send. awaitCard takes the card a reader posts.
 * awaitDecision skips the gateway's requesting alert and returns the first success, void success
 * or other alert, tagged with its code. Card data goes in by appending text to a named device, and
 * used(...) reads what the server has charged to a card number, so each charge, decline and void
 * is checked against a running total.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.cardreader.AdyenCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.CreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.ElementCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.IDTECHVPCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.MercuryCreditCardReader;
import com.talrero.parafaithhlibrary.payment.cardreader.UniPayIIICreditCardReader;
import com.talrero.parafaithhlibrary.payment.gateway.AdyenPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.ElementPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.MercuryPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.UniPayIIIPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.cardconnect.CardConnectPaymentGateway;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Card payment rules no payment screen test reaches (CardPaymentTest takes the card payments through
 * the screen): Mercury's decline above the card's limit, Element's partial approval, UniPay III
 * cards through Element, and the gateways' voids and reversals. A credit card reader reads the
 * card from its device; the payment gateway charges it at its processor (the stand-in server's),
 * which approves or declines from the card and the amount.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayTest extends StandInTestBase {

    /**
     * The Mercury test shows what the reader takes from this swipe: the masked number, the expiry
     * 1230 from the track's 3012, and JOHN DOE from DOE/JOHN. Charges count against the full
     * numbers 4111111111111111 and 5454545454545454.
     */
    private static final String VISA_SWIPE = "%B4111********1111^DOE/JOHN^3012101?|A7C1E94B2D0F8836|FFFF9876543210E00001";
    private static final String MASTERCARD_SWIPE = "%B5454********5454^ROE/JANE^3012101?|B3D25F07A1C4E962|FFFF9876543210E00002";

    private Activity activity;
    /**
     * Filled by the handler and read and trimmed by the await helpers. Both run on the test
     * thread, since the main looper only runs inside waitFor.
     */
    private final List<Message> messages = new ArrayList<>();
    private Handler screen;

    @Before
    public void setUp() throws Exception {
        useDevices();
        // Sets stub.elementExpress to the local server's elementexpress path, on the port kept
        // under preference 33. tearDown clears it so it does not reach other tests.
        System.setProperty("stub.elementExpress", "https://127.0.0.1:" + pref(33) + "/elementexpress/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A Looper recycles each Message once handleMessage returns, so only a copy of what and
        // obj is kept; the original's fields would be reset afterwards.
        screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.what = msg.what;
                copy.obj = msg.obj;
                messages.add(copy);
            }
        };
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.elementExpress");
    }

    /** The first message with code what, waiting for it. */
    private Message awaitMessage(int what) {
        // The found message and all before it are removed, so a second call for the same code
        // waits for a newer message.
        StandIn.waitFor(() -> messages.stream().anyMatch(m -> m.what == what));
        Message found = messages.stream().filter(m -> m.what == what).findFirst().get();
        // what came after it is still to be looked at
        messages.subList(0, messages.indexOf(found) + 1).clear();
        return found;
    }

    /** The alert the gateway shows after its "requesting" alert. */
    private Bundle awaitDecision() {
        // The requesting alert, shown while the processor is asked, is told apart by its text and
        // never counts as the decision.
        String requesting = activity.getString(com.talrero.parafaithhlibrary.R.string.requestingGatewayMsg);
        StandIn.waitFor(() -> messages.stream().anyMatch(m -> m.what == PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL
                || m.what == PaymentGateway.PAYMENT_VOID_SUCCESSFUL
                || (m.what == PaymentGateway.SHOW_ALERT && !requesting.equals(((Bundle) m.obj).getString("message")))));
        Message found = messages.stream().filter(m -> m.what == PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL
                || m.what == PaymentGateway.PAYMENT_VOID_SUCCESSFUL
                || (m.what == PaymentGateway.SHOW_ALERT && !requesting.equals(((Bundle) m.obj).getString("message")))).findFirst().get();
        // Everything received so far is dropped, so the next call sees only the messages of the
        // next request.
        messages.clear();
        Bundle bundle = (Bundle) found.obj;
        // The code is stored in the message's own bundle, which is changed in place, so
        // assertOutcome can compare it.
        bundle.putInt("what", found.what);
        return bundle;
    }

    private static void assertOutcome(int what, Bundle outcome) {
        // On a mismatch the failure text shows the alert's title and message, for example why a
        // charge meant to pass was declined.
        assertEquals(outcome.getString("title") + ": " + outcome.getString("message"), what, outcome.getInt("what"));
    }

    private PaymentCardDetails awaitCard() {
        return (PaymentCardDetails) ((Bundle) awaitMessage(CreditCardReader.UPDATE_CARD_DETAILS).obj).getSerializable("PaymentCardDetails");
    }

    @Test
    public void mercuryChargesTheSwipedCardWithinItsLimit() throws Exception {
        // The device is set up empty before the reader is built and the swipe is appended only
        // after, so the reader sees the swipe as new data.
        appendTo("ttyUSB0", "");
        MercuryCreditCardReader reader = new MercuryCreditCardReader(activity, screen);
        appendTo("ttyUSB0", VISA_SWIPE);
        PaymentCardDetails card = awaitCard();
        reader.stopReader();
        assertEquals("4111********1111", card.getCreditCardNumber());
        assertEquals("1230", card.getCreditCardExpDate());
        assertEquals("JOHN DOE", card.getCreditCardHolderName());

        MercuryPaymentGateway gateway = new MercuryPaymentGateway(activity, screen);
        gateway.doTransaction(new PaymentParams(card, "POS17001", "12.50", "POS17", new Date()), "", false);
        Bundle approved = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL, approved);
        PaymentDetails details = (PaymentDetails) approved.getSerializable("PaymentDetails");
        assertEquals("Approved", details.getTransactionStatus());
        // After this sale the card's running total at the server is 12.50.
        assertEquals(12.5, used("4111111111111111"), 0.001);

        // 600 is more than what is left of the card's 500
        gateway.doTransaction(new PaymentParams(card, "POS17002", "600", "POS17", new Date()), "", false);
        Bundle declined = awaitDecision();
        assertOutcome(PaymentGateway.SHOW_ALERT, declined);
        assertEquals("Payment Failed", declined.getString("title"));
        assertEquals("Insufficient funds", declined.getString("message"));
        // The total stays 12.50: of the card's 500, 487.50 was left, and 600 is above it.
        assertEquals(12.5, used("4111111111111111"), 0.001);
    }

    @Test
    public void mercuryChargesForAMachineWhoseNameHasASpace() throws Exception {
        appendTo("ttyUSB0", "");
        MercuryCreditCardReader reader = new MercuryCreditCardReader(activity, screen);
        appendTo("ttyUSB0", VISA_SWIPE);
        PaymentCardDetails card = awaitCard();
        reader.stopReader();
        MercuryPaymentGateway gateway = new MercuryPaymentGateway(activity, screen);
        // A machine name with a space, Front Desk, is charged like POS17 and adds 7.50 to the
        // card's total.
        gateway.doTransaction(new PaymentParams(card, "POS17003", "7.50", "Front Desk", new Date()), "", false);
        Bundle approved = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL, approved);
        assertEquals(7.5, used("4111111111111111"), 0.001);
    }

    @Test
    public void elementKeepsTheNoonHourOfATransaction() throws Exception {
        Calendar time = Calendar.getInstance();
        // The two digits after the date are the hour, and the parsed time must read 12 in
        // HOUR_OF_DAY.
        time.setTime(ElementPaymentGateway.convertToDate("20240315123005"));
        assertEquals(12, time.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void elementApprovesWhatIsLeftOfTheLimit() throws Exception {
        appendTo("ttyUSB0", "");
        ElementCreditCardReader reader = new ElementCreditCardReader(activity, screen);
        appendTo("ttyUSB0", MASTERCARD_SWIPE);
        PaymentCardDetails card = awaitCard();
        reader.stopReader();
        ElementPaymentGateway gateway = new ElementPaymentGateway(activity, screen, "1013963", "ELEMENTTOKEN01", "3928907",
                "1234", "0001", "https://certtransaction.elementexpress.com/");
        // 50.00 is asked and 40.00 is authorised. The gateway reports this partial approval as a
        // success, with the card type taken from the response.
        gateway.doTransaction(new PaymentParams(card, "INV2001", "50.00", "cashier", "1.0", new Date()), "", false);
        Bundle partial = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL, partial);
        PaymentDetails details = (PaymentDetails) partial.getSerializable("PaymentDetails");
        assertEquals("40.00", details.getAuthAmount());
        assertEquals("MASTERCARD", details.getCardType());
        assertEquals(40.0, used("5454545454545454"), 0.001);

        // After the 40.00 nothing is left on the card, so even 5.00 is declined with a message
        // mentioning Insufficient funds.
        gateway.doTransaction(new PaymentParams(card, "INV2002", "5.00", "cashier", "1.0", new Date()), "", false);
        Bundle declined = awaitDecision();
        assertOutcome(PaymentGateway.SHOW_ALERT, declined);
        assertTrue(declined.getString("message").contains("Insufficient funds"));
    }

    @Test
    public void uniPayCardsGoThroughElement() throws Exception {
        UniPayIIICreditCardReader reader = new UniPayIIICreditCardReader(activity, screen);
        // The UniPay device gets a plain track string; the reader turns its 3012 into the expiry
        // 1230.
        appendTo("unipay", ";4111111111111111=30121010000000000000?");
        PaymentCardDetails card = awaitCard();
        reader.stopReader();
        assertEquals("1230", card.getCreditCardExpDate());
        // Takes the same Element account arguments as ElementPaymentGateway, and the 20 it charges
        // adds to the same card total as the other readers' charges.
        UniPayIIIPaymentGateway gateway = new UniPayIIIPaymentGateway(activity, screen, "1013963", "ELEMENTTOKEN01", "3928907",
                "1234", "0001", "https://certtransaction.elementexpress.com/");
        gateway.doTransaction(new PaymentParams(card, "INV3001", "20", "cashier", "1.0", new Date()), "", false);
        Bundle approved = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL, approved);
        assertEquals(20.0, used("4111111111111111"), 0.001);
    }

    @Test
    public void cardConnectChargesAndVoidsTheTokenOfTheReadCard() throws Exception {
        String base = "https://127.0.0.1:" + pref(33) + "/";
        appendTo("00:11:22:33:44:55", "");
        // Given the device address and the server base, the reader reports a card carrying a
        // token. The test checks that the token starts with 9 and ends in the last four digits,
        // 1111.
        IDTECHVPCreditCardReader reader = new IDTECHVPCreditCardReader(activity, screen, "00:11:22:33:44:55", base);
        appendTo("00:11:22:33:44:55", ";4111111111111111=30121010000000000000?");
        PaymentCardDetails card = awaitCard();
        reader.stopReader();
        assertTrue(card.getToken().startsWith("9"));
        assertTrue(card.getToken().endsWith("1111"));

        PaymentModeDTO mode = new PaymentModeDTO(2, "Credit Card", false, true, false, 4, false, "CardConnect");
        CardConnectPaymentGateway gateway = new CardConnectPaymentGateway(activity, screen, "496160873888", "testing", "testing123", base);
        Date now = new Date();
        // The local time string is made from now, and the transmission time from that string, so
        // both describe the same moment.
        String local = CardConnectPaymentGateway.getLocalDateTime(now);
        PaymentParams sale = new PaymentParams(mode, "77", card, "30.00", "1", now, local,
                CardConnectPaymentGateway.getTransmissionDateTime(local), "POS17", "cashier");
        gateway.doTransaction(sale, "", false);
        Bundle approved = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL, approved);
        PaymentDetails details = (PaymentDetails) approved.getSerializable("PaymentDetails");
        assertEquals("VISA", details.getCardType());
        assertEquals(30.0, used("4111111111111111"), 0.001);

        PaymentParams voidParams = new PaymentParams(mode, "78", card, "30.00", "1", now, local,
                CardConnectPaymentGateway.getTransmissionDateTime(local), "POS17", "cashier");
        // The void names the sale by the reference number its approval returned, with the original
        // 30.00 and the card type. After it the card's total is back to 0.
        voidParams.setOriginalRefNumber(details.getReferenceNumber());
        voidParams.setOriginalAuthAmount("30.00");
        voidParams.setAuthCardType("VISA");
        voidParams.setVoid(true);
        gateway.doVoid(voidParams, "VOID");
        Bundle voided = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_VOID_SUCCESSFUL, voided);
        assertEquals(0.0, used("4111111111111111"), 0.001);
    }

    private static PaymentParams adyenParams(PaymentModeDTO mode, String amount, String transactionType, String typeOfAuth) {
        Date now = new Date();
        PaymentParams params = new PaymentParams(mode, "-1", amount, now, AdyenPaymentGateway.getLocalDateTime(now), null, null, 0.0);
        // Each call gets a new random guid and a transaction id from System.nanoTime, so no two
        // requests in one test share ids. The reversal overwrites its id with the sale's record
        // number.
        params.setGuid(UUID.randomUUID().toString());
        params.setMerchantId("POS17");
        params.setTransactionId("T" + System.nanoTime());
        params.setCcRequestId("101");
        params.setTransactionType(transactionType);
        params.setTypeOfAuth(typeOfAuth);
        return params;
    }

    @Test
    public void theAdyenTerminalChargesThePresentedCardAndReversesIt() throws Exception {
        AdyenCreditCardReader reader = new AdyenCreditCardReader(activity, screen);
        // The Adyen reader reads no card itself. It only posts INITIATE_ADYEN_PAYMENT, which is
        // awaited before the reader is stopped.
        awaitMessage(CreditCardReader.INITIATE_ADYEN_PAYMENT);
        reader.stopReader();

        PaymentModeDTO mode = new PaymentModeDTO(2, "Credit Card", false, true, false, 5, false, "AdyenPayment");
        AdyenPaymentGateway gateway = adyenGateway();
        // The presented card is written as number|expiry|name to the terminal's device before the
        // sale is sent.
        appendTo(ADYEN_TERMINAL, "4111111111111111|1230|JOHN DOE");
        gateway.doTransaction(adyenParams(mode, "42.00", "SALE", "PerformSale"), "PerformSale", false);
        Bundle approved = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL, approved);
        PaymentDetails details = (PaymentDetails) approved.getSerializable("PaymentDetails");
        // The approval masks the account number down to its last four digits.
        assertEquals("XXXXXXXXXXXX1111", details.getAccountNo());
        assertEquals(42.0, details.getAmount(), 0.001);
        assertEquals(42.0, used("4111111111111111"), 0.001);

        PaymentParams reversal = adyenParams(mode, "42.00", "SALE", "PerformSale");
        reversal.setTransactionId(details.getRecordNo());
        reversal.setCardType(details.getCardType());
        // Reversing by the sale's record number brings the card's total from 42.00 back to 0.
        gateway.doVoid(reversal, "VOID");
        Bundle reversed = awaitDecision();
        assertOutcome(PaymentGateway.PAYMENT_VOID_SUCCESSFUL, reversed);
        assertEquals(0.0, used("4111111111111111"), 0.001);

        // the expired card is refused
        appendTo(ADYEN_TERMINAL, "4000000000000069|0120|OLD CARD");
        gateway.doTransaction(adyenParams(mode, "10.00", "SALE", "PerformSale"), "PerformSale", false);
        Bundle declined = awaitDecision();
        assertOutcome(PaymentGateway.SHOW_ALERT, declined);
        assertTrue(declined.getString("message").contains("Expired card"));
    }

    /**
     * The terminal id is passed to the gateway, and it is also the device name appendTo writes the
     * presented card to.
     */
    private static final String ADYEN_TERMINAL = "V400m-324688179";

    /** The Adyen gateway for the terminal, on the stand-in's Adyen service. */
    private AdyenPaymentGateway adyenGateway() throws Exception {
        // The sync, checkout and adjustAuthorisation endpoints all sit under the local server's
        // /adyen/ path, on the port from preference 33.
        String base = "https://127.0.0.1:" + pref(33) + "/adyen/";
        return new AdyenPaymentGateway(activity, screen, ADYEN_TERMINAL, base + "sync", base + "checkout",
                "ADYENKEY01", "TalreroStore", "USD", "TalreroStore", new HashMap<String, String>(), 30000, false, false, false,
                false, "1", base + "adjustAuthorisation", "v71", "2");
    }

    @Test
    public void anAdyenAdjustmentBeyondTheCardsLimitIsDeclined() throws Exception {
        PaymentModeDTO mode = new PaymentModeDTO(2, "Credit Card", false, true, false, 5, false, "AdyenPayment");
        AdyenPaymentGateway gateway = adyenGateway();
        appendTo(ADYEN_TERMINAL, "5454545454545454|1230|JANE ROE");
        gateway.doTransaction(adyenParams(mode, "30.00", "SALE", "PerformSale"), "PerformSale", false);
        PaymentDetails details = (PaymentDetails) awaitDecision().getSerializable("PaymentDetails");

        // a new total of 50.00 is 20.00 more than the 10.00 the card has left
        PaymentParams adjustment = adyenParams(mode, "50.00", "Authorization", "Authorization");
        // The pre-auth payment id is the second dot-separated part of the sale's record number;
        // for example "a.b.c" gives "b".
        adjustment.setPreAuthPaymentId(details.getRecordNo().split("\\.")[1]);
        adjustment.setLastTrxResponseOrigin(details.getResponseOrigin());
        gateway.doTransaction(adjustment, "Authorization", true);
        Bundle refused = awaitDecision();
        assertOutcome(PaymentGateway.SHOW_ALERT, refused);
        assertTrue(refused.getString("message").contains("Insufficient funds"));
        // The total stays 30.00, so the refused adjustment charged nothing; the card had 10.00
        // left, and raising the total to 50.00 needed 20.00.
        assertEquals(30.0, used("5454545454545454"), 0.001);
    }
}
