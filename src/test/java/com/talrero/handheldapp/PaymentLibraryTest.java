package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talrero.parafaithhlibrary.card.ReadOnlyCard;
import com.talrero.parafaithhlibrary.executioncontext.ExecutionContext;
import com.talrero.parafaithhlibrary.executioncontext.ExecutionContextParams;
import com.talrero.parafaithhlibrary.framework.PrintHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.payment.PaymentCardDetails;
import com.talrero.parafaithhlibrary.payment.PaymentDetails;
import com.talrero.parafaithhlibrary.payment.PaymentParams;
import com.talrero.parafaithhlibrary.payment.gateway.FirstDataPaymentGateway;
import com.talrero.parafaithhlibrary.payment.gateway.PaymentGateway;
import com.talrero.parafaithhlibrary.waiver.AccountCreditPlusSummary;
import com.talrero.parafaithhlibrary.waiver.AccountSummary;
import com.talrero.parafaithhlibrary.waiver.BusinessDateTime;
import com.talrero.parafaithhlibrary.waiver.SiteTime;
import com.talrero.stubserver.CardCalls;
import com.talrero.stubserver.PaymentProcessors;
import com.zebra.sdk.comm.ConnectionException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the payment screen uses from the library, against the stand-in server: the credit plus
 * summaries, business day, site time and execution context (REST), the receipt printer (Zebra's stand-in in the
 * stub.devices folder), the FirstData gateway (the stand-in's FirstData URL), and the payment
 * screen's layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentLibraryTest extends StandInTestBase {

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void webApiToken() throws Exception {
        synchronized (server.getState()) {
            server.getState().tokens.put("payment-test-token", "system");
        }
        prefs.saveSharedPrefProperty(184, "payment-test-token");
    }

    @Test
    public void creditPlusSummariesBusinessDayAndSiteTimeComeFromTheServer() throws Exception {
        webApiToken();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime dayStart = now.toLocalDate().atTime(6, 0);
        if (now.isBefore(dayStart))
            dayStart = dayStart.minusDays(1);
        String played = dayStart.plusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        synchronized (server.getState()) {
            server.getState().game.findCard("1A2B3C4D").timeMinutes = 25;
            CardCalls.PlayedGame play = new CardCalls.PlayedGame();
            play.cardNumber = "1A2B3C4D";
            play.date = played;
            play.gameName = "Laser Tag";
            play.minutes = 5;
            server.getState().cards.gamePlays.add(play);
        }
        Activity activity = activity();
        ReadOnlyCard card = new ReadOnlyCard(new Server(RuntimeEnvironment.getApplication()), "manager", "1A2B3C4D");
        JSONObject[] results = new JSONObject[4];

        new AccountSummary(activity, card, result -> results[0] = result).getAccountSummaryAsync();
        StandIn.waitFor(() -> results[0] != null);
        assertEquals(25, results[0].getInt("CreditPlusTime"));
        assertEquals("25. Mins", results[0].getString("FormattedCreditPlusTime"));

        new AccountCreditPlusSummary(activity, card, result -> results[1] = result).getAccountCreditPlusSummaryAsync();
        StandIn.waitFor(() -> results[1] != null);
        assertEquals(25, results[1].getInt("timeInMins"));
        assertTrue(results[1].getBoolean("isCreditPlusTypeTime"));
        assertEquals(played.replace("T", " "), results[1].getString("playStartTime"));

        new BusinessDateTime(activity, result -> results[2] = result).getBusinessDateTimeAsync();
        StandIn.waitFor(() -> results[2] != null);
        assertEquals(dayStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), results[2].getString("bStartTime"));
        assertEquals(dayStart.plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), results[2].getString("bEndTime"));

        new SiteTime(activity, result -> results[3] = result).getSiteTimeAsync();
        StandIn.waitFor(() -> results[3] != null);
        assertTrue(results[3].getString("date"), results[3].getString("date").startsWith(LocalDate.now().toString() + "T")
                || results[3].getString("date").startsWith(LocalDate.now().plusDays(1).toString() + "T"));
    }

    @Test
    public void theExecutionContextMovesTheTokenToThePosMachine() throws Exception {
        webApiToken();
        new ExecutionContext(prefs, activity(), new ExecutionContextParams(pref(158), "Handheld POS 1")).getExcecutionContext();
        String token = pref(184);
        assertFalse(token.equals("payment-test-token"));
        synchronized (server.getState()) {
            assertEquals("system", server.getState().tokens.get(token));
            assertFalse(server.getState().tokens.containsKey("payment-test-token"));
        }
        try {
            new ExecutionContext(prefs, activity(), new ExecutionContextParams(pref(158), "No such POS")).getExcecutionContext();
            fail("moved to an unknown machine");
        } catch (Exception e) {
            assertEquals("POS machine No such POS not found", e.getMessage());
        }
    }

    @Test
    public void aZebraPrinterPrintsWhatItIsSentAndFailsOutOfRange() throws Exception {
        prefs.saveSharedPrefProperty(106, "Zebra");
        Activity activity = activity();
        File devices = Files.createTempDirectory("devices").toFile();
        System.setProperty("stub.devices", devices.getPath());
        try {
            new PrintHandler(activity, "AA:BB:CC:00:11:22").getReaderInstance().connectAndPrint("Receipt line");
            Bitmap black = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
            black.eraseColor(Color.BLACK);
            new PrintHandler(activity, "AA:BB:CC:00:11:22").getReaderInstance().connectAndPrint(black);
            String printed = new String(Files.readAllBytes(new File(devices, "printer-AABBCC001122").toPath()), StandardCharsets.UTF_8);
            assertEquals("Receipt line\r\n^XA^PW10^LL2^FO0,0^GFA,4,4,2,FFC0FFC0^FS^XZ", printed);
        } finally {
            System.clearProperty("stub.devices");
        }
        try {
            new PrintHandler(activity, "AA:BB:CC:00:11:22").getReaderInstance().connectAndPrint("Receipt line");
            fail("printed without a printer");
        } catch (ConnectionException e) {
            assertTrue(e.getMessage().startsWith("Could not connect to device"));
        }
    }

    /** The gateway's reports, as the payment screen's status handler gets them. */
    private final List<Message> reports = new ArrayList<>();

    private FirstDataPaymentGateway firstData(Activity activity) throws Exception {
        Handler statusHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(Message.obtain(msg));
            }
        };
        return new FirstDataPaymentGateway(activity, statusHandler, "HANDHELDPOS", "RCT001", "00000001", "RCTST0000001", "10001",
                "00010000001", 30, 160, "840", "RPGTT", "5812", "https://127.0.0.1:" + pref(33) + "/firstdata");
    }

    private PaymentParams params(PaymentCardDetails card, String amount) {
        Date now = new Date();
        String local = FirstDataPaymentGateway.getLocalDateTime(now);
        return new PaymentParams(card, FirstDataPaymentGateway.getInvoiceNumber(), amount, FirstDataPaymentGateway.getSTAN(), now, local,
                FirstDataPaymentGateway.getTransmissionDateTime(local));
    }

    /** Waits for the gateway's next report other than "contacting the gateway". */
    private Message nextReport(Activity activity) {
        int seen = reports.size();
        String requesting = activity.getString(com.talrero.parafaithhlibrary.R.string.requestingGatewayMsg);
        StandIn.waitFor(() -> {
            for (int i = seen; i < reports.size(); i++)
                if (reports.get(i).what != PaymentGateway.SHOW_ALERT || !requesting.equals(((Bundle) reports.get(i).obj).getString("message")))
                    return true;
            return false;
        });
        for (int i = seen; ; i++)
            if (reports.get(i).what != PaymentGateway.SHOW_ALERT || !requesting.equals(((Bundle) reports.get(i).obj).getString("message")))
                return reports.get(i);
    }

    private double used(String cardNumber) {
        synchronized (server.getState()) {
            for (PaymentProcessors.Card card : server.getState().payments.cards)
                if (card.number.equals(cardNumber))
                    return card.used;
        }
        throw new AssertionError("no card " + cardNumber);
    }

    @Test
    public void firstDataChargesASwipedCardVoidsItAndDeclinesAboveTheLimit() throws Exception {
        Activity activity = activity();
        FirstDataPaymentGateway gateway = firstData(activity);

        PaymentParams sale = params(new PaymentCardDetails("XXXXXXXXXXXX1111", "1230", "JOHN DOE", "A7C1E94B2D0F8836", ""), "12.5");
        gateway.doTransaction(sale, "PerformSale", false);
        Message approved = nextReport(activity);
        assertEquals(PaymentGateway.PAYMENT_TRANSACTION_SUCCESSFUL, approved.what);
        PaymentDetails details = (PaymentDetails) ((Bundle) approved.obj).getSerializable("PaymentDetails");
        assertEquals(PaymentDetails.AUTH_STATUS_APPROVED, details.getTransactionStatus());
        assertEquals("12.50", details.getTrxAmount());
        assertEquals("Visa", details.getCardType());
        assertEquals("Sale", details.getTransactionType());
        assertEquals(sale.getInvoiceNumber(), details.getReferenceNumber());
        assertEquals(6, details.getAuthID().length());
        assertFalse(details.getToken().isEmpty());
        assertEquals("Y", details.getAci());
        // the device has not reported a Transaction Armor key yet
        assertTrue(details.isSecurityKeyUpdateRequired());
        assertEquals(12.5, used("4111111111111111"), 0.001);

        PaymentParams voidParams = params(new PaymentCardDetails("Magnetic Stripe Reader", "1230"), "12.5");
        voidParams.setVoid(true);
        voidParams.setOriginalRefNumber(details.getReferenceNumber());
        voidParams.setOriginalSTAN(details.getSTAN());
        voidParams.setOriginalAuthId(details.getAuthID());
        voidParams.setAuthToken(details.getToken());
        voidParams.setAuthCardType(details.getCardType());
        voidParams.setOriginalResponseCode(details.getResponseCode());
        voidParams.setOriginalLocalDateTime(details.getTrxLocalDateTime());
        voidParams.setOriginalTransmissionDateTime(details.getTrxTransmissionDateTime());
        gateway.doVoid(voidParams, "VOID");
        assertEquals(PaymentGateway.PAYMENT_VOID_SUCCESSFUL, nextReport(activity).what);
        assertEquals(0, used("4111111111111111"), 0.001);

        gateway.doTransaction(params(new PaymentCardDetails("XXXXXXXXXXXX5454", "1230", "JANE ROE", "B3D25F07A1C4E962", ""), "45.00"),
                "PerformSale", false);
        Message declined = nextReport(activity);
        assertEquals(PaymentGateway.SHOW_ALERT, declined.what);
        assertEquals("Insufficient funds", ((Bundle) declined.obj).getString("message"));
    }

    @Test
    public void thePaymentScreensLayoutsHoldTheViewsTheScreenLooksUp() {
        Activity activity = activity();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(activity);
        android.view.View screen = inflater.inflate(R.layout.paymentscreen, null);
        assertTrue(screen.findViewById(R.id.paymentModesLayout) instanceof LinearLayout);
        assertTrue(screen.findViewById(R.id.paymentFormWrapper) instanceof LinearLayout);
        assertTrue(screen.findViewById(R.id.paymentAmountField) instanceof Button);
        assertTrue(screen.findViewById(R.id.appliedPaymentsTable) instanceof android.widget.TableLayout);
        assertTrue(screen.findViewById(R.id.balanceTextField) instanceof android.widget.TextView);
        android.view.View creditCard = inflater.inflate(R.layout.creditcarddetailslayout, null);
        assertTrue(creditCard.findViewById(R.id.creditCardLytInPaymentScreen) instanceof android.widget.RelativeLayout);
        assertTrue(creditCard.findViewById(R.id.creditCardNumberLabelValue) instanceof android.widget.EditText);
        assertEquals(android.view.View.GONE, creditCard.findViewById(R.id.creditCardManualEntryLayout).getVisibility());
        android.view.View cardDialog = inflater.inflate(R.layout.gif_dialog_layout, null);
        assertTrue(cardDialog.findViewById(R.id.wvGifDialogImage) instanceof android.webkit.WebView);
        assertTrue(cardDialog.findViewById(R.id.tapCardIcon) instanceof android.widget.ImageButton);
        assertTrue(cardDialog.findViewById(R.id.ivGifDialogClose) instanceof android.widget.ImageView);
    }
}
