/*
 * Robolectric tests, with native graphics, that drive the editor's colour picker through the
 * FrameEditor helpers. They check that a chosen colour reaches the DrawingView, the colour
 * button's tint and the pixels a later stroke leaves on the selected layer. Every test opens a
 * blank editor, opens the picker with the colour button, and finds palette cells by adapter
 * position through the layout manager. Three ways of choosing are covered: a basic swatch, the
 * eyedropper cell followed by a drag over the canvas, and the advanced hue-ring and triangle
 * picker, whose result is then offered first among the recent colours.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.px.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorColorTest {

    /**
     * The colour expected at palette position 4, the fourth swatch after the eyedropper. It is
     * compared with the view's current colour, the button's colour filter and a painted pixel.
     */
    private static final int RED = 0xFFF44336;

    private static RecyclerView palette(EditorActivity activity) {
        return activity.findViewById(R.id.fragment_color_picker_colors_rv);
    }

    /**
     * The colour a palette cell shows.
     */
    private static int cellColor(RecyclerView palette, int position) {
        // findViewByPosition returns null for a cell that is not laid out, so callers scroll the
        // palette until the cell is visible before reading it. The casts require round_color_view
        // to be an ImageView holding a ColorDrawable.
        View cell = palette.getLayoutManager().findViewByPosition(position);
        return ((ColorDrawable) ((ImageView) cell.findViewById(R.id.round_color_view)).getDrawable()).getColor();
    }

    @Test
    public void paletteColourReachesTheBrushAndTheButton() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.click(activity, R.id.btn_color);
        // Cell 0 is the eyedropper; black, white, grey and red follow. Each swatch shows its
        // colour through its ring, the selected black one too.
        assertEquals(Color.BLACK, MainScreenSteps.shownColor(palette(activity), 1));
        assertEquals(RED, MainScreenSteps.shownColor(palette(activity), 4));
        // Tapping the fourth swatch selects red.
        FrameEditor.tap(palette(activity).getLayoutManager().findViewByPosition(4));
        assertEquals(RED, view.getCurrentColor());
        ImageView button = activity.findViewById(R.id.btn_color);
        // The tint is checked as a filter equal to one built from red with SRC_ATOP, so both the
        // colour and the blend mode must match.
        assertEquals(new PorterDuffColorFilter(RED, PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
        // A horizontal stroke from 0.2 to 0.8 at half height is expected to cross pixel (300, 300)
        // of the selected layer's bitmap, so that pixel must come out red.
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        assertEquals(RED, view.getSelectedLayer().getBitmap().getPixel(300, 300));
    }

    @Test
    public void eyedropperTakesTheColourUnderTheFinger() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        // The stroke is drawn in the starting black, leaving black on the canvas for the
        // eyedropper to pick up.
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        FrameEditor.click(activity, R.id.btn_color);
        // Red is selected first, so that getting black back can only come from the eyedropper.
        FrameEditor.tap(palette(activity).getLayoutManager().findViewByPosition(4));
        assertEquals(RED, view.getCurrentColor());
        FrameEditor.click(activity, R.id.btn_color);
        RecyclerView palette = palette(activity);
        // The palette opens scrolled to the colour in use; the eyedropper is swiped back into view.
        FrameEditor.swipe(palette, 20, 30, 260, 30);
        FrameEditor.tap(palette.getLayoutManager().findViewByPosition(0));
        RectF r = view.getCanvasRect();
        // The drag ends at the canvas centre, on the black stroke drawn at half height, so the
        // colour under the finger there is black.
        FrameEditor.swipe(view, r.centerX(), r.centerY() - 40, r.centerX(), r.centerY());
        assertEquals(Color.BLACK, view.getCurrentColor());
    }

    @Test
    public void advancedPickerColourIsAppliedAndOfferedAmongTheRecentOnes() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        FrameEditor.click(activity, R.id.btn_color);
        FrameEditor.click(activity, R.id.fragment_color_picker_btn_advanced_color_picker);
        View ring = activity.findViewById(R.id.hue_wheel_bar);
        View triangle = activity.findViewById(R.id.saturation_value_bar);
        // Hue 90 (straight below the centre), then a point inside the triangle.
        FrameEditor.tap(ring, ring.getWidth() / 2f, ring.getHeight() * 0.97f);
        FrameEditor.tap(triangle, triangle.getWidth() * 0.6f, triangle.getHeight() / 2f);
        // Touching the ring and triangle does not change the brush yet. The colour stays black
        // until Done is pressed.
        assertEquals(Color.BLACK, view.getCurrentColor());
        FrameEditor.click(activity, R.id.fragment_color_picker_done);
        int picked = view.getCurrentColor();
        float[] hsv = new float[3];
        Color.colorToHSV(picked, hsv);
        // The hue must lie within 1 degree of 90.
        assertEquals(90, hsv[0], 1);
        // A saturation-times-value product within 0.1 of zero would mean a greyish or very dark
        // colour, so this rules out black, white and grey.
        assertNotEquals(0, hsv[1] * hsv[2], 0.1);
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.5f);
        assertEquals(picked, view.getSelectedLayer().getBitmap().getPixel(300, 300));

        // Opened again, the palette starts with the colour just made, before the basic ones.
        FrameEditor.click(activity, R.id.btn_color);
        RecyclerView palette = palette(activity);
        // As in the eyedropper test, this swipe scrolls the palette back to its start.
        FrameEditor.swipe(palette, 20, 30, 260, 30);
        // The new colour takes position 1 and pushes black from position 1 to position 2.
        assertEquals(picked, cellColor(palette, 1));
        assertEquals(Color.BLACK, cellColor(palette, 2));
    }
}
