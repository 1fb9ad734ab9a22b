/*
 * Robolectric tests of moving, scaling, flipping and turning a sticker on a new project.
 * addFirstSticker opens the editor, adds the first sticker and keeps the editor, animation view
 * and decor view in fields. stickerOnScreen maps the sticker's view-local bounds to window
 * coordinates, so gestures can aim at its centre and corners. After each gesture the test checks
 * the project's sticker layer and the saved config, and fingers sends multi-pointer events built
 * by FrameEditor.fingers to the decor view.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.draw.stickers.AnimationView;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.StickerLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A sticker on the frame, with its settings open: moved, scaled by its corner, flipped, turned. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StickerTransformTest {

    private NewEditorActivity editor;
    private AnimationView view;
    private View root;

    private RectF stickerOnScreen() {
        Rect at = onScreen(view);
        RectF bounds = new RectF(view.getStickers().get(0).getTransformedBounds());
        // The transformed bounds are local to the view, so the view's screen offset is added.
        bounds.offset(at.left, at.top);
        return bounds;
    }

    private void addFirstSticker() throws Exception {
        editor = openNewProject().get();
        addSticker(editor, 0);
        view = animationView(editor);
        root = editor.getWindow().getDecorView();
    }

    @Test
    public void aDraggedStickerKeepsItsNewPlace() throws Exception {
        addFirstSticker();
        RectF sticker = stickerOnScreen();
        drag(root, sticker.centerX(), sticker.centerY(), sticker.centerX() + 40, sticker.centerY() + 20);

        RectF frame = view.getFrameRect();
        StickerLayer layer = ProjectManager.getInstance().projectFile.getStickerLayer(0);
        // Layer x and y are fractions of the frame size: a 40 px drag on an 800 px wide frame
        // gives 0.05.
        assertEquals(40 / frame.width(), layer.getX(), 0.01f);
        assertEquals(20 / frame.height(), layer.getY(), 0.01f);
        assertEquals(sticker.left + 40, stickerOnScreen().left, 1f);
        JSONObject saved = savedConfig().getJSONArray("stickerLayers").getJSONObject(0);
        assertEquals(layer.getX(), saved.getDouble("x"), 0.001);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCornerHandleScalesAndTheOtherCornerFlips() throws Exception {
        addFirstSticker();
        RectF sticker = stickerOnScreen();
        // Dragging the bottom-right corner 30 px outward scales the sticker. The layer's width
        // value must pass 1.2, and the drawn width must grow by more than a fifth.
        drag(root, sticker.right, sticker.bottom, sticker.right + 30, sticker.bottom + 30);
        StickerLayer layer = ProjectManager.getInstance().projectFile.getStickerLayer(0);
        assertTrue("width " + layer.getWidth(), layer.getWidth() > 1.2f);
        assertTrue(stickerOnScreen().width() > sticker.width() * 1.2f);

        sticker = stickerOnScreen();
        // The tap goes to the top-left corner of the resized bounds.
        tapAt(root, sticker.left, sticker.top);
        assertTrue(layer.isFlipped());
        assertTrue(savedConfig().getJSONArray("stickerLayers").getJSONObject(0).getBoolean("isFlipped"));
        // The flipped sun is still drawn in its place, in one of its two ambers.
        int middle = screenshot(editor).getPixel((int) sticker.centerX(), (int) sticker.centerY());
        assertTrue(Integer.toHexString(middle), middle == 0xFFFFC107 || middle == 0xFFFF9800);
    }

    @Test
    public void twoFingersTurnTheSticker() throws Exception {
        addFirstSticker();
        RectF sticker = stickerOnScreen();
        float cx = sticker.centerX(), cy = sticker.centerY();
        long down = SystemClock.uptimeMillis();
        // The first finger stays on the centre. The second starts 40 px to its left and sweeps
        // upward in 5 degree steps to 30, so the angle between the fingers turns by 30 degrees and
        // the rotation should end near 30.
        fingers(down, MotionEvent.ACTION_DOWN, cx, cy);
        // Pointer index 1 is shifted into the action bits, so the event refers to the second
        // finger.
        fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx - 40, cy);
        for (int degrees = 5; degrees <= 30; degrees += 5) {
            double a = Math.toRadians(degrees);
            fingers(down, MotionEvent.ACTION_MOVE, cx, cy, cx - 40 * (float) Math.cos(a), cy - 40 * (float) Math.sin(a));
        }
        double a = Math.toRadians(30);
        fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy,
                cx - 40 * (float) Math.cos(a), cy - 40 * (float) Math.sin(a));
        fingers(down, MotionEvent.ACTION_UP, cx, cy);

        assertEquals(30f, ProjectManager.getInstance().projectFile.getStickerLayer(0).getRotation(), 1f);
        assertEquals(30, savedConfig().getJSONArray("stickerLayers").getJSONObject(0).getDouble("rotation"), 1);
    }

    /** One event of a gesture with one finger per (x, y) pair. */
    private void fingers(long down, int action, float... xy) {
        // xy.length / 2 is the pointer count. Each event is recycled after dispatch, and idle runs
        // the looper so queued work finishes before the next event.
        MotionEvent event = FrameEditor.fingers(down, SystemClock.uptimeMillis(), action, xy, xy.length / 2);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
