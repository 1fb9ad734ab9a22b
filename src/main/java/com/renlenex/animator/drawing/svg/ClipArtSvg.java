/*
 * Wraps a parsed SVG document so it can be measured and drawn through a matrix. Parsing happens
 * once in the constructor, and width and height come from the parsed document.
 */
package com.renlenex.animator.drawing.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.renlenex.common.svg.SvgBean;

import java.io.Serializable;

/**
 * A clip art picture parsed from the bytes of an SVG file, painted in its own colours. Fills the
 * file leaves unspecified are black, as in SVG.
 */
public class ClipArtSvg implements Serializable {
    private final SvgBean svg;

    public ClipArtSvg(byte[] data) {
        svg = SvgBean.parse(data);
    }

    public float getWidth() {
        return svg.getWidth();
    }

    public float getHeight() {
        return svg.getHeight();
    }

    /**
     * matrix maps the picture (0..width, 0..height) onto the canvas. The paint's xfermode is used.
     */
    public void draw(Canvas canvas, Matrix matrix, Paint paint) {
        // Drawn at full alpha 255, with black as the colour for unspecified fills.
        svg.draw(canvas, matrix, paint, 255, Color.BLACK, true, true);
    }
}
