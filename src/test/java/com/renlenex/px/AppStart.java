/*
 * Launches the app from its manifest launcher intent under Robolectric, follows the splash screen
 * to the activity it starts, lets that activity run for a while and saves a PNG of its window. The
 * main looper is idled by hand throughout, because Robolectric runs posted work only when asked.
 * Nothing is asserted; the output is the printed class name and the screenshot file.
 */
package com.renlenex.px;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

/**
 * Starts the app as Android does, with Robolectric as its host; not a test. Run it with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the servers' stand-in (stubs/standin) answers the app's requests; it is up before the app starts
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // The storage permissions are granted before any activity starts, so permission checks
        // made during launch pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The variable is reused as the loop's result: cleared here, it becomes non-null once the
        // splash starts its next activity.
        intent = null;
        // Polls at most 600 times with 50 ms sleeps, about 30 seconds, idling the main looper each
        // time so the splash's posted work runs. If nothing starts, intent stays null and the next
        // build throws.
        for (int wait = 0; wait < 600 && intent == null; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(50);
        }
        // the screen the splash opens once the assets are installed; its drafts load in the background
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Sixty rounds of idling plus a 50 ms sleep, about three seconds, let the background
        // loading post its results before the capture.
        for (int wait = 0; wait < 60; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG covers the whole window.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and FileOutputStream replaces the file on
        // each run.
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
