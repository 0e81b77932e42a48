package com.talrero.parafaithhlibrary.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A load a screen runs in the background, mostly a DataManager call. run() calls onStartLoading
 * on the UI thread, then loadInBackground on a worker thread, then onEndLoading on the UI thread
 * with the result or the exception loadInBackground threw. A cancelled task's onEndLoading is not
 * called.
 */
public abstract class DataLoadTask<T> {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile int generation;

    /**
     * Starts the load. Called on the UI thread.
     */
    public void run() {
        cancelled = false;
        final int runId = ++generation;
        onStartLoading();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = loadInBackground();
                } catch (Exception e) {
                    error = e;
                }
                final T loaded = result;
                final Exception failure = error;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled || runId != generation)
                            return;
                        onEndLoading(failure == null, failure == null && hasData(loaded), loaded, failure);
                    }
                });
            }
        });
    }

    /**
     * Cancels the load: its result, when it comes, is dropped.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Called on the UI thread before the load starts.
     */
    protected void onStartLoading() {
    }

    /**
     * The load, run on a worker thread. What it throws reaches onEndLoading as error.
     */
    protected abstract T loadInBackground() throws Exception;

    /**
     * Called on the UI thread when the load ends: success is false when loadInBackground threw
     * (error is what it threw); hasData is false when the result is null or an empty collection.
     */
    protected abstract void onEndLoading(boolean success, boolean hasData, T result, Exception error);

    private static boolean hasData(Object result) {
        if (result == null)
            return false;
        if (result instanceof Collection)
            return !((Collection<?>) result).isEmpty();
        if (result instanceof Map)
            return !((Map<?, ?>) result).isEmpty();
        return true;
    }
}
