/*
 * Lets a single pointer drag a color-picker overlay across the canvas, showing the color under it,
 * and on release shrinks the overlay away before reporting that color to the view. start() must
 * run before any touch, because handleTouch and shrinkTask read the overlay and cast it to
 * EyeDropperOverlay. Each move of the tracked pointer is clamped to the canvas rect, moves the
 * overlay and resamples its color, and repaints the union of the old and new overlay bounds.
 * Releasing that pointer posts shrinkTask on the main looper, and it reposts itself until the
 * animation ends, then calls onColorSelected on the view. The bounds and transformedBounds scratch
 * rects are shared by the touch path and the animation.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.EyeDropperOverlay;
import com.renlenex.animator.drawing.view.DrawingView;

public class EyeDropperController extends OverlayController {

    /**
     * Id of the pointer that went down first; moves and the release of other pointers are ignored.
     */
    private int pointerId;
    /**
     * Wall-clock milliseconds when the release happened; shrinkTask measures elapsed time against
     * it.
     */
    private long shrinkStartTime;
    /**
     * Bound to the main looper, so shrinkTask runs on the UI thread, the same thread that handles
     * touches and view refreshes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DrawingView drawingView;

    @Override
    public void drawLayer(Canvas canvas, BitmapLayer layer) {
        // Empty
    }

    private Rect bounds = new Rect();
    private RectF transformedBounds = new RectF();

    // Shrinks the overlay over 300 ms, then applies the picked color
    private final Runnable shrinkTask = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - shrinkStartTime <= 300) {
                Transform transform = getOverlay().getTransform();
                // Bounds are read before the scale changes, so the refresh covers where the
                // overlay was drawn in the last step.
                transformedBounds.set(getOverlay().getTransformedBounds(true));
                transformedBounds.roundOut(bounds);
                // Example: 150 ms after release the scale is 1 - 150/300 = 0.5; near 300 ms it
                // approaches 0.
                float scale = 1 - (System.currentTimeMillis() - shrinkStartTime) / 300.0f;
                transform.setScale(scale);
                // Reposting keeps the animation stepping until more than 300 ms have passed and
                // the else branch runs once.
                handler.post(this);
                drawingView.refresh(bounds);
            } else {
                Transform transform = getOverlay().getTransform();
                transformedBounds.set(getOverlay().getTransformedBounds(true));
                transformedBounds.roundOut(bounds);
                // The last step forces scale 0 because the final computed scale may still be
                // slightly above zero; the color is then committed exactly once.
                transform.setScale(0);
                drawingView.refresh(bounds);
                commitColor();
            }
        }
    };

    public EyeDropperController(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    @Override
    public TouchResponse handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_UP:
                // ACTION_UP reports the last pointer leaving, so shrinking starts only when that
                // pointer is the tracked one.
                if (event.getPointerId(pointerIndex) == pointerId) {
                    startShrink();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // findPointerIndex gives -1 when the tracked pointer is not part of this event,
                // and then the move is skipped.
                int index = event.findPointerIndex(pointerId);
                if (index >= 0) {
                    float x = event.getX(index);
                    float y = event.getY(index);

                    RectF viewport = drawingView.getCanvasRect();
                    Transform transform = getOverlay().getTransform();
                    // The old bounds are taken before moving, so the union below makes the refresh
                    // erase the old position and draw the new one.
                    transformedBounds.set(getOverlay().getTransformedBounds(true));

                    // Example: with the viewport's right edge at 1000 and x = 1040, x becomes
                    // 1000, so the overlay and the sample point stay on the canvas.
                    if (x > viewport.right) {
                        x = viewport.right;
                    } else if (x < viewport.left) {
                        x = viewport.left;
                    }
                    if (y < viewport.top) {
                        y = viewport.top;
                    } else if (y > viewport.bottom) {
                        y = viewport.bottom;
                    }
                    transform.setPosition(x, y);
                    transformedBounds.union(getOverlay().getTransformedBounds(true));

                    ((EyeDropperOverlay)getOverlay()).setColor(drawingView.getColorAt((int)x, (int)y));
                    // roundOut grows the rect outward to whole pixels, so partly covered pixels
                    // are also repainted.
                    transformedBounds.roundOut(bounds);
                    drawingView.refresh(bounds);
                }

                break;

            default:
                // EMPTY
                break;
        }

        // Every event is accepted, including those from untracked pointers.
        return TouchResponse.ACCEPT;
    }

    private void startShrink() {
        shrinkStartTime = System.currentTimeMillis();
        handler.post(shrinkTask);
    }

    private void commitColor() {
        drawingView.onColorSelected(((EyeDropperOverlay)getOverlay()).getColor());
    }

    @Override
    public void reset() {
        // EMPTY
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        getOverlay().draw(canvas);
    }

    public void start() {
        // A new overlay each time, at full scale in the view center. Position uses float halves
        // and sampling uses integer halves: a width of 1081 places it at 540.5 and samples x =
        // 540.
        setOverlay(new EyeDropperOverlay(drawingView));
        Transform transform = getOverlay().getTransform();

        transform.setScale(1);
        transform.setPosition(drawingView.getWidth() / 2.0f, drawingView.getHeight() / 2.0f);
        ((EyeDropperOverlay)getOverlay()).setColor(drawingView.getColorAt(drawingView.getWidth() / 2, drawingView.getHeight() / 2));
    }

    public interface ColorListener {
        void onColorSelected(int color);
    }
}
