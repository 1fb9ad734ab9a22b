/*
 * Builds a freehand lasso selection from touch input and draws it over the image layers. onPress,
 * onDrag and onRelease must come in that order: the first drag past the slop starts a path and
 * pins the corner handle at its start, later drags extend it, and the release either closes the
 * loop or leaves the cut handle at the end so a later press there continues the path. Closing the
 * loop passes the path to the PathCallback and clears the state. While no loop is closed, a
 * ProgressThread drives the path's dash phase and requests repaints. A ToggleHandle shows a
 * magnified view under the finger while drawing.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.GeometryUtils;
import com.renlenex.animator.utils.ParcelablePath;
import com.renlenex.px.R;
import garteto.path.ProgressThread;
import garteto.path.StrokePath;

public class LassoDrawController implements ProgressThread.ProgressListener {

    /**
     * Set on release when the gesture was committed while the finger was within snap range of the
     * start; while true, commitSelection and onScaleChanged start no redraw thread.
     */
    protected boolean hold;
    private RectF bounds;
    private Rect srcRect;
    private int handleSize;
    private int margin;
    /**
     * Last drag step, kept so the cut handle can be rotated to the stroke direction on release.
     */
    private float dragDx;
    private float dragDy;
    private float lastX;
    private float lastY;
    private float baseWidth;
    private float idleSlop;
    /**
     * Minimum move needed for the first drag after a press; idleSlop applies to every later drag
     * step.
     */
    private float dragSlop;
    /**
     * Largest distance from the path start at which the loop may be closed, also the scale for the
     * dim overlay's alpha.
     */
    private float snapDistance;

    private View view;

    /**
     * touchDown is true from the press until the first accepted drag, touchActive until release,
     * and moved from the first accepted drag until the gesture finishes.
     */
    private boolean touchDown, touchActive, moved;
    /**
     * nearHandle tracks whether the loop can currently close; pendingRelease marks that it just
     * stopped being closable, so getInvalidRect skips one dirty rect.
     */
    private boolean pendingRelease, nearHandle;
    private int overlayAlpha;
    private float distanceToHandle;
    private RotatableBitmapOverlay cutHandle;
    private RotatableBitmapOverlay cornerHandle;
    private ToggleHandle toggleHandle;
    private Paint paint;
    private float lineWidth;
    private ProgressThread redrawThread;
    private StrokePath selectionModel;
    private PathCallback pathListener;

    public interface PathCallback {
        void onPathChanged(ParcelablePath path);
    }

    /**
     * The slop arguments replace the defaults set below. Sizes are in dp: a 70 dp magnifier with
     * 10 dp margin, a 2/3 dp line and a 120 dp snap range.
     */
    public LassoDrawController(Context context, RectF bounds, Rect srcRect,float mIdleSlop,
                               float mDragSlop) {
        hold = false;
        overlayAlpha = 0;
        distanceToHandle = 0;
        idleSlop = 3;
        dragSlop = 7;

        touchDown = false;
        touchActive = false;
        moved = false;
        pendingRelease = false;
        nearHandle = false;

        this.bounds = bounds;
        this.srcRect = srcRect;
        idleSlop = mIdleSlop;
        dragSlop = mDragSlop;

        handleSize  = (int) DensityUtils.dpToPx(70, context);
        margin      = (int) DensityUtils.dpToPx(10, context);
        lineWidth   = DensityUtils.dpToPx(1f, context) * 2f / 3f;
        snapDistance = DensityUtils.dpToPx(120f, context);

        cutHandle     = new RotatableBitmapOverlay(context, 0, R.drawable.ic_action_cut_tool_t);
        cornerHandle  = new RotatableBitmapOverlay(context, 25, R.drawable.handle_rect_corner_renlenex_light);

        paint = new Paint();
        paint.setFilterBitmap(true);

        if (toggleHandle == null)
            toggleHandle = new ToggleHandle(bounds, handleSize, margin);

        selectionModel = new StrokePath(lineWidth);
    }

    /**
     * The view is needed for invalidation and by the ToggleHandle, which sizes and places its
     * rectangle from it.
     */
    public void setView(View view) {
        this.view = view;
        if (toggleHandle != null)
            toggleHandle.setView(view);
    }

    public void setPathListener(PathCallback listener) {
        this.pathListener = listener;
    }

    /**
     * Clamping keeps the start point inside the image bounds, so the path never leaves the drawn
     * image.
     */
    public void onPress(float x, float y) {
        lastX = clampX(x);
        lastY = clampY(y);
        touchDown = true;
        touchActive = true;
    }

    /**
     * Returns true only when the move is accepted and the path is extended. Movement below the
     * threshold is dropped, so tiny jitters neither start nor grow a path.
     */
    public boolean onDrag(float x, float y) {
        if (!touchActive) return false;

        final float cx = clampX(x);
        final float cy = clampY(y);

        final float dist = GeometryUtils.distanceBetween(cx, cy, lastX, lastY);
        final float threshold = touchDown ? dragSlop : idleSlop;
        if (dist < threshold) return false;

        // First accepted move after a press: set up the new stroke, then fall through to extend
        // it.
        if (touchDown) {
            // start a new path unless the drag continues from the cut handle
            if (!cutHandle.containsPoint(lastX, lastY) || selectionModel.getPath().isEmpty()) {
                selectionModel.moveTo(lastX, lastY);
                cornerHandle.setPosition(lastX, lastY);
                cornerHandle.setVisible(true);
            }

            if (toggleHandle != null) {
                toggleHandle.setVisible(true);
                // Positions the magnifier's offset for the start point before the path grows.
                toggleHandle.onTouch(lastX, lastY);
            }

            touchDown = false;

            resetFlags();
            cutHandle.setVisible(false);
            if (view != null) view.invalidate();
        }

        // Example: last point (100, 100), new point (130, 140) gives a step of (30, 40), later
        // used for the cut handle's angle.
        dragDx = cx - lastX;
        dragDy = cy - lastY;

        extendTo(cx, cy);
        updateHandleState();

        moved = true;
        return true;
    }

    /**
     * Adds a smoothed segment from the last point to the new one, then makes the new point the
     * last. If the touch entered the magnifier and it moved to the other side, the rect it left is
     * invalidated as well. The dash animation is stopped while the path is being drawn.
     */
    private void extendTo(float cx, float cy) {
        selectionModel.addSmoothPoint(lastX, lastY, cx, cy);
        lastX = cx;
        lastY = cy;

        if (toggleHandle != null) {
            if (view != null) {
                if (toggleHandle.onTouch(cx, cy)) {
                    view.invalidate(toggleHandle.getSavedRect());
                }
                view.invalidate(toggleHandle.getHandleRect());
            }
            stopRedraw();
        }
    }

    /**
     * commit false finishes the gesture without closing the loop or starting the animation. A
     * release without an earlier press does nothing but reset touchActive.
     */
    public void onRelease(PointF release, boolean commit) {
        if (touchActive) {
            hold = commit && nearHandle;
            finishGesture(release, hold, commit);

            if (commit) {
                commitSelection();
            }
        }
        touchActive = false;
    }

    public void finish() {
        commitSelection();
    }

    /**
     * Runs the dash animation only for a non-empty path that was not just handed over as a closed
     * loop.
     */
    public void commitSelection() {
        if (!hold && !selectionModel.getPath().isEmpty()) {
            startRedraw();
        }
    }

    /**
     * With a drag, the release point becomes the final segment, the magnifier is hidden and reset,
     * and the cut handle is placed at the path end. With no drag, a committed tap away from the
     * cut handle discards the selection; a tap on it keeps the path so it can be continued.
     */
    private void finishGesture(PointF release, boolean hold, boolean commit) {
        if (moved) {
            if (release != null && !touchDown)
                extendTo(clampX(release.x), clampY(release.y));

            if (toggleHandle != null) {
                toggleHandle.setVisible(false);
                if (view != null)
                    toggleHandle.reset(view.getWidth(), view.getHeight());
            }

            if (cutHandle != null) {
                // Points the cut handle along the last drag step.
                cutHandle.setRotation(SelectionGeometry.getAngleDegrees(dragDx, dragDy));
                cutHandle.setPosition(lastX, lastY);

                if (hold) {
                    // close the loop back to the starting corner and hand it over
                    ParcelablePath path = selectionModel.getPath();
                    path.lineTo(cornerHandle.getCenterX(),
                            cornerHandle.getCenterY());

                    if (pathListener != null)
                        pathListener.onPathChanged(path);

                    // The path object itself went to the listener, so the listener should copy it
                    // if it needs it after this reset.
                    clear();

                } else {
                    resetFlags();
                    cutHandle.setVisible(true);
                }
            }

            moved = false;

        } else if (commit) {
            if (!cutHandle.containsPoint(lastX, lastY)) {
                clear();
                if (view != null) view.invalidate();
            }
        }
    }

    /**
     * Drops the path and both handles and stops the animation, ready for a fresh lasso.
     */
    public void clear() {
        selectionModel.reset();
        cornerHandle.setVisible(false);
        cutHandle.setVisible(false);
        nearHandle = false;
        pendingRelease = false;
        stopRedraw();
    }

    private void resetFlags() {
        nearHandle = false;
        pendingRelease = false;
    }

    /**
     * Recomputes whether the loop may close. The path must be at least π times half the finger's
     * distance from the start, roughly half a circle through both points. Example: a distance of
     * 100 px within range needs a length of at least 157.08 px.
     */
    private void updateHandleState() {
        distanceToHandle = SelectionGeometry.distance(cornerHandle.getCenterX(),
                cornerHandle.getCenterY(),
                lastX, lastY);
        final float proximityThreshold = distanceToHandle / 2;
        final float totalLength = selectionModel.getLength();

        // the loop can be closed when the finger is near the start and the path is long enough
        boolean near = distanceToHandle <= snapDistance
                && totalLength >= proximityThreshold * Math.PI;

        if (near) {
            nearHandle = true;
            overlayAlpha = computeAlpha();

        } else {
            // Leaving the closable state sets pendingRelease so one getInvalidRect call returns
            // null.
            if (nearHandle) pendingRelease = true;
            nearHandle = false;
        }
    }

    /**
     * Fades from 150 at the start point to 0 at the edge of snap range. Example: distance 60, snap
     * 120 gives 150 × 0.5 = 75. Callers only use it when distance ≤ snapDistance, so it stays in
     * 0..150.
     */
    private int computeAlpha() {
        return (int) (150.0F * (1f - distanceToHandle / snapDistance));
    }

    /**
     * Example: bounds from 20 to 500 map x = −5 to 20 and x = 600 to 500.
     */
    public float clampX(float x) {
        if (x < bounds.left) x = bounds.left;
        if (x > bounds.right) x = bounds.right;

        return x;
    }

    public float clampY(float y) {
        if (y < bounds.top) y = bounds.top;
        if (y > bounds.bottom) y = bounds.bottom;

        return y;
    }

    /**
     * Returns null while the loop can close, and once right after it stops being closable (that
     * call clears pendingRelease). Otherwise it returns the path's dirty rect.
     */
    public Rect getInvalidRect() {
        Rect invalidRect = null;

        if (!nearHandle) {
            if (pendingRelease) {
                pendingRelease = false;
            } else {
                invalidRect = selectionModel.getDirtyRect();
            }
        }

        return invalidRect;
    }

    public void draw(Canvas canvas,
                     Bitmap baseLayer,
                     Rect brushRect,
                     Bitmap undoLayer,
                     Paint maskPaint) {
        // Nothing is drawn without a live undo layer.
        if (undoLayer == null || undoLayer.isRecycled())
            return;

        canvas.drawBitmap(baseLayer, srcRect, bounds, paint);
        canvas.drawBitmap(undoLayer, brushRect, bounds, maskPaint);

        ParcelablePath selectionPath = selectionModel.getPath();

        // The dim overlay is drawn only when the loop can close and the canvas is software
        // rendered; before Honeycomb, or with no view, it is treated as software rendered.
        if (nearHandle && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && view != null ?
                !view.isHardwareAccelerated() : true)) {

            // probe whether clipPath is supported on this canvas
            boolean clipSuccess = false;
            // A clip inside save and restore only tests whether clipPath throws, without changing
            // the canvas state.
            canvas.save();
            try {
                canvas.clipPath(selectionPath);
                clipSuccess = true;
            } catch (UnsupportedOperationException e) {
                AnimatorLog.errorAll("SelectionLassoDrawController", e.toString());
            }
            canvas.restore();

            if (clipSuccess) {
                // Dims the whole canvas with the paint's colour at overlayAlpha, then restores
                // full opacity for the bitmaps.
                paint.setAlpha(overlayAlpha);
                canvas.drawPaint(paint);
                paint.setAlpha(255);

                // Redraws both layers inside the lasso, so only the enclosed area is shown
                // undimmed.
                canvas.save();
                canvas.clipPath(selectionPath);

                canvas.drawBitmap(baseLayer, srcRect, bounds, paint);
                canvas.drawBitmap(undoLayer, brushRect, bounds, maskPaint);

                canvas.restore();
            }
        }

        if (selectionModel != null) {
            // The dash phase follows the animation's progress when the thread runs.
            if (redrawThread != null)
                selectionModel.setPhase(redrawThread.getProgress());

            selectionModel.draw(canvas);

            if (toggleHandle != null)
                toggleHandle.draw(canvas, baseLayer, brushRect, undoLayer, maskPaint,
                        srcRect, selectionModel.getPath(),
                        selectionModel.getLightPaint(), selectionModel.getDarkPaint());
        }

        if (cutHandle != null) cutHandle.draw(canvas, paint);
        if (cornerHandle != null) cornerHandle.draw(canvas, paint);
    }

    /**
     * Stores the current width as the reference for onScaleChanged and saves offsets against the
     * new bounds. It does nothing for an empty path.
     */
    public void onBoundsChanged(boolean recalcRect) {
        if (bounds == null || selectionModel.getPath().isEmpty()) return;

        baseWidth = bounds.width();
        selectionModel.updateOffset(bounds);

        cutHandle.saveOffset(bounds.left, bounds.top);
        cornerHandle.saveOffset(bounds.left, bounds.top);
    }

    public void onScaleChanged(boolean hold) {
        // Requires an earlier onBoundsChanged, since baseWidth stays 0 until then. Example:
        // baseWidth 500 and a new width of 750 give a scale of 1.5.
        if (baseWidth <= 0 || selectionModel.getPath().isEmpty()) return;

        final float scale = bounds.width() / baseWidth;

        selectionModel.applyTransform(bounds, scale);

        cutHandle.updatePosition(bounds.left, bounds.top, scale);
        cornerHandle.updatePosition(bounds.left, bounds.top, scale);

        // Restarts the animation after scaling when requested, unless the loop was just closed.
        if (hold && !this.hold) {
            startRedraw();
        }
    }

    public void stopAll() {
        stopRedraw();
        if (cutHandle != null) cutHandle.recycle();
        if (cornerHandle != null) cornerHandle.recycle();
    }

    /**
     * Any running thread is stopped first, so at most one animation thread exists.
     */
    public void startRedraw() {
        stopRedraw();
        redrawThread = new ProgressThread(this);
        redrawThread.start();
    }

    public void stopRedraw() {
        if (redrawThread != null) {
            redrawThread.stopThread();
            redrawThread = null;
        }
    }

    @Override
    public void onProgress(float progress) {
        // postInvalidate may be called off the UI thread.
        if (view != null) view.postInvalidate();
    }
}
