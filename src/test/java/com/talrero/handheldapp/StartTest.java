/*
 * Drives the splash and launch screens under Robolectric against the loopback server that
 * StandInTestBase points the settings at. The splash shows its bundled image until a server image
 * named in key 91 has loaded, a touch moves it to the launch screen, and the launch screen's
 * status lines show network, IP, MAC and the key 2 server address, or a notice once key 2 is
 * cleared.
 */
package com.talrero.handheldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTestBase {

    @Test
    public void splashShowsPlaceholderThenTouchOpensLaunchScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ImageView image = splash.findViewById(R.id.clientImageView);
        assertEquals(R.drawable.ic_default_splash_image,
                shadowOf(image.getBackground()).getCreatedFromResId());

        // A bare ACTION_DOWN at (1,1) is enough to leave the splash; Robolectric only records the
        // started intent, so the launch screen is built from it by hand.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
        assertTrue(text(launch, R.id.statusLine2).startsWith(launch.getString(R.string.networkNameCaption)));
        assertTrue(text(launch, R.id.statusLine3).matches(
                java.util.regex.Pattern.quote(launch.getString(R.string.IPAddressCaption)) + "\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertEquals(launch.getString(R.string.macAddrssCaption) + "02:00:00:00:00:00", text(launch, R.id.statusLine4));
        assertEquals(launch.getString(R.string.serverIpCaption) + prefs.getSharedPreferenceValue(2), text(launch, R.id.statusLine5));
    }

    @Test
    public void splashLoadsTheServersImageNamedInKey91() throws Exception {
        prefs.saveSharedPrefProperty(91, "splash.png");
        // Two waits follow: first for the drawable Picasso sets once the download ends, then for
        // key 93 to read N again, since the drawable alone does not show that the flag was written
        // back.
        prefs.saveSharedPrefProperty(93, "Y"); // download again; cleared once the image has loaded
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ImageView image = splash.findViewById(R.id.clientImageView);
        StandIn.waitFor(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        StandIn.waitFor(() -> {
            try {
                // getSharedPreferenceValue throws a checked exception, which a BooleanSupplier
                // cannot, so it is rethrown as an AssertionError.
                return prefs.getSharedPreferenceValue(93).equals("N");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(null, image.getBackground());
    }

    @Test
    public void launchScreenSaysWhenNoServerIsSet() throws Exception {
        // Removes the address StandIn.start stored under key 2, so the launch screen finds no
        // server.
        prefs.clearSharedPreferenceValue(2);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(launch.getString(R.string.serverIpNotAvailableMessage), text(launch, R.id.statusLine5));
    }
}
