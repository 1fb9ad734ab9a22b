/*
 * Robolectric tests for the ways the main screen's floating menu starts a new project: blank,
 * coloured paper, cropped gallery photo and camera. Each one follows the started intents through
 * any picker screen to the editor and then checks the project the ProjectManager singleton holds.
 * Every test begins from emptied storage with onboarding skipped, launches through the splash, and
 * ends by draining a second of replies. assertNewProjectInEditor holds the checks every create
 * path shares; each test then adds checks on its own first frame.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.MainScreenSteps.app;
import static com.renlenex.animator.ui.activity.MainScreenSteps.freshStorage;
import static com.renlenex.animator.ui.activity.MainScreenSteps.idle;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStarted;
import static com.renlenex.animator.ui.activity.MainScreenSteps.open;
import static com.renlenex.animator.ui.activity.MainScreenSteps.returningUser;
import static com.renlenex.animator.ui.activity.MainScreenSteps.startApp;
import static com.renlenex.animator.ui.activity.MainScreenSteps.tap;
import static com.renlenex.animator.ui.activity.MainScreenSteps.tapItem;
import static com.renlenex.animator.ui.activity.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.px.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityNewProjectTest {

    /**
     * Runs after every test so that background replies are handled inside the test that caused
     * them, not at the start of the next one.
     */
    @After
    public void awaitReplies() {
        MainScreenSteps.awaitReplies();
    }

    @Before
    public void setUp() {
        // Onboarding is marked skipped so the main screen opens without the overlay a first start
        // shows, leaving the menu free to tap.
        freshStorage();
        returningUser();
    }

    /**
     * Layer 0 is the background frame, sized from the chosen source. Layer 1 is the drawing layer
     * and must be the current one. The draft stays temporary until it is saved, and its name has
     * to match the project's real name.
     */
    private static void assertNewProjectInEditor(Intent editor, String from, int width, int height) {
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(from, editor.getStringExtra("cumming.from"));
        assertEquals("create", editor.getStringExtra("source"));
        ProjectManager manager = ProjectManager.getInstance();
        AnimatorProjectFile project = manager.projectFile;
        assertTrue(manager.draftMeta.isTemporary());
        assertEquals(project.getProjectRealName(), manager.draftMeta.getName());
        assertEquals(2, project.getDrawLayersCount());
        assertEquals(1, manager.getDrawLayerIndex());
        assertEquals(width, project.getLayerItem(0, 0).getWidth());
        assertEquals(height, project.getLayerItem(0, 0).getHeight());
        // The drawing layer starts empty, so its centre is transparent, for example at (300, 400)
        // in a 600×800 project.
        assertEquals(Color.TRANSPARENT, project.getLayerItem(1, 0).getPixel(width / 2, height / 2));
    }

    @Test
    public void blankMakesAWhiteSquareProjectAndOpensTheEditor() {
        MainActivity main = startApp();

        // Quick start opens the editor directly, with no picker screen in between.
        MainScreenSteps.menu(main, R.id.container_quick_start);

        assertNewProjectInEditor(nextStarted(main), "blank", 600, 600);
        Bitmap first = ProjectManager.getInstance().projectFile.getLayerItem(0, 0);
        // Both corners, (0, 0) and (599, 599), are checked so the whole 600×600 frame is known to
        // be white.
        assertEquals(Color.WHITE, first.getPixel(0, 0));
        assertEquals(Color.WHITE, first.getPixel(599, 599));
    }

    @Test
    public void paperInAChosenColourAndRatioMakesTheProject() {
        MainActivity main = startApp();
        MainScreenSteps.menu(main, R.id.container_bg);
        // The paper screen is started for a result, and the result is later handed back against
        // this recorded request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        SelectBackgroundActivity paper = open(SelectBackgroundActivity.class, request.intent);
        // This runs the main looper's clock for a second so the paper screen's lists are laid out
        // before their cells are tapped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // the plain paper is first, with its colours under it
        RecyclerView colours = paper.findViewById(R.id.fragment_color_picker_colors_rv);
        tapItem(colours, 3);
        // The expected colour is read from the same palette array, at the index of the tapped
        // cell, instead of being written into the test.
        int blue = paper.getResources().getIntArray(R.array.backgrounds_palette_colors)[3];
        // 1:1, then 3:2, then 3:4
        paper.findViewById(R.id.background_ratio).performClick();
        paper.findViewById(R.id.background_ratio).performClick();
        paper.findViewById(R.id.btn_go_to_editor).performClick();
        assertTrue(paper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paper).getResultCode());

        // The main screen gets the paper screen's result intent as the system would deliver it. It
        // then creates the project and starts the editor.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(paper).getResultIntent());
        assertNewProjectInEditor(nextStarted(main), "paper", 600, 800);
        assertEquals(blue, ProjectManager.getInstance().projectFile.getLayerItem(0, 0).getPixel(300, 400));
    }

    @Test
    public void galleryPhotoCroppedSquareMakesTheProject() {
        // The photo is 400×300, red on x 0–199 and blue on x 200–399, and it is written into the
        // Pictures folder.
        String photo = MainScreenSteps.photo("beach.png", 400, 300, Color.RED, Color.BLUE);
        // The media store the picker queries returns this photo as its only row.
        MainScreenSteps.deviceImages(photo);
        MainActivity main = startApp();
        MainScreenSteps.menu(main, R.id.container_gallery);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        final ImagePickerActivity picker = open(ImagePickerActivity.class, request.intent);
        // The picker loads device images off the main thread, so the test polls until the adapter
        // has two entries. The tap below goes to position 1.
        waitUntil("the device images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) picker.findViewById(R.id.gallery_recycler_view)).getAdapter().getItemCount() == 2;
            }
        });
        MainScreenSteps.settle();

        tapItem((RecyclerView) picker.findViewById(R.id.gallery_recycler_view), 1);
        MainScreenSteps.settle();
        // The 1:1 aspect button makes the crop a square.
        tap(picker.findViewById(R.id.aspect_ratio_1x1));
        picker.findViewById(R.id.image_picker_activity_next).performClick();
        // The crop finishes asynchronously, and the picker finishing itself is the signal that it
        // is done.
        waitUntil("the crop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertNewProjectInEditor(nextStarted(main), "gallery", 600, 600);
        // the square from the middle of the photo: half red, half blue
        Bitmap first = ProjectManager.getInstance().projectFile.getLayerItem(0, 0);
        // The middle 300×300 square covers x 50–350 of the photo and is split at x 200, so each
        // colour takes 150 px. Scaled to 600, the split sits at x 300, which puts x 100 in red and
        // x 500 in blue.
        assertEquals(Color.RED, first.getPixel(100, 300));
        assertEquals(Color.BLUE, first.getPixel(500, 300));
    }

    @Test
    public void cameraItemAsksForTheCameraThenOpensTheCameraScreen() throws Exception {
        StandInServer.ensureStarted();
        // The shadow package manager reports a camera before the app starts.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity main = startApp();

        MainScreenSteps.menu(main, R.id.container_emoji_me);
        // The camera item asks for a permission first instead of starting a screen right away.
        assertEquals(206, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is recorded on the shadow application. The answer then goes straight to the
        // activity's callback, using the same request code it asked with.
        main.onRequestPermissionsResult(206, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = nextStarted(main);
        assertEquals(CartoonActivity.class.getName(), camera.getComponent().getClassName());
        // This path also leaves a project whose first frame is 600 wide.
        assertEquals(600, ProjectManager.getInstance().projectFile.getLayerItem(0, 0).getWidth());
    }
}
