/*
 * Draws a named shape into a rectangle: drawShape strokes a line or an arrow itself and hands
 * every other name to SvgShapes through a matrix that fits the SVG's own size into the rectangle.
 * onDraw reads fresh params from the provider on each pass, applies them to its own paint, fits a
 * square into the padded area and calls the same static drawShape that ShapeAdapter uses for its
 * icons. setShape and setParamsProvider do not invalidate, so the caller must trigger the redraw.
 */
package com.renlenex.animator.draw.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.svg.SvgShapes;
import com.renlenex.animator.util.DensityUtils;

/**
 * Shows the selected shape with the provider's current params (colour, opacity, size, outline or
 * fill) while they are being changed. The shape fills the padded area, kept square.
 */
public class ShapePreview extends View {

    public interface ParamsProvider {
        ShapeParams getShapeParams();
    }

    /**
     * Shared by all previews and icon drawing; both it and shapeBounds are only touched inside the
     * lock on matrix.
     */
    private static final Matrix matrix = new Matrix();
    private static final RectF shapeBounds = new RectF();

    private ParamsProvider paramsProvider;
    private String shape;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();

    public ShapePreview(Context context) {
        super(context);
    }

    public ShapePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setParamsProvider(ParamsProvider paramsProvider) {
        this.paramsProvider = paramsProvider;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view belongs to the activity layout and can draw before a panel has set it up.
        if (shape == null || paramsProvider == null) {
            return;
        }
        ShapeParams params = paramsProvider.getShapeParams();
        params.applyTo(paint);
        // The eraser mode's xfermode would clear the preview itself, so the preview always paints.
        paint.setXfermode(null);
        // Set after applyTo, so the dp size converted to pixels decides the width whatever applyTo
        // put there.
        paint.setStrokeWidth(DensityUtils.dpToPx(params.getSize(), getContext()));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Taking off a whole stroke width leaves half a stroke of room on each side. With no
        // padding, a 100x80 view and a 10 px stroke give side 70 around (50, 40), so bounds runs
        // from 15,5 to 85,75.
        float side = Math.min(width, height) - paint.getStrokeWidth();
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        bounds.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
        drawShape(canvas, shape, bounds, paint);
    }

    /**
     * Draws a shape of SHAPES or PATTERN_SHAPES fitted into bounds with the paint. A line and an
     * arrow run from the bottom-left to the top-right corner and are always outlined.
     */
    public static void drawShape(Canvas canvas, String name, RectF bounds, Paint paint) {
        if ("line".equals(name) || "arrow".equals(name)) {
            // The style is restored afterwards because the caller's paint, such as onDraw's, is
            // reused for later fills.
            Paint.Style style = paint.getStyle();
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.top, paint);
            if ("arrow".equals(name)) {
                // Two barbs at 30 degrees off the shaft, a quarter of its length long.
                float length = (float) Math.hypot(bounds.width(), bounds.height()) / 4;
                // The angle points from the tip back towards the start, so the barbs trail the
                // tip; for square bounds it is 135 degrees, giving barbs at 105 and 165 degrees.
                double shaft = Math.atan2(bounds.bottom - bounds.top, bounds.left - bounds.right);
                for (int sign = -1; sign <= 1; sign += 2) {
                    double barb = shaft + sign * Math.PI / 6;
                    canvas.drawLine(bounds.right, bounds.top,
                            bounds.right + (float) (length * Math.cos(barb)),
                            bounds.top + (float) (length * Math.sin(barb)), paint);
                }
            }
            paint.setStyle(style);
        } else {
            synchronized (matrix) {
                shapeBounds.set(0, 0, SvgShapes.getWidth(name), SvgShapes.getHeight(name));
                // CENTER keeps the SVG's aspect, so a shape wider than it is tall leaves equal
                // empty bands above and below it inside bounds.
                matrix.setRectToRect(shapeBounds, bounds, Matrix.ScaleToFit.CENTER);
                SvgShapes.draw(name, canvas, matrix, paint);
            }
        }
    }
}
