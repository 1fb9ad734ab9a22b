/*
 * Follows analytics events from the main screen to the events endpoint on StandInServer. Tests tap
 * the create-menu button or move the activity through its lifecycle, then parse the posted batches
 * with Gson to check the header, events and attributes. They read EventCache to see which events
 * are still unsent. payloadWith and batchesWith poll StandInServer's log while advancing the app
 * clock, because flushes are timed. The cases are a successful post, a rejected batch with its
 * doubled retry delay, time in app and session timeout, and the update event logged by the
 * service.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.services.PAanalyticsService;
import com.renlenex.animator.ui.activity.MainActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.px.R;

import garteto.eventcache.EventCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

/**
 * A user action on the main screen travels PAanalytics -> AnalyticsDispatcher -> EventCache ->
 * FlushManager/RetryScheduler -> AnalyticsManager -> the analytics endpoint (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EventPipelineTest {
    /**
     * Compared as a whole in batchesWith; faults are set and cleared by host and path without the
     * scheme.
     */
    private static final String EVENTS = "https://analytics.example/events"; // the settings' api.analytics_url

    @After
    public void clearFaults() {
        StandInServer.clearFault("analytics.example/events");
    }

    @Test
    public void tapOnTheMainScreenIsPostedInABatchAndMarkedSent() throws Exception {
        AppProcess.start();
        Activity main = AppProcess.launchApp(MainActivity.class).get();

        fabButton(main).performClick(); // opens the create menu: "main_fab_open"

        // Index 0 is the first payload that mentions the tap. As checked below, it also carries
        // the install and open events queued before it.
        JsonObject payload = payloadWith("main_fab_open", 0);
        String deviceId = PABaseApplicationInstance.getInstance().getDeviceId();
        JsonObject header = payload.getAsJsonObject("header");
        assertEquals("com.renlenex.px", header.get("app").getAsString());
        assertEquals(deviceId, header.get("device_id").getAsString());
        assertTrue(header.get("session_id").getAsString().endsWith("_" + deviceId));
        assertEquals("[\"new_users\",\"drawing\"]", header.get("segments").toString());
        List<String> events = names(payload.getAsJsonArray("events"), "event_type");
        assertTrue(events.toString(), events.containsAll(List.of("app_install", "app_open", "main_fab_open")));
        List<String> attributes = names(payload.getAsJsonArray("attributes"), "name");
        assertTrue(attributes.toString(), attributes.containsAll(List.of("device_id", "device_model", "manufacturer", "dpi")));

        // Marking happens after the post is answered, so it gets its own wait.
        AppProcess.idleUntil("the posted events marked sent", 5000, () -> !unsent().contains("main_fab_open"));
    }

    @Test
    public void aRejectedBatchStaysUnsentAndTheNextTryWaitsTwiceAsLong() throws Exception {
        AppProcess.start();
        Activity main = AppProcess.launchApp(MainActivity.class).get();
        // Waiting for app_open first makes sure the fault below hits only later batches.
        payloadWith("app_open", 0); // the first flush went through
        // The HTTP status stays 200 and only the body reports an error, yet the batch counts as
        // rejected below.
        StandInServer.setFault("analytics.example/events", 200, "{\"status\": \"error\"}");

        fabButton(main).performClick();
        // Counted before, so the wait is for a new batch carrying the tap.
        int tries = batchesWith("main_fab_open").size();
        AppProcess.runUntil("a batch with the tap", 10000, () -> batchesWith("main_fab_open").size() > tries);
        // the flush interval is 1 s; after a rejected batch the next try comes 2 s later, not 1 s
        int rejected = batchesWith("main_fab_open").size();
        // Fifteen 100 ms steps go past the 1 s interval but stay short of the doubled 2 s delay,
        // so no new try may appear.
        for (int i = 0; i < 15; i++) { // 1.5 s on the app's clock
            AppProcess.advance(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("tries within 1.5 s of a rejection", rejected, batchesWith("main_fab_open").size());
        assertTrue(unsent().contains("main_fab_open"));

        // With the fault gone, the next try after the doubled delay is accepted and the tap's
        // event is then marked sent.
        StandInServer.clearFault("analytics.example/events");
        AppProcess.runUntil("the retry", 10000, () -> batchesWith("main_fab_open").size() > rejected);
        AppProcess.idleUntil("the events marked sent", 5000, () -> !unsent().contains("main_fab_open"));
    }

    @Test
    public void aShortBreakAddsTimeInAppAndABreakLongerThanTheSessionTimeoutStartsANewSession() throws Exception {
        AppProcess.start();
        ActivityController<? extends Activity> main = AppProcess.launchApp(MainActivity.class);
        // The first open's session id is kept to compare with later batches.
        String session = payloadWith("app_open", 0).getAsJsonObject("header").get("session_id").getAsString();

        Thread.sleep(1000); // a second in the app: time in app is measured on the wall clock
        main.pause().stop(); // home: the app goes to the background
        // Brings the same activity back, as returning from the home screen does.
        main.restart().start().resume();
        AppProcess.idle();
        fabButton(main.get()).performClick();
        JsonObject sameSession = payloadWith("main_fab_open", 0);
        assertEquals(session, sameSession.getAsJsonObject("header").get("session_id").getAsString());
        // time_in_app is an $inc attribute carrying the time added since the last report; after
        // the 1 s sleep its value is at least 1.
        JsonObject timeInApp = attribute(sameSession, "time_in_app");
        assertEquals("$inc", timeInApp.get("type").getAsString());
        assertTrue(timeInApp.get("value").getAsLong() >= 1);

        main.pause().stop();
        // Idles so the app writes its own background timestamp first; the line below then
        // overwrites it, rather than the other way round.
        AppProcess.idle();
        // six minutes in the background: longer than the settings' session_timeout (5 min), shorter than the default 10
        analyticsPreferences().edit().putLong("app_background_timestamp", System.currentTimeMillis() - 360000).commit();
        main.restart().start().resume();
        // Index 1 is the second payload with app_open, the one sent after the long break.
        JsonObject newSession = payloadWith("app_open", 1);
        assertNotEquals(session, newSession.getAsJsonObject("header").get("session_id").getAsString());
    }

    @Test
    public void theServiceStartingAfterAnUpdateLogsAppUpdate() throws Exception {
        Application app = AppProcess.start();
        // The install event has to be posted before the version changes, so that app_update is the
        // only new case.
        payloadWith("app_install", 0);

        // the app is updated (a newer version installed later than the first), and its service starts again
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A version code of 2 and a lastUpdateTime one day (86,400,000 ms) after firstInstallTime
        // make the package look updated.
        info.versionCode = 2;
        info.lastUpdateTime = info.firstInstallTime + 86400000L;
        // Only create() is run. The stored version code being 2 afterwards shows that the service
        // compared the versions and saved the new one.
        Robolectric.buildService(PAanalyticsService.class).create();

        JsonObject payload = payloadWith("app_update", 0);
        assertTrue(names(payload.getAsJsonArray("attributes"), "name").contains("latest_update_date"));
        assertEquals(2, analyticsPreferences().getInt("app_version_code", 0));
    }

    /**
     * Returns the first child without an id; an AssertionError fails the test when there is none.
     */
    static View fabButton(Activity main) {
        ViewGroup menu = main.findViewById(R.id.multiple_actions);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getId() == View.NO_ID) {
                return menu.getChildAt(i); // the menu's own button, the only child without an id
            }
        }
        throw new AssertionError("no menu button");
    }

    /** Waits for a batch posted to the analytics endpoint with the given event (after skip earlier ones), returns its payload. */
    static JsonObject payloadWith(String event, int skip) throws InterruptedException {
        List<JsonObject> found = new ArrayList<>();
        AppProcess.runUntil("a batch with " + event, 30000, () -> {
            found.clear();
            for (StandInServer.Received batch : batchesWith(event)) {
                for (JsonElement payload : JsonParser.parseString(batch.body).getAsJsonArray()) {
                    if (names(payload.getAsJsonObject().getAsJsonArray("events"), "event_type").contains(event)) {
                        found.add(payload.getAsJsonObject());
                    }
                }
            }
            return found.size() > skip;
        });
        // found holds the last round's list, which had more than skip entries.
        return found.get(skip);
    }

    static List<StandInServer.Received> batchesWith(String event) {
        // A text match on the body finds candidate batches, and payloadWith then checks each
        // payload. The match relies on the body having no space after the colon.
        return AppProcess.received(r -> r.url.equals(EVENTS) && r.body.contains("\"event_type\":\"" + event + "\""));
    }

    /**
     * A null array gives an empty list, so a payload without that array matches nothing.
     */
    static List<String> names(JsonArray array, String key) {
        List<String> names = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                names.add(element.getAsJsonObject().get(key).getAsString());
            }
        }
        return names;
    }

    private static JsonObject attribute(JsonObject payload, String name) {
        for (JsonElement element : payload.getAsJsonArray("attributes")) {
            if (element.getAsJsonObject().get("name").getAsString().equals(name)) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("no attribute " + name + " in " + payload);
    }

    /**
     * Event types EventCache returns for these arguments, which the tests treat as not yet sent;
     * duplicates are kept.
     */
    static List<String> unsent() {
        List<String> names = new ArrayList<>();
        for (Event event : EventCache.getInstance(RuntimeEnvironment.getApplication()).getEvents(null, false, true)) {
            names.add(event.getEventType());
        }
        return names;
    }

    /**
     * The same preferences file the app writes its background timestamp and version code to.
     */
    static android.content.SharedPreferences analyticsPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
    }
}
