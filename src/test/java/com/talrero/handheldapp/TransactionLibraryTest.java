package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.talrero.parafaithhlibrary.ApplicationDetails.ApplicationDetails;
import com.talrero.parafaithhlibrary.discount.DiscountApplicationHistoryDTO;
import com.talrero.parafaithhlibrary.discount.DiscountList;
import com.talrero.parafaithhlibrary.discount.DiscountsDTO;
import com.talrero.parafaithhlibrary.framework.DataLoadTask;
import com.talrero.parafaithhlibrary.framework.DataManager;
import com.talrero.parafaithhlibrary.framework.EncryptedPreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.transaction.Transaction;
import com.talrero.parafaithhlibrary.transaction.TransactionParams;
import com.talrero.parafaithhlibrary.transaction.TransactionProfileList;
import com.talrero.parafaithhlibrary.transaction.TrxLine;
import com.talrero.parafaithhlibrary.transaction.TrxLineWithModifier;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeadersList;
import com.talrero.parafaithhlibrary.transaction.pendingOrder.PendingOrderHeadersList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The transaction classes of the library against the stand-in server, called as the transaction
 * screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionLibraryTest extends StandInTestBase {

    private static final String MAC = "02:00:00:00:00:00";

    private Server server() throws Exception {
        return new Server(RuntimeEnvironment.getApplication());
    }

    private static TransactionParams params() {
        return new TransactionParams(MAC, "supervisor", true, "", "", "", "", -1, "", -1, "", "", "", "2024-03-05T12:00:00");
    }

    private static TrxLineWithModifier line(int productId, String name, double quantity, double price) {
        return new TrxLineWithModifier(productId, name, "", "MANUAL", false, "", 2, "Food",
                new ProductCategory(-1, ""), quantity, price, 0.0, 0.0, "", -1, null, null, false);
    }

    @Test
    public void pricesTheCartThenSavesItPaid() throws Exception {
        Transaction transaction = new Transaction();
        transaction.add(line(203, "Pizza Slice", 2, 3.5), server());
        transaction.add(line(209, "Cola", 1, 2.0), server());
        assertEquals(2, transaction.getGroupedLines().size());

        transaction.fetchTrxDetails(server(), params());
        // 7.00 of pizza with 5% tax, 2.00 of cola without
        assertEquals("9.0", transaction.getPreTaxAmount());
        assertEquals("0.35", transaction.getTax());
        assertEquals(0.35, transaction.getLine(0).getPurchaseTax(), 0.001);
        assertEquals(7.35, transaction.getLine(0).getPurchasedTotalAmount(), 0.001);
        assertEquals("9.35", transaction.getNetAmount());
        assertFalse(transaction.isSaved());
        assertEquals(1, transaction.getOrderTypeGroupId());

        transaction.applyPayment(new PaymentModeDTO(1, "Cash", true, false, false, -1, false, null), "", "supervisor", MAC,
                Double.parseDouble(transaction.getBalanceAmount()), Double.parseDouble(transaction.getBalanceAmount()));
        assertEquals("0.0", transaction.getBalanceAmount());
        transaction.save(server(), params());
        assertTrue(transaction.isSaved());
        assertTrue(transaction.isClosed());
        assertTrue(transaction.getLine(0).isSavedLine());
        assertTrue(transaction.getTrxPayments().get(0).isPaymentSaved());
        assertEquals("OK", transaction.getPrintKotKDSStatus());

        // the server keeps it, with its lines
        Activity activity = systemUserScreen();
        List<com.talrero.parafaithhlibrary.restservice.transaction.Transaction> saved = new DataManager(
                RuntimeEnvironment.getApplication(), activity).getDataManager()
                .getTransaction(Integer.parseInt(transaction.getTrxId()), RuntimeEnvironment.getApplication(), activity);
        assertEquals(2, saved.get(0).getTransactionLinesDTOList().size());
        assertEquals(transaction.getLine(1).getDbLineId(), saved.get(0).getTransactionLinesDTOList().get(1).getLineId());
    }

    @Test
    public void appliesAndRemovesDiscounts() throws Exception {
        Transaction transaction = new Transaction();
        transaction.add(line(209, "Cola", 5, 2.0), server());
        DiscountList discounts = new DiscountList(server());
        assertEquals(5, discounts.size());
        assertEquals(4, discounts.getDiscountsToDisplay().size());

        transaction.applyDiscount(server(), new DiscountApplicationHistoryDTO(1, "", "0.0", -1, "", false, null), "", params());
        assertTrue(transaction.isDiscounted());
        assertEquals("*", transaction.getLine(0).getDiscountCharacters(transaction.getTrxDiscountSummary()));
        assertEquals(1.0, transaction.getDiscount(0).getDiscountAmount(), 0.001);
        assertEquals("9.0", transaction.getNetAmount());

        try {
            transaction.applyDiscount(server(), new DiscountApplicationHistoryDTO(2, "CPN1002", "0.0", -1, "", false, null), "", params());
            fail("a used coupon");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CPN1002"));
        }
        DiscountsDTO coupon = new DiscountsDTO(server(), "CPN1001");
        assertEquals(2, coupon.getDiscountId());

        assertTrue(transaction.removeDiscountLine(1));
        transaction.fetchTrxDetails(server(), params());
        assertFalse(transaction.isDiscounted());
        assertEquals("10.0", transaction.getNetAmount());

        TransactionProfileList profiles = new TransactionProfileList();
        profiles.fetchTransactionProfileList(server(), "-1");
        assertEquals(2, profiles.size());
        assertTrue(profiles.getTransactionProfileDTO(1).isVerificationRequired());
    }

    @Test
    public void ordersAreOpenedKeptAndTravelInIntents() throws Exception {
        Transaction transaction = new Transaction();
        transaction.add(line(203, "Pizza Slice", 1, 3.5), server());
        transaction.setOrderHeader(new OrderHeader(-1, "12", "", "supervisor", "", "OPEN", "2024-03-05T12:00:00", "0.0",
                -1, -1, MAC, ""));
        transaction.createOrder(server(), params());
        assertTrue(transaction.isSaved());
        assertTrue(transaction.getOrderHeader().getOrderId() > 0);

        OrderHeadersList open = new OrderHeadersList(server(), "supervisor", MAC);
        assertEquals(2, open.size());
        assertEquals("12", open.get(1).getTableNumber());

        // opened again from the list, with its lines from the server
        Transaction reopened = new Transaction(String.valueOf(open.get(1).getTrxId()), open.get(1));
        assertTrue(reopened.isFetchTrxDetails());
        reopened.fetchTrxDetails(server(), params());
        assertEquals(1, reopened.getLineCount());
        reopened.add(line(209, "Cola", 1, 2.0), server());
        reopened.convertListToGson();
        Transaction passed = (Transaction) roundTrip(reopened);
        passed.convertGsonToList();
        assertEquals(2, passed.getLineCount());
        assertTrue(passed.getLine(1) instanceof TrxLineWithModifier);
        passed.addToOrder(server(), params());
        // pizza 3.50 with 5% tax and cola 2.00: 5.68, rounded to 0.05
        assertEquals("5.7", passed.getNetAmount());

        passed.changeTrxStatus(server(), MAC);
        assertTrue(passed.isPending());
        Activity activity = systemUserScreen();
        PendingOrderHeadersList pending = new PendingOrderHeadersList(activity, prefs, "PENDING", "0", "100");
        assertEquals(1, pending.size());
        assertEquals(passed.getTrxId(), String.valueOf(pending.get(0).getTrxId()));
    }

    @Test
    public void aLoadRunsInTheBackgroundAndEndsOnTheUiThread() throws Exception {
        final Object[] ended = new Object[4];
        DataLoadTask<String> task = new DataLoadTask<String>() {
            @Override
            protected String loadInBackground() throws Exception {
                throw new Exception("SystemAuthException");
            }

            @Override
            protected void onEndLoading(boolean success, boolean hasData, String result, Exception error) {
                ended[0] = success;
                ended[1] = hasData;
                ended[3] = error.getMessage();
            }
        };
        task.run();
        StandIn.waitFor(() -> ended[0] != null);
        assertEquals(false, ended[0]);
        assertEquals("SystemAuthException", ended[3]);
    }

    /** A screen with the system user's credentials stored, and the app's details the splash screen sets. */
    private static Activity systemUserScreen() {
        ApplicationDetails.version = "2.153.0.9";
        ApplicationDetails.applicationName = "TABLETPOS";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EncryptedPreferencesHandler.savePreferences("SystemUserId", "system", activity);
        EncryptedPreferencesHandler.savePreferences("SystemUserPassword", "system1", activity);
        return activity;
    }

    private static Object roundTrip(Object object) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
