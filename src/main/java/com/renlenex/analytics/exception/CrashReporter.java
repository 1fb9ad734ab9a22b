/*
 * Sends crash reports as POST requests through the shared NetworkClient. Each sendCrash overload
 * either builds a CrashLog from a throwable or takes a ready one, and passes it through sendToUrl
 * to postCrash with the fixed crash address. A null report, which the CrashLog factories return
 * when no application context is known, is skipped with no log and no request.
 */
package com.renlenex.analytics.exception;

import android.content.Context;

import com.renlenex.analytics.PAanalytics;

import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonHelper;
import garteto.network.NetworkClient;
import garteto.network.NetworkRequest;

public class CrashReporter {

    private static final String logTag = CrashReporter.class.getSimpleName();
    private static String crashUrl = "https://analytics.example/crash";

    public static void sendCrash(Context applicationContext, Throwable t, boolean isHandled) {
        sendToUrl(CrashLog.createFromContext(applicationContext, t, isHandled));
    }

    public static void sendCrash(Throwable throwable, boolean isHandled) {
        sendToUrl(CrashLog.createFromThrowable(throwable, isHandled));
    }

    public static void sendCrash(CrashLog crash) {
        sendToUrl(crash);
    }

    public static void sendToUrl(CrashLog crash) {
        postCrash(crashUrl, crash);
    }

    public static void postCrash(String url, CrashLog crash) {
        if (crash != null) {
            // Gson writes the stack trace as a JSON string, so quotes and line breaks appear
            // escaped in the log.
            AnalyticsUtils.log(logTag, "sending crash: " + GsonHelper.getGson().toJson(crash.getStacktrace()));

            // In analytics debug mode the report is only logged, never posted.
            if (!PAanalytics.INSTANCE.isAnalyticsDebugMode()) {
                NetworkRequest networkRequest = new NetworkRequest(url);
                // The CrashLog itself is the request body; the client is obtained with the
                // application context stored in CrashLog.
                networkRequest.setBody(crash);
                NetworkClient.getInstance(CrashLog.getApplicationContext()).post(networkRequest, null);
            }
        }
    }
}
