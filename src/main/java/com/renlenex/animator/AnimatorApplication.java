/*
 * Sets up the app's shared services once per launch. It stores the application context in a static
 * field and creates the base application instance. It registers an analytics sink that turns
 * install, update and open events into app-level logging, starts the request manager and the
 * settings load, and activates the Facebook SDK. It then sets the analytics debug mode from a
 * string resource and installs exception reporting. Other code gets the stored context through
 * getAppContext and a Google Analytics tracker, built on first use, through getTracker.
 */
package com.renlenex.animator;

import android.app.Application;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.renlenex.analytics.AnalyticsSink;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.common.ImageOpCommon;
import com.renlenex.animator.exceptions.ExceptionReporter;
import com.renlenex.animator.ui.activity.ExceptionReportActivity;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestManager2;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.Settings;
import com.renlenex.px.R;
import garteto.callback.RequestCallback;
import garteto.am.ApplicationProvider;
import garteto.analytics.AnalyticsUtils;

public class AnimatorApplication extends Application implements ApplicationProvider {
    /**
     * Static so code without a Context can reach it; it stays null until onCreate has assigned it.
     */
    private static Context appContext;
    /**
     * Created on the first getTracker call and reused after that; only read or written under that
     * method's lock.
     */
    private Tracker tracker;

    private PABaseApplicationInstance baseInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the sink is registered because the sink's logEvent reads appContext when
        // it saves the tooltip flag.
        appContext = getApplicationContext();
        baseInstance = new PABaseApplicationInstance(this);

        // The device id comes from baseInstance, so this call has to follow the line that
        // constructs it.
        AnalyticsUtils.setDeviceId(this, baseInstance.getDeviceId());

        PAanalytics.INSTANCE.init(this, new AnalyticsSink() {
            @Override
            public void logAttribute(Attribute attribute) {

            }

            @Override
            public void logEvent(AnalyticsEvent analyticsEvent) {
                // Events with a null name produce no logging. Names are matched exactly and
                // case-sensitively, and any name other than the three below is ignored.
                if (analyticsEvent.getName() != null) {
                    if (analyticsEvent.getName().equals("app_install")) {
                        // A fresh install turns tooltips on twice: in memory, and saved through
                        // appContext so the setting lasts past this process.
                        TooltipManager.setShowTooltips(true);
                        TooltipManager.saveShowTooltips(true, appContext);
                        AnalyticsLogger.logAppInstall();
                    } else if (analyticsEvent.getName().equals("app_update")) {
                        AnalyticsLogger.logAppUpdate();
                    } else if (analyticsEvent.getName().equals("app_open")) {
                        AnalyticsLogger.logAppOpen();
                    }
                }
            }

            @Override
            public void logNetRequest(NetRequest netRequest) {

            }
        });

        RequestManager2.getInstance().init(getApplicationContext());

        // All four callbacks are empty, so success, failure, progress or cancel of the settings
        // load changes nothing in this class.
        baseInstance.initSettings(new RequestCallback<Settings>() {
            @Override
            public void onSuccess(Settings result, Request<Settings> request) {
            }

            @Override
            public void onProgressUpdate(Integer... progress) {

            }

            @Override
            public void onFailure(Exception exception, Request<Settings> request) {

            }

            @Override
            public void onCancelRequest(Request<Settings> request) {

            }
        });

        FacebookSdk.sdkInitialize(getApplicationContext());
        // Runs after sdkInitialize because the Facebook event logger needs the SDK to be
        // initialized first.
        AppEventsLogger.activateApp(this);

        // Only the exact text "true" enables debug mode; "True", "1" or an empty string all give
        // false.
        boolean isDebugBuildComplied = "true".equals(getString(R.string.isDevelopmentSettingsEnabled));
        PAanalytics.INSTANCE.setAnalyticsDebugMode(isDebugBuildComplied, false);
        ExceptionReporter.init(this, ExceptionReportActivity.class);
        // Publishes the package name as a JVM system property, so code in this process can read it
        // with System.getProperty("packageName") without a Context.
        System.setProperty("packageName", getPackageName());
        ImageOpCommon.init();
    }

    /**
     * Builds one tracker from the global_tracker XML config on the first call. Because the method
     * is synchronized, two threads calling it at once cannot both see null and create two
     * trackers. Exception reporting is switched on only at creation.
     */
    public synchronized Tracker getTracker() {

        if (tracker == null) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
            tracker = googleAnalytics.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
        }
        return tracker;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Reads the static PABaseApplicationInstance.getInstance() rather than the baseInstance field
     * set in onCreate.
     */
    @Override
    public PABaseApplicationInstance getApplicationInstance() {
        return PABaseApplicationInstance.getInstance();
    }
}
