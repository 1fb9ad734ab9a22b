/*
 * Helpers that take the app from its launcher intent to a new EditorActivity and then drive it
 * with synthetic touch events. Robolectric's main looper advances only when idled, so every wait
 * here alternates looper time with real sleeps, which lets background threads post back.
 * openBlankProject comes first: the other helpers need its activity, and savedConfig and drawBand
 * read the project that ProjectManager holds. A touch sequence must begin with ACTION_DOWN,
 * because downTime is shared state set there and reused by the move and up events that follow.
 */
package garteto.layerpreview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.animator.ui.activity.MainActivity;
import com.renlenex.px.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the frame editor as the user does: the launcher intent, the splash screen, the main
 * screen, then its "blank" floating-menu item; shared by the selection and layers tests.
 */
public final class EditorScreen {

    /**
     * Time of the last ACTION_DOWN; every later event of the same gesture carries it as its down
     * time.
     */
    private static long downTime;

    private EditorScreen() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run along with real time until the condition holds, for at
     * most about ten seconds.
     */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // With 10 seconds the loop makes 200 rounds, each advancing the looper clock 25 ms and
        // sleeping 25 ms.
        return waitFor(condition, 10);
    }

    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            try {
                // A JSONException from the condition counts as not yet met and the loop goes on;
                // any other exception reaches the caller.
                if (condition.call()) {
                    return true;
                }
            } catch (org.json.JSONException e) {
                // The project file is being written by a background save; it is read again.
            }
            Thread.sleep(25);
        }
        // Times out by returning false rather than throwing, so callers that need the condition
        // wrap the call in assertTrue.
        return false;
    }

    public static ActivityController<EditorActivity> openBlankProject() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // A device with 1 GB of free storage: adding and copying layers need more than 119 MB.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                1 << 18, 1 << 18, 1 << 18);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each pass builds the activity the last intent names, and the loop ends as soon as that
        // activity is MainActivity, so any chain of screens between the launcher and the main
        // screen is followed.
        while (!(activity instanceof MainActivity)) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            final Activity started = activity;
            final Intent[] next = new Intent[1];
            if (!(activity instanceof MainActivity)) {
                // The splash screen waits for the settings from the servers' stand-in.
                waitFor(() -> (next[0] = shadowOf(started).getNextStartedActivity()) != null, 60);
                intent = next[0];
            }
        }
        // Clicking this entry makes MainActivity start the editor, and the started intent is
        // caught below through getNextStartedActivity.
        activity.findViewById(R.id.container_quick_start).performClick();
        final Activity main = activity;
        final Intent[] editorIntent = new Intent[1];
        waitFor(() -> (editorIntent[0] = shadowOf(main).getNextStartedActivity()) != null);
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, editorIntent[0]).setup();
        final EditorActivity a = editor.get();
        final RecyclerView strip = a.findViewById(R.id.frame_list);
        // At least one item in the frame strip shows that the new project has loaded into the
        // editor.
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() > 0);
        // The first project shows the "make an animation" tutorial; the user taps its button.
        View tutorial = a.findViewById(R.id.tutorial_view);
        // The tutorial is dismissed only when it is visible, so an open without it also works.
        if (tutorial.getVisibility() == View.VISIBLE) {
            tutorial.findViewById(R.id.btn_got_it).performClick();
        }
        idle();
        return editor;
    }

    /**
     * Sends one finger event to the window at window coordinates, as the touch screen does, then
     * lets a frame's time (16 ms) pass.
     */
    public static void touch(Activity activity, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Pressure and size of 1, no meta state, precisions of 1, device 0 and no edge flags: a
        // plain single-finger event at window coordinates.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(downTime, now, action, x, y, 1f, 1f, 0, 1f, 1f, 0, 0);
        event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        // Dispatching to the decor view routes the event through the whole view hierarchy, as a
        // real touch would.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // 16 ms of looper time runs the animations and posted work of about one frame before the
        // next event.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
    }

    /**
     * The centre of a view in window coordinates.
     */
    public static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the top-left corner; the half sizes are computed as floats, so
        // odd widths keep their half pixel.
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /**
     * Drags a finger from one window point to another in steps.
     */
    public static void drag(Activity activity, float x0, float y0, float x1, float y1, int steps) {
        touch(activity, android.view.MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            // Move i lands i/steps of the way along, so with 12 steps the finger makes 12 equal
            // moves, and the last one reaches the end point before ACTION_UP.
            touch(activity, android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(activity, android.view.MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * The project's saved configuration, read back from its file.
     */
    public static org.json.JSONObject savedConfig() throws Exception {
        // Reads animator/proj_config.json under the open project's path, so the result shows only
        // what has already been written to disk.
        String path = com.renlenex.animator.project.ProjectManager.getInstance().projectFile.projectPath;
        return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(path, "animator", "proj_config.json")), "UTF-8"));
    }

    /**
     * Draws a band with the editor's brush across the middle of the canvas (frame pixels 200..400
     * by about 270..330 of the 600 square frame) and waits until the frame is saved. Returns the
     * window point of the frame's centre.
     */
    public static float[] drawBand(final EditorActivity editor) throws Exception {
        final com.renlenex.animator.drawing.view.DrawingView canvas = editor.findViewById(R.id.activity_editor_drawing_view);
        waitFor(() -> canvas.getVisibility() == View.VISIBLE);
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        // getCanvasRect is in the drawing view's own coordinates; adding the view's window
        // position gives the frame's centre in window coordinates.
        android.graphics.RectF frameRect = canvas.getCanvasRect();
        float[] c = {at[0] + frameRect.centerX(), at[1] + frameRect.centerY()};
        // Eleven horizontal strokes 3 window pixels apart, from -15 to +15 around the centre, each
        // 120 pixels long and made of 12 moves, overlap into a solid band.
        for (int i = -5; i <= 5; i++) {
            drag(editor, c[0] - 60, c[1] + i * 3, c[0] + 60, c[1] + i * 3, 12);
        }
        // The unsigned shift keeps the alpha byte of frame pixel (300,300), the frame centre, in
        // the selected draw layer's first item; non-zero alpha shows that the strokes reached the
        // stored frame.
        waitFor(() -> (com.renlenex.animator.project.ProjectManager.getInstance().getSelectedDrawLayer()
                .getItem(0).getPixel(300, 300) >>> 24) != 0);
        return c;
    }
}
