/*
 * Runs AnalyticsManager's event and network-request flushes on one background HandlerThread, with
 * exponential backoff. Each runnable starts a flush, and its listener posts the next run: true
 * resets the delay to the base interval, false sets a retry-mode preference and doubles the delay.
 * Set the intervals through setEventInterval and setNetInterval before the first run, because the
 * delays start at 0 and doubling 0 stays 0.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class RetryScheduler implements FlushScheduler {

    private Handler handler;
    private Context context;
    private long eventsRetryDelay;
    private long netRequestsRetryDelay;
    private long eventsCurrentDelay;
    private long netRequestsCurrentDelay;
    private SharedPreferences preferences;
    private static RetryScheduler instance;

    /**
     * If flushEvents finds a flush already in progress, it calls no listener, so this runnable
     * posts no follow-up run.
     */
    private Runnable eventsRunnable = new Runnable() {
        @Override
        public void run() {
            AnalyticsManager.getInstance(context).flushEvents(new SendModeListener() {
                @Override
                public void onDirectSendChanged(boolean directSendState) {
                    if (directSendState) {
                        preferences.edit().putBoolean("preferences_events_retry_mode", false).apply();
                        eventsCurrentDelay = eventsRetryDelay;
                        rescheduleEvents();
                    } else {
                        // Example with a 30000 ms interval: successive failures give delays of
                        // 60000, 120000 and 240000, and one success returns to 30000.
                        preferences.edit().putBoolean("preferences_events_retry_mode", true).apply();
                        // back off: double the delay after a failed flush
                        eventsCurrentDelay *= 2;
                        rescheduleEvents();
                    }
                }
            });
        }
    };

    private Runnable netRequestsRunnable = new Runnable() {
        @Override
        public void run() {
            AnalyticsManager.getInstance(context).flushNetRequests(new SendModeListener() {
                @Override
                public void onDirectSendChanged(boolean directSendState) {
                    if (directSendState) {
                        preferences.edit().putBoolean("preferences_net_requests_retry_mode", false).apply();
                        netRequestsCurrentDelay = netRequestsRetryDelay;
                        rescheduleNetRequests();
                    } else {
                        preferences.edit().putBoolean("preferences_net_requests_retry_mode", true).apply();
                        // back off: double the delay after a failed flush
                        netRequestsCurrentDelay *= 2;
                        rescheduleNetRequests();
                    }
                }
            });
        }
    };

    /**
     * Package-private lazy singleton that keeps the first context it gets as the application
     * context.
     */
    static RetryScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new RetryScheduler(context);
        }
        return instance;
    }

    private RetryScheduler(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        // One background thread serves both runnables, so their start-ups run one after another;
        // the uploads themselves run on the AsyncTask that AnalyticsManager starts.
        HandlerThread t = new HandlerThread("ScheduleHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        handler = new Handler(t.getLooper());
    }

    /**
     * Sets the base delay, resets the backoff and posts the first run after that delay; each call
     * posts one more run.
     */
    @Override
    public void setEventInterval(long delay) {
        eventsRetryDelay = delay;
        eventsCurrentDelay = eventsRetryDelay;
        handler.postDelayed(eventsRunnable, delay);
    }

    private void rescheduleEvents() {
        handler.postDelayed(eventsRunnable, eventsCurrentDelay);
    }

    @Override
    public void setNetInterval(long delay) {
        netRequestsRetryDelay = delay;
        netRequestsCurrentDelay = netRequestsRetryDelay;
        handler.postDelayed(netRequestsRunnable, delay);
    }

    private void rescheduleNetRequests() {
        handler.postDelayed(netRequestsRunnable, netRequestsCurrentDelay);
    }

    /**
     * Runs a flush now without changing the current delay.
     */
    @Override
    public void scheduleEventFlush() {
        handler.post(eventsRunnable);
    }

    @Override
    public void scheduleNetFlush() {
        handler.post(netRequestsRunnable);
    }

    @Override
    public void stopEventFlush() {
        handler.removeCallbacks(eventsRunnable);
    }

    @Override
    public void stopNetFlush() {
        handler.removeCallbacks(netRequestsRunnable);
    }

    /**
     * Removes every pending post of both kinds; a flush that is already running still reschedules
     * when its listener fires.
     */
    @Override
    public void stopAllFlushes() {
        handler.removeCallbacksAndMessages(null);
    }
}
