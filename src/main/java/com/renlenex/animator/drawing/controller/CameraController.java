/*
 * Pans and pinch-zooms the view's Camera from gestures that handleTouch passes to a
 * TouchGestureDetector, which calls back into the drag and pinch methods. The `handled` flag is
 * cleared on each event and set by those callbacks, and that decides between ACCEPT and UNDEFINED.
 * Drag start saves the anchor and camera position, and each drag step moves the camera relative to
 * them. Pinch start saves the distance, zoom, position and midpoint, and each pinch step sets a
 * clamped zoom and a shifted position. fitCameraToRect sets zoom and centre directly.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchGestureDetector;
import com.renlenex.animator.drawing.input.TouchHandler;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.view.Camera;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.Geom;

/**
 * Translate and pinch-zoom the DrawingView's Camera.
 */
public class CameraController implements TouchGestureDetector.TouchCallback, TouchHandler {

    /**
     * Static switch for every instance: when false, events never reach the detector, so every
     * result is UNDEFINED.
     */
    public static boolean forwardGestures = true;

    /**
     * Only drag handling checks this flag; the pinch callbacks act whether or not it is set.
     */
    private boolean active = false;
    private final DrawingView drawingView;
    private PointF touchAnchor;
    private float startOffsetX;
    private float startOffsetY;
    private float startPinchDistance;
    private float startZoom;
    private boolean pinchActive;
    private float pinchStartX;
    private float pinchStartY;
    private float pinchMidX;
    private float pinchMidY;
    private RectF dirtyRect = new RectF();
    private boolean handled; // true if touch is currently 'acknowledged' by this controller
    private TouchGestureDetector gestureDetector = new TouchGestureDetector(this);

    public CameraController(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void reset() {
    }

    @Override
    public TouchResponse handleTouch(MotionEvent event) {
        handled = false;
        if (forwardGestures) {
            gestureDetector.onTouchEvent(event);
        }
        // ACCEPT only if a callback ran for this event and set handled.
        return handled ? TouchResponse.ACCEPT : TouchResponse.UNDEFINED;
    }

    @Override
    public void onDragStart(PointF pt) {
        // Anchor and camera offset are captured only while active; onDrag returns early until an
        // anchor exists.
        if (active) {
            handled = true;
            touchAnchor = new PointF(pt.x, pt.y);
            startOffsetX = drawingView.getCamera().getX();
            startOffsetY = drawingView.getCamera().getY();
        }
    }

    @Override
    public void onDrag(PointF pt) {
        if (!active || pt == null || touchAnchor == null) {
            return;
        }

        float offsetX = pt.x - touchAnchor.x;
        float offsetY = pt.y - touchAnchor.y;

        // union with previous rect
        dirtyRect.set(drawingView.getViewRect()); // set dirty rect to entire view
        Camera camera = drawingView.getCamera();
        // Dividing the finger offset by zoom turns screen pixels into image units. Example: at
        // scale 2, dragging 100 px right moves the camera x back by 50 from where the drag
        // started.
        camera.setPosition(startOffsetX - offsetX / camera.getScale(),
                startOffsetY - offsetY / camera.getScale());

        // union with current rect
        dirtyRect.union(drawingView.getViewRect());
        drawingView.refresh(true);
        handled = true;
    }

    @Override
    public void onDragEnd(PointF pt) {
    }

    @Override
    public void onTap(PointF pt) {
    }

    @Override
    public void onLongPress(PointF pt) {
    }

    @Override
    public void onPinchStart(PointF point1, PointF point2) {
        startPinchDistance = Geom.distance(point1, point2);
        startZoom = drawingView.getCamera().getScale();
        pinchStartX = drawingView.getCamera().getX();
        pinchStartY = drawingView.getCamera().getY();
        pinchMidX = (point1.x + point2.x) / 2;
        pinchMidY = (point1.y + point2.y) / 2;
        pinchActive = true;

    }

    @Override
    public void onPinch(PointF point1, PointF point2) {
        // pinchActive makes onZoomStart fire once, on the first pinch move instead of at pinch
        // start.
        if (pinchActive) {
            if (drawingView.getZoomListener() != null) {
                drawingView.getZoomListener().onZoomStart();
            }
            pinchActive = false;
        }
        float distance = Geom.distance(point1, point2);
        if (startPinchDistance != 0) {
            // The zoom follows the ratio of finger distances. Example: start zoom 1 and distance
            // 200 → 300 gives 1.5, reported as 150. It is clamped to the range 0.1 to 10. A zero
            // starting distance skips the update.
            float size = startZoom * (distance / startPinchDistance);
            if (size < 0.1f) { // don't reduce beyond 10%
                size = 0.1f;
            } else if (size > 10f) {
                size = 10f;
            }

            float pinchDeltaX = (point1.x + point2.x) / 2 - pinchMidX;
            float pinchDeltaY = (point1.y + point2.y) / 2 - pinchMidY;
            float scale = drawingView.getCamera().getScale();
            // union with previous rect
            dirtyRect.set(drawingView.getViewRect()); // set dirty rect to entire view
            Camera camera = drawingView.getCamera();
            // The position shift uses the scale from before setScale below, so the midpoint
            // movement is converted at the previous zoom.
            camera.setPosition(pinchStartX - pinchDeltaX / scale,
                    pinchStartY - pinchDeltaY / scale);
            camera.setScale(size);

            // union with current rect
            dirtyRect.union(drawingView.getViewRect());
            drawingView.refresh(true);
            handled = true;

            if (drawingView.getZoomListener() != null) {
                drawingView.getZoomListener().onZoomChanged((int) (size * 100));
            }
        } else {
            handled = false;
        }
    }

    @Override
    public void onPinchEnd(PointF point1, PointF point2) {
        if (drawingView.getZoomListener() != null) {
            drawingView.getZoomListener().onZoomEnd();
        }
        pinchActive = false;
    }

    public void release() {
    }

    /**
     * Calculate the camera required to fit canvasRect inside a given view
     * rectangle.
     */
    public void fitCameraToRect(RectF canvasRect, RectF viewRect) {
        // use the smaller of the width and height ratios
        float zoom = viewRect.width() / canvasRect.width() < viewRect.height()
                / canvasRect.height() ? viewRect.width() / canvasRect.width()
                : viewRect.height() / canvasRect.height();
        if (zoom > 10) {
            zoom = 10;
        } else if (zoom < 0.1f) {
            zoom = 0.1f;
        }

        Camera camera = drawingView.getCamera();
        camera.setScale(zoom);
        // The camera centre is the canvas centre, shifted when viewRect is not centred in the
        // camera's view. If it is centred, x is exactly canvasRect.centerX().
        camera.setX(canvasRect.centerX() + (camera.getViewWidth() / 2 - viewRect.centerX())
                / zoom);
        camera.setY(canvasRect.centerY() + (camera.getViewHeight() / 2 - viewRect.centerY())
                / zoom);
    }
}
