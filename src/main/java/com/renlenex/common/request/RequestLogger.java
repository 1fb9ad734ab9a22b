/*
 * Collects a text trace of one request in a StringBuilder and writes it to the Android debug log
 * on flush. Calls are expected in the order logStart, optionally logResponse, then logDone, which
 * appends the total time and flushes. Every public method except isIncludeResult does nothing
 * unless both the global Logger flag and this instance's enabled flag are true.
 */
package com.renlenex.common.request;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import garteto.util.Logger;

public class RequestLogger {
    private String tag = "request";
    /**
     * When true, logResponse appends the result text after the timing line.
     */
    private boolean includeResult = false;
    private boolean enabled = true;

    private StringBuilder log = new StringBuilder();
    private long startTime;
    private long endTime;
    /**
     * Set on every logStart, so logResponse measures from the latest attempt, while startTime is
     * set only on the first attempt.
     */
    private long lastTime;


    public boolean isLoggable() {
        return Logger.enabled && enabled;
    }

    public boolean isIncludeResult() {
        return includeResult;
    }

    public void logStart(String requestUrl, String method, String requestId, int retryCount) {
        if (!isLoggable()) return;


        lastTime = System.currentTimeMillis();
        // retryCount 0 marks the first attempt and resets the overall start. Any other value logs
        // a retry line and keeps the earlier startTime, so the total in logDone spans all
        // attempts.
        if (retryCount == 0) {
            startTime = lastTime;

            String ms = formatTime(startTime, "dd/MM/yyyy hh:mm:ss.SSS");
            String message = "\nStart, time:" + ms
                    + " \nurl:" + requestUrl
                    + " \nmethod:" + method
                    + " \nid:" + requestId;

            append(message);
        } else {
            String message = "\nRetry, url:" + requestUrl
                    + " \nmethod:" + method
                    + " \nid:" + requestId
                    + "\nretry_count:" + retryCount;
            append(message);
        }
    }

    public void logResponse(String result) {
        if (!isLoggable()) return;

        endTime = System.currentTimeMillis();
        String message = "\nReceived result and parsed in: " + elapsedSeconds(lastTime, endTime)
                + " seconds";

        if (includeResult) {
            message += "\nResult:  " + result;
        }

        append(message);
    }


    public void logDone() {
        if (!isLoggable()) return;

        String millisStr = elapsedSeconds(startTime, System.currentTimeMillis());
        String message = "\nDone in:" + millisStr + " seconds";
        append(message + "\n#######################################################\n");

        // flush
        flush();
    }

    public void flush() {
        if (!isLoggable()) return;

        // Writes everything appended so far; the buffer is not cleared here.
        Log.d(tag, log.toString());
    }


    private void append(String message) {
        if (log == null) {
            log = new StringBuilder();
        }

        log.append('\n');
        log.append(message);
    }

    private String elapsedSeconds(long timeStart, long timeEnd) {
        // Milliseconds become seconds as a float: a start of 1000 and an end of 3500 give 2.5f,
        // shown as 2.500.
        return formatSeconds((timeEnd - timeStart) / 1000f);
    }


    @SuppressLint("DefaultLocale")
    private String formatSeconds(float time) {
        return String.format("%.3f", time);
    }

    private static String formatTime(long time, String pattern) {
        DateFormat formatter = new SimpleDateFormat(pattern);
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(time);
        return formatter.format(calendar.getTime());
    }
}
