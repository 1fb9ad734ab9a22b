/*
 * Robolectric tests, with native graphics, of how an editor session starts and ends. Done saves
 * the project and either opens NewEditorActivity or, when the editor was started for a result,
 * returns to it. Back and home close panels, ask whether to keep the draft, and delete it when the
 * answer is no. Further tests cover state kept across recreation, the first-run tutorial tooltips,
 * and a draft reopened from saved state after the ProjectManager singleton is cleared. Project and
 * draft state is read from ProjectManager and DraftProvider, and finishing is polled with
 * waitFinishing because it can follow a dialog choice.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.project.BaseProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorSessionTest {

    /**
     * This polls until the activity is finishing, for exits that follow a dialog button rather
     * than a direct click.
     */
    private static void waitFinishing(final Activity activity) {
        FrameEditor.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * This looks the draft up by project name. The discard test expects null here once the draft
     * is gone.
     */
    private static DraftMeta draft(String name) {
        return DraftProvider.getInstance().findByName(name);
    }

    @Test
    public void doneSavesTheFramesAndOpensTheStickerEditor() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.waitSaved(view, 0);
        String project = ProjectManager.getInstance().projectFile.projectPath;
        // The frame's file name is captured now, so the saved project configuration can be
        // searched for it after Done.
        String frame = new File(ProjectManager.getInstance().getSelectedDrawLayer().getItemPath(0)).getName();

        // The first Done of the first project shows the tutorial once; the next one goes on.
        FrameEditor.click(activity, R.id.btn_done);
        // The first Done shows the tutorial and keeps the activity open. Only the Done after "got
        // it" goes on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_view).getVisibility());
        assertFalse(activity.isFinishing());
        FrameEditor.click(activity, R.id.btn_got_it);
        FrameEditor.click(activity, R.id.btn_done);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewEditorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("frame_editor_used", false));
        // The project's proj_config.json, read from the content directory, must name the frame's
        // file.
        assertTrue(AppUtils.readFileText(project + "/" + BaseProjectFile.CONTENT_DIRECTORY, "proj_config.json").contains(frame));
    }

    @Test
    public void fromTheStickerEditorDoneReturnsToItWithItsResult() {
        EditorActivity first = FrameEditor.openBlank().get();
        // The same Done, "got it", Done sequence as in the first test produces the intent that
        // starts the sticker editor.
        FrameEditor.click(first, R.id.btn_done);
        FrameEditor.click(first, R.id.btn_got_it);
        FrameEditor.click(first, R.id.btn_done);
        ActivityController<NewEditorActivity> sticker =
                Robolectric.buildActivity(NewEditorActivity.class, shadowOf(first).getNextStartedActivity()).setup();
        FrameEditor.settle();

        // "Edit background" opens the frame editor for a result, with back in place of home.
        sticker.get().findViewById(R.id.btn_go_to_editor).performClick();
        // The sticker editor starts the frame editor for a result, and that intent is reused to
        // open it.
        ShadowActivity.IntentForResult forResult = shadowOf(sticker.get()).getNextStartedActivityForResult();
        EditorActivity activity = FrameEditor.open(forResult.intent).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_home).getVisibility());
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.waitSaved(view, 0);

        FrameEditor.click(activity, R.id.btn_done);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("frame_editor_used", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Going back to a sticker editor started for a result means no new NewEditorActivity is
        // started. Either nothing is started or something else is.
        assertTrue(started == null || !started.getComponent().getClassName().equals(NewEditorActivity.class.getName()));

        // Opened again from there, back returns at once, without asking and without a result.
        sticker.get().findViewById(R.id.btn_go_to_editor).performClick();
        EditorActivity second = FrameEditor.open(shadowOf(sticker.get()).getNextStartedActivityForResult().intent).get();
        FrameEditor.click(second, R.id.btn_back);
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        // This time nothing was drawn, so no AlertDialog was shown before closing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void backClosesOnePanelAtATimeThenLeavingWithoutSavingDiscardsTheDraft() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.waitSaved(view, 0);
        String name = ProjectManager.getInstance().projectFile.getProjectRealName();
        File folder = new File(ProjectManager.getInstance().projectFile.projectPath);

        FrameEditor.click(activity, R.id.btn_brushes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_brush_container_layout).getVisibility());
        // With the brush panel open, back only closes that panel and raises no dialog.
        activity.onBackPressed();
        FrameEditor.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.select_brush_container_layout).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Home with changes asks whether to save them as a draft.
        FrameEditor.click(activity, R.id.btn_home);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertFalse(activity.isFinishing());
        // The negative button leaves without saving. The draft entry and the project folder are
        // both deleted.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFinishing(activity);
        assertNull(draft(name));
        assertFalse(folder.exists());
    }

    @Test
    public void leavingWithSaveAsKeepsTheDraft() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.waitSaved(view, 0);
        String name = ProjectManager.getInstance().projectFile.getProjectRealName();
        // While editing, the project exists as a temporary draft.
        assertTrue(draft(name).isTemporary());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFinishing(activity);
        assertFalse(draft(name).isTemporary());
        assertTrue(new File(ProjectManager.getInstance().projectFile.projectPath, "meta.json").exists());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        ActivityController<EditorActivity> controller = FrameEditor.openBlank();
        EditorActivity activity = controller.get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.waitSaved(view, 0);
        // Position 0 is the add item, so this makes a second frame and the next stroke goes to
        // index 1.
        FrameEditor.tap((View) ((RecyclerView) activity.findViewById(R.id.frame_list)).getLayoutManager().findViewByPosition(0));
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.3f);
        FrameEditor.waitSaved(view, 1);
        Bitmap drawn = FrameEditor.frame(1);
        FrameEditor.click(activity, R.id.btn_color);
        // Red from palette position 4, the eraser, and onion skin switched off are all set before
        // recreating.
        FrameEditor.tap(((RecyclerView) activity.findViewById(R.id.fragment_color_picker_colors_rv)).getLayoutManager().findViewByPosition(4));
        FrameEditor.click(activity, R.id.btn_eraser);
        FrameEditor.click(activity, R.id.btn_show_layer);

        EditorActivity again = FrameEditor.recreate(controller);
        DrawingView view2 = FrameEditor.drawingView(again);
        assertTrue(view2.getSelectedLayer().getBitmap().sameAs(drawn));
        // Two frames plus the add item give 3 strip items.
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.frame_list)).getAdapter().getItemCount());
        assertEquals(DrawingView.DrawingMode.ERASE, view2.getDrawingMode());
        assertEquals(0xFFF44336, view2.getCurrentColor());
        assertFalse(((CompoundButton) again.findViewById(R.id.btn_show_layer)).isChecked());
        // Onion skin stays off, with the previous frame's layer at opacity 0.
        assertEquals(0, view2.getLayers().get(2).getOpacity());

        // The eraser goes on working on the same frame.
        FrameEditor.stroke(view2, 0.2f, 0.8f, 0.3f);
        FrameEditor.waitSaved(view2, 1);
        // Erasing along the same line must remove nearly the whole stroke. For example, a drawing
        // of 2,000 opaque pixels must drop below 100.
        assertTrue(FrameEditor.opaqueCount(FrameEditor.frame(1)) < FrameEditor.opaqueCount(drawn) / 20);
    }

    @Test
    public void tutorialTooltipsGuideTheFirstAnimation() {
        // Unlike the openBlank tests, this start shows the tutorial at once, before anything is
        // drawn.
        EditorActivity activity = FrameEditor.open(FrameEditor.blankProjectIntent()).get();
        DrawingView view = FrameEditor.drawingView(activity);
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        // A first start shows how an animation is made; each step then points at the next one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_view).getVisibility());
        FrameEditor.click(activity, R.id.btn_got_it);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.waitSaved(view, 0);
        // Each step then shows a single tooltip naming the next action: add a frame, add another,
        // play, and finally continue.
        assertEquals(Collections.singletonList(activity.getString(R.string.tooltip_add_new_frame)), FrameEditor.popupTexts());
        FrameEditor.tap(strip.getLayoutManager().findViewByPosition(0));
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.4f);
        FrameEditor.waitSaved(view, 1);
        assertEquals(Collections.singletonList(activity.getString(R.string.tooltip_add_another_frame)), FrameEditor.popupTexts());
        FrameEditor.tap(strip.getLayoutManager().findViewByPosition(0));
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.3f);
        FrameEditor.waitSaved(view, 2);
        assertEquals(Collections.singletonList(activity.getString(R.string.tooltip_tap_to_play)), FrameEditor.popupTexts());
        FrameEditor.click(activity, R.id.btn_play_preview);
        // The second click stops playback, and only after that does the continue tooltip appear.
        FrameEditor.click(activity, R.id.btn_play_preview);
        assertEquals(Collections.singletonList(activity.getString(R.string.tooltip_tap_to_continue)), FrameEditor.popupTexts());
        // Here Done finishes at once, with no tutorial in between.
        FrameEditor.click(activity, R.id.btn_done);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterTheProcessIsKilledTheDraftIsReopened() {
        ActivityController<EditorActivity> controller = FrameEditor.openBlank();
        EditorActivity activity = controller.get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.waitSaved(view, 0);
        Bitmap drawn = FrameEditor.frame(0);
        Bundle state = new Bundle();
        // The activity is fully torn down after its state is saved into the bundle, which the new
        // activity gets back.
        controller.pause().saveInstanceState(state).stop().destroy();
        // A new process starts with nothing open.
        ProjectManager.getInstance().projectFile = null;
        ProjectManager.getInstance().draftMeta = null;
        // Saved state holds the draft, which is opened again.

        ActivityController<EditorActivity> again = Robolectric.buildActivity(EditorActivity.class, activity.getIntent());
        // FrameEditor.screen is set to the new activity's decor view before setup(state) runs.
        FrameEditor.screen = again.get().getWindow().getDecorView();
        again.setup(state);
        // The strip is read only after waitForStrip returns.
        FrameEditor.waitForStrip(again.get());
        RecyclerView strip = again.get().findViewById(R.id.frame_list);
        assertFalse(again.get().isFinishing());
        // One frame plus the add item give 2 items, and the canvas shows the drawing saved before
        // the teardown.
        assertEquals(2, strip.getAdapter().getItemCount());
        assertTrue(FrameEditor.drawingView(again.get()).getSelectedLayer().getBitmap().sameAs(drawn));
    }
}
