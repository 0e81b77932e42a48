package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrero.stubserver.SurveyCalls;
import com.talrero.stubserver.TransactionCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Waiver mapping (WaiverMappingActivity) as the transaction screen opens it for a cart whose
 * product needs signed waivers.
 */
@RunWith(RobolectricTestRunner.class)
public class WaiverMappingTest extends StandInTestBase {

    @Test
    public void paymentOfAWaiverProductMapsItsSignerThenGoesOnToPay() throws Exception {
        SurveyCalls.SignedWaiver resigned = new SurveyCalls.SignedWaiver(); // Mary re-signs her expired WV1002
        // Id 3 is the value the final check expects as customerSignedWaiverId, so this signature,
        // rather than the expired one, must be the one mapped.
        resigned.id = 3; resigned.customerId = 2; resigned.waiverSetDetailId = 1; resigned.waiverCode = "WV1003";
        // The far-off expiry keeps this signature valid whenever the test runs.
        resigned.signedDate = "2024-04-01T10:00:00"; resigned.expiryDate = "2099-04-01T10:00:00"; resigned.active = true;
        synchronized (server.getState()) {
            server.getState().surveys.signedWaivers.add(resigned);
        }
        ProductsActivity products = TransactionTest.openProducts();
        TransactionTest.addProduct(products, "Attractions", "Go Kart Ride");
        TransactionTest.enter("Driver 1"); // its line remark is mandatory
        TableLayout cart = products.findViewById(R.id.orderTableLayout);
        // The test takes a table with more than one child as a sign that the line has reached the
        // cart.
        StandIn.waitFor(() -> cart.getChildCount() > 1);
        TransactionActivity trx = TransactionTest.openTransaction(products);

        // a new cart goes to the mapping unsaved; the mapping screen opens its order
        trx.findViewById(R.id.paymentButton).performClick();
        // The mapping screen is started for a result, so it is read from the for-result record,
        // not from getNextStartedActivity.
        Intent next = shadowOf(trx).getNextStartedActivityForResult().intent;
        assertEquals(WaiverMappingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PAYMENT", next.getStringExtra("SELECTED_TRX_METHOD"));
        WaiverMappingActivity mapping = Robolectric.buildActivity(WaiverMappingActivity.class, next).setup().get();
        // Settling first gives the mapping screen time to save the order before the latest one is
        // read from the server.
        TransactionTest.settle();
        TransactionCalls.Trx order = TransactionTest.latest(server);
        // The name and remark are joined so that one assert checks both.
        assertEquals("Go Kart Ride Driver 1", order.lines.get(0).productName + " " + order.lines.get(0).remarks);

        // the latest signer (Mary) picked, then mapped to the ride's group; OK posts her valid signature only
        ViewGroup signers = mapping.findViewById(R.id.searchCustomerResult);
        assertEquals("Mary Jones", ((TextView) signers.getChildAt(0).findViewById(R.id.labelCustomerName)).getText().toString());
        // The click goes to the row's inner layout rather than the row itself.
        signers.getChildAt(0).findViewById(R.id.searchCustomersLinearLayout).performClick();
        ViewGroup groups = mapping.findViewById(R.id.waiverAssignedProductsRecyclerView);
        groups.getChildAt(0).findViewById(R.id.waiverProductsCard).performClick();
        viewWithText(mapping, R.string.OK).performClick();
        TransactionTest.settle();
        assertEquals(mapping.getString(R.string.customerMappedCaption), title(alert()));
        synchronized (server.getState()) {
            SurveyCalls.LineWaiver mapped = server.getState().surveys.lineWaivers.get(0);
            assertEquals(order.id + " " + order.lines.get(0).id + " 3", mapped.trxId + " " + mapped.lineId + " " + mapped.customerSignedWaiverId);
        }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The payment screen belongs to another package, so it is matched by its class name
        // string.
        assertEquals("com.talrero.commonactivitieslibrary.PaymentActivity",
                shadowOf(mapping).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
