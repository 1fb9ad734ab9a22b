/*
 * Holds the settings a shape is painted with and copies them onto a Paint. Instances come from the
 * Builder or from the copy constructor and are changed through the setters. applyTo is the only
 * place the values reach a Paint, so a change takes effect on the next call to it.
 */
package com.renlenex.animator.drawing.svg;

import android.graphics.Color;
import android.graphics.Paint;

import com.renlenex.animator.drawing.view.DrawingView;

import java.io.Serializable;

/**
 * How a shape overlay is painted: RGB colour and opacity (0 to 255) kept apart, line width in image
 * pixels, outline or filled, antialiasing and the drawing mode (DRAW paints, ERASE clears).
 */
public class ShapeParams implements Serializable {
    /**
     * Only the low 24 bits are kept; the alpha byte lives in opacity so the two can change
     * independently.
     */
    private int color = Color.BLACK & 0xFFFFFF;
    private int opacity = 255;
    private float size = 20f;
    private boolean stroke = true;
    private boolean antiAlias = true;
    private DrawingView.DrawingMode mode = DrawingView.DrawingMode.DRAW;

    /**
     * Used only by Builder, whose params object starts from the field defaults above.
     */
    private ShapeParams() {
    }

    public ShapeParams(ShapeParams params) {
        this.color = params.color;
        this.opacity = params.opacity;
        this.size = params.size;
        this.stroke = params.stroke;
        this.antiAlias = params.antiAlias;
        this.mode = params.mode;
    }

    public void setMode(DrawingView.DrawingMode mode) {
        this.mode = mode;
    }

    /**
     * Only the red, green and blue bytes are taken; the opacity stays as it is.
     */
    public void setColorRGB(int color) {
        this.color = color & 0xFFFFFF;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    /**
     * true draws the outline, false fills the shape.
     */
    public boolean isStroke() {
        return stroke;
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
    }

    /**
     * Sets colour with opacity, style, line width, antialiasing and the mode's xfermode on the
     * paint.
     */
    public void applyTo(Paint paint) {
        // The opacity is shifted into the alpha byte: opacity 128 with color 0xFF0000 gives
        // 0x80FF0000, half-transparent red. All five settings are written each time, so a paint
        // reused for several shapes keeps nothing from an earlier one.
        paint.setColor((opacity << 24) | color);
        paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(size);
        paint.setAntiAlias(antiAlias);
        paint.setXfermode(mode.xfermode);
    }

    /**
     * Both naming sets set the same values: setAlpha/opacity, setColor/color (RGB only),
     * setStrokeWidth/width. join(true) selects the outline, join(false) the fill.
     */
    public static class Builder {
        /**
         * The one object the builder's setters write into, starting from the defaults.
         */
        private final ShapeParams params = new ShapeParams();

        public Builder setAlpha(int alpha) {
            params.opacity = alpha;
            return this;
        }

        public Builder opacity(int opacity) {
            return setAlpha(opacity);
        }

        public Builder setColor(int color) {
            params.setColorRGB(color);
            return this;
        }

        public Builder color(int color) {
            return setColor(color);
        }

        public Builder setStrokeWidth(float width) {
            params.size = width;
            return this;
        }

        public Builder width(float width) {
            return setStrokeWidth(width);
        }

        public Builder setAntiAlias(boolean antiAlias) {
            params.antiAlias = antiAlias;
            return this;
        }

        /**
         * Sets the flag that applyTo turns into a Paint.Style; it does not touch the paint's
         * stroke join.
         */
        public Builder join(boolean stroke) {
            params.stroke = stroke;
            return this;
        }

        /**
         * A copy is returned, so later builder calls do not change shapes already built and the
         * builder can go on to make variants.
         */
        public ShapeParams build() {
            return new ShapeParams(params);
        }
    }
}
