/*
 * Robolectric tests of the editor's brush tools. Each test opens a blank project through
 * FrameEditor and picks brushes, erasers, size, opacity, spacing or a pattern shape through the
 * editor's panels. It then draws strokes with touch events and checks the selected layer's bitmap
 * or the brush history. A panel is toggled by tapping its tool button twice: the first tap opens
 * it, the second closes it and applies the choice. Several tests end with waitSaved, so the frame
 * written back for index 0 must match the view.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.px.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorBrushTest {

    /**
     * The brush and eraser panels share this list, so the eraser test uses it too.
     */
    private static RecyclerView brushList(EditorActivity activity) {
        return activity.findViewById(R.id.select_brush_recycler_view);
    }

    /**
     * With the brush panel of the current tool open, the item at position is tapped into the
     * middle (it selects the brush), then the tool button closes the panel and applies it.
     */
    private static void pickBrush(EditorActivity activity, int tool, int position) {
        FrameEditor.click(activity, tool);
        FrameEditor.bringToMiddle(brushList(activity), position);
        FrameEditor.click(activity, tool);
    }

    private static Bitmap copy(Bitmap bitmap) {
        // A separate, immutable snapshot, so later strokes into the live layer leave it unchanged.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Test
    public void everyBrushOfThePanelDrawsIntoTheFrame() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        // Every brush draws its own stroke at height 0.1 + 0.8 × i / count; with 10 brushes those
        // are 0.10, 0.18, up to 0.82 of the canvas.
        int count = BrushHistory.BRUSH_LIST.size();
        for (int i = 0; i < count; i++) {
            pickBrush(activity, R.id.btn_brushes, i);
            // false reads the drawing brush; the eraser test passes true for the eraser's.
            assertEquals(BrushHistory.BRUSH_LIST.get(i).intValue(), view.getBrushHistory().getSelectedBrushId(false));
            Bitmap before = copy(view.getSelectedLayer().getBitmap());
            FrameEditor.stroke(view, 0.2f, 0.8f, 0.1f + 0.8f * i / count);
            // More non-transparent pixels than in the snapshot shows that this brush added ink.
            assertTrue("brush " + BrushHistory.BRUSH_LIST.get(i),
                    FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()) > FrameEditor.opaqueCount(before));
        }
        FrameEditor.waitSaved(view, 0);
    }

    @Test
    public void sizeAndOpacityFromThePanelReachTheStroke() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.click(activity, R.id.btn_brushes);
        View panel = activity.findViewById(R.id.select_brush_container_layout);
        // Both sliders are set while the panel is open; the next click closes it and applies them.
        FrameEditor.slide((SeekBar) panel.findViewById(R.id.size_seek_bar), 1f);
        FrameEditor.slide((SeekBar) panel.findViewById(R.id.opacity_seek_bar), 0.5f);
        FrameEditor.click(activity, R.id.btn_brushes);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        Bitmap layer = view.getSelectedLayer().getBitmap();
        // The marker is 128 image pixels thick and half opaque across the middle of the frame.
        int thickness = 0;
        for (int y = 0; y < layer.getHeight(); y++) {
            // Counts the non-transparent pixels down column 300, which measures the stroke's
            // thickness there.
            if (Color.alpha(layer.getPixel(300, y)) != 0) {
                thickness++;
            }
        }
        assertEquals(128, thickness, 2);
        // Half opacity gives an alpha of about 128 out of 255, within 2.
        assertEquals(128, Color.alpha(layer.getPixel(300, 300)), 2);

        // The pen at 40 %: its dabs don't stack, so the stroke is 40 % opaque as a whole.
        FrameEditor.click(activity, R.id.btn_brushes);
        // The pen is brush id 1; its position in the list is looked up rather than assumed.
        FrameEditor.bringToMiddle(brushList(activity), BrushHistory.BRUSH_LIST.indexOf(1));
        FrameEditor.slide((SeekBar) panel.findViewById(R.id.opacity_seek_bar), 0.4f);
        FrameEditor.click(activity, R.id.btn_brushes);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.75f);
        int strongest = 0;
        // Rows from 400 down lie below the first, 128-pixel-thick stroke, so only the pen stroke
        // is measured.
        for (int y = 400; y < layer.getHeight(); y++) {
            strongest = Math.max(strongest, Color.alpha(layer.getPixel(300, y)));
        }
        // 40 % of 255 is 102, within 2; stacked dabs would push it higher.
        assertEquals(102, strongest, 2);
    }

    @Test
    public void spacingFromTheExpandedPanelSpreadsTheDots() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        // Brush id 28 is the dotted brush; close counts the pixels of its stroke at the default
        // spacing.
        int dots = BrushHistory.BRUSH_LIST.indexOf(28);
        pickBrush(activity, R.id.btn_brushes, dots);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.3f);
        int close = FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap());

        FrameEditor.click(activity, R.id.btn_brushes);
        // Only the full-screen panel shows the spacing slider.
        FrameEditor.click(activity, R.id.chooser_full_screen_btn);
        View spacing = activity.findViewById(R.id.spacing);
        assertEquals(View.VISIBLE, spacing.getVisibility());
        FrameEditor.slide((SeekBar) spacing.findViewById(R.id.param_seek_bar), 1f);
        FrameEditor.click(activity, R.id.btn_brushes);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.7f);
        // The first stroke's pixels are subtracted, leaving only the widely spaced stroke's.
        int wide = FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()) - close;
        // Spacing 2 in place of 1.5 leaves about three dots of four.
        assertTrue(wide + " < " + close, wide < close * 0.85f);
    }

    @Test
    public void patternTabStampsTheChosenShape() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.click(activity, R.id.btn_brushes);
        TabLayout tabs = activity.findViewById(R.id.activity_editor_tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        FrameEditor.settle();
        RecyclerView shapes = activity.findViewById(R.id.activity_editor_select_brush_pager)
                .findViewById(R.id.select_shape_recycler_view);
        // Taps the item just right of the middle one, which here is the star shape.
        FrameEditor.tap(shapes.getLayoutManager().findViewByPosition(FrameEditor.middleItem(shapes) + 1));
        FrameEditor.click(activity, R.id.btn_brushes);
        // Choosing a pattern selects brush id 22 with the star as its shape.
        assertEquals(22, view.getBrushHistory().getSelectedBrushId(false));
        assertEquals("shapes/star.svg", view.getBrushHistory().getSelectedShapeName(false));
        FrameEditor.stroke(view, 0.1f, 0.9f, 0.5f);
        assertTrue(FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()) > 0);
        FrameEditor.waitSaved(view, 0);
    }

    @Test
    public void everyEraserOfThePanelErases() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        RectF r = view.getCanvasRect();
        // Filling the canvas first gives every eraser something to remove.
        FrameEditor.click(activity, R.id.btn_fill);
        FrameEditor.tap(view, r.centerX(), r.centerY());
        // Selects the eraser tool before the loop, which then reopens its panel once for each
        // eraser.
        FrameEditor.click(activity, R.id.btn_eraser);
        int count = BrushHistory.ERASER_BRUSH_LIST.size();
        for (int i = 0; i < count; i++) {
            // Each eraser at its largest size.
            FrameEditor.click(activity, R.id.btn_eraser);
            FrameEditor.bringToMiddle(brushList(activity), i);
            View panel = activity.findViewById(R.id.select_brush_container_layout);
            FrameEditor.slide((SeekBar) panel.findViewById(R.id.size_seek_bar), 1f);
            FrameEditor.click(activity, R.id.btn_eraser);
            assertEquals(BrushHistory.ERASER_BRUSH_LIST.get(i).intValue(), view.getBrushHistory().getSelectedBrushId(true));
            Bitmap before = copy(view.getSelectedLayer().getBitmap());
            FrameEditor.stroke(view, 0.2f, 0.8f, 0.1f + 0.8f * i / count);
            // A bitmap that differs from the snapshot shows that this eraser removed pixels.
            assertFalse("eraser " + BrushHistory.ERASER_BRUSH_LIST.get(i), view.getSelectedLayer().getBitmap().sameAs(before));
        }
        FrameEditor.waitSaved(view, 0);
    }

    @Test
    public void theChosenBrushIsKeptAcrossRecreation() {
        ActivityController<EditorActivity> controller = FrameEditor.openBlank();
        int dots = BrushHistory.BRUSH_LIST.indexOf(28);
        pickBrush(controller.get(), R.id.btn_brushes, dots);
        // recreate returns the new activity, so the drawing view has to be looked up again.
        DrawingView view = FrameEditor.drawingView(FrameEditor.recreate(controller));
        // Still dots: the stroke's middle row has gaps between them.
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        Bitmap layer = view.getSelectedLayer().getBitmap();
        int gaps = 0;
        // Walks 240 pixels along row 300; more than 40 transparent ones means the dots still leave
        // gaps.
        for (int x = 180; x < 420; x++) {
            if (Color.alpha(layer.getPixel(x, 300)) == 0) {
                gaps++;
            }
        }
        assertTrue(gaps > 40);
        assertEquals(28, view.getBrushHistory().getSelectedBrushId(false));
    }
}
