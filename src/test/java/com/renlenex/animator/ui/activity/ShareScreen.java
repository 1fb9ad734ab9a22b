/*
 * Drives the app from its launcher intent all the way to ProjectShareActivity under Robolectric.
 * open first grants permissions, marks onboarding skipped and turns tooltips off. It then chains
 * the splash, the main screen, the sticker editor and the share screen. Each next activity is
 * found by nextStarted, which polls the previous activity's shadow for the intent it started, and
 * is built by start, which first checks that the intent targets the expected class. waitFor is the
 * polling loop behind every wait: it idles the main looper between checks, so results that
 * background threads post back get delivered.
 */
package com.renlenex.animator.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renlenex.animator.onboard.OnboardingPrefs;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.animator.ui.adapter.DraftAdapter;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.px.R;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the share screen as a returning user gets there: the launcher intent, the splash, the
 * main screen, a tap on a bundled draft, the sticker editor it opens, and its Done button.
 */
final class ShareScreen {

    private ShareScreen() {
    }

    /**
     * Runs every task that is currently due on the main looper. The other helpers call it between
     * checks so that posted callbacks are delivered.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for at most about ten seconds.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 400 rounds, each with a 25 ms sleep plus the idle time, give the roughly ten-second
        // bound. The condition is checked after each idle, so one that already holds returns after
        // the first idle.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // The sleep gives background threads real time to finish and post their results before
            // the next idle.
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static Intent nextStarted(Activity activity) throws Exception {
        // The one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's queue, so the assignment keeps
        // the very intent that made the condition true; a second call would return the next one or
        // null.
        waitFor("an activity started by " + activity.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Fails early with the class actually started, rather than building this activity from an
        // intent meant for another screen.
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        // setup takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // This is the centre of the view in window coordinates, because the events are sent to the
        // root view and routed by position.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Down and up at the same point, 50 ms apart in event time, go through the root. That way
        // the view's own touch handling and any interception by its parents run as they would for
        // a finger.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static ActivityController<ProjectShareActivity> open(String draftTitle) throws Exception {
        // -1 leaves the speed bar untouched. The condition that always returns true ends the
        // main-screen wait after the first idle.
        return open(draftTitle, -1, () -> true);
    }

    /**
     * Opens the bundled draft with this display name and goes on to the share screen. A speed
     * position of 0 or more is set on the sticker editor's speed bar (position p: 1 / (p + 1) s a
     * frame); the main screen waits for mainReady before the draft is tapped.
     */
    static ActivityController<ProjectShareActivity> open(String draftTitle, int speedPosition, Callable<Boolean> mainReady) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // storage as the user grants it on the first start; internet as Android grants it on install
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        // a returning user: onboarding skipped and the tooltip tutorial left, so that its sample
        // draft does not open by itself when the first run's install event switches tooltips on
        OnboardingPrefs.markOnboardingSkipped(app);
        TooltipManager.setEnabled(false);
        // The launcher intent names the splash activity, so the flow starts where the installed
        // app starts.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Once its checks pass with the granted storage, the splash starts MainActivity;
        // nextStarted waits for that intent.
        MainActivity main = start(MainActivity.class, nextStarted(splash)).get();

        waitFor("the main screen", mainReady);

        RecyclerView drafts = main.findViewById(R.id.drafts_list);
        DraftAdapter adapter = (DraftAdapter) drafts.getAdapter();
        // Holds the adapter position found, with -1 meaning not found yet. The loop keeps the last
        // match, so if two bundled drafts share a title the later one is tapped.
        int[] position = {-1};
        waitFor("draft " + draftTitle, () -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                DraftMeta meta = adapter.getItem(i).getDraftMeta();
                // Only drafts whose source is SourceEnum.APP count, so a draft of the same name
                // left by an earlier run is skipped.
                if (meta.getSource() == SourceEnum.APP && draftTitle.equals(meta.getDisplayName())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // the drafts of earlier runs come first: the list is scrolled until the draft's middle shows
        waitFor("draft " + draftTitle + " on screen", () -> {
            RecyclerView.ViewHolder holder = drafts.findViewHolderForAdapterPosition(position[0]);
            Rect list = new Rect();
            Rect item = new Rect();
            drafts.getGlobalVisibleRect(list);
            // Three things must hold: the holder is bound, the centre of its visible rect lies
            // inside the list's visible rect, and its whole height is visible. A row that is
            // partly clipped could be tapped away from its centre.
            if (holder != null && holder.itemView.getGlobalVisibleRect(item) && list.contains(item.centerX(), item.centerY())
                    && item.height() == holder.itemView.getHeight()) {
                return true;
            }
            // The scroll is requested in each round and laid out by the next idle, so the check
            // repeats until the row fits.
            drafts.scrollToPosition(position[0]);
            return false;
        });
        // The row is tapped through the window so the adapter's click handling runs as it does for
        // a user.
        tap(drafts.findViewHolderForAdapterPosition(position[0]).itemView);
        NewEditorActivity editor = start(NewEditorActivity.class, nextStarted(main)).get();
        // Lets the editor finish the set-up work it posted before the speed bar and the Done
        // button are used.
        idle();
        // Position p gives 1 / (p + 1) s per frame; for example, p = 3 gives 0.25 s. A negative
        // value keeps the draft's own speed.
        if (speedPosition >= 0) {
            ((SeekBar) editor.findViewById(R.id.settings_speed_bar)).setProgress(speedPosition);
        }
        // Done in the sticker editor starts the share screen, which is then built from that intent
        // and returned already running.
        editor.findViewById(R.id.btn_done).performClick();
        return start(ProjectShareActivity.class, nextStarted(editor));
    }
}
