/*
 * Robolectric tests of leaving NewEditorActivity, and of its round trip to the frame editor. A
 * bundled draft opens under its own project name, so Cancel asks whether to save it as a new
 * draft. Yes keeps it as a permanent draft under the original title; No removes both its record
 * and its folder. A blank project with no sticker closes on Back without a dialog and leaves
 * nothing behind. The frame-editor test runs both activities by hand: it stops the sticker editor,
 * builds EditorActivity from the intent that was sent, and hands the result back before restarting
 * the sticker editor.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.px.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Leaving the sticker editor: a changed project asks to save it as a new draft or to drop it, an
 * unchanged one closes; the background edit goes to the frame editor and back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StickerEditorCloseTest {

    /**
     * Idles the main looper until the activity is finishing; the checks that follow rely on the
     * close having run.
     */
    private static void closed(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Taps Cancel, checks that the dialog shown asks to save to a new draft, and returns that
     * dialog.
     */
    private static AlertDialog cancelAsks(NewEditorActivity editor) {
        tap(editor.findViewById(R.id.btn_cancel));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.msg_do_you_want_to_save_changes_to_new_draft), shadowOf(ask).getMessage().toString());
        return ask;
    }

    @Test
    public void aChangedDraftIsSavedAsANewDraftOnCancel() throws Exception {
        NewEditorActivity editor = openBundledDraft().get();
        // The real name is read while the project is still open; it is the key for the
        // DraftProvider lookup and for the folder.
        String copy = ProjectManager.getInstance().projectFile.getProjectRealName();
        String title = ProjectManager.getInstance().projectFile.title;
        cancelAsks(editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closed(editor);

        DraftMeta saved = DraftProvider.getInstance().findByName(copy);
        // The draft was saved as permanent, under the title the project had, with its config on
        // disk, and ProjectManager no longer holds a draft.
        assertFalse(saved.isTemporary());
        assertEquals(title, saved.getDisplayName());
        assertTrue(new File(AnimatorConstants.projectsDir + "/" + copy + "/animator/proj_config.json").isFile());
        assertNull(ProjectManager.getInstance().draftMeta);
    }

    @Test
    public void dontSaveDropsTheCopy() throws Exception {
        NewEditorActivity editor = openBundledDraft().get();
        String copy = ProjectManager.getInstance().projectFile.getProjectRealName();
        cancelAsks(editor).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        closed(editor);

        // Don't save removes both the draft record and the project's folder.
        assertNull(DraftProvider.getInstance().findByName(copy));
        assertFalse(new File(AnimatorConstants.projectsDir, copy).exists());
    }

    @Test
    public void backOnAnUnchangedProjectClosesWithoutAsking() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        String project = ProjectManager.getInstance().projectFile.getProjectRealName();
        // Back is called directly. A blank project with no sticker counts as unchanged, so no
        // dialog may appear.
        editor.onBackPressed();
        closed(editor);

        // A null latest dialog means no dialog was shown during this test.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(DraftProvider.getInstance().findByName(project));
        assertFalse(new File(AnimatorConstants.projectsDir, project).exists());
    }

    @Test
    public void theBackgroundIsEditedInTheFrameEditorAndTakenBack() throws Exception {
        ActivityController<NewEditorActivity> controller = openBundledDraft();
        NewEditorActivity editor = controller.get();
        SeekBar timeline = editor.findViewById(R.id.timeline_pointer);
        // The bar's maximum is the last frame index, so the frame count is max + 1; adding one
        // frame must raise both counts by 1.
        int frames = timeline.getMax() + 1;
        tap(editor.findViewById(R.id.btn_go_to_editor));
        // The frame editor was started for a result. Its intent is taken from the for-result queue
        // and reused when the result is handed back.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("fromNewEditor", false));

        // the frame editor: a frame added, then Done
        controller.pause().stop();
        ActivityController<EditorActivity> frameEditor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup();
        final RecyclerView strip = frameEditor.get().findViewById(R.id.frame_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the strip has its adapter and its first cell laid out, because that
                // cell is tapped next.
                return strip.getAdapter() != null && strip.getLayoutManager().findViewByPosition(0) != null;
            }
        });
        // The tutorial is closed only if it shows, so the test holds whether or not the tutorial
        // appears.
        if (frameEditor.get().findViewById(R.id.tutorial_view).getVisibility() == android.view.View.VISIBLE) {
            tap(frameEditor.get().findViewById(R.id.btn_got_it)); // its first-start tutorial, closed
        }
        FrameEditor.freeStorage(1L << 30); // a device with room for a new frame
        // The first cell of the strip is tapped to add a frame, and the assertions below count
        // that frame.
        FrameEditor.tap(strip.getLayoutManager().findViewByPosition(0));
        tap(frameEditor.get().findViewById(R.id.btn_done));
        assertTrue(frameEditor.get().isFinishing());
        // Done must finish with RESULT_OK and a result intent that sets frame_editor_used.
        assertEquals(Activity.RESULT_OK, shadowOf(frameEditor.get()).getResultCode());
        Intent result = shadowOf(frameEditor.get()).getResultIntent();
        assertTrue(result.getBooleanExtra("frame_editor_used", false));

        // The result is delivered under the same intent that started the frame editor, before the
        // editor is restarted and resumed, as the platform delivers results before onResume.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        controller.restart().start().resume();
        idle();
        // Both the timeline and the project's animation length grew by exactly one frame.
        assertEquals(frames + 1, timeline.getMax() + 1);
        assertEquals(frames + 1, ProjectManager.getInstance().projectFile.getAllAnimationLength());
    }
}
