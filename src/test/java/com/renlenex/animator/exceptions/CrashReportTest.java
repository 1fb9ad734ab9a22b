package com.renlenex.animator.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlenex.analytics.AppProcess;
import com.renlenex.animator.ui.activity.ExceptionReportActivity;
import com.renlenex.animator.ui.activity.MainActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.exceptions.Constants;
import com.renlenex.privateapi.exceptions.DefaultExceptionHandler;
import com.renlenex.px.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

/**
 * The app's start installs DefaultExceptionHandler (ExceptionReporter.init). On an uncaught
 * exception it opens ExceptionReportActivity with the Throwable and ends the process (a no-op
 * under Robolectric); the test opens the report screen with the intent the handler hands on, and
 * the screen posts the CrashLog.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CrashReportTest {

    @Test
    public void theReportScreenOpenedWithTheExceptionPostsTheCrashLog() throws Exception {
        Application app = AppProcess.start();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);

        // an uncaught exception on a worker thread reaches the handler the app's start installed
        IllegalStateException crash = new IllegalStateException("brush stroke lost");
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        worker.join();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ExceptionReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(crash, intent.getSerializableExtra(Constants.EXCEPTION));
        Activity report = AppProcess.launch(ExceptionReportActivity.class, intent).get();

        List<StandInServer.Received> posts = AppProcess.awaitRequests("the crash log", 1, 30000,
                r -> r.url.equals("https://analytics.example/crash"));
        JsonObject log = JsonParser.parseString(posts.get(0).body).getAsJsonObject();
        assertEquals("java.lang.IllegalStateException", log.get("exception").getAsString());
        assertEquals("brush stroke lost", log.get("message").getAsString());
        assertTrue(log.get("stacktrace").getAsString().contains("CrashReportTest"));
        assertEquals(false, log.get("is_handled").getAsBoolean());
        assertEquals("com.renlenex.px", log.get("app_package").getAsString());
        String deviceId = PABaseApplicationInstance.getInstance().getDeviceId();
        assertEquals(deviceId, log.get("device_id").getAsString());
        assertTrue(log.get("session_id").getAsString().endsWith("_" + deviceId));
        assertTrue(log.has("since_startup"));

        // a second crash opens the screen at once: the report's 5 s wait runs off the main thread
        long opening = System.nanoTime();
        AppProcess.launch(ExceptionReportActivity.class, intent);
        assertTrue(System.nanoTime() - opening < 5_000_000_000L);
        AppProcess.awaitRequests("the second crash log", 2, 30000, r -> r.url.equals("https://analytics.example/crash"));

        report.findViewById(R.id.btn_skip).performClick(); // back to the main screen
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(report.isFinishing());
    }
}
