/*
 * Static helpers that put a Robolectric test into the state the project screens need, then drive
 * those screens. startApp follows the app's own chain of started screens, and openBundledDraft and
 * openBlankProject build on it so that the ProjectManager singleton holds an open project, which
 * the test's screen then reads. waitFor is the single polling loop: nextStarted and
 * openBundledDraft both wait through it, so background work gets the same idling and time limit
 * everywhere. Order matters: open a project only after startApp, because startApp begins with
 * AppProcess.start().
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.analytics.AppProcess;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.SourceEnum;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Test helper for screens that work on the open project: a fresh app process (servers' stand-in
 * up; test classes need @LazyApplication(LazyLoad.ON)) started from its launcher intent, through
 * the splash screen's asset loading, then a project opened with ProjectManager as the main screen
 * does. The main screen itself is not shown: on a first start its tutorial opens a sample draft
 * in the background, which would race with the project opened here.
 */
final class OpenedProject {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private OpenedProject() {
    }

    /** Launcher intent, then every screen the app starts on its own, until it sends for MainActivity. */
    static Intent startApp() throws Exception {
        Application app = AppProcess.start();
        // Granted before the first screen is built, so every screen finds both storage permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most five screens are followed. For example, if the launcher intent names a splash
        // screen that starts MainActivity, step 0 builds the splash screen and step 1 returns
        // MainActivity's intent without building it. A longer chain ends in the AssertionError.
        for (int step = 0; step < 5; step++) {
            if (intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // what the main screen does first as it starts: it lists the drafts
                DraftProvider.getInstance().getDrafts();
                return intent;
            }
            // The class the intent names is built and taken through setup (create, start, resume),
            // then the loop waits for the intent that screen starts, which becomes the next step's
            // screen.
            intent = nextStarted(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
        }
        throw new AssertionError("MainActivity never started");
    }

    /** Opens the first bundled draft as a tap on it in the main screen's list does. */
    static void openBundledDraft() throws Exception {
        startApp();
        // The first draft in list order that came with the app and lies on the device; the null
        // check keeps later matches from replacing it.
        DraftMeta sample = null;
        for (DraftMeta draft : DraftProvider.getInstance().getDrafts()) {
            if (sample == null && draft.getSource() == SourceEnum.APP && draft.getLocation() == LocationEnum.LOCAL) {
                sample = draft;
            }
        }
        // A one-element array lets the callback set a flag that waitFor can poll.
        boolean[] opened = new boolean[1];
        // loadDraft hands the ready draft to openDraftAsync, which reports on the callback; a
        // failure fails the test at once instead of letting waitFor run out its time.
        DraftProvider.getInstance().loadDraft(sample, ready -> ProjectManager.getInstance().openDraftAsync(ready,
                new ProjectManager.DraftCallback() {
                    @Override
                    public void onLoaded(DraftMeta draft) {
                        opened[0] = true;
                    }

                    @Override
                    public void onFailed() {
                        fail("the bundled draft did not open");
                    }
                }), null);
        waitFor(() -> opened[0]);
    }

    /** After the app's start, the white 600x600 project the main screen's "blank" button creates. */
    static void openBlankProject() throws Exception {
        startApp();
        createBlankProject();
    }

    /** Creates a blank project as the main screen's "blank" button does. */
    static void createBlankProject() {
        // A 600x600 ARGB_8888 bitmap filled white; the test stops here unless createProject
        // reports success.
        Bitmap white = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        assertTrue(ProjectManager.getInstance().createProject(white));
    }

    /** A finger tap on the list's cell for the adapter position. */
    static void tap(RecyclerView list, int position) {
        // The cell must already be laid out, or findViewHolderForAdapterPosition returns no
        // holder. getX and getY are relative to the list, so the centre is in the list's own
        // coordinates, as dispatchTouchEvent expects.
        View cell = list.findViewHolderForAdapterPosition(position).itemView;
        float x = cell.getX() + cell.getWidth() / 2f;
        float y = cell.getY() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a tap; idling the main looper then runs
        // whatever the tap posted.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen the activity starts. */
    static Intent nextStarted(Activity activity) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call reports the next
        // screen; the array carries that intent out of the lambda.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The class name of the screen an intent starts. */
    static void assertStarts(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Idles the main looper until the condition holds, for at most 20 s of background work. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of idle, check, then a 20 ms sleep give the 20 s limit; a condition already
        // true returns after one idle, with no sleep.
        for (int i = 0; i < 1000; i++) {
            AppProcess.idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
