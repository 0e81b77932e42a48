/*
 * Shows a full-screen, screen-kept-on slideshow of images named in the "ScreenSavers" extra,
 * cycling until the user touches the device or the activity stops. onCreate parses the list and
 * calls startScreenSaver, which builds a self-rescheduling Runnable on a Handler. Each run loads
 * one image through the Picasso cache, and the load callback posts the next run after that image's
 * delay. The shared handler field doubles as the stop signal: clearHandlers nulls it, and the
 * Runnable checks it before rescheduling. Any user interaction ends the activity with RESULT_CODE
 * and the launching intent.
 */
package com.talrero.commonactivitieslibrary;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.PicassoImageCache;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.screensaver.ScreenSaverList;
import com.squareup.picasso.Callback;

import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;

public class ScreenSaverActivity extends android.app.Activity {
    public static final int RESULT_CODE = 9;

    private Handler handler = null;
    private Runnable screenSaverRunnable = null;

    private ScreenSaverList themesList;

    private PreferencesHandler prefHandler;
    private PicassoImageCache picassoImageCache;
    private DeviceEnvironment devEnvironment;
    /**
     * Set on user interaction so that a Picasso callback arriving after exit does not restart the
     * animation or schedule another image.
     */
    private boolean onUserInteracted = false;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if(actionBar != null)
            actionBar.hide();
        Utilities.enterFullScreenMode(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.screensaver);
        prefHandler = new PreferencesHandler(getApplicationContext());
        picassoImageCache = new PicassoImageCache(this);
        //Fetch theme values
        Bundle bundle = getIntent().getExtras();
        // An empty or missing list ends the activity at once with RESULT_CODE instead of showing a
        // blank screen.
        if(bundle.containsKey("ScreenSavers") )
            themesList = new ScreenSaverList(bundle.getString("ScreenSavers"));
         //Check whether theme is specified
        if(themesList == null || !themesList.hasItems()) {
            exitScreen();
            return;
        }
        startScreenSaver();
    }

    private void startScreenSaver(){
        ImageView screenSaverImage = (ImageView) findViewById(R.id.screenSaverImage);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Slides the image in from the right edge: the x offset runs from the full screen width
        // down to 0 over 1500 ms.
        final TranslateAnimation imageAnimation = new TranslateAnimation(displayMetrics.widthPixels,0,0,0);
        imageAnimation.setDuration(1500);
        screenSaverImage.setAnimation(imageAnimation);
        handler = new Handler();
        screenSaverRunnable = new Runnable() {
            // Position in themesList of the image the next run will load; it lives in the
            // Runnable, so it persists across reposts.
            int index = 0;
            @Override
            public void run() {
                final BasicNameValuePair screenSaverNameValuePair = themesList.get(index);
                // A null name becomes an empty FileName query value in the download URL.
                String fileName = (screenSaverNameValuePair.getName() == null)?"":screenSaverNameValuePair.getName();
                try{
                    Server server = new Server(ScreenSaverActivity.this);
                    String url = "https://" + server.getIpAddress() + "/Download.aspx/?FileName=" + fileName;
                    picassoImageCache.loadImage(screenSaverImage, url, R.drawable.ic_loading, android.R.color.transparent, new Callback() {
                        @Override
                        public void onSuccess() {
                            if(!onUserInteracted) {
                                screenSaverImage.startAnimation(imageAnimation);
                                // The pair's value is read as the number of seconds to show this
                                // image before the next one.
                                int refreshAfter = Integer.parseInt(screenSaverNameValuePair.getValue());
                                configuredNextImage(refreshAfter);
                            }
                        }

                        @Override
                        public void onError() {
                            if(!onUserInteracted) {
                                screenSaverImage.setImageResource(R.drawable.ic_default_splash_image);
                                int refreshAfterSec = Integer.parseInt(screenSaverNameValuePair.getValue());
                                configuredNextImage(refreshAfterSec);
                            }
                        }
                    });

                }catch (Exception ex){
                    screenSaverImage.setImageResource(R.drawable.ic_default_splash_image);
                }

            }

            // Reposts this same Runnable and then advances index, wrapping to 0; with three images
            // the runs load 0, 1, 2, 0, and so on.
            private void configuredNextImage(int imageRefreshInSec){
                long refreshTime = TimeUnit.SECONDS.toMillis(imageRefreshInSec);
                // A zero interval becomes 15 seconds (15000 ms) so images do not switch back to
                // back.
                if(refreshTime == -1 || refreshTime == 0){
                    refreshTime = TimeUnit.SECONDS.toMillis(15);
                }
                // A null handler means clearHandlers already ran, so the cycle must not continue.
                if(handler == null)
                    return;
                handler.postDelayed(screenSaverRunnable, refreshTime);
                index++;
                if(index == themesList.size())
                    index=0;
            }
        };
        // A zero delay makes the first image load on the next message-loop pass.
        handler.postDelayed(screenSaverRunnable, 0);
    }

    /**
     * Returns the launching intent unchanged, with result code 9, to the caller.
     */
    private void exitScreen(){
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Intent intent = getIntent();
        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * Cancels any pending run and nulls the handler so in-flight callbacks cannot reschedule; the
     * null check makes repeated calls harmless.
     */
    private void clearHandlers() {
        if (handler != null) {
            handler.removeCallbacks(screenSaverRunnable);
            handler = null;
        }
    }

    @Override
    protected void onStop() {
        // Only onCreate calls startScreenSaver, so once stopped, the slideshow does not resume.
        clearHandlers();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        clearHandlers();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key dispatched to the activity dismisses the screen saver.
        onUserInteracted = true;
        clearHandlers();
        exitScreen();


    }
}
