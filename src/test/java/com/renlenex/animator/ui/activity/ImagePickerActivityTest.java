/*
 * Checks the image picker that MainActivity opens from its gallery entry. The picker shows a
 * camera tile and device images in a grid, crops the chosen picture in a CropEditorView, and hands
 * the saved crop back as its result. setUp resets storage, marks a returning user and lists device
 * images through MainScreenSteps before every test. Tests wait on background loading with
 * waitUntil and settle before touching views. returnedImage then presses Next, waits for the
 * picker to finish and decodes the file named in the result's selectedImagePath extra. One test
 * feeds the camera path a prepared photo, and the other checks the chosen image survives a stop
 * and restart.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.MainScreenSteps.app;
import static com.renlenex.animator.ui.activity.MainScreenSteps.freshStorage;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStarted;
import static com.renlenex.animator.ui.activity.MainScreenSteps.open;
import static com.renlenex.animator.ui.activity.MainScreenSteps.openController;
import static com.renlenex.animator.ui.activity.MainScreenSteps.settle;
import static com.renlenex.animator.ui.activity.MainScreenSteps.tapItem;
import static com.renlenex.animator.ui.activity.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.renlenex.animator.draw.view.CropEditorView;
import com.renlenex.px.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerActivityTest {

    @Before
    public void setUp() {
        freshStorage();
        MainScreenSteps.returningUser();
        MainScreenSteps.deviceImages();
    }

    /**
     * Width over height as a float, so a 400 by 300 bitmap gives about 1.333.
     */
    private static float ratio(Bitmap bitmap) {
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }

    private static Bitmap returnedImage(final ImagePickerActivity picker) throws Exception {
        // Next starts the crop and save. The picker finishes only after that work, so isFinishing
        // is awaited before its result intent is read.
        picker.findViewById(R.id.image_picker_activity_next).performClick();
        waitUntil("the crop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        // The result intent is read through the shadow, and a missing path fails on the next line
        // rather than inside the file read.
        String saved = shadowOf(picker).getResultIntent().getStringExtra("selectedImagePath");
        assertNotNull(saved);
        try (FileInputStream in = new FileInputStream(saved)) {
            // BitmapFactory.decodeStream returns null for data it cannot decode, so a bad file
            // surfaces as a null bitmap in the caller's asserts.
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void drag(CropEditorView view, float x, float y, float toX) {
        // One horizontal drag at height y: down, a move halfway, a move to toX, then up, 50 ms
        // apart. All four events share the same down time, which ties them into a single gesture,
        // and the view sees intermediate motion rather than a jump.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void cameraTilePhotoIsCroppedWithTheLockedProportion() throws Exception {
        // Reports a camera feature, grants the camera permission and registers an activity that
        // answers ACTION_IMAGE_CAPTURE in the default category. Together these let the picker show
        // the camera tile and resolve its capture intent.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter takesPictures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        takesPictures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, takesPictures);
        MainActivity main = MainScreenSteps.startApp();
        MainScreenSteps.menu(main, R.id.container_gallery);
        final ImagePickerActivity picker = open(ImagePickerActivity.class, shadowOf(main).getNextStartedActivity());
        final RecyclerView gallery = picker.findViewById(R.id.gallery_recycler_view);
        waitUntil("the camera tile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the camera tile is waited for, so a count of one means loading has
                // finished.
                return gallery.getAdapter().getItemCount() == 1;
            }
        });
        settle();

        // A 400 by 300 photo in green and yellow; green is expected at the left edge of the final
        // crop.
        String photo = MainScreenSteps.photo("shot.png", 400, 300, Color.GREEN, Color.YELLOW);
        tapItem(gallery, 0);
        Intent capture = nextStarted(picker);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo where it was asked to
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must belong to the app's own provider, named after its package, so the
        // copy below writes through the app's content resolver.
        assertEquals(app().getPackageName() + ".provider", output.getAuthority());
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            Files.copy(new File(photo).toPath(), out);
        }
        // Reporting RESULT_OK for the same capture intent makes the picker load the written photo
        // into a crop editor.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        settle();

        CropEditorView editor = (CropEditorView) ((ViewGroup) picker.findViewById(R.id.crop_view_container)).getChildAt(0);
        Bitmap shot = BitmapFactory.decodeFile(photo);
        // Before any drag, the crop keeps the whole photo's 400 / 300 proportion.
        assertEquals(4f / 3f, ratio(editor.getCropper().crop(shot)), 0.01f);
        // locked, pulling the right edge in keeps the proportion
        picker.findViewById(R.id.lock_aspect_ratio).performClick();
        assertTrue(picker.findViewById(R.id.lock_aspect_ratio).isActivated());
        // the photo is shown fitted and centred inside the padding
        float contentWidth = editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight();
        float contentHeight = editor.getHeight() - editor.getPaddingTop() - editor.getPaddingBottom();
        // shown is the fitted scale. For example, content of 800 by 900 gives min(2, 3) = 2, so
        // the photo is drawn 800 wide and its left edge sits at the left padding plus (800 - 800)
        // / 2.
        float shown = Math.min(contentWidth / 400, contentHeight / 300);
        float left = editor.getPaddingLeft() + (contentWidth - 400 * shown) / 2;
        float right = left + 400 * shown;
        float middle = editor.getPaddingTop() + contentHeight / 2;
        // Pulls the crop's right edge 40 view pixels left at mid height.
        drag(editor, right, middle, right - 40);
        Bitmap locked = editor.getCropper().crop(shot);
        // The width drops below 360 image pixels while the 4:3 ratio holds within 0.02, so the
        // height shrank along with it.
        assertTrue(locked.getWidth() < 360);
        assertEquals(4f / 3f, ratio(locked), 0.02f);
        // unlocked, the same pull narrows it
        picker.findViewById(R.id.lock_aspect_ratio).performClick();
        assertFalse(picker.findViewById(R.id.lock_aspect_ratio).isActivated());
        // The right edge is found again from the crop's new image width times the display scale,
        // taking the crop to start at the photo's left edge.
        right = left + locked.getWidth() * shown;
        drag(editor, right, middle, right - 40);
        // Unlocked, only the width shrinks, so the ratio falls below 1.2.
        assertTrue(ratio(editor.getCropper().crop(shot)) < 1.2f);

        Bitmap result = returnedImage(picker);
        // Green in pixel column 2 at mid height shows the crop kept the photo's left side.
        assertEquals(Color.GREEN, result.getPixel(2, result.getHeight() / 2));
    }

    @Test
    public void thePickedGalleryImageIsStillTheOneCroppedAfterTheScreenComesBack() throws Exception {
        // Two single-colour images of the same size, so only their colour tells which one was
        // cropped.
        String red = MainScreenSteps.photo("red.png", 300, 200, Color.RED, Color.RED);
        String blue = MainScreenSteps.photo("blue.png", 300, 200, Color.BLUE, Color.BLUE);
        // the gallery lists the newest first: red, then blue
        MainScreenSteps.deviceImages(blue, red);
        MainActivity main = MainScreenSteps.startApp();
        MainScreenSteps.menu(main, R.id.container_gallery);
        ActivityController<ImagePickerActivity> controller = openController(ImagePickerActivity.class, shadowOf(main).getNextStartedActivity());
        ImagePickerActivity picker = controller.get();
        final RecyclerView gallery = picker.findViewById(R.id.gallery_recycler_view);
        waitUntil("the camera tile and both images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gallery.getAdapter().getItemCount() == 3;
            }
        });
        settle();
        // Position 2 is blue: the camera tile sits at 0, then red, then blue.
        tapItem(gallery, 2);
        settle();

        // leaving and coming back loads the gallery again
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final long loads = pool.getCompletedTaskCount();
        // Stops and restarts the same activity instance without recreating it.
        controller.pause().stop().restart().start().resume();
        waitUntil("the gallery reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pool.getCompletedTaskCount() > loads;
            }
        });
        settle();

        Bitmap result = returnedImage(picker);
        // Blue at the centre shows that the image chosen before the restart is the one that was
        // cropped.
        assertEquals(Color.BLUE, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
    }
}
