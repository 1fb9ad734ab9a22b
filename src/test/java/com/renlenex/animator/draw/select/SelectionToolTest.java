/*
 * Drives the selection screen by touch on a 360x720 dp window and checks pixels of the project's
 * frame. drawAndOpen draws a band through the frame centre, opens the screen and closes the
 * first-time tutorial. Each test then makes a lasso, rectangle, circle or brush selection, lifts
 * it with lift, drags it, and drops it with a tap away from it. Window points map to frame pixels
 * as x*600/360 and (y-136)*600/360, so the window centre is frame pixel (300, 300). A 90-unit
 * downward drag therefore moves the band to frame row 450. The helpers share the editor field set
 * in @Before and advance the main looper's clock themselves.
 */
package com.renlenex.animator.draw.select;

import static garteto.layerpreview.EditorScreen.centre;
import static garteto.layerpreview.EditorScreen.drag;
import static garteto.layerpreview.EditorScreen.touch;
import static garteto.layerpreview.EditorScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.px.R;

import garteto.layerpreview.EditorScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The selection screen, opened from the frame editor of a new blank project after a band was
 * drawn, and driven by touch; results are read back from the project's frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class SelectionToolTest {

    /**
     * Opened fresh before each test; every helper below reads its views and fragments through it.
     */
    private EditorActivity editor;

    private void later(long ms) {
        // Advances the main looper's clock, running delayed posts such as the tutorial's
        // one-second delay and slide animations.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Before
    public void openEditor() throws Exception {
        editor = EditorScreen.openBlankProject().get();
    }

    /**
     * The frame as the project holds it.
     */
    private Bitmap frame() {
        return ProjectManager.getInstance().getSelectedDrawLayer().getItem(0);
    }

    private SelectionFragment selection() {
        // Null until the selection screen is shown and again after it closes; the tests use that
        // null as the sign the screen is gone.
        return (SelectionFragment) editor.getSupportFragmentManager().findFragmentByTag("SelectionMainFragment");
    }

    private SelectionDrawController controller() {
        return selection().getSelectionController();
    }

    /**
     * A band drawn across the middle of the frame, then the selection screen with its first-time
     * tutorial closed. Returns the window point of the frame's centre.
     */
    private float[] drawAndOpen() throws Exception {
        // The returned pair is the window point of the frame's centre, which every test uses as
        // the origin for its gestures.
        float[] c = EditorScreen.drawBand(editor);
        editor.findViewById(R.id.btn_selection).performClick();
        assertTrue(waitFor(() -> selection() != null && selection().getSelectionView() != null
                && selection().getSelectionView().ready));
        // The first selection ever shows its tutorial a second later; the user closes it.
        later(1000);
        // The tutorial is only expected on the first opening in a project; a second opening in the
        // same test expects it hidden.
        View tutorial = editor.findViewById(R.id.tutorial_view);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.findViewById(R.id.btn_got_it).performClick();
        later(20);
        return c;
    }

    /**
     * A quick tap, as the selection screen tells taps from drags by the time the finger is down.
     */
    private void tap(float x, float y) {
        // Down and up share one timestamp, so the press lasts zero time and is never read as the
        // start of a drag.
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            // Sent through the decor view so the touch reaches whichever view lies under the
            // point, as a real finger would.
            editor.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        // One frame's worth of clock so the click handlers posted by the up event run.
        later(16);
    }

    private void tap(int id) {
        editor.findViewById(id).performClick();
        later(16);
    }

    private void loop(float cx, float cy, float rx, float ry) {
        // 24 points around an ellipse of half-widths rx, ry; angle 0 and angle 2π both land on (cx
        // + rx, cy), so the lasso closes where it began.
        int n = 24;
        touch(editor, MotionEvent.ACTION_DOWN, cx + rx, cy);
        for (int i = 1; i <= n; i++) {
            // For i = 6 the angle is π/2, which gives the bottom point (cx, cy + ry); with y
            // pointing down, the loop runs clockwise on screen.
            double a = 2 * Math.PI * i / n;
            touch(editor, MotionEvent.ACTION_MOVE, cx + rx * (float) Math.cos(a), cy + ry * (float) Math.sin(a));
        }
        touch(editor, MotionEvent.ACTION_UP, cx + rx, cy);
    }

    /**
     * Taps inside the selection and waits for the cut-out to float.
     */
    private void lift(float x, float y) throws Exception {
        // The selection's tint is rendered in the background; until it is there a tap finds
        // nothing selected, and the user taps again.
        for (int i = 0; i < 20 && !controller().isFloating(); i++) {
            // Each round idles, waits 50 ms, taps, then polls up to 20 times at 25 ms. With 20
            // rounds that is roughly eleven seconds before the assertion below fails.
            EditorScreen.idle();
            Thread.sleep(50);
            tap(x, y);
            for (int j = 0; j < 20 && !controller().isFloating(); j++) {
                Thread.sleep(25);
                EditorScreen.idle();
            }
        }
        assertTrue(controller().isFloating());
    }

    private static boolean painted(Bitmap frame, int x, int y) {
        // Any non-zero alpha counts as painted, whatever the colour.
        return (frame.getPixel(x, y) >>> 24) != 0;
    }

    @Test
    public void lassoCutOutMovedAndDroppedIsWrittenToTheFrameAndUndone() throws Exception {
        float[] c = drawAndOpen();
        // An ellipse of 160 by 60 window units around the centre, about 267 by 100 frame pixels,
        // enclosing the middle of the band.
        loop(c[0], c[1], 80, 30);
        lift(c[0] - 30, c[1]);
        drag(editor, c[0] - 30, c[1], c[0] - 30, c[1] + 90, 8);
        // A point well away from the cut-out; tapping there drops it onto the frame.
        tap(c[0] + 150, c[1] - 150);
        // The band left row 300 and landed at row 450: 90 window units times 600/360 gives 150
        // frame pixels.
        assertTrue(waitFor(() -> !painted(frame(), 300, 300) && painted(frame(), 300, 450)));
        tap(R.id.btn_selection_undo);
        // Undo puts the band back at row 300 and clears row 450.
        assertTrue(waitFor(() -> painted(frame(), 300, 300) && !painted(frame(), 300, 450)));
        tap(R.id.btn_selection_done);
        DrawingView canvas = editor.findViewById(R.id.activity_editor_drawing_view);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        // After Done the drawing view is shown again and its layer holds the restored band.
        assertTrue(painted(canvas.getSelectedLayer().getBitmap(), 300, 300));
    }

    @Test
    public void rectangleAndCircleSelectOnlyWhatTheyCover() throws Exception {
        float[] c = drawAndOpen();
        tap(R.id.btn_selection_rect);
        // Covers only the left half of the band, stopping 5 units short of the centre.
        drag(editor, c[0] - 80, c[1] - 30, c[0] - 5, c[1] + 30, 8);
        // Cut-outs are grabbed away from their handles.
        lift(c[0] - 40, c[1]);
        drag(editor, c[0] - 40, c[1], c[0] - 40, c[1] + 90, 8);
        tap(c[0] + 150, c[1] - 150);
        // Dropping the rectangle's cut-out first lets the circle start a new selection on the
        // right half.
        tap(R.id.btn_selection_circle);
        drag(editor, c[0] + 5, c[1] - 40, c[0] + 80, c[1] + 40, 8);
        lift(c[0] + 30, c[1]);
        drag(editor, c[0] + 30, c[1], c[0] + 30, c[1] - 90, 8);
        tap(c[0] + 150, c[1] + 200);
        // At frame x 230 (window x 140) the band moved down 150 pixels. At x 350 (window x 210) it
        // moved up to row 150, and row 300 is empty at both.
        assertTrue(waitFor(() -> painted(frame(), 230, 450) && !painted(frame(), 230, 300)
                && painted(frame(), 350, 150) && !painted(frame(), 350, 300)));
    }

    @Test
    public void freeCropBrushGrowsAndEraserCutsTheSelection() throws Exception {
        float[] c = drawAndOpen();
        tap(R.id.btn_selection_brush);
        // The first tap only selects the brush; the size bar stays closed.
        assertTrue(editor.findViewById(R.id.btn_selection_brush).isSelected());
        // A second tap on the chosen brush opens its size bar.
        tap(R.id.btn_selection_brush);
        android.widget.SeekBar size = editor.findViewById(R.id.size_seek_bar);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.selection_brush_size_container).getVisibility());
        size.setProgress(40);
        // The seek bar's progress is passed to the controller's brush size as is: 40 becomes 40f.
        assertEquals(40f, controller().getBrushParams().getSize(), 0f);
        // A third tap closes the bar once it has slid away, and a fourth opens it again.
        tap(R.id.btn_selection_brush);
        // A second of clock lets the closing slide finish before its visibility is checked.
        later(1000);
        assertEquals(View.GONE, editor.findViewById(R.id.selection_brush_size_container).getVisibility());
        tap(R.id.btn_selection_brush);
        later(1000);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.selection_brush_size_container).getVisibility());
        // The brush stroke along the band selects a strip 140 window units wide.
        drag(editor, c[0] - 70, c[1], c[0] + 70, c[1], 10);
        tap(R.id.btn_selection_erase);
        // A vertical eraser stroke at 30 units right of the centre splits the selected strip.
        drag(editor, c[0] + 30, c[1] - 40, c[0] + 30, c[1] + 40, 6);
        lift(c[0] - 30, c[1]);
        drag(editor, c[0] - 30, c[1], c[0] - 30, c[1] + 90, 8);
        tap(c[0] + 150, c[1] - 150);
        // Left of the cut the stroke moved down; right of it, it stayed.
        assertTrue(waitFor(() -> painted(frame(), 250, 450) && !painted(frame(), 250, 300)
                && painted(frame(), 350, 300)));
    }

    @Test
    public void handlesScaleAndRotateTheCutOut() throws Exception {
        float[] c = drawAndOpen();
        loop(c[0], c[1], 80, 30);
        lift(c[0] - 30, c[1]);
        // Copied because r is set again later, after a new selection replaces the active rect.
        android.graphics.RectF r = new android.graphics.RectF(controller().getActiveRect(true));
        // Counted before stretching, so the check below compares the same sampled grid before and
        // after.
        int before = opaque(frame());
        // The bottom-right corner handle stretches the cut-out.
        drag(editor, r.right, r.bottom, r.right + 60, r.bottom + 20, 8);
        tap(c[0] + 150, c[1] - 150);
        // A stretched cut-out covers more pixels; 1.3 times the earlier count is the threshold.
        assertTrue(waitFor(() -> opaque(frame()) > before * 1.3));
        // The rotate handle above the top-right corner turns it a quarter round its centre.
        loop(c[0] + 20, c[1] + 10, 130, 60);
        lift(c[0] - 30, c[1]);
        r.set(controller().getActiveRect(true));
        float cx = r.centerX(), cy = r.centerY();
        // Taken as a point 40 units above the top-right corner of the active rect.
        float hx = r.right, hy = r.top - 40;
        // The handle's angle and distance from the rect's centre; the drag below keeps that
        // distance while the angle grows.
        double a0 = Math.atan2(hy - cy, hx - cx), radius = Math.hypot(hx - cx, hy - cy);
        touch(editor, MotionEvent.ACTION_DOWN, hx, hy);
        for (int i = 1; i <= 9; i++) {
            // Nine steps of π/18 each, 90° in all, clockwise on screen because y points down.
            double a = a0 + Math.PI / 2 * i / 9;
            touch(editor, MotionEvent.ACTION_MOVE, cx + (float) (radius * Math.cos(a)), cy + (float) (radius * Math.sin(a)));
        }
        // The finger lifts at the final angle a0 + π/2.
        touch(editor, MotionEvent.ACTION_UP, cx + (float) (radius * Math.cos(a0 + Math.PI / 2)), cy + (float) (radius * Math.sin(a0 + Math.PI / 2)));
        // Placed slightly further out than the other drop taps, away from the larger, rotated
        // cut-out.
        tap(c[0] + 160, c[1] - 170);
        // The rect's centre in frame pixels, using the same window-to-frame mapping as the rest of
        // the class.
        int fx = (int) ((cx - 0) * 600 / 360), fy = (int) ((cy - 136) * 600 / 360);
        // After a quarter turn the horizontal band stands upright: painted 60 pixels above the
        // centre, empty 80 pixels to its left.
        assertTrue(waitFor(() -> painted(frame(), fx, fy - 60) && !painted(frame(), fx - 80, fy)));
    }

    private static int opaque(Bitmap b) {
        int n = 0;
        // Samples every second pixel on both axes, about a quarter of the frame, which is enough
        // for relative comparisons.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                n += painted(b, x, y) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void closeLeavesTheFrameAndBackClearsTheSelectionBeforeClosing() throws Exception {
        float[] c = drawAndOpen();
        DrawingView canvas = editor.findViewById(R.id.activity_editor_drawing_view);
        loop(c[0], c[1], 80, 30);
        lift(c[0] - 30, c[1]);
        drag(editor, c[0] - 30, c[1], c[0] - 30, c[1] + 90, 8);
        tap(R.id.btn_selection_close);
        // Close removes the fragment at once, with no clock advanced.
        assertTrue(selection() == null);
        assertEquals(View.GONE, editor.findViewById(R.id.selection_bottomPanel).getVisibility());
        assertEquals(View.VISIBLE, canvas.getVisibility());
        assertTrue(painted(canvas.getSelectedLayer().getBitmap(), 300, 300));
        // Close discards the moved cut-out: the band is still at row 300 and nothing reached row
        // 450.
        assertTrue(!painted(canvas.getSelectedLayer().getBitmap(), 300, 450));

        // No tutorial the second time, until the help button asks for it.
        editor.findViewById(R.id.btn_selection).performClick();
        assertTrue(waitFor(() -> selection() != null && selection().getSelectionView().ready));
        later(1000);
        View tutorial = editor.findViewById(R.id.tutorial_view);
        assertEquals(View.GONE, tutorial.getVisibility());
        tap(R.id.btn_selection_help);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.findViewById(R.id.btn_got_it).performClick();

        loop(c[0], c[1], 80, 30);
        assertTrue(selection().hasActiveSelection());
        // The first back press only clears the active selection and keeps the screen open; the
        // second closes it.
        editor.onBackPressed();
        assertTrue(selection() != null && !selection().hasActiveSelection());
        editor.onBackPressed();
        later(16);
        assertTrue(selection() == null);
        assertEquals(View.VISIBLE, canvas.getVisibility());
    }

    @Test
    public void doneWritesTheFloatingCutOutToTheFrame() throws Exception {
        float[] c = drawAndOpen();
        loop(c[0], c[1], 80, 30);
        lift(c[0] - 30, c[1]);
        drag(editor, c[0] - 30, c[1], c[0] - 30, c[1] + 90, 8);
        tap(R.id.btn_selection_done);
        assertTrue(selection() == null);
        // Done writes the floating cut-out into the frame at its new place before the screen goes.
        assertTrue(waitFor(() -> !painted(frame(), 300, 300) && painted(frame(), 300, 450)));
        DrawingView canvas = editor.findViewById(R.id.activity_editor_drawing_view);
        assertTrue(waitFor(() -> painted(canvas.getSelectedLayer().getBitmap(), 300, 450)));
    }
}
