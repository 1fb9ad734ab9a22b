/*
 * Holds the pan position, zoom and view size that map between image and screen coordinates, and
 * applies that mapping to points, rects and Canvas matrices. toImageCoords and toScreenCoords
 * invert each other as long as scale is not zero, and the map methods all forward to those two.
 * DrawingView keeps the view size current from onSizeChanged, and the mapped positions only centre
 * correctly once that has happened.
 */
package com.renlenex.animator.drawing.view;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The view transform of the DrawingView: which image point sits at the centre of the view (x, y)
 * and how many screen pixels one image pixel covers (scale). A point maps as
 * screen = (image - (x, y)) * scale + (viewWidth / 2, viewHeight / 2).
 */
public class Camera {

    private float x;
    private float y;
    /**
     * Starts at one screen pixel per image pixel; a scale of zero would make toImageCoords produce
     * infinite or NaN coordinates.
     */
    private float scale = 1f;
    private float viewWidth;
    private float viewHeight;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Puts the image point (x, y) at the centre of the view.
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Both sizes start at 0, so until this is called the view centre is taken as the screen point
     * (0, 0).
     */
    public void setViewSize(float viewWidth, float viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    /**
     * Maps a screen point to image coordinates, in place.
     */
    public void toImageCoords(PointF point) {
        // With a view 800 wide, scale 2 and x 100, screen x 600 gives (600 - 400) / 2 + 100 = 200.
        point.x = (point.x - viewWidth / 2f) / scale + x;
        point.y = (point.y - viewHeight / 2f) / scale + y;
    }

    /**
     * Maps an image rect to screen coordinates, in place.
     */
    public void toScreenCoords(RectF rect) {
        // Each edge maps on its own; a positive scale keeps left below right, and toImageCoords
        // maps the results back.
        rect.left = (rect.left - x) * scale + viewWidth / 2f;
        rect.top = (rect.top - y) * scale + viewHeight / 2f;
        rect.right = (rect.right - x) * scale + viewWidth / 2f;
        rect.bottom = (rect.bottom - y) * scale + viewHeight / 2f;
    }

    /**
     * Concatenates the image-to-screen transform. The caller saves and restores the canvas.
     */
    public void applyTransform(Canvas canvas) {
        // Canvas operations apply to points in reverse order, so a point is first shifted by (-x,
        // -y), then scaled, then moved to the view centre, the same steps as toScreenCoords.
        canvas.translate(viewWidth / 2f, viewHeight / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-x, -y);
    }

    /**
     * Saves the canvas, then concatenates the image-to-screen transform. The caller restores.
     */
    public void applyTo(Canvas canvas) {
        canvas.save();
        applyTransform(canvas);
    }

    /**
     * Same as toImageCoords.
     */
    public void mapPointInPlace(PointF point) {
        toImageCoords(point);
    }

    /**
     * Writes the image coordinates of the screen point src into dst; src is left unchanged.
     */
    public void mapPoint(PointF src, PointF dst) {
        // When src and dst are the same object, it is mapped in place, as in mapPointInPlace.
        dst.set(src.x, src.y);
        toImageCoords(dst);
    }

    /**
     * Same as toImageCoords.
     */
    public void mapToImage(PointF point) {
        toImageCoords(point);
    }

    /**
     * Same as toScreenCoords.
     */
    public void mapToView(RectF rect) {
        toScreenCoords(rect);
    }
}
