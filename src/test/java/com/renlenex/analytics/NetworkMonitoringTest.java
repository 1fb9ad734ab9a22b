/*
 * Launches the app to its main screen and checks that the location lookup is recorded in
 * EventCache, posted as a JSON record to the monitoring endpoint on StandInServer, and then
 * deleted from the cache. A second test makes that endpoint fail and checks that the row is
 * deleted anyway and never posted again. Posts are found by the recorded URL in their body, and
 * the @After hook clears the fault.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.animator.ui.activity.MainActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;

import garteto.eventcache.EventCache;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

/**
 * Requests made through the app's OkHttp clients become NetRequest rows in the EventCache, which
 * AnalyticsManager posts to the monitoring endpoint (switched on by the analytics settings).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NetworkMonitoringTest {
    private static final String REQUESTS = "https://analytics.example/requests";
    private static final String LOCATION = "https://api.editor.example/location";

    @After
    public void clearFaults() {
        StandInServer.clearFault("analytics.example/requests");
    }

    @Test
    public void theLocationLookupIsRecordedAndPostedToTheMonitoringEndpoint() throws Exception {
        AppProcess.start();
        AppProcess.launchApp(MainActivity.class);

        JsonObject record = postedRecordOf(LOCATION);
        assertEquals(200, record.get("response_status").getAsInt());
        // Compared with the size of the file StandInServer serves, found relative to the directory
        // the tests run in.
        assertEquals(new File("stubs/standin/data/location.json").length(), record.get("response_size").getAsLong());
        // HTTP/1.1 is recorded as the float 1.1, and a delta of 0 demands that exact float.
        assertEquals(1.1f, record.get("http_version").getAsFloat(), 0f);
        assertEquals("com.renlenex.px", record.get("package_name").getAsString());
        assertEquals(PABaseApplicationInstance.getInstance().getDeviceId(), record.get("device_id").getAsString());
        // the monitoring endpoint's own posts are not measured
        assertTrue(AppProcess.received(r -> r.url.equals(REQUESTS) && r.body.contains("\"url\":\"" + REQUESTS + "\"")).isEmpty());
        AppProcess.idleUntil("the posted row deleted", 5000, () -> !cachedUrls().contains(LOCATION));
    }

    @Test
    public void rowsAreDroppedEvenWhenTheMonitoringEndpointFails() throws Exception {
        StandInServer.ensureStarted();
        // Set before start(), so even the first monitoring post fails.
        StandInServer.setFault("analytics.example/requests", 500, "{\"status\": \"error\"}");
        AppProcess.start();
        AppProcess.launchApp(MainActivity.class);

        postedRecordOf(LOCATION);
        // The row is deleted after the failing post instead of being kept for another try.
        AppProcess.idleUntil("the row deleted", 5000, () -> !cachedUrls().contains(LOCATION));
        for (int i = 0; i < 30; i++) { // three more flush intervals
            AppProcess.advance(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Exactly one post of the location record, the one that failed, even after the three
        // further intervals.
        assertEquals(1, AppProcess.received(r -> r.url.equals(REQUESTS) && r.body.contains("\"url\":\"" + LOCATION + "\"")).size());
    }

    /**
     * Takes the first matching post and returns the record in its JSON array whose url equals the
     * given one. The AssertionError fires if the text matched but no record's url is equal.
     */
    private static JsonObject postedRecordOf(String url) throws InterruptedException {
        List<StandInServer.Received> posts = AppProcess.awaitRequests("a record of " + url, 1, 30000,
                r -> r.url.equals(REQUESTS) && r.body.contains("\"url\":\"" + url + "\""));
        for (JsonElement element : JsonParser.parseString(posts.get(0).body).getAsJsonArray()) {
            if (element.getAsJsonObject().get("url").getAsString().equals(url)) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError();
    }

    /**
     * URLs of the NetRequest rows EventCache holds right now, used to see when a posted row has
     * been deleted.
     */
    private static List<String> cachedUrls() {
        List<String> urls = new java.util.ArrayList<>();
        for (NetRequest request : EventCache.getInstance(RuntimeEnvironment.getApplication()).getRequests(null)) {
            urls.add(request.getUrl());
        }
        return urls;
    }
}
