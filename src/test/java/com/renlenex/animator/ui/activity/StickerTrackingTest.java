/*
 * Robolectric tests, with native graphics, of tracking mode. startRecording puts a sticker on the
 * bundled draft, taps Record and closes the tutorial. It also sets the editor, animation view and
 * decor view fields that trace and endHandle read, so each test calls it first. trace drags on the
 * decor view and advances the clock by one frame between moves. The results are checked in the
 * view's keyframes, the project's sticker layer and the saved config.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.animator.draw.stickers.AnimationView;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.StickerLayer;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Tracing a sticker's motion: Record, the finger drags the sticker while the frames advance
 * (one keyframe a frame), Record again keeps the trace; the trace is trimmed on the tracking
 * timeline and applied, or Back drops it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTrackingTest {

    private NewEditorActivity editor;
    private AnimationView view;
    private View root;

    /** The draft's sticker, its settings open, Record tapped (and its first-time tutorial closed). */
    private void startRecording() throws Exception {
        editor = openBundledDraft().get();
        addSticker(editor, 0);
        view = animationView(editor);
        root = editor.getWindow().getDecorView();
        tap(editor.findViewById(R.id.btn_track));
        assertTrue(view.isTrackingMode());
        View tutorial = editor.findViewById(R.id.new_editor_tutorial_view);
        assertVisible(true, tutorial);
        tap(editor.findViewById(R.id.btn_got_it));
        assertVisible(false, tutorial);
    }

    /** The finger on the sticker, moving right 8 px a frame for the given frames. */
    private void trace(int frames) {
        Rect at = onScreen(view);
        RectF sticker = new RectF(view.getStickers().get(0).getTransformedBounds());
        float x = at.left + sticker.centerX(), y = at.top + sticker.centerY();
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= frames; i++) {
            touch(root, MotionEvent.ACTION_MOVE, down, x + 8 * i, y);
            // One frame's duration in ms (integer division), so each move falls on a new frame.
            advance(1000 / ProjectManager.getInstance().projectFile.getFPS());
        }
        touch(root, MotionEvent.ACTION_UP, down, x + 8 * frames, y);
    }

    @Test
    public void aTracedPathIsKeptTrimmedAndApplied() throws Exception {
        startRecording();
        trace(6);
        int traced = view.getStickers().get(0).getKeyframes().size();
        // Six frames were advanced while the finger moved, so at least six keyframes are expected.
        assertTrue("keyframes " + traced, traced >= 6);
        // A second tap on Record keeps the trace: the layer and the saved config then hold one
        // transformation per keyframe.
        tap(editor.findViewById(R.id.btn_track));
        StickerLayer layer = ProjectManager.getInstance().projectFile.getStickerLayer(0);
        assertEquals(traced, layer.getTransformations().size());
        JSONObject saved = savedConfig().getJSONArray("stickerLayers").getJSONObject(0);
        assertEquals(traced, saved.getJSONArray("transformations").length());
        // the trace moves right: its last keyframe lies right of its first
        assertTrue(layer.getTransformations().get(traced - 1).getX() > layer.getTransformations().get(0).getX());

        // the end handle of the tracking timeline dragged two frames to the left
        View timeline = ((ViewGroup) editor.findViewById(R.id.timeline_container)).getChildAt(0);
        int[] handle = endHandle(timeline);
        int end = view.getActiveStickerEnd();
        float cell = AppUtils.dpToPx(editor, 16); // a frame's width on this short timeline
        // Moving the end handle two frame cells to the left shortens the sticker by two frames.
        drag(root, handle[0], handle[1], handle[0] - 2 * cell, handle[1]);
        tap(editor.findViewById(R.id.btn_tracking_done));

        // the sticker now ends two frames earlier, and the keyframes past its end are dropped
        assertEquals(end - 2, layer.getDuration());
        // The transformations are cut to the new duration, one per frame.
        assertEquals(end - 2, layer.getTransformations().size());
        saved = savedConfig().getJSONArray("stickerLayers").getJSONObject(0);
        assertEquals(layer.getDuration(), saved.getInt("duration"));
        assertVisible(false, editor.findViewById(R.id.sticker_settings_panel));
    }

    @Test
    public void backDropsTheTraceBeingRecorded() throws Exception {
        startRecording();
        trace(4);
        assertTrue(view.getStickers().get(0).getKeyframes().size() > 1);
        // Back leaves tracking mode and restores the single keyframe the sticker had before
        // Record, in the view, the layer and the saved config.
        tap(editor.findViewById(R.id.btn_back));

        assertTrue(!view.isTrackingMode());
        assertEquals(1, view.getStickers().get(0).getKeyframes().size());
        assertEquals(1, ProjectManager.getInstance().projectFile.getStickerLayer(0).getTransformations().size());
        assertEquals(1, savedConfig().getJSONArray("stickerLayers").getJSONObject(0).getJSONArray("transformations").length());
    }

    /** Window position of the end handle, found by its colour on the timeline. */
    private int[] endHandle(View timeline) {
        Bitmap shot = screenshot(editor);
        Rect r = onScreen(timeline);
        // Scans rows from the top and each row from right to left, so the first match is the
        // topmost pixel of that colour, at its rightmost column. The returned point is 5 px left
        // of it and 20 px lower, meant to land inside the handle. If no pixel matches, the test
        // fails.
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.right - 1; x >= r.left; x--) {
                if (shot.getPixel(x, y) == 0xFF1E88E5) {
                    return new int[]{x - 5, y + 20};
                }
            }
        }
        throw new AssertionError("no end handle on the timeline");
    }
}
