/*
 * Starts the app process and checks the analytics settings fetch end to end. The first test waits
 * until the answer is applied, then checks the headers of the first settings request that carried
 * a device id, the parsed segments, experiments, send interval, network flag and typed settings,
 * and finally the country lookup. The second test makes the server answer with cut-off JSON before
 * the app starts, so the very first fetch fails. It then expects a handled crash post, a false
 * from the settings listener and empty settings. @After removes that fault so later tests in the
 * same process get the normal answer.
 */
package com.renlenex.analytics.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.renlenex.analytics.AnalyticsToggleListener;
import com.renlenex.analytics.AppProcess;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.privateapi.PABaseApplicationInstance;

import garteto.analytics.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

/**
 * PAanalyticsService, bound by PAanalytics at the app's start, asks the settings server with the
 * device's headers, applies the answer and looks up the country.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AnalyticsSettingsFetchTest {
    /**
     * Matched exactly against each recorded request's URL to pick the settings fetch out of
     * everything the app sends.
     */
    private static final String SETTINGS = "https://settings.editor.example/api/settings";
    /**
     * Kept in a field rather than a local so the lambda stays reachable until its callback has
     * run.
     */
    private AnalyticsToggleListener listener; // PAanalytics keeps listeners weakly

    @After
    public void clearFaults() {
        // The fault key is host plus path without the scheme, the same string setFault used.
        StandInServer.clearFault("settings.editor.example/api/settings");
    }

    @Test
    public void theServiceAsksWithTheDeviceHeadersAndAppliesTheAnswer() throws Exception {
        Application app = AppProcess.start();
        // Both conditions are needed: a non-empty settings map alone could be read before the
        // experiment variant is in, and the assertions below expect the whole answer applied.
        // Gives up after 30 seconds.
        AppProcess.idleUntil("the settings applied", 30000, () -> !PAanalytics.INSTANCE.isSettingsEmpty()
                && "compact".equals(PAanalytics.INSTANCE.getExperimentVariant("brush_panel")));

        // Requests to the same URL without a deviceid header are skipped; the first matching one
        // supplies the headers.
        Map<String, String> headers = AppProcess.received(r -> r.url.equals(SETTINGS) && r.headers.containsKey("deviceid")).get(0).headers;
        assertEquals(PABaseApplicationInstance.getInstance().getDeviceId(), headers.get("deviceid"));
        assertEquals("com.renlenex.px", headers.get("app"));
        assertEquals("application/editor-3.0+json", headers.get("accept"));
        assertEquals("1", headers.get("versioncode"));
        assertEquals("android", headers.get("platform"));
        assertEquals("google", headers.get("market"));
        assertEquals("en", headers.get("language-code"));

        assertEquals(List.of("new_users", "drawing"), PAanalytics.INSTANCE.getSegments());
        List<String> trackable = new ArrayList<>();
        for (Experiment experiment : PAanalytics.INSTANCE.getTrackableExperiments()) {
            trackable.add(experiment.getName());
        }
        assertEquals(List.of("brush_panel"), trackable);
        // Two experiments are involved while only one is trackable, so the involved count covers
        // experiments that are not returned by getTrackableExperiments.
        assertEquals(2, PAanalytics.INSTANCE.getInvolvedExperimentsCount());
        // The default of 0 makes a missing key fail the assertion instead of passing by accident.
        assertEquals(1000L, app.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getLong("preferences_send_interval", 0));
        assertTrue(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
        assertEquals("compact", PAanalytics.INSTANCE.getSetting("brush_panel_layout"));
        assertEquals(3, PAanalytics.INSTANCE.getSettingInt("onboarding_pages", 0));
        // the location lookup's country
        AppProcess.idleUntil("the country", 5000, () -> "AM".equals(AnalyticsUtils.getCountryCode(app)));
    }

    @Test
    public void anAnswerThatIsNotJsonLeavesTheSettingsUnavailableAndIsReportedAsACrash() throws Exception {
        StandInServer.ensureStarted();
        // Set after the server is up and before AppProcess.start, so the app's first fetch already
        // receives a 200 whose body stops in the middle of the object.
        StandInServer.setFault("settings.editor.example/api/settings", 200, "{\"status\": \"success\", ");
        AppProcess.start();
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The AtomicReference stays null until the listener is called, so the check for FALSE
        // below tells "reported unavailable" apart from "not called yet".
        listener = available::set;
        PAanalytics.INSTANCE.registerSettingsListener(listener);

        List<StandInServer.Received> crashes = AppProcess.awaitRequests("the crash report", 1, 30000,
                r -> r.url.equals("https://analytics.example/crash"));
        // The body doubles as the failure message; is_handled true shows the parse failure was
        // caught and reported, not thrown out of the app.
        assertTrue(crashes.get(0).body, crashes.get(0).body.contains("\"is_handled\":true"));
        AppProcess.idleUntil("the unavailable settings reported", 5000, () -> Boolean.FALSE.equals(available.get()));
        assertTrue(PAanalytics.INSTANCE.isSettingsEmpty());
        assertNull(PAanalytics.INSTANCE.getSetting("brush_panel_layout"));
        // A failed parse leaves no experiment involved, not even one kept from an earlier answer.
        assertEquals(0, PAanalytics.INSTANCE.getInvolvedExperimentsCount());
    }
}
