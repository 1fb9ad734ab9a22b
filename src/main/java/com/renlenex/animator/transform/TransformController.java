/*
 * Turns the detector's gestures into edits of a rectangle held by a TransformListener. One-finger
 * drag, tap, press, long-press and double-tap callbacks are forwarded nearly as they arrive, while
 * two-finger gestures are computed here. On pinch start it records span, midpoint, finger
 * positions and rotation; on each move it scales, translates and rotates the listener's rect,
 * bracketing edits with saveRect and then beginChange, applyRect and invalidate. When a
 * TransformHandle boundary is set and both touches lie inside it, listener queries pass true so
 * the listener can act on the boundary instead. setListener must be called before touch events
 * arrive, because several callbacks use the listener without a null check.
 */
package com.renlenex.animator.transform;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.util.GeometryUtils;

public class TransformController implements TouchGestureDetector.GestureListener {

    public interface TransformListener {

        boolean isEnabled();

        boolean isRotatable(boolean relativeToBoundary);

        RectF getBaseRect(boolean relativeToBoundary);

        RectF getTransformRect(boolean relativeToBoundary);

        float getMinScale(boolean relativeToBoundary);

        float getMaxScale(boolean relativeToBoundary);

        float getRotation(boolean relativeToBoundary);

        void setDegree(float degree, boolean relativeToBoundary);

        void saveRect(RectF rect);

        void applyRect(RectF rect);

        void beginChange();

        void startDrag(PointF point);

        void endDrag(PointF point);

        void drag(PointF point);

        void startMultiTouch(PointF touch1, PointF touch2, int pointerCount);

        void onPointsUpdate(PointF touch1, PointF touch2);

        void onTap(PointF point, int pointerCount);

        void onLongPress(PointF point);

        void resetTransform();

        void onPress(PointF point, int pointerCount);

        void dispatchTouch(MotionEvent motionEvent);

        void invalidate();
    }

    /**
     * Optional. When both touches fall inside it, the listener is queried with relativeToBoundary
     * true, and its bounds' center is the pivot for scaling and rotation.
     */
    private TransformHandle boundary;

    private TransformListener listener;

    private TouchGestureDetector gestureDetector;

    /**
     * Shared scratch matrix; translateRect, scaleRect and rotatePoint each reset it before use.
     */
    private Matrix matrix = new Matrix();

    /**
     * Finger positions at the last processed pinch event; rotation is measured as the change in
     * angle of the line through them.
     */
    private PointF prevPoint1 = new PointF();

    private PointF prevPoint2 = new PointF();

    /**
     * Two-finger midpoint last used for translation. It moves only when a translation is applied,
     * so small shifts add up until they reach touchSlop.
     */
    private PointF midPoint = new PointF();

    /**
     * Finger distance when scale was last applied; 0 means no scaling happens until the next pinch
     * start sets it.
     */
    private float lastSpan;

    /**
     * Starts at baseSlop, because static fields are initialised before any instance. The
     * constructor then replaces it with baseSlop converted from dp.
     */
    private float touchSlop = baseSlop;

    private boolean dragEnabled = true;

    private static float baseSlop = 0;

    /**
     * Running angle in degrees: set from the listener at pinch start, increased by each move's
     * angle change, and rewritten at pinch end.
     */
    private float rotation;

    public TransformController(Context context) {
        gestureDetector = new TouchGestureDetector(context, this);
        touchSlop = DensityUtils.dpToPx(baseSlop, context);
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        // All touch input goes through the detector, which calls back into this class's
        // GestureListener methods.
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onDragStart(PointF startPos) {
        listener.startDrag(startPos);
    }

    @Override
    public void onDragMove(PointF point) {
        listener.drag(point);
    }

    @Override
    public void onDragEnd(PointF endPos) {
        listener.endDrag(endPos);
    }

    @Override
    public void onMultiTouchStart(PointF touch1, PointF touch2, int pointerCount) {

        if (listener.isEnabled()) {
            listener.startMultiTouch(touch1, touch2, pointerCount);
            // Both starting touches must be inside the boundary for the boundary to become the
            // target.
            boolean isOnBoundary = false;
            if (boundary != null) {
                if (boundary.containsPoint(touch1) && boundary.containsPoint(touch2))
                    isOnBoundary = true;
            }
            RectF rect = listener.getTransformRect(isOnBoundary);
            lastSpan = Geom.pointDistance(touch1, touch2);
            midPoint.x = (touch1.x + touch2.x) / 2;
            midPoint.y = (touch1.y + touch2.y) / 2;
            rotation = listener.getRotation(isOnBoundary);

            // The rect's center is rotated by -rotation about the boundary's center, and the rect
            // is shifted so its center lands on the result.
            if (rotation != 0) {
                float[] returnPoint = rotatePoint(rect, rect.centerX(), rect.centerY(), -rotation, boundary.getBounds().centerX(), boundary.getBounds().centerY());
                rect.offset(returnPoint[0] - rect.centerX(), returnPoint[1] - rect.centerY());
            }
            prevPoint1.set(touch1);
            prevPoint2.set(touch2);

            listener.invalidate();

        }
    }

    @Override
    public void onMultiTouchMove(PointF pointer1Point, PointF pointer2Point, boolean pointer1Changed, boolean pointer2Changed) {

        if (listener.isEnabled()) {
            boolean isOnBoundary = false;
            if (boundary != null) {
                if (boundary.containsPoint(pointer1Point) && boundary.containsPoint(pointer2Point))
                    isOnBoundary = true;

            }
            RectF rect = listener.getTransformRect(isOnBoundary);
            if (pointer1Changed && pointer2Changed) {//   finger1 and finger2 are moving together
                // scale
                boolean changed = false;
                float span = Geom.pointDistance(pointer1Point, pointer2Point);
                listener.saveRect(rect);
                // Scale applies only once the span has changed by at least touchSlop since the
                // last applied scale. lastSpan is then updated, so the next step is measured from
                // here.
                if (Math.abs(span - lastSpan) >= touchSlop) {
                    if (lastSpan != 0) {
                        // The current scale is the rect's width over the base rect's width, and
                        // the pivot is the boundary's center. Fingers going from 100 to 150 px
                        // apart give a factor of 1.5.
                        scaleRect(span / lastSpan, boundary.getBounds().centerX(), boundary.getBounds().centerY(), rect,
                                rect.width() / listener.getBaseRect(isOnBoundary).width(), listener.getMinScale(isOnBoundary), listener.getMaxScale(isOnBoundary));
                    }
                    lastSpan = span;
                    changed = true;
                }
                // drag
                if (dragEnabled) {
                    float midX = (pointer1Point.x + pointer2Point.x) / 2;
                    float midY = (pointer1Point.y + pointer2Point.y) / 2;
                    float dX = midX - midPoint.x;
                    float dY = midY - midPoint.y;
                    // A midpoint shift of (3, 4) is 5 px, which is applied if touchSlop is at most
                    // 5.
                    if (Math.sqrt(dX * dX + dY * dY) >= touchSlop) {
                        translateRect(dX, dY, rect, isOnBoundary);
                        changed = true;
                        midPoint.x = midX;
                        midPoint.y = midY;
                    }
                }
                // rotation
                if (listener.isRotatable(isOnBoundary)) {
                    // Signed angle between the previous and current finger lines. It is added to
                    // the running rotation on every move where both fingers are present.
                    float angleBetween = GeometryUtils.angleBetween(prevPoint1, prevPoint2, pointer1Point, pointer2Point);
                    rotation += angleBetween;
                    listener.setDegree(rotation, isOnBoundary);
                    changed = true;
                }
                // The listener only sees a change when scale, translation or rotation was applied;
                // the previous points are updated either way.
                if (changed) {
                    listener.beginChange();
                    listener.applyRect(rect);
                    listener.onPointsUpdate(pointer1Point, pointer2Point);
                    listener.invalidate();
                }
                prevPoint1.set(pointer1Point);
                prevPoint2.set(pointer2Point);
            } else if (pointer1Changed) {//  finger1 is moving
                if (dragEnabled) {
                    float dX = pointer1Point.x - prevPoint1.x;
                    float dY = pointer1Point.y - prevPoint1.y;
                    if (Math.sqrt(dX * dX + dY * dY) >= touchSlop) {
                        listener.saveRect(rect);
                        translateRect(dX, dY, rect, isOnBoundary);
                        prevPoint1.set(pointer1Point);
                        listener.beginChange();
                        listener.applyRect(rect);
                        listener.invalidate();
                    }
                }
            } else if (pointer2Changed) {//  finger2 is moving
                if (dragEnabled) {
                    float dX = pointer2Point.x - prevPoint2.x;
                    float dY = pointer2Point.y - prevPoint2.y;
                    if (Math.sqrt(dX * dX + dY * dY) >= touchSlop) {
                        listener.saveRect(rect);
                        translateRect(dX, dY, rect, isOnBoundary);
                        prevPoint2.set(pointer2Point);
                        listener.beginChange();
                        listener.applyRect(rect);
                        listener.invalidate();
                    }
                }
            }
        }
    }


    @Override
    public void onMultiTouchEnd(PointF touch1, PointF touch2, int pointerCount) {
        // Forwarded first, before the enabled check, with the touches as given; the detector
        // passes null for both.
        listener.onTap(touch1, pointerCount);
        if (listener.isEnabled()) {
            boolean isOnBoundary = false;
            if (boundary != null)
                if (boundary.containsPoint(touch1) && boundary.containsPoint(touch2))
                    isOnBoundary = true;
            RectF rect = listener.getTransformRect(isOnBoundary);
            // Resetting the span makes scaling wait for the next pinch start.
            lastSpan = 0;
            if (rotation != 0) {
                // startPoint sits 100 px above the rect's center, which gives a vertical reference
                // line. The angle between that line and the line from the center to the boundary
                // center is taken before and after the rect is moved.
                PointF middlePoint = new PointF(rect.centerX(), rect.centerY());
                PointF startPoint = new PointF(rect.centerX(), rect.centerY() - 100);
                PointF center = new PointF(rect.centerX(), rect.centerY());
                PointF boundaryCenter = new PointF(boundary.getBounds().centerX(), boundary.getBounds().centerY());
                float angleBetween = GeometryUtils.angleBetween(middlePoint, startPoint, center, boundaryCenter);
                float startAngle;
                // Folds the angle into the 0 to 360 range: -30 becomes 330 and 370 becomes 10.
                if (angleBetween > 360) {
                    startAngle = angleBetween - 360;
                } else if (angleBetween < 0) {
                    startAngle = (angleBetween) + 360;
                } else startAngle = angleBetween;

                // Rotates the rect's center by the accumulated rotation about the boundary's
                // center, reversing the -rotation step taken at start, and shifts the rect there.
                float[] returnPoint = rotatePoint(rect, rect.centerX(), rect.centerY(), rotation, boundary.getBounds().centerX(), boundary.getBounds().centerY());
                rect.offset(returnPoint[0] - rect.centerX(), returnPoint[1] - rect.centerY());

                PointF stopMiddlePoint = new PointF(returnPoint[0], returnPoint[1]);
                PointF rotatedReference = new PointF(returnPoint[0], returnPoint[1] - 100);
                PointF rotatedCenter = new PointF(returnPoint[0], returnPoint[1]);
                PointF stopBoundaryCenter = new PointF(boundary.getBounds().centerX(), boundary.getBounds().centerY());
                float angleBetweenAfter = GeometryUtils.angleBetween(stopMiddlePoint, rotatedReference, rotatedCenter, stopBoundaryCenter);

                if (angleBetweenAfter > 360) {
                    angleBetweenAfter = angleBetweenAfter - 360;
                } else if (angleBetweenAfter < 0) {
                    angleBetweenAfter = 360 + angleBetweenAfter;
                }
                // The stored rotation is the change in the reference angle: a start angle of 30
                // and an after angle of 75 store 45.
                rotation = angleBetweenAfter - startAngle;
                listener.setDegree(rotation, isOnBoundary);
            }
            listener.invalidate();
        }
    }

    @Override
    public void onTap(PointF point, int pointerCount) {
        if (listener != null) {
            listener.onTap(point, pointerCount);
        }
    }

    @Override
    public void onDoubleTap() {
        if (listener != null) {
            // A double tap resets the listener's transform.
            listener.resetTransform();
        }
    }

    @Override
    public void onLongPress(PointF point) {
        if (listener != null) {
            listener.onLongPress(point);
        }
    }

    @Override
    public void onPress(PointF point, int pointerCount) {
        if (listener != null) {
            listener.onPress(point, pointerCount);
        }
    }

    @Override
    public void onTouchMove(MotionEvent motionEvent) {
        // This uses the listener without a null check, so the listener must already be set.
        listener.dispatchTouch(motionEvent);
    }

    /**
     * Moves rect in place by (dX, dY) using the shared matrix.
     */
    private void translateRect(float dX, float dY, RectF rect, boolean isOnBoundary) {
        listener.getTransformRect(isOnBoundary);
        matrix.reset();
        matrix.postTranslate(dX, dY);
        matrix.mapRect(rect);
    }

    /**
     * scale is the rect's current size relative to its base. When scale times factor falls outside
     * minScale to maxScale, the factor is replaced so the result lands on the limit. For example,
     * scale 1.5 and factor 2 give 3; with maxScale 2.5, factor becomes 2.5 / 1.5 ≈ 1.67, and the
     * width ends at 2.5 times the base width.
     */
    private void scaleRect(float factor, float pivotX, float pivotY, RectF rect, float scale, float minScale, float maxScale) {
        float resultScale = scale * factor;
        if (resultScale < minScale) {
            resultScale = minScale / scale;
            factor = resultScale;
        } else if (resultScale > maxScale) {
            resultScale = maxScale / scale;
            factor = resultScale;
        }
        matrix.reset();
        matrix.postScale(factor, factor, pivotX, pivotY);
        matrix.mapRect(rect);
    }


    /**
     * Returns (x, y) rotated by degree about (px, py) as a new two-element array; rect is not
     * read.
     */
    private float[] rotatePoint(RectF rect, float x, float y, float degree, float px, float py) {
        matrix.reset();
        matrix.postRotate(degree, px, py);
        float[] pts = new float[]{x, y};
        matrix.mapPoints(pts);
        return pts;
    }

    /**
     * With no boundary set, isOnBoundary stays false for every gesture.
     */
    public void setBoundary(TransformHandle boundary) {
        this.boundary = boundary;
    }

}
