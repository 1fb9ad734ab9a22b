/*
 * Exercises the frame editor's eraser, bucket fill, pinch zoom and stylus button under Robolectric
 * with native graphics. Each test opens a blank editor, acts on the DrawingView through
 * FrameEditor helpers, and reads pixels from the selected layer's bitmap, where 0 is a fully
 * transparent pixel and painted ink reads as Color.BLACK. Tool state is checked both through the
 * view's drawing mode and through the selected state of the toolbar buttons, so the two must stay
 * in step.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.px.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorToolsTest {

    @Test
    public void eraserClearsWhereItGoes() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.click(activity, R.id.btn_eraser);
        assertTrue(activity.findViewById(R.id.btn_eraser).isSelected());
        RectF r = view.getCanvasRect();
        // The eraser pass runs down the centre column only, so (300, 300) is cleared while (150,
        // 300) keeps the stroke's black.
        FrameEditor.swipe(view, r.centerX(), r.top + r.height() * 0.3f, r.centerX(), r.top + r.height() * 0.7f);
        Bitmap layer = view.getSelectedLayer().getBitmap();
        // 0 means alpha as well as colour is cleared, not painted white.
        assertEquals(0, layer.getPixel(300, 300));
        assertEquals(Color.BLACK, layer.getPixel(150, 300));
        FrameEditor.waitSaved(view, 0);
    }

    @Test
    public void bucketFillFillsTheTappedArea() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RectF r = view.getCanvasRect();
        float toImage = 600f / r.width();
        // A circle outline, then a tap inside it with the fill tool.
        FrameEditor.pickShape(activity, 3);
        FrameEditor.swipe(view, r.left + 100, r.top + 100, r.left + 160, r.top + 160);
        // This first tap commits the circle from under the gizmo, so the outline is on the layer
        // before the fill tool is chosen.
        FrameEditor.tap(view, r.left + 130, r.top + 130);
        FrameEditor.click(activity, R.id.btn_fill);
        assertTrue(activity.findViewById(R.id.btn_fill).isSelected());
        // The second tap lands inside the committed outline, so the fill is bounded by it and
        // image pixel (20, 20), outside the circle, stays transparent.
        FrameEditor.tap(view, r.left + 130, r.top + 130);
        Bitmap layer = view.getSelectedLayer().getBitmap();
        assertEquals(Color.BLACK, layer.getPixel((int) (130 * toImage), (int) (130 * toImage)));
        assertEquals(0, layer.getPixel(20, 20));
        FrameEditor.waitSaved(view, 0);
    }

    @Test
    public void pinchZoomsAndPansTheCanvasWithoutDrawing() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        // The canvas starts fitted into the screen between the tool bars.
        RectF before = view.getCanvasRect();
        // Fitted means the canvas spans the view's whole width, within one pixel.
        assertEquals(view.getWidth(), before.width(), 1);
        // Fingers spread to twice their gap around the middle of the view, which moves by (30, 20):
        // the image doubles about that point and follows it.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // A point d pixels from (cx, cy) ends at cx + 2d + 30. For example, a canvas centre 10
        // pixels left of cx lands 20 left of it, then shifts 30 right, ending 10 right of cx.
        FrameEditor.pinch(view, cx, cy, 80, 160, 30, 20);
        RectF after = view.getCanvasRect();
        assertEquals(2 * before.width(), after.width(), 2);
        assertEquals(cx + 2 * (before.centerX() - cx) + 30, after.centerX(), 2);
        assertEquals(cy + 2 * (before.centerY() - cy) + 20, after.centerY(), 2);
        // No opaque pixel shows that the two-finger gesture never reached the drawing tool.
        assertEquals(0, FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()));
    }

    @Test
    public void stylusButtonSwitchesBetweenDrawingAndErasing() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        RectF r = view.getCanvasRect();
        // The stylus button toggles the mode: this press switches to ERASE and selects the eraser
        // button, and the press below returns to DRAW and deselects it.
        FrameEditor.stylusButton(view, r.centerX(), r.centerY());
        assertEquals(DrawingView.DrawingMode.ERASE, view.getDrawingMode());
        assertTrue(activity.findViewById(R.id.btn_eraser).isSelected());
        FrameEditor.swipe(view, r.centerX(), r.top + r.height() * 0.3f, r.centerX(), r.top + r.height() * 0.7f);
        assertEquals(0, view.getSelectedLayer().getBitmap().getPixel(300, 300));
        FrameEditor.stylusButton(view, r.centerX(), r.centerY());
        assertEquals(DrawingView.DrawingMode.DRAW, view.getDrawingMode());
        assertFalse(activity.findViewById(R.id.btn_eraser).isSelected());
    }
}
