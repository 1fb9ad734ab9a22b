/*
 * Test helpers that bring a Robolectric device to the camera screen and feed it input. device sets
 * up storage, permissions and two cameras. The models helpers add or remove the asset pack.
 * startApp follows the launcher's chain of activities to the main screen, and tapCameraItem opens
 * the floating menu. open runs these in order and builds the camera activity, kept in the static
 * screen field until close tears it down. frame makes NV21 preview data and hold presses the
 * record button while delivering it through the open camera.
 */
package com.renlenex.animator.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.ui.fab.FloatingActionsMenu;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import garteto.facedetection.FaceModelPaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The "Emoji me" screen as the user reaches it: a device with a back and a front camera, the app
 * started from its launcher intent, and the camera item of the main screen's floating menu.
 */
final class CameraScreen {

    /**
     * Camera ids passed to ShadowCamera.addCameraInfo; the back camera is registered as 0 and the
     * front as 1.
     */
    static final int BACK = 0;
    static final int FRONT = 1;

    private CameraScreen() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles the main looper until the condition holds, for at most about fifteen seconds.
     */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs everything due on the main looper, then sleeps 25 ms so background
        // threads can progress.
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Gives the device its two cameras and the app its permissions. Its storage stays where the
     * app's paths, fixed when first used, point (Robolectric gives each test another one).
     */
    static void device() {
        // Points external storage at the parent of the app's data directory, so the fixed paths
        // again land inside it.
        ShadowEnvironment.setExternalStorageDirectory(new File(AnimatorConstants.animatorDataDir).getParentFile().toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Sensor orientations of 90 and 270 degrees for the back and front cameras.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(BACK, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(FRONT, front);
    }

    /**
     * Removes the camera asset pack, as on a device that never downloaded it.
     */
    static void noModels() {
        // Deletes the whole models directory, so the screen sees the pack as never downloaded.
        AppUtils.deleteRecursively(new File(FaceModelPaths.modelsDir));
    }

    /**
     * Puts the camera asset pack's four model files in place, as a finished download leaves them.
     */
    static void modelsDownloaded() throws Exception {
        new File(FaceModelPaths.modelsDir).mkdirs();
        // Each file holds a single byte.
        for (String name : new String[]{"info.dat", "exponent.dat", "mantissa.dat", "extension.dat"}) {
            try (FileOutputStream out = new FileOutputStream(new File(FaceModelPaths.modelsDir, name))) {
                out.write(1);
            }
        }
    }

    /**
     * Starts the app from its launcher intent and returns the main screen.
     */
    static MainActivity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Follows the launcher's chain: every activity that is not the main screen is set up, and
        // the next intent it starts is built in turn.
        while (!(activity instanceof MainActivity)) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            final Activity started = activity;
            final Intent[] next = new Intent[1];
            if (!(activity instanceof MainActivity)) {
                // Waits up to about fifteen seconds for the activity to start its successor; the
                // one-element array carries the intent out of the lambda.
                waitFor(() -> (next[0] = shadowOf(started).getNextStartedActivity()) != null);
                intent = next[0];
            }
        }
        // On the first start the tooltip tutorial opens its sample draft in the editor by itself;
        // the user comes back from there to the main screen.
        if (ReflectionHelpers.<Boolean>getField(activity, "openingDraft")) {
            // The editor intent is consumed but never built, which leaves the main screen current,
            // as after the user came back.
            startedActivity(activity, NewEditorActivity.class);
        }
        return (MainActivity) activity;
    }

    /**
     * Opens the floating menu and taps its camera item.
     */
    static void tapCameraItem(MainActivity main) {
        FloatingActionsMenu menu = main.findViewById(R.id.multiple_actions);
        menu.getmAddButton().performClick();
        // 400 ms of clock lets the menu's opening animation finish before its item is tapped.
        idleFor(400);
        main.findViewById(R.id.container_emoji_me).performClick();
        idle();
    }

    /**
     * From the main screen to the camera screen, with the asset pack already downloaded.
     */
    static CartoonActivity open() throws Exception {
        device();
        modelsDownloaded();
        MainActivity main = startApp();
        tapCameraItem(main);
        // The camera screen is built from the intent the main screen started, so its extras are
        // those the app set.
        return buildActivity(startedActivity(main, CartoonActivity.class));
    }

    /**
     * Shared between buildActivity and close; only one camera screen is tracked at a time.
     */
    private static ActivityController<CartoonActivity> screen;

    static CartoonActivity buildActivity(Intent intent) {
        screen = Robolectric.buildActivity(CartoonActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * The user leaves the camera screen: it is paused, stopped and destroyed, as the system does.
     */
    static void close() {
        // Skips the teardown when the activity already destroyed itself, so close can be called in
        // any state.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // Cleared so a later close does nothing until another screen is built.
        screen = null;
    }

    /**
     * Waits for the app to start an activity of the given class (passing over others), null when
     * none is started.
     */
    static Intent startedActivity(final Activity from, final Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        // Polls started until a match turns up or the wait ends, in which case found stays null.
        waitFor(() -> (found[0] = started(from, type)) != null);
        return found[0];
    }

    /**
     * The activity of the given class the app has started by now (passing over others), or null.
     */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // Drains the queue of started intents; those of other classes are thrown away and cannot
        // be found by a later call.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * The camera the screen has open.
     */
    static Camera camera(CartoonActivity activity) {
        return ReflectionHelpers.getField(activity, "cameraDevice");
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at the view's centre, in the view's own coordinates, dispatched to the view
        // directly.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A camera preview frame in NV21 of the camera's preview size: one colour, with a centred box
     * of another colour covering the middle third of each side (rgb -1: none).
     */
    static byte[] frame(Camera camera, int background, int box) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 layout: a w*h luma plane, then one V,U byte pair per 2x2 block, w*h/2 bytes, so 3/2
        // of w*h in all.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The box spans w/3 to 2w/3 on x and h/3 to 2h/3 on y; with w 640 that is columns
                // 213 to 425.
                boolean inBox = box != -1 && x >= w / 3 && x < 2 * w / 3 && y >= h / 3 && y < 2 * h / 3;
                int rgb = inBox ? box : background;
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // BT.601 integer luma; the shift binds more loosely than the addition, so the
                // rounding 128 is added before dividing by 256. White gives (220*255+128)>>8 =
                // 219, plus 16 is 235.
                nv21[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Only even rows and columns write chroma, each covering its 2x2 block. With w
                    // 4 and h 2 the luma plane holds 8 bytes, so pixel (2,0) writes its pair at 10
                    // and 11.
                    int uv = w * h + (y / 2) * w + x;
                    // V is written before U, the order NV21 uses.
                    nv21[uv] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int v) {
        // Keeps each value in 0..255 before the narrowing cast to byte.
        return Math.max(0, Math.min(255, v));
    }

    /**
     * Holds the record button for the given time after recording starts, the camera delivering a
     * frame every 150 ms of the first second (the preview keeps one frame per 125 ms of real
     * time); with release false the finger stays down.
     */
    static void hold(CartoonActivity activity, long millis, byte[] frame, boolean release) throws Exception {
        View record = activity.findViewById(R.id.btn_track);
        touch(record, MotionEvent.ACTION_DOWN);
        // the button grows for 550 ms before recording starts
        idleFor(600);
        // The camera is read after the wait, from the activity's own field, so frames reach the
        // camera the screen has open.
        Camera camera = camera(activity);
        // Steps of 150 ms of clock. With millis 400 the steps idle 150, 150 and 100 ms, because
        // the last step takes only what is left.
        for (long t = 0; t < millis; t += 150) {
            if (t < 1000) {
                // Real time passes too, so the preview's per-125 ms frame limit lets each
                // delivered frame through.
                Thread.sleep(150);
                shadowOf(camera).invokePreviewCallback(frame);
            }
            idleFor(Math.min(150, millis - t));
        }
        // With release false the button stays pressed and the caller decides when to lift it.
        if (release) {
            touch(record, MotionEvent.ACTION_UP);
            idle();
        }
    }
}
