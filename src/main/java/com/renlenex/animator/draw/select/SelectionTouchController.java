/*
 * Turns gesture-detector events into changes to a host's target rectangle, and, when that target
 * is the primary one, to the selection overlay's rectangle as well. Single-pointer events mostly
 * pass straight to the host. Two-finger gestures run as start, move and end: onTwoFingerStart
 * picks the target and records finger distance, midpoint, pivot and previous touches;
 * onTwoFingerMove pinch-scales, pans and rotates from those values; onTwoFingerEnd bakes a pivoted
 * rotation into a center rotation. The armed, idle and hitSelection flags, reset in onUp, decide
 * which rectangle a gesture may change.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.util.GeometryUtils;

public class SelectionTouchController implements TouchGestureDetector.GestureListener {

    /**
     * Methods taking secondary refer to the second target when true (used for the selection) and
     * to the primary target when false.
     */
    public interface SelectionHost {
        void beginTouch(PointF point, int pointerId);
        void endTouch(PointF point, int pointerId);
        void onTouchEvent(MotionEvent event);
        void onLongPress(PointF point);
        void onTap(PointF point);
        void onTwoFingerMove(PointF pressPoint, PointF dragPoint, int pointers2);
        void onTouchUp(PointF point);
        void onPress(PointF point);

        float getAngle(boolean secondary);
        PointF getPivot(boolean secondary);
        boolean canRotate(boolean secondary);
        float getMinScale(boolean secondary);
        float getMaxScale(boolean secondary);
        RectF getBaseRect(boolean secondary);
        RectF getActiveRect(boolean secondary);
        void applyRect(RectF rect);

        void saveRect(RectF rect);
        void commit();
        void refresh();
        void rotateTarget(float rotation, boolean secondary);
        void onPinchStart(PointF press, PointF drag);
        boolean isEnabled();
    }

    /**
     * Movement threshold in dp; the constructor converts it to pixels, and changes smaller than
     * slopPx are ignored.
     */
    private static float slopDp = 0;
    private float slopPx = slopDp;

    private Matrix matrix = new Matrix();

    private PointF center = new PointF();

    private PointF prevTouch1 = new PointF();
    private PointF prevTouch2 = new PointF();

    /**
     * Finger distance at the last scale step; 0 after onTwoFingerEnd, which skips the next scale
     * step.
     */
    private float lastDistance;
    private boolean moveEnabled = true;
    private boolean useSecondary = false;
    /**
     * Cleared when a two-finger gesture starts away from the selection, which blocks one-finger
     * drags of the selection until onUp.
     */
    private boolean armed = true;
    private boolean idle = true;
    /**
     * When false, two-finger moves change nothing.
     */
    private boolean hitSelection = true;
    /**
     * Total rotation for the current gesture, seeded from the host's angle and passed to
     * rotateTarget in full, not as a step.
     */
    private float rotationDelta;

    private SelectionHost listener;
    private SelectionOverlay selection;
    private TouchGestureDetector gestures;

    public SelectionTouchController(Context context) {
        this.gestures = new TouchGestureDetector(context, this);
        this.slopPx = DensityUtils.dpToPx(slopDp, context);
    }

    public void setListener(SelectionHost listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
    }

    /**
     * Ends a gesture: arms the controller and marks it idle for the next one.
     */
    @Override
    public void onUp() {
        idle = true;
        armed = true;
    }

    /**
     * These detector events each go to the host method shown; the host decides what they mean.
     */
    @Override
    public void onDragStart(PointF press) {
        listener.onPress(press);
    }

    @Override
    public void onDrag(PointF drag) {
        listener.onTouchUp(drag);
    }

    @Override
    public void onDown(PointF press) {
        listener.onLongPress(press);
    }

    /**
     * Choose the target: a finger on the selection while armed targets the secondary rect; with
     * both fingers off it while idle, the primary is targeted and the controller disarms;
     * otherwise the gesture is ignored.
     */
    @Override
    public void onTwoFingerStart(PointF press, PointF drag, int pointers2) {
        if (!listener.isEnabled())
            return;

        if (selection != null) {
            if (selection.contains(press) || selection.contains(drag)) {
                if (armed) {
                    if (selection.contains(press) || selection.contains(drag))
                        hitSelection = true;
                    else
                        hitSelection = false;
                    useSecondary = true;
                    idle = false;
                }
            } else if (idle) {
                hitSelection = true;
                useSecondary = false;
                armed = false;
            } else {
                hitSelection = false;
            }
        } else {
            useSecondary = false;
        }

        listener.onTwoFingerMove(press, drag, pointers2);

        RectF activeRect = listener.getActiveRect(useSecondary);
        // Baseline distance and midpoint for the move deltas.
        lastDistance = Geom.pointDistance(press, drag);

        center.x = (press.x + drag.x) / 2;
        center.y = (press.y + drag.y) / 2;

        // With an existing rotation, the returned rect is moved in place so its center is rotated
        // by -angle about the finger midpoint before the pivot is measured.
        rotationDelta = listener.getAngle(useSecondary);
        if (rotationDelta != 0f) {
            float[] rotated = rotatePoint(activeRect, activeRect.centerX(), activeRect.centerY(), -rotationDelta, center.x, center.y);
            activeRect.offset(rotated[0] - activeRect.centerX(), rotated[1] - activeRect.centerY());
        }

        // The pivot is written in place as the midpoint's fraction of the rect. Example: rect
        // (0,0,200,100) and midpoint (50,50) give (0.25, 0.5).
        PointF pivot = listener.getPivot(useSecondary);
        pivot.x = (center.x - activeRect.left) / activeRect.width();
        pivot.y = (center.y - activeRect.top) / activeRect.height();

        prevTouch1.set(press);
        prevTouch2.set(drag);

        listener.commit();
    }

    /**
     * Both fingers moved: scale, pan and rotate together; one finger moved: drag the target by
     * that finger when it is on the selection.
     */
    @Override
    public void onTwoFingerMove(PointF press, PointF drag, boolean pressChanged, boolean dragChanged) {
        if (!listener.isEnabled())
            return;

        RectF activeRect = listener.getActiveRect(useSecondary);
        if (pressChanged && dragChanged) {
            float distance = Geom.pointDistance(press, drag);
            boolean handled = false;

            // The host snapshots the rect before any change this step.
            listener.saveRect(activeRect);

            if (Math.abs(distance - lastDistance) >= slopPx && hitSelection) {
                // Avoids dividing by zero just after onTwoFingerEnd; the new distance only becomes
                // the baseline.
                if (lastDistance != 0) {
                    PointF pivot = listener.getPivot(useSecondary);

                    // Scale is relative to the last step, for example 150 / 100 = 1.5, about the
                    // pivot point in the current rect.
                    float scale = distance / lastDistance;
                    float cx = pivot.x * activeRect.width() + activeRect.left;
                    float cy = pivot.y * activeRect.height() + activeRect.top;
                    // pixelParam is the current width over the base width, so the limits clamp the
                    // total scale and not just this step.
                    float pixelParam = activeRect.width() / listener.getBaseRect(useSecondary).width();
                    scaleRect(scale, cx, cy, activeRect, pixelParam, listener.getMinScale(useSecondary), listener.getMaxScale(useSecondary));

                    // When the primary target is scaled, the selection rect is scaled about the
                    // same point so it stays over the content.
                    if (!useSecondary && selection != null) {
                        RectF selectionRect = selection.getRect();
                        pixelParam = selectionRect.width() / listener.getBaseRect(true).width();

                        scaleRect(scale, cx, cy, selectionRect, pixelParam, listener.getMinScale(true), listener.getMaxScale(true));
                    }
                }

                lastDistance = distance;
                handled = true;
            }

            // Panning follows the shift of the finger midpoint since the last pan; center only
            // moves when a pan is applied, so small shifts add up until they pass the slop.
            if (moveEnabled && hitSelection) {
                float Cx = (press.x + drag.x) / 2;
                float Cy = (press.y + drag.y) / 2;
                float dx = Cx - center.x;
                float dy = Cy - center.y;
                if (Math.sqrt(dx * dx + dy * dy) >= slopPx) {
                    if (!useSecondary && selection != null) {
                        RectF selectionRect = selection.getRect();
                        translateRect(dx, dy, selectionRect, true);
                    }
                    translateRect(dx, dy, activeRect, useSecondary);
                    center.x = Cx;
                    center.y = Cy;
                    handled = true;
                }
            }

            // Adds the angle between the previous and current finger pairs.
            if (listener.canRotate(useSecondary) && hitSelection) {
                rotationDelta += GeometryUtils.angleBetween(prevTouch1, prevTouch2, press, drag);
                listener.rotateTarget(rotationDelta, useSecondary);
                handled = true;
            }

            // The host is updated only if something changed; prevTouch1 and prevTouch2 are still
            // moved forward below so rotation steps are not counted twice.
            if (handled) {
                listener.refresh();

                listener.applyRect(activeRect);

                if (!useSecondary && selection != null)
                    listener.applyRect(selection.getRect());

                listener.onPinchStart(press, drag);
                listener.commit();
            }

            prevTouch1.set(press);
            prevTouch2.set(drag);

        } else if (pressChanged) {
            if (selection != null && moveEnabled && hitSelection && selection.contains(press) && armed) {
                float dx = press.x - prevTouch1.x;
                float dy = press.y - prevTouch1.y;
                if (Math.sqrt(dx * dx + dy * dy) >= slopPx) {
                    listener.saveRect(activeRect);
                    translateRect(dx, dy, activeRect, useSecondary);
                    prevTouch1.set(press);

                    listener.refresh();

                    listener.applyRect(activeRect);
                    listener.commit();
                }
            }

        } else if (dragChanged) {
            if (selection != null && moveEnabled && hitSelection && selection.contains(drag) && armed) {
                float dx = drag.x - prevTouch2.x;
                float dy = drag.y - prevTouch2.y;
                if (Math.sqrt(dx * dx + dy * dy) >= slopPx) {
                    listener.saveRect(activeRect);
                    translateRect(dx, dy, activeRect, useSecondary);
                    prevTouch2.set(drag);

                    listener.refresh();

                    listener.applyRect(activeRect);
                    listener.commit();
                }
            }
        }
    }

    /**
     * beginTouch is sent even when the host is disabled.
     */
    @Override
    public void onTwoFingerEnd(PointF press, PointF drag, int pointers2) {
        listener.beginTouch(press, pointers2);

        if (!listener.isEnabled())
            return;

        RectF activeRect = listener.getActiveRect(useSecondary);
        lastDistance = 0;

        // Rotating the rect center about the pivot by the gesture angle puts it where the pivoted
        // rotation carried it, so the pivot can go back to the center without the content jumping.
        if (rotationDelta != 0f) {
            PointF pivot = listener.getPivot(useSecondary);

            float pcx = pivot.x * activeRect.width() + activeRect.left;
            float pcy = pivot.y * activeRect.height() + activeRect.top;

            float pivotAngle = GeometryUtils.angleBetween(
                    new PointF(activeRect.centerX(), activeRect.centerY()),
                    new PointF(activeRect.centerX(), activeRect.centerY() - 100),
                    new PointF(activeRect.centerX(), activeRect.centerY()),
                    new PointF(pcx, pcy));

            // Each angle is folded once toward 0 to 360 before the difference is taken.
            if (pivotAngle > 360)
                pivotAngle -= 360;
            if (pivotAngle < 0)
                pivotAngle += 360;

            float[] rotated = rotatePoint(activeRect, activeRect.centerX(), activeRect.centerY(), rotationDelta, pcx, pcy);
            activeRect.offset(rotated[0] - activeRect.centerX(), rotated[1] - activeRect.centerY());

            float rotatedAngle = GeometryUtils.angleBetween(
                    new PointF(rotated[0], rotated[1]),
                    new PointF(rotated[0], rotated[1] - 100),
                    new PointF(rotated[0], rotated[1]),
                    new PointF(pcx, pcy));

            if (rotatedAngle > 360)
                rotatedAngle -= 360;
            if (rotatedAngle < 0)
                rotatedAngle += 360;

            float deltaAngle = rotatedAngle - pivotAngle;
            rotationDelta = deltaAngle;
            listener.rotateTarget(rotationDelta, useSecondary);

            pivot.x = 0.5f;
            pivot.y = 0.5f;
        }

        listener.commit();
    }

    /**
     * A long press hides the selection handles before the host is told.
     */
    @Override
    public void onLongPress(PointF press, int pointers) {
        if (listener == null)
            return;

        if (selection != null) {
            selection.setShowHandles(false);
        }

        listener.beginTouch(press, pointers);
    }

    @Override
    public void onScrollStart(PointF press) {
        if (listener == null)
            return;

        listener.onTap(press);
    }

    @Override
    public void onPointerDown(PointF press, int pointer) {
        if (listener != null)
            listener.endTouch(press, pointer);
    }

    /**
     * Moving is allowed for multi-pointer events, or for a single pointer on the selection while
     * armed.
     */
    @Override
    public void onRawEvent(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            moveEnabled = true;
        } else {
            moveEnabled = false;
            if (armed && selection.contains(new PointF(event.getX(), event.getY())))
                moveEnabled = true;
        }

        listener.onTouchEvent(event);
    }

    /** Helpers **/

    private void translateRect(float dx, float dy, RectF rect, boolean useSecondary) {
        rect = listener.getActiveRect(useSecondary);

        matrix.reset();
        matrix.postTranslate(dx, dy);
        matrix.mapRect(rect);
    }

    /**
     * Clamps the resulting scale. Example: pixelParam 2, scale 0.4 and minimum 1 give 0.8 < 1, so
     * scale becomes 1 / 2 = 0.5 and the total scale stays 1.
     */
    private void scaleRect(float scale, float cx, float cy, RectF rect, float pixelParam, float minScaleX, float maxScaleX) {
        float baseScale = pixelParam * scale;
        if (baseScale < minScaleX) {
            scale = minScaleX / pixelParam;
        } else if (baseScale > maxScaleX) {
            scale = maxScaleX / pixelParam;
        }
        
        matrix.reset();
        matrix.postScale(scale, scale, cx, cy);
        matrix.mapRect(rect);
    }

    /**
     * Rotates (x, y) about (cx, cy) by rotation degrees using the shared matrix.
     */
    private float[] rotatePoint(RectF rect, float x, float y, float rotation, float cx, float cy) {
        matrix.reset();
        matrix.postRotate(rotation, cx, cy);
        float[] mapped = new float[] {x, y};
        matrix.mapPoints(mapped);
        return mapped;
    }

    public void setSelection(SelectionOverlay selection) {
        this.selection = selection;
    }
}
