/*
 * Drives the watermark chooser under Robolectric with native graphics. Each test opens a bundled
 * draft and waits until the application's settings hold watermark settings. It then starts
 * WaterMarkPreviewActivity with a plain intent and reads its grid. The first test checks the cloud
 * list, the palette tint by pixel colour, and that taps write the colour, name and scale into the
 * open AnimatorProjectFile. The second makes StandInServer answer with an empty watermark list and
 * expects the bundled watermarks instead. Both rely on the ProjectManager singleton holding the
 * draft before the activity starts.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.OpenedProject.openBundledDraft;
import static com.renlenex.animator.ui.activity.OpenedProject.tap;
import static com.renlenex.animator.ui.activity.OpenedProject.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.px.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

/** The watermark chooser, started by Android with an intent on the open project. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class WaterMarkPreviewActivityTest {

    /**
     * setup() runs the activity through create, start, resume and visible, so its views exist when
     * get() returns. The tests call this only after the watermark settings have arrived.
     */
    private static WaterMarkPreviewActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaterMarkPreviewActivity.class);
        return Robolectric.buildActivity(WaterMarkPreviewActivity.class, intent).setup().get();
    }

    /** The centre pixel of the watermark image shown in the grid cell. */
    private static int shownPixel(RecyclerView grid, int position) {
        ImageView image = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.watermark_image);
        // Renders only the ImageView into its own bitmap, so the sampled centre pixel is the
        // watermark as drawn, tint included, without the cell around it; 0xFFFFFFFF means opaque
        // white.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        return bitmap.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void cloudWatermarksAreTintedByThePaletteAndATapSetsTheProjectsWatermark() throws Exception {
        openBundledDraft();
        // The waterMarkSettings field stays null until an answer is parsed, and this wait keeps
        // the chooser from starting before it is filled.
        waitFor(() -> PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings != null);
        AnimatorProjectFile project = ProjectManager.getInstance().projectFile;
        WaterMarkPreviewActivity activity = start();

        // The grid holds the watermarks of the cloud settings (the stand-in's cloud_settings.json).
        RecyclerView grid = activity.findViewById(R.id.watermarks_list);
        assertEquals(2, grid.getAdapter().getItemCount());

        // The watermarks start white, and show against the list's background around them.
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null && shownPixel(grid, 0) == 0xFFFFFFFF);
        View image = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.watermark_image);
        int[] at = new int[2];
        image.getLocationInWindow(at);
        Bitmap screen = StickerEditorRobot.screenshot(activity);
        // The window screenshot is sampled at the image's centre and at a point two pixels inside
        // its top-left corner; their red channels must differ by more than 64, so the white mark
        // stands out from a darker surround.
        int shown = screen.getPixel(at[0] + image.getWidth() / 2, at[1] + image.getHeight() / 2);
        int around = screen.getPixel(at[0] + 2, at[1] + 2);
        assertTrue(Color.red(shown) - Color.red(around) > 64);

        // A colour from the palette tints the watermarks and is saved with the project.
        tap(activity.findViewById(R.id.colors_list), 2);
        // The tap at palette index 2 picks this resource colour, and the test expects the project
        // to keep the ARGB int itself as the watermark index and as watermarkColor in
        // proj_config.json.
        int red = activity.getResources().getIntArray(R.array.default_colors)[2];
        assertEquals(red, project.getWatermark().getIndex());
        Map<?, ?> config = (Map<?, ?>) project.getProject("proj_config.json");
        // Both sides go through String.valueOf, so the parsed number compares by its text whatever
        // numeric type the map returns.
        assertEquals(String.valueOf(red), String.valueOf(config.get("watermarkColor")));
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null && shownPixel(grid, 0) == red);

        // A tapped watermark becomes the project's, with its scale, and the screen closes.
        tap(grid, 1);
        assertEquals("watermark_2", project.getWatermark().getWatermarkName());
        assertEquals(0.2f, project.getWatermark().getScale(), 1e-6);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAnEmptyCloudListTheBundledWatermarksAreListed() throws Exception {
        StandInServer.ensureStarted();
        // With a 500 answer, the settings request made while the draft opens fails, so the
        // settings the test needs arrive only with the later request from the preview screen.
        StandInServer.setFault("api.service.example/settings", 500, "");
        try {
            openBundledDraft();
            // The cloud settings arrive once the project is open, as the preview screen shows,
            // with an empty watermark list.
            String settings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/standin/data/cloud_settings.json")), "UTF-8");
            // The DOTALL regex lazily replaces the first "data" array of the bundled
            // cloud_settings.json with an empty one and keeps the rest; StandInServer then answers
            // 200 with that body.
            StandInServer.setFault("api.service.example/settings", 200, settings.replaceAll("(?s)\"data\": \\[.*?\\]", "\"data\": []"));
            // Opening ProjectPreviewActivity makes the settings request that now receives the
            // empty list.
            Robolectric.buildActivity(ProjectPreviewActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProjectPreviewActivity.class)).setup();
            waitFor(() -> PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings != null);
            WaterMarkPreviewActivity activity = start();
            RecyclerView grid = activity.findViewById(R.id.watermarks_list);
            // Three cells rather than two: with no cloud watermarks, the chooser lists the bundled
            // ones. Tapping cell 2 must select watermark_3 at scale 0.3.
            assertEquals(3, grid.getAdapter().getItemCount());
            tap(grid, 2);
            assertEquals("watermark_3", ProjectManager.getInstance().projectFile.getWatermark().getWatermarkName());
            assertEquals(0.3f, ProjectManager.getInstance().projectFile.getWatermark().getScale(), 1e-6);
        } finally {
            // Clearing the fault in finally means a failed assertion still leaves later tests with
            // normal settings answers.
            StandInServer.clearFault("api.service.example/settings");
        }
    }
}
