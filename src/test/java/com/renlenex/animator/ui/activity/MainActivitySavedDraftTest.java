/*
 * Tests the life of a saved project. A quick-start project gets two frames and is saved under a
 * title. It is then listed first on the main screen, reopened with its frames, and saved again
 * under the same title, which replaces the old draft. Saving goes through ProjectManager with an
 * ActionCallback built by saving(), which records the progress positions and the reported name.
 * awaitSaved polls until that name arrives. gifSize reads the preview file's GIF header to check
 * its size.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.MainScreenSteps.freshStorage;
import static com.renlenex.animator.ui.activity.MainScreenSteps.menu;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStarted;
import static com.renlenex.animator.ui.activity.MainScreenSteps.open;
import static com.renlenex.animator.ui.activity.MainScreenSteps.returningUser;
import static com.renlenex.animator.ui.activity.MainScreenSteps.startApp;
import static com.renlenex.animator.ui.activity.MainScreenSteps.tapItem;
import static com.renlenex.animator.ui.activity.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.items.DraftItem;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.ui.adapter.DraftAdapter;
import com.renlenex.px.R;

import garteto.recycler.ActionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivitySavedDraftTest {

    /**
     * Holds the positions reported through onActionAt during the current save, in the order they
     * arrived.
     */
    private final List<Integer> steps = new ArrayList<>();
    /**
     * Stays null until the current save reports its name, and awaitSaved waits on exactly that.
     */
    private String savedName;

    @Before
    public void setUp() {
        freshStorage();
        returningUser();
    }

    private static Bitmap frame(int color) {
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private ActionCallback saving() {
        // Both fields are reset before each save so awaitSaved cannot be satisfied by an earlier
        // save's name.
        savedName = null;
        steps.clear();
        return new ActionCallback() {
            @Override
            public void onActionAt(int position) {
                steps.add(position);
            }

            @Override
            public void onActionNamed(String actionName) {
                savedName = actionName;
            }

            @Override
            public void onAction() {
            }
        };
    }

    private void awaitSaved() {
        waitUntil("the save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return savedName != null;
            }
        });
    }

    /**
     * Reads the 6-byte GIF signature, then the width and height as 16-bit little-endian values.
     * For example, bytes 0x58 0x02 give 88 + 2 × 256 = 600. The & 0xff keeps sign-extended bytes
     * from corrupting the result.
     */
    private static int[] gifSize(String path) throws IOException {
        byte[] header = new byte[10];
        try (FileInputStream in = new FileInputStream(path)) {
            // The whole 10-byte header has to come back from a single read, or the test fails.
            assertEquals(10, in.read(header));
        }
        assertEquals("GIF89a", new String(header, 0, 6, "US-ASCII"));
        return new int[]{(header[6] & 0xff) | (header[7] & 0xff) << 8, (header[8] & 0xff) | (header[9] & 0xff) << 8};
    }

    @Test
    public void savedProjectIsListedReopensWithItsFramesAndATakenNameIsHandled() throws Exception {
        MainActivity main = startApp();
        menu(main, R.id.container_quick_start);
        nextStarted(main);
        ProjectManager manager = ProjectManager.getInstance();
        // what the editor leaves: two frames on the drawing layer
        manager.projectFile.initLayerItem(1, 0, frame(Color.RED));
        // The sleep keeps the two initLayerItem calls in different milliseconds.
        Thread.sleep(2);
        manager.projectFile.initLayerItem(1, 1, frame(Color.BLUE));

        // The title is free before the first save.
        assertEquals(DraftProvider.DraftTitleAction.NONE, DraftProvider.getInstance().checkTitleConflict("Sunset"));
        manager.loadProjectAsync("Sunset", saving());
        awaitSaved();

        DraftMeta saved = manager.draftMeta;
        // The name the callback reports is the draft's local path.
        assertEquals(saved.getLocalPath(), savedName);
        assertFalse(saved.isTemporary());
        assertEquals("Sunset", saved.getDisplayName());
        // The last progress position reported is 2, which matches the two frames drawn.
        assertEquals(2, (int) steps.get(steps.size() - 1));
        assertEquals(600, gifSize(saved.getPreviewAbsolutePath())[0]);
        assertEquals(600, gifSize(saved.getPreviewAbsolutePath())[1]);

        // back on the main screen it is listed first, in the size of its preview
        main = open(MainActivity.class, new Intent(main, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        RecyclerView grid = main.findViewById(R.id.drafts_list);
        DraftItem item = ((DraftAdapter) grid.getAdapter()).getItem(0);
        assertEquals("Sunset", item.getDisplayName());
        assertEquals(item.getStartTime(), item.getEndTime());

        tapItem(grid, 0);
        nextStarted(main);
        AnimatorProjectFile reopened = manager.projectFile;
        // Reopening works on a copy under a new real name, not on the saved draft's own name.
        assertNotEquals(saved.getName(), reopened.getProjectRealName());
        assertEquals(2, reopened.getDrawLayersCount());
        assertEquals(2, reopened.getDrawLayer(1).getCount());
        assertEquals(Color.RED, reopened.getLayerItem(1, 0).getPixel(300, 300));
        assertEquals(Color.BLUE, reopened.getLayerItem(1, 1).getPixel(300, 300));
        assertEquals(Color.WHITE, reopened.getLayerItem(0, 0).getPixel(300, 300));

        // a bundled draft's name must be changed, a saved draft's name is replaced
        assertEquals(DraftProvider.DraftTitleAction.MUST_CHANGE, DraftProvider.getInstance().checkTitleConflict("Rocket"));
        assertEquals(DraftProvider.DraftTitleAction.WILL_REPLACE, DraftProvider.getInstance().checkTitleConflict("Sunset"));
        // The reopened copy is saved under the title "Sunset", which is already taken, so it takes
        // the place of the first save.
        manager.openDraftByName("Sunset", saving());
        awaitSaved();
        int named = 0;
        // After the replacement, exactly one draft has the title. It is the reopened copy's, and
        // it is no longer temporary.
        for (DraftMeta draft : DraftProvider.getInstance().getDrafts()) {
            if (draft.getDisplayName().equals("Sunset")) {
                named++;
                assertEquals(reopened.getProjectRealName(), draft.getName());
                assertFalse(draft.isTemporary());
            }
        }
        assertEquals(1, named);
        // The first save's folder is deleted, while the copy's folder holds a meta.json.
        assertFalse(new File(AnimatorConstants.projectsDir + "/" + saved.getName()).exists());
        assertTrue(new File(AnimatorConstants.projectsDir + "/" + reopened.getProjectRealName() + "/meta.json").exists());
    }
}
