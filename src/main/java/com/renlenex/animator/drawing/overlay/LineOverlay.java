/*
 * Holds two endpoints and keeps the transform's position on their midpoint. The base bounds, a box
 * of |dx| by |dy| around that centre widened by half the line width, therefore enclose the line
 * and its round caps. draw applies the params to a lazily made paint and hands it to drawLine,
 * which subclasses replace; the raw endpoints are used, not getMatrix.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.renlenex.animator.drawing.svg.ShapeParams;

/**
 * A straight line between two points in image coordinates, drawn with the params' colour, opacity,
 * width and mode and round ends. The transform follows the midpoint, so the bounds cover the line.
 */
public class LineOverlay extends Overlay {
    protected float startX;
    protected float startY;
    protected float endX;
    protected float endY;
    private ShapeParams params = new ShapeParams.Builder().build();
    private transient Paint paint;

    public void setStartPoint(float x, float y) {
        startX = x;
        startY = y;
        // Recentred whenever either endpoint changes; a line from (0,0) to (10,4) has centre (5,2)
        // and a 10 by 4 box.
        getTransform().setPosition((startX + endX) / 2f, (startY + endY) / 2f);
    }

    public void setEndPoint(float x, float y) {
        endX = x;
        endY = y;
        getTransform().setPosition((startX + endX) / 2f, (startY + endY) / 2f);
    }

    public ShapeParams getParams() {
        return params;
    }

    /**
     * The object is kept, not copied.
     */
    public void setParams(ShapeParams params) {
        this.params = params;
    }

    @Override
    public float getOrigWidth() {
        return Math.abs(endX - startX);
    }

    @Override
    public float getOrigHeight() {
        return Math.abs(endY - startY);
    }

    @Override
    protected float getOutset() {
        return params.getSize() / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
        }
        params.applyTo(paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        drawLine(canvas, paint);
    }

    /**
     * paint carries the params; its style is the params' outline or fill choice.
     */
    protected void drawLine(Canvas canvas, Paint paint) {
        // A plain line can only be stroked, so the fill choice from the params is overridden here.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }
}
