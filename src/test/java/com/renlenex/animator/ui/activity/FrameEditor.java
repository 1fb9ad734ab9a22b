/*
 * Static helpers that open the editor as the app does and feed it finger, pinch and stylus events
 * through the window's root view. The main looper is then run while the last opened window is
 * redrawn. open and recreate store that window in screen, and settle draws it into a reused buffer
 * after each 16 ms step, which is what makes scrolling lists move. waitFor alternates looper idles
 * with real sleeps, so work on other threads, such as the app's draft unpacking or the editor's
 * frame write-back, can finish between polls. Saved frames are read back through ProjectManager's
 * selected draw layer, not from the view.
 */
package com.renlenex.animator.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.px.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Drives the frame editor as a user does: opened from the main screen's "blank" button, touched
 * through its window, and read back from the project's frame files.
 */
final class FrameEditor {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FrameEditor() {
    }

    /**
     * Main screen, tap on "blank", then the editor started with the intent the main screen sent.
     * The tutorial overlay of a first start is closed as the user does.
     */
    static ActivityController<EditorActivity> openBlank() {
        // The tutorial is closed here so tests start on a bare editor; recreate does the same
        // because the overlay may show again.
        ActivityController<EditorActivity> editor = open(blankProjectIntent());
        closeTutorial(editor.get());
        return editor;
    }

    /**
     * What the main screen sends for a new blank project, on a device with storage granted and
     * 1 GB free, for a user who is making a first project.
     */
    static Intent blankProjectIntent() {
        // Tooltips on, as after installing, with the sample-draft tour behind and the first
        // project's tutorial ahead. The app keeps this state in static fields, so it is set here
        // rather than left to whichever test ran before.
        TooltipManager.setShowTooltips(true);
        TooltipManager.setEditAction(TooltipManager.EditAction.NONE);
        // Granted on the application's shadow, so the storage checks made by the activities pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // 1L << 30 bytes is 1 GB, registered as 4096-byte blocks by freeStorage.
        freeStorage(1L << 30);
        // setup() takes the main screen through create, start, resume and becoming visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The user taps once the main screen is done with the drafts that come with the app, which
        // it unpacks in the background.
        waitFor(new Callable<Boolean>() {
            // Counts consecutive polls on which no thread was running DraftProvider code.
            int quietPolls;

            @Override
            public Boolean call() {
                // Scans every live thread's stack for a frame whose class name starts with
                // DraftProvider's name plus "$", that is one of its nested or anonymous classes;
                // one such frame resets the count.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().startsWith(DraftProvider.class.getName() + "$")) {
                            quietPolls = 0;
                            return false;
                        }
                    }
                }
                // Three quiet polls in a row count as done, so a single poll that happens to fall
                // between two background tasks does not end the wait.
                return ++quietPolls == 3;
            }
        });
        // Under Robolectric the click records the intent rather than launching anything;
        // getNextStartedActivity hands that intent back, or null if none was sent.
        main.get().findViewById(R.id.container_quick_start).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /**
     * The editor recreated, as on a rotation, and waited for; a tutorial overlay it shows again is
     * closed.
     */
    static EditorActivity recreate(ActivityController<EditorActivity> controller) {
        // recreate destroys the activity and builds a new one, so screen must be reassigned or
        // settle would keep drawing the destroyed window.
        controller.recreate();
        screen = controller.get().getWindow().getDecorView();
        waitForStrip(controller.get());
        closeTutorial(controller.get());
        return controller.get();
    }

    private static void closeTutorial(EditorActivity editor) {
        // Clicks Got it only when the overlay is visible, so the call does nothing on an editor
        // without a tutorial.
        if (editor.findViewById(R.id.tutorial_view).getVisibility() == View.VISIBLE) {
            click(editor, R.id.btn_got_it);
        }
    }

    static void waitForStrip(EditorActivity editor) {
        final RecyclerView strip = editor.findViewById(R.id.frame_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The strip counts as ready once it has an adapter; if that never happens, waitFor
                // fails with "timed out".
                return strip.getAdapter() != null;
            }
        });
    }

    /**
     * The editor started with intent, waited for until its frame strip is filled.
     */
    static ActivityController<EditorActivity> open(Intent intent) {
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        screen = editor.get().getWindow().getDecorView();
        waitForStrip(editor.get());
        return editor;
    }

    /**
     * The texts shown in popup windows over the screen, such as tooltips.
     */
    static List<String> popupTexts() {
        List<String> texts = new ArrayList<>();
        try {
            // WindowManagerGlobal is hidden platform API, so it is reached by reflection; its
            // mViews list holds the root view of every window added, popups included.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object root : (List<?>) views.get(global)) {
                ViewGroup.LayoutParams params = ((View) root).getLayoutParams();
                // Only shown sub-windows, the popups attached to an activity window, are searched;
                // the activity's own window has a type outside this range.
                if (params instanceof WindowManager.LayoutParams
                        && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                        && ((WindowManager.LayoutParams) params).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                        && ((View) root).isShown()) {
                    collectTexts((View) root, texts);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Buttons and edit fields are TextViews too, so their labels are collected; leaves of any
        // other kind are skipped.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void freeStorage(long bytes) {
        // StatFs counts 4096-byte blocks: 1 GB gives 262144 free and available blocks and one more
        // in total. The int casts overflow past about 8 TB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (bytes / 4096) + 1, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    static DrawingView drawingView(Activity activity) {
        return activity.findViewById(R.id.activity_editor_drawing_view);
    }

    /**
     * A one-finger drag through points (x0, y0, x1, y1, ...) given in the view's own coordinates,
     * delivered to the window as a touch screen does, so whatever lies on top gets it first.
     */
    static void drag(View view, float... xy) {
        // Through the view's own transforms and those of its parents, as the screen sees it.
        Matrix toWindow = new Matrix();
        // The matrix maps view coordinates to window coordinates through the view's and its
        // parents' transforms, so dispatching at the root hits the intended point and views on top
        // get it first.
        view.transformMatrixToGlobal(toWindow);
        // Mapped in a copy so the caller's array is left untouched.
        float[] at = xy.clone();
        toWindow.mapPoints(at);
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Events are 16 ms apart on a fixed down time; the first is DOWN and the rest are
            // MOVE.
            root.dispatchTouchEvent(finger(t, t + 16 * i, action, at[2 * i], at[2 * i + 1]));
        }
        // UP repeats the last point 16 ms after the last move; with a single point the gesture is
        // a tap, DOWN then UP at the same place.
        root.dispatchTouchEvent(finger(t, t + 16 * n, MotionEvent.ACTION_UP, at[2 * n - 2], at[2 * n - 1]));
        settle();
    }

    /**
     * A long press on (x0, y0), then a drag to (x1, y1) in ten steps, in view coordinates.
     */
    static void longPressDrag(View view, float x0, float y0, float x1, float y1) {
        Finger finger = new Finger(view, x0, y0);
        // 800 ms with the finger still is past the platform's long-press timeout, before any move
        // is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        for (int i = 1; i <= 10; i++) {
            finger.moveTo(x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f);
        }
        finger.lift();
    }

    /**
     * A finger put down on a view, moved in its coordinates with 16 ms between events, and lifted.
     */
    static final class Finger {
        private final View root;
        private final Matrix toWindow = new Matrix();
        /**
         * The down time is fixed when the finger goes down and shared by every event of the
         * gesture.
         */
        private final long down = SystemClock.uptimeMillis();
        /**
         * Holds the last point in window coordinates; lift reuses it, so UP lands where the last
         * move ended.
         */
        private final float[] at = new float[2];

        Finger(View view, float x, float y) {
            view.transformMatrixToGlobal(toWindow);
            root = view.getRootView();
            send(MotionEvent.ACTION_DOWN, x, y);
        }

        void moveTo(float x, float y) {
            // The clock advances 16 ms before each move, so event times and the velocities derived
            // from them look like a real drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            send(MotionEvent.ACTION_MOVE, x, y);
        }

        void lift() {
            root.dispatchTouchEvent(finger(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1]));
            settle();
        }

        private void send(int action, float x, float y) {
            at[0] = x;
            at[1] = y;
            // Mapped in place: at now holds window coordinates, which lift reuses.
            toWindow.mapPoints(at);
            root.dispatchTouchEvent(finger(down, SystemClock.uptimeMillis(), action, at[0], at[1]));
        }
    }

    /**
     * A tap on a button, then the time its animations take.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Lets the clock run for half a second, so posted work and animations finish, redrawing the
     * screen each frame as a device does (scrolling views move only as they are drawn).
     */
    static void settle() {
        // Thirty 16 ms steps make 480 ms, about half a second.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing is skipped until a window has been opened and laid out, since a zero-width
            // bitmap cannot be created.
            if (screen != null && screen.getWidth() > 0) {
                screen.draw(new Canvas(frameBuffer(screen)));
            }
        }
    }

    /**
     * The window drawn by settle(): the last screen opened through this class.
     */
    static View screen;
    /**
     * Reused between frames while its size matches the window; frameBuffer replaces it when the
     * size changes.
     */
    private static Bitmap buffer;

    private static Bitmap frameBuffer(View root) {
        if (buffer == null || buffer.getWidth() != root.getWidth() || buffer.getHeight() != root.getHeight()) {
            buffer = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return buffer;
    }

    /**
     * A one-point drag: DOWN then UP at (x, y).
     */
    static void tap(View view, float x, float y) {
        drag(view, x, y);
    }

    /**
     * A tap at the middle of the view.
     */
    static void tap(View view) {
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /**
     * A tap on a seek bar at the given fraction of its track.
     */
    static void slide(SeekBar bar, float fraction) {
        // Maps the fraction into the track between the paddings; for a width of 300 with 20
        // padding on each side, 0.5 gives 20 + 0.5 × 260 = 150.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        tap(bar, x, bar.getHeight() / 2f);
    }

    /**
     * A straight one-finger drag from (x0, y0) to (x1, y1) in view coordinates, in ten steps.
     */
    static void swipe(View view, float x0, float y0, float x1, float y1) {
        // i / 9 runs from 0 to 1, so the ten points include both ends.
        float[] xy = new float[20];
        for (int i = 0; i < 10; i++) {
            xy[2 * i] = x0 + (x1 - x0) * i / 9f;
            xy[2 * i + 1] = y0 + (y1 - y0) * i / 9f;
        }
        drag(view, xy);
    }

    /**
     * Opens the shape panel, brings the shape at position to the middle by tapping the items on the
     * way to it (the panel opens on the last shape used), and closes the panel, which applies it.
     */
    static void pickShape(EditorActivity activity, int position) {
        click(activity, R.id.btn_shapes);
        bringToMiddle((RecyclerView) activity.findViewById(R.id.select_shape_recycler_view), position);
        click(activity, R.id.btn_shapes);
    }

    /**
     * Taps the items of a picker list one after the other, from the one in the middle to the one
     * at position, each tap bringing the tapped item to the middle.
     */
    static void bringToMiddle(RecyclerView list, int position) {
        // step is -1, 0 or +1; 0 means the item is already in the middle and nothing is tapped.
        // For a middle of 2 and a position of 5, items 3, 4 and 5 are tapped.
        int step = Integer.signum(position - middleItem(list));
        for (int i = middleItem(list) + step; step != 0 && i != position + step; i += step) {
            // Each tap brings the tapped item to the middle, which lays out its neighbor for the
            // next tap.
            tap(list.getLayoutManager().findViewByPosition(i));
        }
    }

    /**
     * Adapter position of the item under the middle of a horizontal list.
     */
    static int middleItem(RecyclerView list) {
        View child = list.findChildViewUnder(list.getWidth() / 2f, list.getHeight() / 2f);
        return list.getChildAdapterPosition(child);
    }

    /**
     * A horizontal stroke across the middle of the canvas, in canvas-relative fractions.
     */
    static void stroke(DrawingView view, float fromX, float toX, float y) {
        // The canvas rect is in view coordinates, and the fractions are of that rect, not of the
        // whole view.
        RectF r = view.getCanvasRect();
        float[] xy = new float[20];
        for (int i = 0; i < 10; i++) {
            xy[2 * i] = r.left + r.width() * (fromX + (toX - fromX) * i / 9f);
            xy[2 * i + 1] = r.top + r.height() * y;
        }
        drag(view, xy);
    }

    /**
     * Two fingers put down around (cx, cy), spread from startGap to endGap apart while their
     * middle moves by (dx, dy), in ten steps, then lifted.
     */
    static void pinch(View view, float cx, float cy, float startGap, float endGap, float dx, float dy) {
        Matrix toWindow = new Matrix();
        view.transformMatrixToGlobal(toWindow);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // Eleven poses, from the start (i = 0) to the end (i = 10).
        float[][] steps = new float[11][];
        for (int i = 0; i <= 10; i++) {
            float gap = startGap + (endGap - startGap) * i / 10f;
            float mx = cx + dx * i / 10f;
            float my = cy + dy * i / 10f;
            // Both fingers sit on one horizontal line, gap apart around the moving middle.
            steps[i] = new float[]{mx - gap / 2, my, mx + gap / 2, my};
            toWindow.mapPoints(steps[i]);
        }
        // The first finger goes down alone, then the second 10 ms later as POINTER_DOWN with index
        // 1 in the action's pointer bits.
        root.dispatchTouchEvent(fingers(down, down, MotionEvent.ACTION_DOWN, steps[0], 1));
        root.dispatchTouchEvent(fingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps[0], 2));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(fingers(down, down + 10 + 16 * i, MotionEvent.ACTION_MOVE, steps[i], 2));
        }
        // 200 ms follows the last move at 170 ms; the second finger lifts first, then UP ends the
        // gesture with finger 0 alone.
        root.dispatchTouchEvent(fingers(down, down + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps[10], 2));
        root.dispatchTouchEvent(fingers(down, down + 210, MotionEvent.ACTION_UP, steps[10], 1));
        settle();
    }

    /**
     * One touchscreen event with the first count fingers of xy, given as (x, y) pairs.
     */
    static MotionEvent fingers(long down, long time, int action, float[] xy, int count) {
        // Pointer ids 0 to count - 1 match their indices, as pinch's POINTER_DOWN and POINTER_UP
        // for index 1 expect.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // No meta or button state, precision 1 on both axes, device 0, no edge flags, touchscreen
        // source and no flags.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * A stylus hovering over the view at (x, y) with its side button pressed.
     */
    static void stylusButton(View view, float x, float y) {
        int[] at = new int[2];
        // Unlike drag, this uses only the view's window location, so (x, y) are plain offsets from
        // its top-left and transforms are ignored.
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = at[0] + x;
        c.y = at[1] + y;
        long t = SystemClock.uptimeMillis();
        // Three hover moves at one time: no button, secondary button pressed, then released; the
        // stylus never touches the screen.
        for (int buttons : new int[]{0, MotionEvent.BUTTON_SECONDARY, 0}) {
            view.getRootView().dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, 1,
                    new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{c}, 0, buttons, 1, 1, 0, 0,
                    InputDevice.SOURCE_STYLUS, 0));
        }
        settle();
    }

    static MotionEvent finger(long down, long time, int action, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1;
        c.size = 1;
        return MotionEvent.obtain(down, time, action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * The saved frame at draw-layer index, as the project reads it.
     */
    static Bitmap frame(int index) {
        // Reads through the project, so tests check what was saved rather than what the view
        // shows.
        return ProjectManager.getInstance().getSelectedDrawLayer().getItem(index);
    }

    /**
     * Waits until the frame at draw-layer index holds what the drawing view shows, as the editor
     * writes it back after each change.
     */
    static void waitSaved(final DrawingView view, final int index) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap saved = frame(index);
                // sameAs compares dimensions, config and every pixel, so this waits for an exact
                // copy of the live layer.
                return saved != null && saved.sameAs(view.getSelectedLayer().getBitmap());
            }
        });
    }

    static int opaqueCount(Bitmap b) {
        int n = 0;
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : px) {
            if (Color.alpha(p) != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Up to 500 polls with 20 ms sleeps, about ten seconds of real time plus idling; each poll
     * first runs the main looper so posted results land. Exceptions from the condition fail the
     * test.
     */
    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    static void idle() {
        // Runs the main looper's tasks that are due without moving its clock; delayed work needs
        // settle or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
