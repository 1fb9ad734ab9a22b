/*
 * Robolectric tests of the clip art picker, each started after openBlankProject. Categories come
 * from cliparts.json, and a category's SVGs are rendered to thumbnails under the external cache
 * dir in clipArtCategoryIcons/category/name. The tests read those files back to check pixels and
 * last-modified times. Because rendering is asynchronous, the tests poll with waitFor on adapter
 * counts and on whether the images are bound. The picked helper taps a grid cell and checks the
 * finished result, then returns the clip art path.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.OpenedProject.openBlankProject;
import static com.renlenex.animator.ui.activity.OpenedProject.tap;
import static com.renlenex.animator.ui.activity.OpenedProject.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.renlenex.px.R;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

/** The clip art picker, started by Android with an intent while a project is open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class SelectClipartActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its lists exist when the
     * caller gets it.
     */
    private static SelectClipartActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectClipartActivity.class);
        return Robolectric.buildActivity(SelectClipartActivity.class, intent).setup().get();
    }

    /**
     * The cache file that holds one clip art's rendered thumbnail.
     */
    private static File thumbnail(String category, String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "clipArtCategoryIcons/" + category + "/" + name);
    }

    /**
     * False while the position has no laid-out holder or its image has no drawable yet, so waitFor
     * keeps polling.
     */
    private static boolean shown(RecyclerView list, int position, int imageId) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null && ((ImageView) holder.itemView.findViewById(imageId)).getDrawable() != null;
    }

    /** Tapping a grid cell returns the clip art's asset path; it must open as an asset. */
    private static String picked(SelectClipartActivity activity, RecyclerView grid, int position) throws Exception {
        // After the tap the activity must be finishing with RESULT_OK and selectedClipArtPath set.
        tap(grid, position);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("selectedClipArtPath");
        // The path has to open through AssetManager and yield at least one byte (read() >= 0),
        // which proves it names a real asset.
        try (InputStream svg = activity.getAssets().open(path)) {
            assertTrue(svg.read() >= 0);
        }
        return path;
    }

    @Test
    public void categoriesFromClipartsJsonRenderThumbnailsAndATapReturnsTheClipArt() throws Exception {
        openBlankProject();
        SelectClipartActivity activity = start();

        // The category strip lists cliparts.json, each with its bundled icon.
        RecyclerView categories = activity.findViewById(R.id.clipart_category_list);
        // cliparts.json lists two categories, shapes and signs.
        assertEquals(2, categories.getAdapter().getItemCount());
        waitFor(() -> shown(categories, 0, R.id.category_icon));

        // The first category's SVGs are rendered to cached thumbnails, which fill the grid.
        RecyclerView grid = activity.findViewById(R.id.category_items_list);
        // The grid adapter is set only once the first category, shapes, is ready, and shapes holds
        // three items.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        Bitmap circle = BitmapFactory.decodeFile(thumbnail("shapes", "circle").getPath());
        // Thumbnails are 200 px wide, so (100, 100) is the centre of the circle.
        assertEquals(200, circle.getWidth());
        int centre = circle.getPixel(100, 100);
        // The centre is mostly red (red > 200, green and blue < 100), and the corner at (5, 5) is
        // white background.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 100 && Color.blue(centre) < 100);
        assertEquals(Color.WHITE, circle.getPixel(5, 5));
        waitFor(() -> shown(grid, 1, R.id.category_item));

        // Position 1 of shapes is the square.
        assertEquals("images/cliparts/shapes/square.svg", picked(activity, grid, 1));
    }

    @Test
    public void aCategoryRenderedOnceShowsFromTheCacheAndEachCategoryReturnsItsOwnClipArt() throws Exception {
        openBlankProject();
        SelectClipartActivity first = start();
        RecyclerView firstGrid = first.findViewById(R.id.category_items_list);
        waitFor(() -> firstGrid.getAdapter() != null);
        // The first render's file time is recorded so that a second render could be detected.
        long rendered = thumbnail("shapes", "circle").lastModified();

        // Opened again, the cached category fills the grid at once, from the saved thumbnails.
        SelectClipartActivity again = start();
        RecyclerView grid = again.findViewById(R.id.category_items_list);
        // No wait is needed here: the cached category fills the grid during setup.
        assertEquals(3, grid.getAdapter().getItemCount());
        waitFor(() -> shown(grid, 0, R.id.category_item));
        // An unchanged lastModified shows the thumbnail was read from the cache, not rendered
        // again.
        assertEquals(rendered, thumbnail("shapes", "circle").lastModified());

        // Another category is rendered when tapped, and its clip art is returned.
        tap(again.findViewById(R.id.clipart_category_list), 1);
        // Tapping category 1 switches the grid to signs, which holds two items.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertTrue(thumbnail("signs", "star").length() > 0);
        assertEquals("images/cliparts/signs/star.svg", picked(again, grid, 1));
    }
}
