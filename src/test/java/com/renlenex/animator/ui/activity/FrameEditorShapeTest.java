/*
 * Drives the frame editor under Robolectric with native graphics and checks where shape strokes
 * land by scanning the selected layer's bitmap. Each test opens a blank editor and scales view
 * offsets into image pixels by 600 divided by the canvas rect's width. It then picks a shape by
 * index, swipes or taps through the FrameEditor helpers, and measures the painted bounds. A shape
 * held under the gizmo leaves the layer untouched until a tap commits it, so the bitmap is only
 * measured after that commit.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.drawing.view.DrawingView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorShapeTest {

    /**
     * The bounds of the painted pixels of the bitmap, in image pixels.
     */
    private static Rect paintedBounds(Bitmap b) {
        // Stays all zeros, and is returned that way, when no pixel has any alpha.
        Rect r = new Rect();
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only alpha decides, so a stroke of any colour counts as painted.
                if (Color.alpha(b.getPixel(x, y)) != 0) {
                    if (r.isEmpty()) {
                        // The first hit seeds a one-pixel box, and later hits grow it. Right and
                        // bottom stay exclusive, so a single painted pixel at (4, 7) gives width
                        // and height 1.
                        r.set(x, y, x + 1, y + 1);
                    } else {
                        r.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return r;
    }

    @Test
    public void lineAndArrowAreDrawnWhereTheFingerGoes() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RectF r = view.getCanvasRect();
        // View-to-image scale: if the canvas is shown 300 view pixels wide, toImage is 2, so an
        // offset of 50 maps to image pixel 100.
        float toImage = 600f / r.width();
        Bitmap layer = view.getSelectedLayer().getBitmap();

        // Index 0 gives the straight line measured below, and index 1 gives the arrow.
        FrameEditor.pickShape(activity, 0);
        FrameEditor.swipe(view, r.left + 50, r.top + 50, r.left + 150, r.top + 50);
        Rect line = paintedBounds(layer);
        // The centre lies midway along the swipe: offsets 50 and 150 average to 100, at height 50,
        // both scaled into the image.
        assertEquals(100 * toImage, line.exactCenterX(), 2);
        assertEquals(50 * toImage, line.exactCenterY(), 2);
        // 100 view pixels long, with the default 20 pixel width and round ends.
        assertEquals(100 * toImage + 20, line.width(), 3);
        assertEquals(20, line.height(), 3);

        FrameEditor.pickShape(activity, 1);
        FrameEditor.swipe(view, r.left + 50, r.top + 150, r.left + 150, r.top + 150);
        Rect arrow = paintedBounds(layer);
        // Only the top field is reused, as the row to cut at. The line at offset 50, with its
        // 20-pixel width, ends above row 100 * toImage, while the arrow at offset 150 lies below
        // it, so the crop holds the arrow alone.
        arrow.top = (int) (100 * toImage);
        // The crop runs from the cut row to the bottom of the 600 by 600 layer, and bounds are
        // measured inside it.
        arrow = paintedBounds(Bitmap.createBitmap(layer, 0, arrow.top, 600, 600 - arrow.top));
        // The head's barbs make the arrow taller than the line.
        assertTrue(arrow.height() > 2 * line.height());
        FrameEditor.waitSaved(view, 0);
    }

    @Test
    public void svgShapeIsMovedAndScaledWithTheGizmoThenCommitted() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RectF r = view.getCanvasRect();
        float toImage = 600f / r.width();
        Bitmap layer = view.getSelectedLayer().getBitmap();
        // A circle dragged out from (100, 100) to (160, 160) is held under the gizmo, not drawn. It
        // starts 20 view pixels wide and grows with the finger: 80 wide, centred on (130, 130).
        FrameEditor.pickShape(activity, 3);
        FrameEditor.swipe(view, r.left + 100, r.top + 100, r.left + 160, r.top + 160);
        // The overlay being set, with no opaque pixel on the layer, shows the circle is held
        // rather than painted.
        assertNotNull(view.getShapeOverlayController().getOverlay());
        assertEquals(0, FrameEditor.opaqueCount(layer));

        // Moved 60 to the right by its inside, then its corner handle dragged outwards doubles it.
        FrameEditor.swipe(view, r.left + 130, r.top + 130, r.left + 190, r.top + 130);
        // The grab point (220, 160) lies 30 right of and 30 below the new centre (190, 130), and
        // the release (250, 190) lies 60 and 60 away, twice as far. The box therefore grows from
        // 80 to 160 about a centre that stays at (190, 130).
        FrameEditor.swipe(view, r.left + 220, r.top + 160, r.left + 250, r.top + 190);
        assertEquals(0, FrameEditor.opaqueCount(layer));
        // A tap inside the box commits the shape onto the layer and clears the overlay.
        FrameEditor.tap(view, r.left + 190, r.top + 130);
        assertNull(view.getShapeOverlayController().getOverlay());

        Rect circle = paintedBounds(layer);
        assertEquals(190 * toImage, circle.exactCenterX(), 3);
        assertEquals(130 * toImage, circle.exactCenterY(), 3);
        // The box is 160 view pixels wide now; the circle fills 90 % of its shape's box.
        assertEquals(0.9f * 160 * toImage + 20, circle.width(), 4);
        FrameEditor.waitSaved(view, 0);
    }

    @Test
    public void aShapeUnderTheGizmoIsKeptAcrossRecreation() {
        ActivityController<EditorActivity> controller = FrameEditor.openBlank();
        EditorActivity activity = controller.get();
        DrawingView view = FrameEditor.drawingView(activity);
        RectF r = view.getCanvasRect();
        float toImage = 600f / r.width();
        FrameEditor.pickShape(activity, 3);
        FrameEditor.swipe(view, r.left + 100, r.top + 100, r.left + 160, r.top + 160);

        // The rect r from before recreation is reused for the tap, so the canvas must keep its
        // place on the new DrawingView.
        view = FrameEditor.drawingView(FrameEditor.recreate(controller));
        assertNotNull(view.getShapeOverlayController().getOverlay());
        FrameEditor.tap(view, r.left + 130, r.top + 130);
        assertNull(view.getShapeOverlayController().getOverlay());
        Rect circle = paintedBounds(view.getSelectedLayer().getBitmap());
        assertEquals(130 * toImage, circle.exactCenterX(), 3);
        // The circle is still 80 view pixels wide after recreation, giving 0.9 * 80 scaled to the
        // image plus the 20-pixel stroke.
        assertEquals(0.9f * 80 * toImage + 20, circle.width(), 4);
    }
}
