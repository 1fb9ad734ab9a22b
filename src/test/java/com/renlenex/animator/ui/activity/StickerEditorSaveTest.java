/*
 * Robolectric tests of the editor's Done flow. Each test opens an editor through the shared
 * StickerEditorRobot helpers, sets a name in the settings panel and taps Done, then checks the
 * started intent, the DraftProvider records, the drafts_meta.json text and the project folder.
 * saveAs chains nameIt and nextScreen, so it returns only after polling has seen an activity
 * start. ProjectManager and DraftProvider are shared singletons, so each test reads the project's
 * real name right after opening that project, before a later open replaces it.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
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
import android.view.View;
import android.widget.EditText;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Done saves the project as a draft under the name set in the settings panel and opens sharing,
 * after the title check (a user draft's name is replaced once confirmed, a bundled draft's name
 * is refused).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StickerEditorSaveTest {

    /** The name typed in the settings panel, then Done, until the next screen is started. */
    private static Intent saveAs(NewEditorActivity editor, String name) throws Exception {
        nameIt(editor, name);
        tap(editor.findViewById(R.id.btn_done));
        return nextScreen(editor);
    }

    /**
     * Settings and then Edit must be tapped before the name field can be set, and Done comes only
     * after the text is in place, so the save sees the new name.
     */
    private static void nameIt(NewEditorActivity editor, String name) {
        tap(editor.findViewById(R.id.btn_settings));
        tap(editor.findViewById(R.id.btn_edit));
        ((EditText) editor.findViewById(R.id.et_project_name)).setText(name);
    }

    /**
     * Polls through waitUntil until the shadow activity reports a started intent. The one-slot
     * array lets the anonymous Callable hand that intent out, because a captured local must be
     * effectively final. Robolectric's getNextStartedActivity removes the intent it returns, so a
     * second call for the same start would see null.
     */
    private static Intent nextScreen(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    private static String draftsFile() {
        // Reads the drafts metadata as raw text from the data directory, so the test checks what
        // reached disk and not only the in-memory DraftProvider.
        return AppUtils.readFileText(AnimatorConstants.animatorDataDir, "drafts_meta.json");
    }

    @Test
    public void doneSavesTheDraftUnderItsNameAndOpensSharing() throws Exception {
        // The bundled draft gets one sticker, and Tracking done closes its settings before the
        // name is set. project keeps the real name, which stays the lookup key while the display
        // name becomes My ball.
        NewEditorActivity editor = openBundledDraft().get();
        addSticker(editor, 0);
        tap(editor.findViewById(R.id.btn_tracking_done));
        String project = ProjectManager.getInstance().projectFile.getProjectRealName();

        Intent share = saveAs(editor, "My ball");
        assertEquals(ProjectShareActivity.class.getName(), share.getComponent().getClassName());
        // The default of true means the check fails if the extra is absent, so a Done outside
        // onboarding has to put false explicitly.
        assertFalse(share.getBooleanExtra("extra_from_onboarding", true));
        DraftMeta saved = DraftProvider.getInstance().findByName(project);
        assertEquals("My ball", saved.getDisplayName());
        assertFalse(saved.isTemporary());
        assertTrue(draftsFile().contains("My ball"));
        // The preview is expected at projectsDir/<real name>/preview/<real name>.gif.
        assertTrue(new File(AnimatorConstants.projectsDir + "/" + project + "/preview/" + project + ".gif").isFile());
        assertEquals(1, savedConfig().getJSONArray("stickerLayers").length());
        assertFalse(ProjectManager.getInstance().dirty);
    }

    @Test
    public void aUserDraftsNameIsTakenOverOnceConfirmed() throws Exception {
        NewEditorActivity first = openNewProject().get();
        saveAs(first, "Mine");
        String older = ProjectManager.getInstance().projectFile.getProjectRealName();

        // back on the main screen, a second blank project gets the same name
        OpenedProject.createBlankProject();
        Intent intent = new Intent(first, NewEditorActivity.class).putExtra("cumming.from", "blank");
        NewEditorActivity second = open(intent).get();
        // newer is read only after the second editor has opened, because ProjectManager now holds
        // that project.
        String newer = ProjectManager.getInstance().projectFile.getProjectRealName();
        nameIt(second, "Mine");
        tap(second.findViewById(R.id.btn_done));
        // Done with a name already held by a user draft shows a confirmation dialog instead of
        // saving, and its positive button accepts the takeover.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(second.getString(R.string.msg_project_replace_existing_name_question), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(ProjectShareActivity.class.getName(), nextScreen(second).getComponent().getClassName());
        // Counting display names shows the name is held only once afterwards, and the older
        // draft's record and folder are removed, not merely renamed.
        int named = 0;
        for (DraftMeta draft : DraftProvider.getInstance().getDrafts()) {
            named += draft.getDisplayName().equals("Mine") ? 1 : 0;
        }
        assertEquals(1, named);
        assertEquals("Mine", DraftProvider.getInstance().findByName(newer).getDisplayName());
        assertNull(DraftProvider.getInstance().findByName(older));
        assertFalse(new File(AnimatorConstants.projectsDir, older).exists());
    }

    @Test
    public void aBundledDraftsNameIsRefused() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        nameIt(editor, "Walking square");
        tap(editor.findViewById(R.id.btn_done));
        // idle runs the main looper so the refusal toast is posted before it is read.
        idle();

        assertEquals(editor.getString(R.string.popup_msg_reserved_name_find_another), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // The project is still a temporary draft, so the refused save made nothing permanent.
        assertTrue(DraftProvider.getInstance().findByName(ProjectManager.getInstance().projectFile.getProjectRealName()).isTemporary());
    }
}
