/*
 * Scheduling operations FlushManager relies on: separate intervals, starts and stops for event and
 * network request flushes.
 */
package com.renlenex.analytics.services;

public interface FlushScheduler {

    void setEventInterval(long interval);

    void setNetInterval(long interval);

    void scheduleEventFlush();

    void scheduleNetFlush();

    void stopEventFlush();

    void stopNetFlush();

    void stopAllFlushes();
}
