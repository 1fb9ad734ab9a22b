/*
 * Shows an SVG clip art picture as an overlay: the bytes are parsed once when the overlay is made,
 * and each draw maps the picture through the overlay's current matrix onto the canvas.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.renlenex.animator.drawing.svg.ClipArtSvg;

/**
 * A clip art picture from SVG file bytes, placed by the transform and painted in its own colours.
 */
public class SvgClipArtOverlay extends Overlay {
    private final ClipArtSvg clipArt;
    private transient Paint paint;
    private transient Matrix matrix;

    public SvgClipArtOverlay(byte[] svgData) {
        clipArt = new ClipArtSvg(svgData);
    }

    @Override
    public float getOrigWidth() {
        return clipArt.getWidth();
    }

    @Override
    public float getOrigHeight() {
        return clipArt.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // The paint and matrix are transient, so they are built here on the first draw, and again
        // on the first draw after the overlay is read back.
        if (paint == null) {
            paint = new Paint();
            matrix = new Matrix();
        }
        getMatrix(matrix);
        clipArt.draw(canvas, matrix, paint);
    }
}
