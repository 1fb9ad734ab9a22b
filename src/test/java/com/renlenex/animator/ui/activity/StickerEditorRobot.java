/*
 * Shared steps for the sticker editor tests. Each opening method first resets the app with
 * freshInstall and prepares a project through OpenedProject. It then waits in settingsArrived
 * until the app's settings are no longer the empty ones, sets the onboarding flags, and builds
 * NewEditorActivity from an intent with the extras for that path. Input goes in as MotionEvents
 * dispatched to a root view, each followed by idle. Waits go through waitUntil, which idles the
 * main looper between checks so that background work posting back to it is delivered. idle and
 * advance bound their loops, because a playing sticker keeps scheduling new frame ticks.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.draw.stickers.AnimationView;
import com.renlenex.animator.draw.stickers.StickerMetaManager;
import com.renlenex.animator.onboard.OnboardingPrefs;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.Settings;
import com.renlenex.px.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives the sticker editor as a user does: a fresh app started from its launcher (servers'
 * stand-in up; test classes need @LazyApplication(LazyLoad.ON)), a project handed to
 * NewEditorActivity the way the app hands it, and fingers on its views.
 */
final class StickerEditorRobot {

    private StickerEditorRobot() {
    }

    /**
     * The app's singletons and folders outlive a test in Robolectric's sandbox; each test starts
     * from a new install.
     */
    private static void freshInstall() throws Exception {
        // Clears each singleton's private static instance field by reflection, so that no object
        // kept from an earlier test is reused; a missing field throws NoSuchFieldException here.
        for (Class<?> type : new Class<?>[]{StickerMetaManager.class, DraftProvider.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // ProjectManager itself is kept, but its open project and draft meta are cleared.
        ProjectManager.getInstance().projectFile = null;
        ProjectManager.getInstance().draftMeta = null;
        // Glide is torn down so that its state from an earlier test is not reused.
        Glide.tearDown();
        // The three app folders sit in the parent of animatorDataDir and are deleted with
        // everything in them.
        File root = new File(AnimatorConstants.animatorDataDir).getParentFile();
        for (String name : new String[]{".AnimatorData", ".AnimatorProject", ".tempRes"}) {
            AppUtils.deleteRecursively(new File(root, name));
        }
    }

    /** A draft opened from the main screen: the first bundled one (a ball bouncing over 7 frames). */
    static ActivityController<NewEditorActivity> openBundledDraft() throws Exception {
        freshInstall();
        // The project is prepared before the activity is built, since the activity takes it from
        // ProjectManager rather than from the intent.
        OpenedProject.openBundledDraft();
        settingsArrived();
        OnboardingPrefs.markOnboardingSkipped(RuntimeEnvironment.getApplication());
        // The extras state how the editor was reached; openNewProject sets other values for a
        // blank project.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewEditorActivity.class);
        intent.putExtra("cumming.from", "draft");
        intent.putExtra("source", "edit");
        return open(intent);
    }

    /**
     * A blank project from the main screen, handed on as Done in the frame editor hands it (no
     * sticker yet).
     */
    static ActivityController<NewEditorActivity> openNewProject() throws Exception {
        return openNewProject(false);
    }

    /**
     * As openNewProject, on the first run (the sticker editor's onboarding not yet seen), or on a
     * later run with the onboarding still ahead (the main screen then asks for its Skip button).
     */
    static ActivityController<NewEditorActivity> openNewProject(boolean firstRun) throws Exception {
        return openNewProject(firstRun, false);
    }

    static ActivityController<NewEditorActivity> openNewProject(boolean onboarding, boolean mustShowSkip) throws Exception {
        freshInstall();
        OpenedProject.openBlankProject();
        settingsArrived();
        // With onboarding true the skipped mark is not written, so the onboarding stays ahead.
        // mustShowSkip is written either way.
        if (!onboarding) {
            OnboardingPrefs.markOnboardingSkipped(RuntimeEnvironment.getApplication());
        }
        OnboardingPrefs.setMustShowSkip(RuntimeEnvironment.getApplication(), mustShowSkip);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewEditorActivity.class);
        intent.putExtra("cumming.from", "blank");
        intent.putExtra("frame_editor_used", true);
        return open(intent);
    }

    /** The cloud settings the app asks for at its start (they list the remote stickers). */
    private static void settingsArrived() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A reference comparison with Settings.emptySettings: the wait ends once any other
                // settings object has been installed.
                return PABaseApplicationInstance.getInstance().getSettings() != Settings.emptySettings;
            }
        });
    }

    static ActivityController<NewEditorActivity> open(Intent intent) {
        // setup runs the activity from create to visible, and idle then runs what it posted while
        // starting.
        ActivityController<NewEditorActivity> controller = Robolectric.buildActivity(NewEditorActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Taps the grid cell of the sticker and waits until the project holds one sticker more. */
    static void addSticker(NewEditorActivity activity, int position) throws Exception {
        // Counted before the tap, so the wait ends only once exactly one layer has been added; a
        // tap that adds nothing runs the wait to its timeout.
        final int before = ProjectManager.getInstance().projectFile.getStickerLayersCount();
        RecyclerView grid = activity.findViewById(R.id.sticker_list);
        tap(grid.findViewHolderForAdapterPosition(position).itemView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ProjectManager.getInstance().projectFile.getStickerLayersCount() == before + 1;
            }
        });
    }

    static AnimationView animationView(Activity activity) {
        // The animation view is the first child of its container.
        return (AnimationView) ((android.view.ViewGroup) activity.findViewById(R.id.animationViewContainer)).getChildAt(0);
    }

    /** proj_config.json of the open project, as saved on disk. */
    static JSONObject savedConfig() throws Exception {
        // The path is built from projectsDir, the open project's real name and its animator
        // folder, so a project must be open.
        String dir = AnimatorConstants.projectsDir + "/" + ProjectManager.getInstance().projectFile.getProjectRealName() + "/animator";
        return new JSONObject(AppUtils.readFileText(dir, "proj_config.json"));
    }

    /**
     * Runs the main looper's due tasks. While a sticker plays, Robolectric's frame clock keeps
     * making new ticks due, so the run is bounded.
     */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 2000 tasks run. The loop also stops as soon as nothing is due, so a quiet looper
        // costs one check.
        for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** Lets the given time pass on the main looper's clock, 10 ms at a time. */
    static void advance(long ms) {
        // Time moves in 10 ms steps with an idle after each, so timers due in between run in
        // order. 350 ms is 35 steps; a value that is not a multiple of 10 rounds up, so 15 gives 2
        // steps and 20 ms.
        for (long t = 0; t < ms; t += 10) {
            ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            idle();
        }
    }

    /** Idles the main looper until the condition holds (background tasks report through it). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, so at least about 10 s pass before the
        // AssertionError.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, the space in which the root view receives touch events.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A finger press and release at the centre of the view, through the window. */
    static void tap(View view) {
        Rect r = onScreen(view);
        tapAt(view.getRootView(), r.exactCenterX(), r.exactCenterY());
    }

    static void tapAt(View root, float x, float y) {
        // Down and up share one down time; each event's own time is read from the clock in touch.
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, x, y);
        touch(root, MotionEvent.ACTION_UP, down, x, y);
    }

    /** A finger pressed at the first point, moved through the others in small steps, lifted at the last. */
    static void drag(View root, float... xy) {
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, xy[0], xy[1]);
        // xy holds x, y pairs, at least one. Each later pair is reached in 8 equal steps from the
        // pair before; for example, from (0, 0) to (80, 40) the moves land at (10, 5), (20, 10)
        // and so on up to (80, 40).
        for (int i = 2; i < xy.length; i += 2) {
            for (int step = 1; step <= 8; step++) {
                float x = xy[i - 2] + (xy[i] - xy[i - 2]) * step / 8f;
                float y = xy[i - 1] + (xy[i + 1] - xy[i - 1]) * step / 8f;
                touch(root, MotionEvent.ACTION_MOVE, down, x, y);
            }
        }
        touch(root, MotionEvent.ACTION_UP, down, xy[xy.length - 2], xy[xy.length - 1]);
    }

    static void touch(View root, int action, long downTime, float x, float y) {
        // The event time is read now, so time passed with advance between events counts as held
        // time; the down time stays that of the press.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Marked as coming from a touchscreen, as finger events do.
        event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(event);
        // The event is recycled after dispatch returns, since dispatch is synchronous and the
        // event is not used again. idle then runs what the event posted, such as clicks, before
        // the next event.
        event.recycle();
        idle();
    }

    static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view, so a pixel's coordinates in the bitmap equal window
        // coordinates.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    static void assertVisible(boolean visible, View view) {
        // Any state other than VISIBLE counts as GONE, so INVISIBLE also passes when visible is
        // false; the view's toString names it in a failure.
        assertEquals(view.toString(), visible ? View.VISIBLE : View.GONE, view.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }
}
