/*
 * Shows a splash image, fetched from the server when possible, and opens LaunchActivity when the
 * image is touched. onCreate sets up the touch handler first. On a rooted device it then shows an
 * alert and loads the image only after OK is pressed; otherwise it loads the image at once.
 * loadSplashImage reads the stored image name and re-download flag, picks a cache mode and clears
 * the flag after a successful load. Each failure path it shows falls back to the bundled default
 * splash image.
 */
package com.talrero.handheldapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talrero.parafaithhlibrary.ApplicationDetails.ApplicationDetails;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PicassoImageCache;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.squareup.picasso.Callback;

public class SplashScreenActivity extends FoundationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        final PreferencesHandler prefHandler = new PreferencesHandler(this);

        final ImageView touchImageView = (ImageView)findViewById(R.id.clientImageView);
        touchImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent myintent = new Intent(SplashScreenActivity.this, LaunchActivity.class);
                SplashScreenActivity.this.startActivity(myintent);
                // Returning false leaves the touch unconsumed, and every touch event that reaches
                // this listener starts LaunchActivity again.
                return false;
            }
        });

        try{
            if (Utilities.DeviceRootChecker.isDeviceRooted())
            {
                TalreroAlertDialog rootedDeviceAlert = new TalreroAlertDialog(SplashScreenActivity.this
                        , getResources().getString(R.string.RootDetectedCaption)
                        ,  getResources().getString(R.string.RootDetectedMessage));
                rootedDeviceAlert.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        loadSplashImage(touchImageView, prefHandler);

                    }
                });

                // With the dialog not cancelable, the OK button is the only way to close it, so
                // the splash image cannot be skipped by dismissing the alert.
                rootedDeviceAlert.setCancelable(false);
                rootedDeviceAlert.show();
            }
            else
                loadSplashImage(touchImageView,prefHandler);

            // Setting the Application details here
            ApplicationDetails.version = "2.153.0.9";
            ApplicationDetails.applicationName = "TABLETPOS";
        }
        catch (Exception ex)
        {
            // An exception from the root check or the dialog setup leaves the bundled default
            // image in place.
            touchImageView.setBackgroundResource(R.drawable.ic_default_splash_image);
        }

    }

    private void loadSplashImage(final ImageView touchImageView, final PreferencesHandler prefHandler) {
        try {
            Server server = new Server(this);
            String serverName = "";
            // A null address becomes the empty string, so the check below can test for "no server"
            // with a single comparison.
            if (server.getIpAddress() == null) {
                serverName = "";
            } else {
                serverName = server.getIpAddress();
            }

            // 91: splash image name, 93: whether the splash image must be downloaded again
            String splashImage = prefHandler.getSharedPreferenceValue(91);
            // Any stored value other than exactly "Y", including empty, means the cached image may
            // be reused.
            final boolean isDownloadImage = (prefHandler.getSharedPreferenceValue(93).compareTo("Y") == 0);

            // All three must hold: a network, a non-empty image name and a non-empty server
            // address. For example, with no saved server address the default image is shown and
            // nothing is downloaded.
            if (Utilities.isNetworkAvailable(this)
                    && splashImage.compareTo("") != 0
                    && serverName.compareTo("") != 0) {

                // The two-argument cache is used only when a fresh download was requested.
                PicassoImageCache picassoImageCache = (isDownloadImage) ?
                        new PicassoImageCache(getApplicationContext(), 1) : new PicassoImageCache(getApplicationContext());

                String url = PicassoImageCache.getImageDownloadPath(server, splashImage);
                final boolean shouldSaveFlag = isDownloadImage;
                picassoImageCache.loadImage(touchImageView, url, R.drawable.ic_loading, android.R.color.transparent, new Callback() {
                    @Override
                    public void onSuccess() {
                        try {
                            // The flag goes back to "N" only after a successful load, so a failed
                            // download is retried on the next launch.
                            if (shouldSaveFlag)
                                prefHandler.saveSharedPrefProperty(93, "N");
                        } catch (PreferencesHandler.SavePreferencesException e) {
                        }
                    }

                    @Override
                    public void onError() {
                        // On a failed load the default image is set as the view's background.
                        touchImageView.setBackgroundResource(R.drawable.ic_default_splash_image);
                    }
                });
            } else {
                touchImageView.setBackgroundResource(R.drawable.ic_default_splash_image);
            }
        } catch (Exception e) {
            touchImageView.setBackgroundResource(R.drawable.ic_default_splash_image);
        }
    }
}
