/*
 * Keeps one Stroke shaped as a sine wave and lets the brush paint it on every draw. buildWave
 * refills the stroke when the size changes and when new params change the thickness margins.
 * setBrush and setBrushParams each pass the params to the brush, so whichever is called second
 * applies them and the order of the two calls does not matter.
 */
package com.renlenex.animator.draw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Shows how the brush paints: one wave stroke across the padded area, drawn with the brush and
 * the params last given. The brush is used as given (not copied), so later changes to it, such as
 * a new shape, show on the next draw.
 */
public class BrushPreview extends View {

    /**
     * Samples along the wave; the stroke smooths between them.
     */
    private static final int SAMPLES = 48;

    private Brush brush;
    private Brush.Params params;
    /**
     * Obtained once and refilled by buildWave; it holds no wave until the first size change, or
     * until params arrive after layout.
     */
    private Stroke stroke = Stroke.obtain();

    public BrushPreview(Context context) {
        super(context);
    }

    public BrushPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrushPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBrush(Brush brush) {
        this.brush = brush;
        if (params != null) {
            brush.setParams(params);
        }
        invalidate();
    }

    public void setBrushParams(Brush.Params params) {
        this.params = params;
        if (brush != null) {
            brush.setParams(params);
        }
        // The margins at the ends follow the thickness.
        if (getWidth() > 0) {
            buildWave(getWidth(), getHeight());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildWave(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view sits in the activity layout and can draw before a panel has given it a brush.
        if (brush == null) {
            return;
        }
        brush.draw(stroke, canvas);
    }

    /**
     * One full sine period across the padded width, a third of the padded height high, with room
     * left at both ends for the brush thickness.
     */
    private void buildWave(int w, int h) {
        float thickness = params != null ? params.getThickness() : 0;
        float left = getPaddingLeft() + thickness / 2;
        float right = w - getPaddingRight() - thickness / 2;
        float centerY = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        // Example: with no padding, a 300x90 view and thickness 20 run x from 10 to 290 around y
        // 45 with amplitude 15, so the wave spans y 30 to 60.
        float amplitude = (h - getPaddingTop() - getPaddingBottom()) / 6f;
        stroke.setStartPoint(left, centerY, 1f, 0f);
        float x = left;
        float y = centerY;
        for (int i = 1; i <= SAMPLES; i++) {
            float t = (float) i / SAMPLES;
            x = left + (right - left) * t;
            // Subtracted because screen y grows downwards, so the first half of the period rises.
            y = centerY - amplitude * (float) Math.sin(t * 2 * Math.PI);
            stroke.addPoint(x, y, 0f, 1f);
        }
        // The stroke ends halfway to the last sample; the repeat brings it up to the end.
        stroke.addPoint(x, y, 0f, 1f);
    }
}
