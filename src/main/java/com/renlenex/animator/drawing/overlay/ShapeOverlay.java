/*
 * Draws a named shape from SvgShapes, taking its natural size from the library and its placement
 * from getMatrix, which maps the shape's box onto the transform. The painting is set from the
 * params on each draw, and the outset counts half the stroke only when the params outline the
 * shape.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.svg.SvgShapes;

/**
 * An SVG shape from the shape library, placed by the transform and painted in one colour with the
 * params: outlined with the params' width (which does not grow with the shape's scale) or filled.
 */
public class ShapeOverlay extends Overlay {
    private final String shapeName;
    private ShapeParams params = new ShapeParams.Builder().build();
    private transient Paint paint;
    private transient Matrix matrix;

    public ShapeOverlay(String shapeName) {
        this.shapeName = shapeName;
    }

    public String getShapeName() {
        return shapeName;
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
        return SvgShapes.getWidth(shapeName);
    }

    @Override
    public float getOrigHeight() {
        return SvgShapes.getHeight(shapeName);
    }

    @Override
    protected float getOutset() {
        return params.isStroke() ? params.getSize() / 2f : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Paint and matrix are transient and made together on first draw, which also covers a
        // deserialized overlay.
        if (paint == null) {
            paint = new Paint();
            matrix = new Matrix();
        }
        // Applied on every draw because setParams may swap the params object between draws.
        params.applyTo(paint);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        getMatrix(matrix);
        SvgShapes.draw(shapeName, canvas, matrix, paint);
    }
}
