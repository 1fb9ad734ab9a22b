package com.renlenex.animator.drawing.gizmo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.Camera;
import com.renlenex.animator.drawing.view.DrawingView;

public abstract class BoundingBoxGizmo extends Gizmo {
    private Paint paint;

    protected BoundingBoxGizmo(Overlay overlay, DrawingView view) {
        super(overlay, view);
        paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void draw(Canvas canvas, Camera camera) {

        Transform tfm = overlay.getViewportTransform(camera);
        RectF bounds = overlay.getTransformedBounds(false);
        // Only the camera scale is applied to the rect. Position and rotation come from the canvas
        // transform below, so the bounds are drawn relative to (cx, cy).
        bounds.right *= camera.getScale();
        bounds.left *= camera.getScale();
        bounds.top *= camera.getScale();
        bounds.bottom *= camera.getScale();

        // The restore undoes the translate and rotate, so later drawing on the same canvas is
        // unaffected.
        canvas.save();
        {
            // Translating first makes the rotation pivot around (cx, cy) rather than the canvas
            // origin.
            canvas.translate(tfm.getCx(), tfm.getCy());
            canvas.rotate(tfm.getRotation());

            drawBounds(canvas, bounds);
        }
        canvas.restore();
    }

    /**
     * Called from draw with the canvas translated and rotated to the overlay's viewport transform.
     * @param canvas Canvas to draw the bounding element on.
     * @param bounds Overlay bounds scaled by the camera.
     */
    public abstract void drawBounds(Canvas canvas, RectF bounds);
}
