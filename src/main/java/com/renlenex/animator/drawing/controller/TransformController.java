/*
 * Moves, rotates and scales the selected layer's matrix from touch gestures. Every event goes to a
 * GestureDispatcher holding a pan gesture and a two-finger gesture, and a render is requested
 * after each event. A pan posts the finger's step as a translation. A two-finger move compares the
 * finger pair with the pair at gesture start and posts only the change in angle and scale since
 * the previous move, around a pivot that follows the first finger. beginTransform must run first,
 * because both listeners update center, which it creates.
 */
package com.renlenex.animator.drawing.controller;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchHandler;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.input.gesture.GestureDispatcher;
import com.renlenex.animator.drawing.input.gesture.PanGesture;
import com.renlenex.animator.drawing.input.gesture.TwoFingerGesture;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.view.DrawingView;

public class TransformController implements TouchHandler {

    private DrawingView drawingView;

    private GestureDispatcher gestureDetector;

    private Matrix tmpMatrix;
    private Matrix scaleMatrix;
    private Matrix rotateMatrix;

    /**
     * Cumulative scale and angle as of the previous move, so each move applies only the increment.
     */
    private float scale = 1f;
    private float lastAngle = 0f;

    private Matrix baseMatrix, startMatrix;
    public PointF center;

    private PointF dragPoint;
    private PointF pivot, startPoint, endPoint;

    ValueAnimator animator;

    public TransformController(DrawingView drawingView) {
        this.drawingView = drawingView;

        gestureDetector = new GestureDispatcher();

        gestureDetector.addGesture(new PanGesture(dragListener));
        gestureDetector.addGesture(new TwoFingerGesture(pinchListener));

        tmpMatrix = new Matrix();
        scaleMatrix = new Matrix();
        rotateMatrix = new Matrix();

        animator = new ValueAnimator();
    }

    public void applyTransform(Matrix target, float angle, float scale, PointF cur, PointF pivot) {
        // A copy is mapped, because mapPointInPlace overwrites it and pivot itself must stay in
        // view coordinates.
        PointF pivotTranslated = new PointF(pivot.x, pivot.y);
        float dx = cur.x - pivot.x;
        float dy = cur.y - pivot.y;
        drawingView.getViewport().mapPointInPlace(pivotTranslated);
        // Rotation, then scale, are posted about the mapped pivot, and the finger's movement is
        // posted last as a translation.
        target.postRotate(angle, pivotTranslated.x, pivotTranslated.y);
        target.postScale(scale, scale, pivotTranslated.x, pivotTranslated.y);
        // pivot ends equal to cur, so the next move's dx and dy are the step since this one.
        pivot.x += dx;
        pivot.y += dy;
        target.postTranslate(dx, dy);

        // Adding cur minus center makes center equal cur, the latest first-finger position.
        float dxc = cur.x - center.x;
        float dyc = cur.y - center.y;
        center.x += dxc;
        center.y += dyc;
    }

    private double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt((y1 - y2) * (y1 - y2) + (x1 - x2) * (x1 - x2));
    }

    private float scaleRatio(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        double d1 = distance(x1, y1, x2, y2);
        double d2 = distance(x3, y3, x4, y4);
        // Example: fingers that started 100 px apart and are now 150 px apart give 1.5. If they
        // started at one point, d1 is 0 and the result is infinite or NaN.
        return (float) (d2 / d1);
    }

    private float angleDelta(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        float angle1 = (float) Math.atan2(y1 - y2, x1 - x2);
        float angle2 = (float) Math.atan2(y3 - y4, x3 - x4);

        // Wraps into -180 to 180. Example: angle1 = 170° and angle2 = -170° give 340, which
        // becomes -20.
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360f;
        if (angle < -180f) angle += 360f;
        if (angle >  180f) angle -= 360f;

        return angle;
    }

    private PanGesture.PanListener dragListener = new PanGesture.PanListener() {
        @Override
        public void onPanStart(float x, float y) {
            baseMatrix = drawingView.getSelectedLayer().getMatrix();
            dragPoint = new PointF(x, y);
        }

        @Override
        public void onPanMove(float x, float y) {
            float dx = x - dragPoint.x;
            float dy = y - dragPoint.y;
            float dxc = x - center.x;
            float dyc = y - center.y;

            // Only the step since the last move is posted; dragPoint then becomes the current
            // point.
            baseMatrix.postTranslate(dx, dy);

            dragPoint.x += dx;
            dragPoint.y += dy;
            center.x += dxc;
            center.y += dyc;
        }

        @Override
        public void onPanHistory(float x, float y) {

        }

        @Override
        public void onPanEnd(float x, float y) {

        }
    };

    private TwoFingerGesture.TwoFingerListener pinchListener = new TwoFingerGesture.TwoFingerListener() {
        @Override
        public void onTwoFingerStart(float x1, float y1, float x2, float y2) {
            baseMatrix = drawingView.getSelectedLayer().getMatrix();

            startPoint = new PointF(x1, y1);
            endPoint = new PointF(x2, y2);
            pivot = new PointF(x1, y1);

            lastAngle = 0f;
            scale = 1f;
        }

        @Override
        public void onTwoFingerMove(float x1, float y1, float x2, float y2) {
            float ratio = scaleRatio(startPoint.x, startPoint.y, endPoint.x, endPoint.y, x1, y1, x2, y2);
            // A zero ratio, when the fingers meet, would collapse the layer to a point, so it is
            // treated as no scaling.
            if (ratio == 0) {
                ratio = 1;
            }
            float angle = angleDelta(startPoint.x, startPoint.y, endPoint.x, endPoint.y, x1, y1, x2, y2);
            // angleDelta is start minus current, hence the negation. Example: with the previous
            // scale at 1.5 and the ratio now 1.8, a scale of 1.2 is posted and scale becomes 1.8.
            applyTransform(baseMatrix, -(angle - lastAngle), ratio / scale, new PointF(x1, y1), pivot);
            lastAngle = angle;
            scale = ratio;
        }

        @Override
        public void onTwoFingerEnd(float x1, float y1, float x2, float y2) {
            endPoint = null;
            startPoint = null;
        }
    };

    @Override
    public TouchResponse handleTouch(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        // A render is requested after every event, even when no gesture changed the matrix.
        drawingView.requestRender(true);
        return TouchResponse.ACCEPT;
    }

    @Override
    public void reset() {
        // EMPTY
    }

    public void beginTransform() {
        BitmapLayer layer = drawingView.getSelectedLayer();
        // center starts at the canvas rect's center. startMatrix is an independent copy of the
        // layer matrix taken before any gesture.
        center = new PointF(drawingView.getCanvasRect().centerX(), drawingView.getCanvasRect().centerY());
        startMatrix = new Matrix(layer.getMatrix());
    }

}
