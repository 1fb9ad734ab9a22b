/*
 * A Robolectric test that draws two strokes on one frame and then steps back and forward with undo
 * and redo. After each step it checks the canvas by its count of opaque pixels and checks the
 * enabled state of the two buttons. After a click, the buttons are polled through enabled and
 * FrameEditor.waitFor rather than read at once. waitSaved then comes before the canvas is read.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.px.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorHistoryTest {

    /**
     * This builds a condition for FrameEditor.waitFor that holds once the button's enabled state
     * equals the wanted value.
     */
    private static Callable<Boolean> enabled(final View button, final boolean enabled) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled() == enabled;
            }
        };
    }

    @Test
    public void undoAndRedoStepThroughTheStrokesAndTheButtonsFollow() {
        EditorActivity activity = FrameEditor.openBlank().get();
        DrawingView view = FrameEditor.drawingView(activity);
        View undo = activity.findViewById(R.id.btn_undo);
        View redo = activity.findViewById(R.id.btn_redo);
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.3f);
        FrameEditor.waitSaved(view, 0);
        // The opaque-pixel count after each stroke (one after the first, two after both) serves as
        // the canvas's fingerprint for the later comparisons.
        int one = FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap());
        FrameEditor.stroke(view, 0.2f, 0.8f, 0.6f);
        FrameEditor.waitSaved(view, 0);
        int two = FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        FrameEditor.click(activity, R.id.btn_undo);
        // The wait is on redo becoming enabled, since the first undo is what turns redo on.
        FrameEditor.waitFor(enabled(redo, true));
        FrameEditor.waitSaved(view, 0);
        assertEquals(one, FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()));
        assertTrue(undo.isEnabled());
        assertTrue(redo.isEnabled());
        FrameEditor.click(activity, R.id.btn_undo);
        // The second undo empties the history, so the wait is on undo turning off. The canvas is
        // then blank, with 0 opaque pixels.
        FrameEditor.waitFor(enabled(undo, false));
        FrameEditor.waitSaved(view, 0);
        assertEquals(0, FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        FrameEditor.click(activity, R.id.btn_redo);
        // Each redo waits on the button that it changes: undo turns on after the first redo, and
        // redo turns off after the second.
        FrameEditor.waitFor(enabled(undo, true));
        FrameEditor.click(activity, R.id.btn_redo);
        FrameEditor.waitFor(enabled(redo, false));
        FrameEditor.waitSaved(view, 0);
        assertEquals(two, FrameEditor.opaqueCount(view.getSelectedLayer().getBitmap()));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // The frame saved at index 0 matches the redone canvas, so the redo state reaches storage
        // as well as the screen.
        assertEquals(two, FrameEditor.opaqueCount(FrameEditor.frame(0)));
    }
}
