/*
 * Checks the main screen's drafts grid. It covers listing saved and shipped drafts, the storage
 * permission screen, and opening bundled, saved, damaged and remote drafts in the editor. It also
 * covers copying and deleting selected drafts and the offer to recover a project left unsaved.
 * Before each test, storage is reset and the user marked as returning; after each,
 * MainScreenSteps.awaitReplies runs. DraftProvider and ProjectManager are singletons shared by the
 * app and the tests, so tests read their state directly and clear the drafts list to make it be
 * read again. Background work is awaited with waitUntil or idle before asserting.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.MainScreenSteps.app;
import static com.renlenex.animator.ui.activity.MainScreenSteps.freshStorage;
import static com.renlenex.animator.ui.activity.MainScreenSteps.idle;
import static com.renlenex.animator.ui.activity.MainScreenSteps.longPressItem;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStarted;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStartedNow;
import static com.renlenex.animator.ui.activity.MainScreenSteps.returningUser;
import static com.renlenex.animator.ui.activity.MainScreenSteps.saveUserDraft;
import static com.renlenex.animator.ui.activity.MainScreenSteps.startApp;
import static com.renlenex.animator.ui.activity.MainScreenSteps.startAppController;
import static com.renlenex.animator.ui.activity.MainScreenSteps.tapItem;
import static com.renlenex.animator.ui.activity.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.items.DraftItem;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.ui.adapter.DraftAdapter;
import com.renlenex.px.R;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityDraftsTest {

    @After
    public void awaitReplies() {
        MainScreenSteps.awaitReplies();
    }

    /**
     * The one permission denied and granted as a whole array below, and passed back into
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        freshStorage();
        returningUser();
    }

    private static DraftAdapter drafts(MainActivity main) {
        return (DraftAdapter) ((RecyclerView) main.findViewById(R.id.drafts_list)).getAdapter();
    }

    private static void assertCell(DraftItem item, String title, int previewWidth, int previewHeight) {
        assertEquals(title, item.getDisplayName());
        // cells are one column wide and keep the preview's proportions
        assertEquals((int) (previewHeight * ((float) item.getStartTime() / previewWidth)), item.getEndTime());
    }

    @Test
    public void savedAndBundledDraftsShowInTheGridWithTheirPreviewSizes() {
        // One user draft, 300 by 200, with 3 frames.
        saveUserDraft("My walk", 300, 200, 3);

        MainActivity main = startApp();

        DraftAdapter adapter = drafts(main);
        // Four cells: the saved draft first, then the three shipped drafts in a fixed order, the
        // last of which is remote.
        assertEquals(4, adapter.getItemCount());
        assertCell(adapter.getItem(0), "My walk", 300, 200);
        assertCell(adapter.getItem(1), "Bouncing ball", 240, 240);
        assertCell(adapter.getItem(2), "Walking square", 240, 320);
        assertCell(adapter.getItem(3), "Rocket", 320, 240);
        RecyclerView grid = main.findViewById(R.id.drafts_list);
        assertTrue(grid.getChildCount() > 0);
        // only the remote draft offers a download
        DraftAdapter.DraftViewHolder remote = (DraftAdapter.DraftViewHolder) grid.findViewHolderForAdapterPosition(3);
        assertEquals(View.VISIBLE, remote.getDownloadButton().getVisibility());
        DraftAdapter.DraftViewHolder bundled = (DraftAdapter.DraftViewHolder) grid.findViewHolderForAdapterPosition(1);
        assertEquals(View.GONE, bundled.getDownloadButton().getVisibility());
    }

    @Test
    public void storageTakenAwayShowsThePermissionScreenAndItsDialogs() {
        ActivityController<MainActivity> controller = startAppController();
        MainActivity main = controller.get();
        View permissionScreen = main.findViewById(R.id.permission_layout_container);
        // Storage is granted at start, so the permission screen stays hidden.
        assertEquals(View.GONE, permissionScreen.getVisibility());

        // the user takes storage away in the settings and comes back
        shadowOf(app()).denyPermissions(STORAGE);
        // A stop and restart of the same instance, as on coming back from the settings, is what
        // brings the screen up once storage is denied.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.VISIBLE, permissionScreen.getVisibility());

        main.findViewById(R.id.activity_main_got_it_btn).performClick();
        assertEquals(View.GONE, permissionScreen.getVisibility());
        // Got it hides the screen and requests storage with code 208, and the same code is checked
        // on every later request.
        assertEquals(208, shadowOf(main).getLastRequestedPermission().requestCode);

        // refused once: the question comes again, and Yes asks again
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // The result callback is called directly; with the rationale flag on, a denial shows the
        // dialog read on the next line.
        main.onRequestPermissionsResult(208, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Kept for an identity check: a new request record after Yes proves a second request went
        // out.
        Object firstRequest = shadowOf(main).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(firstRequest, shadowOf(main).getLastRequestedPermission());
        assertEquals(208, shadowOf(main).getLastRequestedPermission().requestCode);

        // granted: the drafts come back
        shadowOf(app()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(208, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Three drafts, all shipped ones, since no user draft was saved here; the adapter and the
        // provider agree.
        assertEquals(3, drafts(main).getItemCount());
        assertEquals(3, DraftProvider.getInstance().getDrafts().size());
    }

    /**
     * Taps the cell and returns the activity the main screen starts.
     */
    private static Intent open(MainActivity main, int position) {
        tapItem((RecyclerView) main.findViewById(R.id.drafts_list), position);
        return nextStarted(main);
    }

    @Test
    public void tapOnBundledDraftUnzipsItAndOpensAWorkingCopyInTheEditor() {
        MainActivity main = startApp();

        // With no user draft, position 0 is the first shipped draft.
        Intent editor = open(main, 0);

        assertEquals(NewEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is told where it was opened from through the cumming.from extra: draft here,
        // from_non_saved-project for a recovered project below.
        assertEquals("draft", editor.getStringExtra("cumming.from"));
        // the bundled draft is unpacked from the assets, PNG frames and all
        DraftMeta bundled = DraftProvider.getInstance().findByName("project_1510233679862");
        assertEquals("project_1510233679862", bundled.getLocalPath());
        // The unpacked res folder holds files.
        assertTrue(new File(AnimatorConstants.projectsDir + "/project_1510233679862/res").list().length > 0);
        // the editor gets a copy under a new name, with its frames turned into buffers
        ProjectManager manager = ProjectManager.getInstance();
        AnimatorProjectFile copy = manager.projectFile;
        // The working copy gets a real name different from the unpacked draft's, and its display
        // name takes the suffix 1.
        assertNotEquals("project_1510233679862", copy.getProjectRealName());
        assertEquals("Bouncing ball1", manager.draftMeta.getDisplayName());
        assertTrue(manager.draftMeta.isTemporary());
        assertEquals(2, copy.getDrawLayersCount());
        assertEquals(6, copy.getDrawLayer(1).getCount());
        // Layer 1 holds six frames, and every path lies in the copy's own res folder without a
        // .png ending, so frames were turned into buffers rather than copied as PNGs.
        for (String path : copy.getDrawLayer(1).getImagePaths()) {
            assertTrue(path, path.startsWith(AnimatorConstants.projectsDir + "/" + copy.getProjectRealName() + "/res/"));
            assertFalse(path, path.endsWith(".png"));
        }
        assertEquals(240, copy.frameWidth);
        // Frame index 5 is the last of the six, and it is 240 high, matching the frame width.
        assertEquals(240, copy.getLayerItem(1, 5).getHeight());
    }

    @Test
    public void tapOnSavedDraftCopiesItToAWorkingProjectUnderItsTitle() {
        DraftMeta saved = saveUserDraft("My walk", 300, 200, 3);
        MainActivity main = startApp();

        Intent editor = open(main, 0);

        assertEquals(NewEditorActivity.class.getName(), editor.getComponent().getClassName());
        ProjectManager manager = ProjectManager.getInstance();
        AnimatorProjectFile copy = manager.projectFile;
        assertNotEquals(saved.getName(), copy.getProjectRealName());
        // A saved draft keeps its title without a suffix, opens with no unsaved changes, and
        // records its source through getBaseProject(0).
        assertEquals("My walk", manager.draftMeta.getDisplayName());
        assertFalse(manager.dirty);
        assertEquals(saved.getName(), copy.getBaseProject(0));
        assertEquals(3, copy.getDrawLayer(1).getCount());
        // A pixel of frame 2 keeps the colour rgb(200, 90, 30) through the copy.
        assertEquals(Color.rgb(200, 90, 30), copy.getLayerItem(1, 2).getPixel(10, 10));
        // the saved draft itself is left as it was
        assertTrue(new File(AnimatorConstants.projectsDir + "/" + saved.getName() + "/meta.json").exists());
    }

    @Test
    public void damagedDraftShowsItsToast() {
        DraftMeta saved = saveUserDraft("My walk", 300, 200, 3);
        // Deleting the project config file damages the draft, so the tap must show a toast instead
        // of opening the editor.
        new File(AnimatorConstants.projectsDir + "/" + saved.getName() + "/animator/proj_config.json").delete();
        MainActivity main = startApp();

        tapItem((RecyclerView) main.findViewById(R.id.drafts_list), 0);
        waitUntil("the toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });

        assertEquals(main.getString(R.string.popup_draft_is_corrupted), ShadowToast.getTextOfLatestToast());
        // No activity was started after the toast.
        assertNull(nextStartedNow(main));
    }

    @Test
    public void longPressSelectsAndCopyDuplicatesTheDraftUnderANewNameWhenThereIsSpace() {
        DraftMeta saved = saveUserDraft("My walk", 300, 200, 3);
        MainActivity main = startApp();
        RecyclerView grid = main.findViewById(R.id.drafts_list);
        DraftAdapter adapter = drafts(main);

        // A long press enters selection mode with the pressed cell selected. The bar shows the
        // count and, with one user draft selected, the copy button.
        longPressItem(grid, 0);
        assertTrue(adapter.isSelectionMode());
        assertTrue(adapter.getItem(0).getSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.delete_draft_layout).getVisibility());
        assertEquals("1 selected", ((TextView) main.findViewById(R.id.selected_items_tv)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.copy_btn).getVisibility());

        // the device reports no free space: the copy is refused
        main.findViewById(R.id.copy_btn).performClick();
        waitUntil("the copy to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(main.getString(R.string.warning_device_out_memory), ShadowToast.getTextOfLatestToast());
        // Still four cells and selection ended: a refused copy adds nothing but still leaves
        // selection mode.
        assertEquals(4, adapter.getItemCount());
        assertFalse(adapter.isSelectionMode());

        // Registers 100000 total, free and available blocks for the external storage directory, so
        // the free-space check passes on the second try.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        longPressItem(grid, 0);
        main.findViewById(R.id.copy_btn).performClick();
        waitUntil("the copy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the copy is listed from the background task, the selection ends after it
                return drafts(main).getItemCount() == 5 && !drafts(main).isSelectionMode();
            }
        });
        // The copy is inserted at position 0, ahead of the original, and is first in the
        // provider's list too.
        DraftMeta copy = adapter.getItem(0).getDraftMeta();
        assertNotEquals(saved.getName(), copy.getName());
        assertEquals("My walk1", copy.getDisplayName());
        assertEquals(copy, DraftProvider.getInstance().getDrafts().get(0));
        File copyFolder = new File(AnimatorConstants.projectsDir + "/" + copy.getLocalPath());
        assertTrue(new File(copyFolder, "animator/proj_config.json").exists());
        assertTrue(new File(copy.getPreviewAbsolutePath()).exists());
        // The copy's res folder holds as many files as the original's.
        assertEquals(new File(AnimatorConstants.projectsDir + "/" + saved.getName() + "/res").list().length,
                new File(copyFolder, "res").list().length);
        assertFalse(adapter.isSelectionMode());
    }

    @Test
    public void deleteAsksThenRemovesTheSelectedDraftsAndCancelLeavesSelection() {
        DraftMeta first = saveUserDraft("Walk", 300, 200, 2);
        DraftMeta second = saveUserDraft("Run", 200, 300, 2);
        MainActivity main = startApp();
        RecyclerView grid = main.findViewById(R.id.drafts_list);
        DraftAdapter adapter = drafts(main);
        // Two user drafts plus the three shipped ones.
        assertEquals(5, adapter.getItemCount());

        // cancel leaves selection mode
        longPressItem(grid, 0);
        main.findViewById(R.id.btn_cancel_delete).performClick();
        // idleFor runs two seconds of the main looper's delayed work, which is what lets selection
        // mode end after the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(adapter.isSelectionMode());
        assertFalse(adapter.getItem(0).getSelected());
        assertEquals(View.GONE, main.findViewById(R.id.delete_draft_layout).getVisibility());

        longPressItem(grid, 0);
        // In selection mode a tap toggles a cell's selection instead of opening it, and with two
        // cells selected the copy button is hidden.
        tapItem(grid, 1);
        assertEquals("2 selected", ((TextView) main.findViewById(R.id.selected_items_tv)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.copy_btn).getVisibility());
        // a bundled draft cannot be selected
        tapItem(grid, 2);
        assertFalse(adapter.getItem(2).getSelected());

        main.findViewById(R.id.delete_btn).performClick();
        // The delete question is a framework AlertDialog, read through ShadowAlertDialog, unlike
        // the support dialog in the permission test.
        android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_delete_project_question), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the drafts to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drafts(main).getItemCount() == 3;
            }
        });
        // With both user drafts gone, the first shipped draft is back at position 0.
        assertEquals("Bouncing ball", adapter.getItem(0).getDisplayName());
        assertNull(DraftProvider.getInstance().findByName(first.getName()));
        assertNull(DraftProvider.getInstance().findByName(second.getName()));
        assertFalse(new File(AnimatorConstants.projectsDir + "/" + first.getName()).exists());
        assertFalse(new File(AnimatorConstants.projectsDir + "/" + second.getName()).exists());
        assertFalse(adapter.isSelectionMode());
        // the list on disk agrees
        DraftProvider.getInstance().getDrafts().clear();
        assertEquals(3, DraftProvider.getInstance().getDrafts().size());
    }

    @Test
    public void draftLeftUnsavedByACrashIsOfferedToOpenOrDelete() {
        // Creates and saves a project, then drops it from ProjectManager and clears the cached
        // drafts. This leaves on disk a project that no draft lists, as after a crash.
        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // a project being edited when the app stopped
        DraftProvider.getInstance().getDrafts();
        ProjectManager.getInstance().createProject(white);
        String lost = ProjectManager.getInstance().projectFile.getProjectRealName();
        ProjectManager.getInstance().projectFile.save();
        ProjectManager.getInstance().projectFile = null;
        DraftProvider.getInstance().getDrafts().clear();

        MainActivity main = startApp();
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // On start, the orphaned project is offered in a dialog titled with msg_unsaved_changes.
        assertEquals(main.getString(R.string.msg_unsaved_changes), shadowOf(offer).getTitle().toString());
        // it is not among the drafts in the grid
        assertEquals(3, drafts(main).getItemCount());
        // The positive button reopens the lost project itself, under its original real name.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent editor = nextStarted(main);
        assertEquals(NewEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("from_non_saved-project", editor.getStringExtra("cumming.from"));
        assertEquals(lost, ProjectManager.getInstance().projectFile.getProjectRealName());

        // the next start offers it again; Delete removes it
        ProjectManager.getInstance().projectFile = null;
        DraftProvider.getInstance().getDrafts().clear();
        main = startApp();
        offer = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button deletes it: the provider forgets it and its folder is removed.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(DraftProvider.getInstance().findByName(lost));
        assertFalse(new File(AnimatorConstants.projectsDir + "/" + lost).exists());
    }

    @Test
    public void tapOnRemoteDraftDownloadsItWithProgressInItsCell() throws Exception {
        // Makes sure StandInServer is running, since its received() log is checked below for the
        // download request.
        StandInServer.ensureStarted();
        MainActivity main = startApp();
        RecyclerView grid = main.findViewById(R.id.drafts_list);
        // The holder is taken before the tap so its views can be polled while the download runs.
        final DraftAdapter.DraftViewHolder cell = (DraftAdapter.DraftViewHolder) grid.findViewHolderForAdapterPosition(2);

        tapItem(grid, 2);
        // The tap hides the download button at once.
        assertEquals(View.GONE, cell.getDownloadButton().getVisibility());
        waitUntil("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress bar going away marks the end of the download.
                return cell.getDownloadProgress().getVisibility() == View.GONE;
            }
        });
        assertEquals(360, cell.getDownloadProgress().getProgress());
        Intent editor = nextStarted(main);

        assertEquals(NewEditorActivity.class.getName(), editor.getComponent().getClassName());
        boolean fetched = false;
        for (StandInServer.Received request : StandInServer.received()) {
            // Any recorded request ending with the remote draft's zip path counts, and |= keeps
            // the flag true once it is found.
            fetched |= request.url.endsWith("static.cdn.example/drafts/project_1512460000000.zip");
        }
        assertTrue(fetched);
        DraftMeta remote = DraftProvider.getInstance().findByName("project_1512460000000");
        // The unpacked remote draft is listed under its own name, and the editor gets a working
        // copy titled Rocket1 with five frames in layer 1.
        assertEquals("project_1512460000000", remote.getLocalPath());
        assertTrue(new File(AnimatorConstants.projectsDir + "/project_1512460000000/animator/proj_config.json").exists());
        assertEquals("Rocket1", ProjectManager.getInstance().draftMeta.getDisplayName());
        assertEquals(5, ProjectManager.getInstance().projectFile.getDrawLayer(1).getCount());
    }
}
