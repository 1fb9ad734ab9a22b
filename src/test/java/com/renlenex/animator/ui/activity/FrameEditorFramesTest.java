/*
 * Robolectric tests, with native graphics, of the frame strip beside the canvas: adding,
 * selecting, cloning, deleting and dragging frames, previewing frames while scrolling, onion skin
 * and playback. The saved frames are read from the ProjectManager's selected DrawLayer, and the
 * canvas layers come from DrawingView.getLayers, where index 2 is checked as the onion-skin copy
 * of the previous frame. Most tests first build two frames with twoDrawnFrames. Each stroke is
 * followed by waitSaved for the index of the frame it was drawn on, before saved images or paths
 * are read.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.project.DrawLayer;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.px.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The strip shows the add item at position 0 and the frames from the newest, at position 1, to
 * the first one, at the far end; draw-layer index 0 is the first frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorFramesTest {

    /**
     * This returns null when the item at that position is not laid out.
     */
    private static View item(RecyclerView strip, int position) {
        return strip.getLayoutManager().findViewByPosition(position);
    }

    /**
     * The DrawLayer gives the frame count, the file paths and the thumbnail paths by draw-layer
     * index, where 0 is the first frame.
     */
    private static DrawLayer frames() {
        return ProjectManager.getInstance().getSelectedDrawLayer();
    }

    /**
     * A stroke on the first frame, then a second frame added with a stroke of its own lower down.
     */
    private static void twoDrawnFrames(DrawingView view, RecyclerView strip) {
        // The strokes are drawn at heights 0.3 and 0.6, so the two frames differ and can be told
        // apart in the images and thumbnails.
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.3f);
        FrameEditor.waitSaved(view, 0);
        // Position 0 is the add item, which creates the second frame and selects it.
        FrameEditor.tap(item(strip, 0));
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.6f);
        FrameEditor.waitSaved(view, 1);
    }

    /**
     * Only one pixel is sampled: the middle column at the given height fraction. For example, y =
     * 0.6 on a bitmap 200 pixels high reads row 120. A stroke is counted as present when that
     * pixel's alpha is non-zero.
     */
    private static boolean painted(Bitmap bitmap, float y) {
        return Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, (int) (bitmap.getHeight() * y))) != 0;
    }

    private static Bitmap shown(ImageView image) {
        // This returns null for any drawable that is not a BitmapDrawable. Bitmap.sameAs(null) is
        // false, so a comparison against an empty preview simply fails.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void framesAreAddedSelectedAndDrawnOnWithThumbnails() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.3f);
        FrameEditor.waitSaved(view, 0);
        Bitmap first = FrameEditor.frame(0);

        // The add item makes a blank frame and selects it; the first one shows through it.
        FrameEditor.tap(item(strip, 0));
        // The adapter holds one item per frame plus the add item, so 2 frames give 3 items.
        assertEquals(2, frames().getCount());
        assertEquals(3, strip.getAdapter().getItemCount());
        // A new frame starts with no opaque pixels.
        assertEquals(0, FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()));
        // The layer at index 2 holds the previous frame's drawing, which is how the first frame
        // shows through the blank one.
        assertTrue(view.getLayers().get(2).getBitmap().sameAs(first));
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.6f);
        FrameEditor.waitSaved(view, 1);
        // Drawing on the new frame leaves the saved image of frame 0 unchanged.
        assertTrue(FrameEditor.frame(0).sameAs(first));

        // Selecting the first frame again brings back its drawing.
        FrameEditor.tap(item(strip, 2));
        assertTrue(view.getSelectedLayer().getBitmap().sameAs(first));
        // The second frame's thumbnail shows its own lower stroke, not the first frame's stroke at
        // 0.3.
        Bitmap thumb = BitmapLoader.decode(frames().getItemThumbPath(1));
        assertTrue(painted(thumb, 0.6f));
        assertFalse(painted(thumb, 0.3f));
    }

    @Test
    public void addingIsRefusedWithAToastWhenStorageIsShort() {
        EditorActivity activity = FrameEditor.openBlank().get();
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        // 100L << 20 is 104,857,600 bytes, or 100 MiB.
        FrameEditor.freeStorage(100L << 20);
        FrameEditor.tap(item(strip, 0));
        assertEquals(activity.getString(R.string.warning_device_out_memory), ShadowToast.getTextOfLatestToast());
        // No frame is added: the count stays at 1 and the strip at 2 items.
        assertEquals(1, frames().getCount());
        assertEquals(2, strip.getAdapter().getItemCount());
    }

    @Test
    public void contextMenuAddsClonesAndDeletesButKeepsTheLastFrame() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.3f);
        FrameEditor.waitSaved(view, 0);
        Bitmap drawn = FrameEditor.frame(0);
        // A tap on the current frame opens its menu.
        FrameEditor.tap(item(strip, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.context_menu).getVisibility());

        FrameEditor.click(activity, R.id.btn_clone_context);
        assertEquals(2, frames().getCount());
        assertTrue(FrameEditor.frame(0).sameAs(drawn));
        // The clone and the original both show the same drawing.
        assertTrue(FrameEditor.frame(1).sameAs(drawn));

        FrameEditor.click(activity, R.id.btn_delete_context);
        assertEquals(1, frames().getCount());
        // Deleting the last remaining frame is refused, so the count stays at 1.
        FrameEditor.click(activity, R.id.btn_delete_context);
        assertEquals(1, frames().getCount());
        assertEquals(2, strip.getAdapter().getItemCount());

        // A frame added from the menu is blank and becomes the selected frame.
        FrameEditor.click(activity, R.id.btn_new_context);
        assertEquals(2, frames().getCount());
        assertEquals(0, FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()));
    }

    @Test
    public void aFrameIsReorderedByDraggingIt() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        twoDrawnFrames(view, strip);
        // The paths are taken by draw-layer index before the drag, so the swap can be seen
        // afterwards.
        String older = frames().getItemPath(0);
        String newer = frames().getItemPath(1);
        // The first frame, left of the second one, is held and dragged past it.
        View moved = item(strip, 2);
        View target = item(strip, 1);
        // The drop point is half an item width past the target's right edge, which moves the held
        // frame beyond the second frame.
        FrameEditor.longPressDrag(strip, moved.getX() + moved.getWidth() / 2f, moved.getHeight() / 2f,
                target.getX() + target.getWidth() + moved.getWidth() / 2f, target.getHeight() / 2f);
        // After the drop, the two paths have swapped indices.
        assertEquals(newer, frames().getItemPath(0));
        assertEquals(older, frames().getItemPath(1));
    }

    @Test
    public void scrollingTheStripPreviewsAndSelectsTheFrameUnderTheMiddle() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        twoDrawnFrames(view, strip);
        final Bitmap first = FrameEditor.frame(0);

        // While the strip is dragged by one frame, the frame under the middle replaces the canvas.
        final ImageView preview = activity.findViewById(R.id.activity_editor_frames_preview);
        // The finger goes down at (100, 30) in strip coordinates and moves in 10-pixel steps to
        // 180, 80 pixels in all. It is not lifted until after the preview checks.
        FrameEditor.Finger finger = new FrameEditor.Finger(strip, 100, 30);
        for (int x = 110; x <= 180; x += 10) {
            finger.moveTo(x, 30);
        }
        // waitFor polls until the preview is visible and shows the first frame, while the finger
        // is still down.
        FrameEditor.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview.getVisibility() == View.VISIBLE && first.sameAs(shown(preview));
            }
        });
        // While the preview is showing, the canvas is hidden.
        assertEquals(View.INVISIBLE, view.getVisibility());

        // Let go, the strip settles on that frame and the canvas shows it for drawing.
        finger.lift();
        // settle is called after lifting so the strip's fling and selection can finish before the
        // views are checked.
        FrameEditor.settle();
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getSelectedLayer().getBitmap().sameAs(first));
    }

    @Test
    public void onionSkinIsSwitchedOffAndOn() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        twoDrawnFrames(view, strip);
        // Onion skin starts on, with the previous frame's layer at opacity 120.
        assertEquals(120, view.getLayers().get(2).getOpacity());
        FrameEditor.click(activity, R.id.btn_show_layer);
        // Switching it off sets both layers 2 and 3 to opacity 0.
        assertEquals(0, view.getLayers().get(2).getOpacity());
        assertEquals(0, view.getLayers().get(3).getOpacity());
        FrameEditor.click(activity, R.id.btn_show_layer);
        assertEquals(120, view.getLayers().get(2).getOpacity());
        // Switching it back on restores opacity 120, and the layer still shows frame 0.
        assertTrue(view.getLayers().get(2).getBitmap().sameAs(FrameEditor.frame(0)));
    }

    @Test
    public void playbackShowsTheFramesInTurnUntilStopped() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RecyclerView strip = activity.findViewById(R.id.frame_list);
        // With a single frame, the play button is hidden. It appears once there are two frames.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_play_preview).getVisibility());
        twoDrawnFrames(view, strip);
        final Bitmap first = FrameEditor.frame(0);
        final Bitmap second = FrameEditor.frame(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play_preview).getVisibility());

        FrameEditor.click(activity, R.id.btn_play_preview);
        final ImageView preview = activity.findViewById(R.id.activity_editor_frames_preview);
        assertEquals(View.GONE, view.getVisibility());
        // A final array lets the anonymous Callable record results. The flags build up across
        // polls, since each poll sees only the frame shown at that moment, and the wait ends once
        // both frames have appeared.
        final boolean[] seen = new boolean[2];
        FrameEditor.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap shown = shown(preview);
                seen[0] |= first.sameAs(shown);
                seen[1] |= second.sameAs(shown);
                return seen[0] && seen[1];
            }
        });
        // A second press stops playback and shows the canvas again in place of the preview.
        FrameEditor.click(activity, R.id.btn_play_preview);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, preview.getVisibility());
    }
}
