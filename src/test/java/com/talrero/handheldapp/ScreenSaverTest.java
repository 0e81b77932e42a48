package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talrero.commonactivitieslibrary.ScreenSaverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A POS device in customer mode: its products screen, left idle for key 156's minutes, shows the
 * screen saver with the POS machine's images (key 155, from the login); a touch returns to the
 * sale. The images download from https://<SOAP address>/Download.aspx: the stand-in on ports 80
 * and 443, as the pom's test run puts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest extends StandInTestBase {

    @Test
    public void anIdleSaleShowsTheScreenSaverUntilTouched() throws Exception {
        prefs.saveSharedPrefProperty(108, "Customer");
        prefs.saveSharedPrefProperty(110, "3");
        prefs.saveSharedPrefProperty(156, "1");
        ProductsActivity products = openCustomersProducts();

        // the products screen checks every 5 seconds how long it has been idle
        ShadowActivity.IntentForResult saver = null;
        int halfSeconds = 0;
        while (saver == null && halfSeconds++ < 180) {
            Thread.sleep(500);
            idle();
            ShadowActivity.IntentForResult started = shadowOf(products).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent().getClassName().equals(ScreenSaverActivity.class.getName()))
                saver = started;
        }
        assertTrue("the screen saver came after " + halfSeconds / 2 + " s", halfSeconds > 100);
        assertEquals("[{\"name\":\"saver1.png\",\"value\":\"10\"},{\"name\":\"saver2.png\",\"value\":\"15\"}]",
                saver.intent.getStringExtra("ScreenSavers"));

        ScreenSaverActivity screen = Robolectric.buildActivity(ScreenSaverActivity.class, saver.intent).setup().get();
        ImageView image = screen.findViewById(R.id.screenSaverImage);
        StandIn.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_loading);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth()); // saver1.png
        assertEquals(480, shown.getHeight());

        // a touch ends it; the sale goes on, and its idle clock starts again
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(screen.isFinishing());
        shadowOf(products).receiveResult(saver.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertNull(alert());
        assertNull(shadowOf(products).getNextStartedActivityForResult());
    }

    /** Customer mode: the card screen opens the tables; a vacant table's order opens the products. */
    private ProductsActivity openCustomersProducts() throws Exception {
        CardActivity card = openCardScreen("manager", "manager1").get();
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(FacilityActivity.class.getName(), next.getComponent().getClassName());
        FacilityActivity tables = Robolectric.buildActivity(FacilityActivity.class, next).setup().get();
        StandIn.waitFor(() -> tables.findViewById(R.id.refreshTableLayoutButton).isEnabled() || alert() != null);
        ((TableRow) ((TableLayout) tables.findViewById(R.id.facilityTablesLyt)).getChildAt(0)).getChildAt(0).performClick();
        next = shadowOf(tables).getNextStartedActivity();
        assertEquals(OrderInformationActivity.class.getName(), next.getComponent().getClassName());
        OrderInformationActivity order = Robolectric.buildActivity(OrderInformationActivity.class, next).setup().get();
        order.findViewById(R.id.saveOrderInformation).performClick();
        waitForNextScreenOrAlert(order);
        next = shadowOf(order).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, next).setup().visible().get();
        GridView grid = products.findViewById(R.id.productsGrid);
        StandIn.waitFor(() -> grid.getAdapter() != null || alert() != null);
        assertNull(alert());
        return products;
    }
}
