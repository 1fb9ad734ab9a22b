/*
 * Checks that BaseActivity keeps requesting the cloud settings on every resume while the server
 * fails, and stops once they arrive. StandInServer first answers 503, the app is launched through
 * AppProcess, and the number of settings requests the server has received is the measure.
 * settingsChecked and the application's Settings show whether an answer landed. Each resume step
 * idles until a new request is counted before it asserts.
 */
package com.renlenex.commonsui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renlenex.analytics.AppProcess;
import com.renlenex.animator.ui.activity.MainActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BaseActivitySettingsTest {

    /**
     * Runs after every test, failed ones too, so the 503 fault never reaches later tests.
     */
    @After
    public void clearFaults() {
        StandInServer.clearFault("api.service.example/settings");
    }

    @Test
    public void aScreenAsksAgainOnResumeUntilTheSettingsArrive() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.setFault("api.service.example/settings", 503, "{\"status\": \"error\"}");
        AppProcess.start();
        ActivityController<? extends Activity> main = AppProcess.launchApp(MainActivity.class);
        BaseActivity screen = (BaseActivity) main.get();
        // At least three requests must be seen before the screen is judged; the idle() that
        // follows lets the failure callbacks run on the main thread.
        AppProcess.idleUntil("the failed answer", 30000, () -> asked() >= 3); // the app's start, the splash, the main screen
        AppProcess.idle();
        assertFalse(screen.settingsChecked);
        // While every answer fails, the application keeps the shared Settings.emptySettings
        // instance.
        assertEquals(Settings.emptySettings, PABaseApplicationInstance.getInstance().getSettings());

        int before = asked();
        main.pause().resume(); // still failing: asks again
        AppProcess.idleUntil("a new request", 10000, () -> asked() > before);
        AppProcess.idle();
        assertFalse(screen.settingsChecked);

        StandInServer.clearFault("api.service.example/settings");
        main.pause().resume();
        AppProcess.idleUntil("the settings", 10000, () -> screen.settingsChecked);
        assertTrue(PABaseApplicationInstance.getInstance().getSettings() != Settings.emptySettings);

        int answered = asked();
        main.pause().resume(); // they arrived: no more requests
        AppProcess.idle();
        // The sleep gives any background request time to reach the server before the final count;
        // a request made on that resume would raise the count above answered.
        Thread.sleep(300);
        AppProcess.idle();
        assertEquals(answered, asked());
    }

    private static int asked() {
        // Counts every request the server received whose URL starts with the settings path
        // followed by a query, so each new attempt raises it by one.
        return AppProcess.received(r -> r.url.startsWith("https://api.service.example/settings?")).size();
    }
}
