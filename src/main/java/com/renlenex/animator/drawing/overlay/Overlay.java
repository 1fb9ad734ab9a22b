/*
 * Base for overlays: each subclass reports its unscaled size and draws itself, while the base
 * turns the shared transform into bounds, a drawing matrix and a view-space transform.
 * getTransformedBounds and getMatrix both centre the content box on the transform position before
 * scaling and rotating. Subclasses that draw through getMatrix and callers that use the bounds
 * therefore agree on placement.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.view.Camera;

import java.io.Serializable;

/**
 * Something drawn over a layer before it is committed, e.g. a shape while it is dragged or edited.
 * Its content is a box of getOrigWidth() x getOrigHeight() whose centre is placed at the
 * transform's (cx, cy), scaled by (sx, sy) and rotated by the transform's rotation in degrees about
 * that centre. Coordinates are those of the canvas the overlay is drawn on: image coordinates for
 * shapes, view coordinates for the eyedropper.
 */
public abstract class Overlay implements Serializable {
    /**
     * Final and returned as is, so callers change the overlay by editing this object in place.
     */
    private final Transform transform = new Transform();

    public Transform getTransform() {
        return transform;
    }

    public abstract float getOrigWidth();

    public abstract float getOrigHeight();

    public abstract void draw(Canvas canvas);

    /**
     * How far the drawing reaches past the transformed box, e.g. half a line width, in the
     * overlay's coordinates.
     */
    protected float getOutset() {
        return 0;
    }

    /**
     * A new rect each call. With true: the axis-aligned bounds of everything drawn, after the whole
     * transform. With false: the box after scaling only, centred on the origin.
     */
    public RectF getTransformedBounds(boolean transformed) {
        float halfWidth = getOrigWidth() * transform.getSx() / 2f;
        float halfHeight = getOrigHeight() * transform.getSy() / 2f;
        RectF bounds = new RectF(-halfWidth, -halfHeight, halfWidth, halfHeight);
        // sort keeps left below right when a scale is negative; with width 100 and sx -1 the rect
        // would otherwise run from 50 to -50.
        bounds.sort();
        if (transformed) {
            Matrix matrix = new Matrix();
            matrix.setRotate(transform.getRotation());
            matrix.postTranslate(transform.getCx(), transform.getCy());
            matrix.mapRect(bounds);
            float outset = getOutset();
            // The outset is added after mapping, so it is not scaled by the transform.
            bounds.inset(-outset, -outset);
        }
        return bounds;
    }

    /**
     * Fills matrix with the mapping from the content box (0..origWidth, 0..origHeight) to the
     * overlay's coordinates.
     */
    protected void getMatrix(Matrix matrix) {
        // The steps apply in order to a point: width 100, height 50, sx and sy 2, no rotation and
        // centre (300,300) send (0,0) to (-50,-25), then (-100,-50), then (200,250).
        matrix.setTranslate(-getOrigWidth() / 2f, -getOrigHeight() / 2f);
        matrix.postScale(transform.getSx(), transform.getSy());
        matrix.postRotate(transform.getRotation());
        matrix.postTranslate(transform.getCx(), transform.getCy());
    }

    /**
     * The transform as seen on screen through the camera: centre in view coordinates, scale
     * multiplied by the camera zoom, same rotation.
     */
    public Transform getViewportTransform(Camera camera) {
        // A zero-size rect carries the centre point through mapToView.
        RectF centre = new RectF(transform.getCx(), transform.getCy(), transform.getCx(), transform.getCy());
        camera.mapToView(centre);
        Transform viewportTransform = new Transform();
        viewportTransform.set(transform);
        viewportTransform.setPosition(centre.left, centre.top);
        viewportTransform.setScale(transform.getSx() * camera.getScale(), transform.getSy() * camera.getScale());
        return viewportTransform;
    }

    /**
     * Scales the overlay evenly so that its larger side measures size view pixels at the camera's
     * current zoom.
     */
    public void setSizeInViewport(float size, Camera camera) {
        // Example: size 200, camera scale 2 and a 100 by 50 box give scale 200 / 2 / 100 = 1.
        transform.setScale(size / camera.getScale() / Math.max(getOrigWidth(), getOrigHeight()));
    }
}
