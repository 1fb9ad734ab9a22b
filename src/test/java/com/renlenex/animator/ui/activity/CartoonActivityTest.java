package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.CameraScreen.*;
import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.project.DrawLayer;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.px.R;

import java.io.File;

import garteto.download.CartoonAssets;
import standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * "Emoji me": from the main screen's floating menu to the camera screen, recording the face, and
 * the emoji animation the editor opens with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class CartoonActivityTest {

    /**
     * SKIN and WALL are the two colors handed to frame() for every synthetic camera image; the
     * no-face test passes -1 where the others pass SKIN.
     */
    private static final int SKIN = 0xE0AC90;
    private static final int WALL = 0x3050A0;
    private static final String ASSETS = "assets.example/230828728024301.zip";

    /**
     * JUnit runs this after each test, including one whose assertions failed.
     */
    @After
    public void leaveTheScreen() {
        close();
    }

    @Test
    public void downloadsTheAssetsRecordsTheFaceAndOpensTheEditorOnItsEmoji() throws Exception {
        StandInServer.ensureStarted();
        device();
        noModels();
        MainActivity main = startApp();
        tapCameraItem(main);
        Intent intent = startedActivity(main, CartoonActivity.class);
        assertNotNull("the camera screen opens once the pack is in", intent);
        assertTrue(CartoonAssets.isDownloaded());
        // The download's progress dialog is checked after the camera screen has already started:
        // it must have reached 100 and been dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        // The camera screen is built from the very intent the main screen sent, so any extras it
        // reads are the app's own.
        final CartoonActivity activity = buildActivity(intent);
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        View preview = ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        assertTrue(preview instanceof CameraPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());

        // A one-second hold over frames with a skin-colored area on the wall color; the last
        // argument is true here, while the five-second test passes false to keep the finger down.
        hold(activity, 1000, frame(camera(activity), WALL, SKIN), true);
        final View next = activity.findViewById(R.id.btn_next);
        // Next appears only once the take has been exported, which is not done within one looper
        // pass, so it is polled.
        assertTrue(waitFor(() -> next.getVisibility() == View.VISIBLE));
        File[] frames = new File(CartoonActivity.cartoonDirPath).listFiles();
        // One second of recording must yield at least four frames, and every exported frame must
        // be square.
        assertTrue(frames.length >= 4);
        for (File frame : frames) {
            Bitmap square = BitmapFactory.decodeFile(frame.getPath());
            assertEquals(square.getWidth(), square.getHeight());
        }
        final ImageView loop = activity.findViewById(R.id.video_preview);
        assertEquals(View.VISIBLE, loop.getVisibility());
        // The looping preview gets its bitmap later than it becomes visible, so the drawable is
        // polled as well.
        assertTrue(waitFor(() -> loop.getDrawable() instanceof BitmapDrawable));

        // Next takes the recorded frames to face detection and, on success, starts the editor and
        // finishes this screen.
        next.performClick();
        Intent editor = startedActivity(activity, NewEditorActivity.class);
        assertNotNull(editor);
        assertEquals("emoji", editor.getStringExtra("cumming.from"));
        assertEquals("create", editor.getStringExtra("source"));
        assertTrue(activity.isFinishing());

        // The editor's draw layer must hold exactly one drawing per exported file.
        DrawLayer layer = ProjectManager.getInstance().getSelectedDrawLayer();
        assertEquals(frames.length, layer.getCount());
        // the face was in the middle third of every frame: so is its drawing
        Bitmap emoji = layer.getItem(0);
        // drawnBox returns {width, height, -1, -1} for a fully transparent bitmap, so this first
        // check fails when nothing was drawn.
        int[] box = drawnBox(emoji);
        assertTrue(box[2] > box[0] && box[3] > box[1]);
        // Both edges must fall inside the middle three fifths; for a 500-pixel-wide emoji that
        // means left > 100 and right < 400.
        assertTrue(box[0] > emoji.getWidth() / 5 && box[2] < emoji.getWidth() * 4 / 5);
        assertTrue(box[1] > emoji.getHeight() / 5 && box[3] < emoji.getHeight() * 4 / 5);
    }

    @Test
    public void failedDownloadShowsItsToastAndOpensNothing() throws Exception {
        StandInServer.ensureStarted();
        // The server answers the pack's path with status 500 and an empty JSON object; the finally
        // block removes the fault so later tests get the pack.
        StandInServer.setFault(ASSETS, 500, "{}");
        try {
            device();
            noModels();
            MainActivity main = startApp();
            tapCameraItem(main);
            // The error toast is posted later than the tap, hence the poll.
            assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
            assertEquals(main.getString(R.string.msg_error_smtg_went_wrong), ShadowToast.getTextOfLatestToast());
            // Even on failure, the progress dialog must end dismissed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(started(main, CartoonActivity.class));
            // A failed download must not leave the pack marked as downloaded.
            assertFalse(CartoonAssets.isDownloaded());
        } finally {
            StandInServer.clearFault(ASSETS);
        }
    }

    @Test
    public void aHoldUnderHalfASecondShowsTheWarningAndKeepsTheCamera() throws Exception {
        CartoonActivity activity = open();
        // A 300 ms hold is below the half-second minimum; the take is refused, and the record
        // button stays in place.
        hold(activity, 300, frame(camera(activity), WALL, SKIN), true);
        // Runs the posted main-thread work so the hint text and visibility are updated before they
        // are read.
        idle();
        TextView hint = activity.findViewById(R.id.text_view_hint);
        assertEquals(activity.getString(R.string.warning_msg_video_duration), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_track).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    public void recordingStopsByItselfAtFiveSeconds() throws Exception {
        CartoonActivity activity = open();
        // The finger stays down for 6000 ms, longer than the recording allows.
        hold(activity, 6000, frame(camera(activity), WALL, SKIN), false);
        final View next = activity.findViewById(R.id.btn_next);
        // the finger is still down, yet the frames are exported
        assertTrue(waitFor(() -> next.getVisibility() == View.VISIBLE));
        ProgressBar bar = activity.findViewById(R.id.video_record_progress);
        // The progress bar counts milliseconds, so 5000 is the five-second cap where recording
        // stopped.
        assertEquals(5000, bar.getProgress());
        // Lifting the finger after the automatic stop must not undo the export.
        touch(activity.findViewById(R.id.btn_track), MotionEvent.ACTION_UP);
        idle();
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void swapCameraAndTorchLightTheBackCameraWhileRecording() throws Exception {
        CartoonActivity activity = open();
        View torch = activity.findViewById(R.id.btn_torch);
        // The front camera opens first and has no torch, so the button starts disabled.
        assertFalse("no torch on the front camera", torch.isEnabled());

        activity.findViewById(R.id.btn_swap_camera).performClick();
        idle();
        // Swapping reopens the camera on the back one, which enables the torch.
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(torch.isEnabled());

        // The torch is turned on before recording; its flash mode is checked while the finger is
        // still down, then again after lifting.
        torch.performClick();
        // Read after the swap, so this is the back camera's instance whose parameters are checked.
        Camera camera = camera(activity);
        hold(activity, 600, frame(camera, WALL, SKIN), false);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        touch(activity.findViewById(R.id.btn_track), MotionEvent.ACTION_UP);
        idle();
        // Lifting the finger ends the recording and switches the flash back off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void resetDropsTheTakeAndCloseDiscardsTheProject() throws Exception {
        final CartoonActivity activity = open();
        hold(activity, 1000, frame(camera(activity), WALL, SKIN), true);
        final View next = activity.findViewById(R.id.btn_next);
        assertTrue(waitFor(() -> next.getVisibility() == View.VISIBLE));

        // Reset deletes the whole cartoon directory and brings back the record button and a
        // reopened camera preview.
        activity.findViewById(R.id.btn_reset_recording).performClick();
        idle();
        assertFalse(new File(AnimatorConstants.cartoonAnimatorDir).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_track).getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertNotNull("the camera is open again", camera(activity));

        // The project already exists as a draft while the camera screen is open; closing must
        // delete that draft and the temp resource directory.
        String project = ProjectManager.getInstance().projectFile.getProjectRealName();
        assertNotNull(DraftProvider.getInstance().findByName(project));
        activity.findViewById(R.id.btn_close_camera).performClick();
        // Finishing happens after the close click's own work, so it is polled.
        assertTrue(waitFor(activity::isFinishing));
        assertNull(DraftProvider.getInstance().findByName(project));
        assertFalse(new File(AnimatorConstants.tempResDir).exists());
    }

    @Test
    public void framesWithoutAFaceShowTheFailureToastAndTheTakeAgain() throws Exception {
        final CartoonActivity activity = open();
        // -1 goes where the other tests pass SKIN, giving frames with no skin-colored area.
        hold(activity, 1000, frame(camera(activity), WALL, -1), true);
        final View next = activity.findViewById(R.id.btn_next);
        assertTrue(waitFor(() -> next.getVisibility() == View.VISIBLE));
        next.performClick();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(R.string.msg_face_detection_failed), ShadowToast.getTextOfLatestToast());
        // Failed detection keeps the user on this screen with the take still playing and Next
        // still offered.
        assertNull(started(activity, NewEditorActivity.class));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_preview).getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        // The draw layer still has a single drawing, so nothing of the failed take was added to
        // the project.
        assertEquals(1, ProjectManager.getInstance().getSelectedDrawLayer().getCount());
    }

    /**
     * The box around the non-transparent pixels: left, top, right, bottom.
     */
    private static int[] drawnBox(Bitmap bitmap) {
        // Minimums start at the full size and maximums at -1, so the first opaque pixel sets all
        // four and an empty bitmap keeps right < left.
        int[] box = {bitmap.getWidth(), bitmap.getHeight(), -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Shifting the ARGB int unsigned by 24 gives its alpha; any nonzero alpha counts,
                // so half-transparent edges widen the box.
                if (bitmap.getPixel(x, y) >>> 24 != 0) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }
}
