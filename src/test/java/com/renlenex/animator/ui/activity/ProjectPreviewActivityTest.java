/*
 * Robolectric tests of ProjectPreviewActivity on a project that OpenedProject has left open in
 * ProjectManager. Each test opens a bundled draft or a blank project, starts the preview screen
 * through setup, drives its views with clicks, key events or touch events, then checks
 * ProjectManager's fields, DraftProvider's list and the screen started next. The private helpers
 * chain together: saveAs calls rename, taps Done and waits for the share screen through
 * OpenedProject.nextStarted, and savedDraft then finds the saved draft by display name.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.OpenedProject.assertStarts;
import static com.renlenex.animator.ui.activity.OpenedProject.nextStarted;
import static com.renlenex.animator.ui.activity.OpenedProject.openBlankProject;
import static com.renlenex.animator.ui.activity.OpenedProject.openBundledDraft;
import static com.renlenex.animator.ui.activity.OpenedProject.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.px.R;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The preview screen, started by Android with an intent on the open project. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class ProjectPreviewActivityTest {

    private static Intent previewIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ProjectPreviewActivity.class);
    }

    /**
     * setup runs create, start and resume, so the screen already shows the open project when the
     * test touches it.
     */
    private static ProjectPreviewActivity startPreview() {
        return Robolectric.buildActivity(ProjectPreviewActivity.class, previewIntent()).setup().get();
    }

    /**
     * Returns the first non-temporary draft with exactly this display name, or null if there is
     * none; temporary working copies with the same name are skipped.
     */
    private static DraftMeta savedDraft(String name) {
        for (DraftMeta draft : DraftProvider.getInstance().getDrafts()) {
            if (draft.getDisplayName().equals(name) && !draft.isTemporary()) {
                return draft;
            }
        }
        return null;
    }

    /** Types a name into the name field and ends editing with Enter, as the keyboard does. */
    private static void rename(ProjectPreviewActivity activity, String name) {
        // Editing starts from the edit button, as a user would, before any text goes in.
        activity.findViewById(R.id.btn_edit).performClick();
        EditText field = activity.findViewById(R.id.et_project_name);
        field.setText(name);
        // Both the down and the up event of Enter are sent, as a hardware key produces them.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Renames and taps Done, confirming a replace dialog if one shows; the app then opens the share screen. */
    private static void saveAs(ProjectPreviewActivity activity, String name) throws Exception {
        rename(activity, name);
        // Cleared first, so a dialog found after the click is one this save showed and not one
        // left from an earlier save.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btn_done).performClick();
        // Idling runs what the click posted, so a replace dialog has appeared before the code
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertStarts(ProjectShareActivity.class, nextStarted(activity));
    }

    @Test
    public void playsWithWatermarkChangesSpeedAndSavesUnderTheNameToTheShareScreen() throws Exception {
        openBundledDraft();
        ProjectManager manager = ProjectManager.getInstance();
        ProjectPreviewActivity activity = startPreview();

        // The project plays: its frames, at the project's size, follow one another in the preview.
        ImageView preview = activity.findViewById(R.id.preview);
        // Playback has begun once the preview holds a BitmapDrawable; that first frame must be at
        // the project's frame size.
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
        Bitmap first = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(manager.projectFile.frameWidth, first.getWidth());
        assertEquals(manager.projectFile.frameHeight, first.getHeight());
        // This compares bitmap objects, not pixels: a new object means the next frame was drawn.
        waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != first);

        // The watermark view is sized from the project's watermark (watermark_1.png, 240x80) and scale.
        assertEquals("watermark_1", manager.projectFile.getWatermark().getWatermarkName());
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        ViewGroup.LayoutParams mark = activity.findViewById(R.id.watermark_view).getLayoutParams();
        // Each side is the scaled size plus 200, and the height is derived from the width after
        // its 200 is added. With a 1000-pixel screen and scale 0.3: width = 300 + 200 = 500,
        // height = (int)(500 / 240 * 80) + 200 = 166 + 200 = 366.
        int width = (int) (screen.x * manager.projectFile.getWatermark().getScale()) + 200;
        assertEquals(width, mark.width);
        assertEquals((int) (width / 240f * 80) + 200, mark.height);

        // Dragging the speed bar changes the speed and saves it.
        SeekBar speedBar = activity.findViewById(R.id.speed_bar);
        float y = speedBar.getHeight() / 2f;
        float x = speedBar.getPaddingLeft() + (speedBar.getWidth() - speedBar.getPaddingLeft() - speedBar.getPaddingRight()) * 0.3f;
        long now = SystemClock.uptimeMillis();
        // The drag starts at x = 1, at the bar's left edge, and moves to 30% of the track between
        // the paddings, so progress must end above zero.
        speedBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        speedBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        speedBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        int progress = speedBar.getProgress();
        assertTrue(progress > 0);
        // The label shows progress + 1 and the saved speed is its inverse: progress 2 shows "3"
        // and stores 1/3, matched within 1e-6.
        assertEquals(String.valueOf(progress + 1), ((TextView) activity.findViewById(R.id.speed_text)).getText().toString());
        // proj_config.json comes back as a map; its speed value goes through String.valueOf, so it
        // parses whatever number type it holds.
        Map<?, ?> config = (Map<?, ?>) manager.projectFile.getProject("proj_config.json");
        assertEquals(1f / (progress + 1), Float.parseFloat(String.valueOf(config.get("speed"))), 1e-6);

        // Done saves under the typed name, with its preview, and opens the share screen.
        saveAs(activity, "Preview walk");
        DraftMeta saved = savedDraft("Preview walk");
        // After the save, the manager points at the saved non-temporary draft, carries the typed
        // title, has a non-empty preview file on disk and has no unsaved changes.
        assertEquals(manager.draftMeta, saved);
        assertEquals("Preview walk", manager.projectFile.title);
        assertTrue(new File(saved.getPreviewAbsolutePath()).length() > 0);
        assertFalse(manager.dirty);
    }

    @Test
    public void savingUnderAUserDraftsNameReplacesItAfterConfirming() throws Exception {
        // Two blank projects are saved under one name: the first save has no rival, the second
        // meets the first.
        openBlankProject();
        saveAs(startPreview(), "Replace walk");
        DraftMeta first = savedDraft("Replace walk");

        OpenedProject.createBlankProject();
        saveAs(startPreview(), "Replace walk");
        // saveAs reset the dialog record before the second Done, so this dialog is that save's
        // replace prompt, which saveAs has already confirmed.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        int named = 0;
        // Counts the non-temporary drafts with the name: exactly one may remain, and it must be
        // the open one.
        for (DraftMeta draft : DraftProvider.getInstance().getDrafts()) {
            named += draft.getDisplayName().equals("Replace walk") && !draft.isTemporary() ? 1 : 0;
        }
        assertEquals(1, named);
        assertEquals(ProjectManager.getInstance().draftMeta, savedDraft("Replace walk"));
        // The first draft's folder under projectsDir no longer exists after the replace.
        assertFalse(new File(AnimatorConstants.projectsDir, first.getLocalPath()).exists());
    }

    @Test
    public void aBundledDraftsNameMustBeChanged() throws Exception {
        openBlankProject();
        String reserved = null;
        // The loop keeps overwriting, so the name taken is that of the last app-source draft in
        // the list.
        for (DraftMeta draft : DraftProvider.getInstance().getDrafts()) {
            if (draft.getSource() == SourceEnum.APP) {
                reserved = draft.getDisplayName();
            }
        }
        ProjectPreviewActivity activity = startPreview();
        rename(activity, reserved);
        // Done is clicked directly rather than through saveAs, because no share screen is expected
        // to start.
        activity.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reserved name is refused with a toast: no screen starts, and the project stays a
        // temporary draft.
        assertEquals(activity.getString(R.string.popup_msg_reserved_name_find_another), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ProjectManager.getInstance().draftMeta.isTemporary());
    }

    @Test
    public void anEmptyNameRevertsAndCancelGoesBack() throws Exception {
        openBlankProject();
        ProjectPreviewActivity activity = startPreview();
        String name = ProjectManager.getInstance().draftMeta.getDisplayName();
        // An empty name is not accepted; the field goes back to the draft's former display name.
        rename(activity, "");
        assertEquals(name, ((EditText) activity.findViewById(R.id.et_project_name)).getText().toString());

        // Cancel finishes the screen without starting another one and sets is.from.preview in the
        // default shared preferences.
        activity.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is.from.preview", false));
    }

    @Test
    public void withNoProjectOpenItReturnsToMainActivity() throws Exception {
        OpenedProject.startApp();
        // A new process holds no project.
        ProjectManager.getInstance().projectFile = null;
        ProjectManager.getInstance().draftMeta = null;
        // Android runs no further lifecycle step for an activity that finishes in onCreate.
        ProjectPreviewActivity activity = Robolectric.buildActivity(ProjectPreviewActivity.class, previewIntent()).create().get();
        // The flag check masks one bit, so other flags on the intent are allowed.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertStarts(MainActivity.class, main);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_error_smtg_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
