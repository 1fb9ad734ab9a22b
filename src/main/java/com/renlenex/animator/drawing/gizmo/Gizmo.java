package com.renlenex.animator.drawing.gizmo;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.Camera;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * Base for an interactive helper tied to one overlay and the drawing view; both references are
 * fixed at construction.
 */
public abstract class Gizmo {
    /**
     * Outcome of onTouch, so the caller can react to how a touch was handled.
     */
    public enum TouchResponse {
        FOCUSED, TRANSFORMED, TAP_OUTSIDE, FOCUS_OUTSIDE
    }
    protected final Overlay overlay;
    protected final DrawingView view;

    protected Gizmo(Overlay overlay, DrawingView view) {
        this.overlay = overlay;
        this.view = view;
    }

    /**
     * Handles a touch event.
     * @param event Current touch event.
     * @param isInsideOverlay Flag passed by the caller along with the event.
     * @return the kind of response to the touch.
     */
    public abstract TouchResponse onTouch(MotionEvent event, boolean isInsideOverlay);

    /**
     * Draws itself to the given canvas.
     * @param canvas Canvas the elements will be drawn to.
     * @param camera Current camera used for drawing.
     */
    public abstract void draw(Canvas canvas, Camera camera);

    /**
     * Fills the given rect with the bounds of the gizmo elements.
     * @param bounds Out Rect to be filled with bounds.
     */
    public abstract void fillBounds(RectF bounds);
}
