/*
 * Decides when batched events and network requests get flushed, gating each request on preference
 * flags and handing the scheduling to a FlushScheduler. flushEvents and flushNetRequests do
 * nothing while their flushing-state flag is set; while retry mode is on they act only when isMax
 * is true, otherwise they cancel the pending flush, clear retry mode and schedule a new one.
 * resetState clears all four flags and reapplies the stored interval, and setSendInterval calls it
 * only when the interval really changes.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton that keeps the send interval and the retry and flushing flags in the
 * "com.renlenex.analytics" preferences and forwards scheduling to RetryScheduler.
 */
public class FlushManager {

    private static FlushManager instance;

    private FlushScheduler scheduler;
    private SharedPreferences preferences;

    /**
     * 120000 ms, two minutes, applies until the constructor reads the stored value and whenever
     * none is stored.
     */
    private long sendInterval = 120000L;

    private FlushManager(Context context) {

        scheduler = RetryScheduler.getInstance(context);

        preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);

        sendInterval = preferences.getLong("preferences_send_interval", 120000L);
    }

    public void setSendInterval(long interval) {
        if (sendInterval != interval) {
            preferences.edit().putLong("preferences_send_interval", interval).apply();
            sendInterval = interval;

            resetState();
        }
    }

    /**
     * Clearing the flushing-state flags here means a flag left set cannot keep blocking
     * flushEvents or flushNetRequests.
     */
    public void resetState() {
        preferences.edit()
                .putBoolean("preferences_events_retry_mode", false)
                .putBoolean("preferences_net_requests_retry_mode", false)
                .putBoolean("event_flushing_state", false)
                .putBoolean("network_monitoring_flushing_state", false)
                .apply();

        cancelAllFlushes();
        setEventInterval(sendInterval);
        setNetInterval(sendInterval);
    }


    public static FlushManager getInstance(Context context) {
        if (instance == null) {
            instance = new FlushManager(context);
        }
        return instance;
    }

    public void setEventInterval(long interval) {
        scheduler.setEventInterval(interval);
    }

    public void setNetInterval(long interval) {
        scheduler.setNetInterval(interval);
    }

    public void cancelEventFlush() {
        scheduler.stopEventFlush();
    }

    public void cancelNetFlush() {
        scheduler.stopNetFlush();
    }

    public void cancelAllFlushes() {
        scheduler.stopAllFlushes();
    }


    /**
     * Example: with retry mode on, a threshold call from AnalyticsDispatcher passes isMax false
     * and is ignored, while a call with isMax true cancels the pending event flush and schedules a
     * fresh one.
     */
    public void flushEvents(boolean isMax) {
        if (!preferences.getBoolean("event_flushing_state", false)) {
            if (isMax || !preferences.getBoolean("preferences_events_retry_mode", false)) {
                cancelEventFlush();
                preferences.edit().putBoolean("preferences_events_retry_mode", false).apply();
                scheduler.scheduleEventFlush();
            }
        }
    }

    public void flushNetRequests(boolean isMax) {
        if (!preferences.getBoolean("network_monitoring_flushing_state", false)) {
            if (isMax || !preferences.getBoolean("preferences_net_requests_retry_mode", false)) {
                cancelNetFlush();
                preferences.edit().putBoolean("preferences_net_requests_retry_mode", false).apply();
                scheduler.scheduleNetFlush();
            }
        }
    }
}
