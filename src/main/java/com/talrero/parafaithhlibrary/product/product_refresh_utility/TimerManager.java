/*
 * Keeps one shared timer that runs a caller's task at once and then at a fixed rate; each start
 * replaces any earlier schedule and stop cancels it.
 */
package com.talrero.parafaithhlibrary.product.product_refresh_utility;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
    private static TimerManager instance;
    private Timer productRefreshTimer;
    private long m_productRefreshInterval;

    private TimerManager() {
    }

    /**
     * Synchronized so threads racing on the first call still get one instance.
     */
    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public void startTimer(long displayProductInterval, final Runnable task) {
        if (productRefreshTimer != null) {
            // Cancelled first so an earlier schedule never keeps running beside the new one.
            productRefreshTimer.cancel();
        }
        productRefreshTimer = new Timer();
        m_productRefreshInterval = displayProductInterval;
        // Schedule the timer task
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };

        // Run immediately, then repeat at the configured interval (milliseconds)
        long periodInMillis = m_productRefreshInterval;
        // A zero or negative interval makes Timer throw IllegalArgumentException.
        productRefreshTimer.scheduleAtFixedRate(timerTask, 0, periodInMillis);

    }

    public void stopTimer() {
        if (productRefreshTimer != null) {
            productRefreshTimer.cancel();
            productRefreshTimer = null;
        }
    }

}
