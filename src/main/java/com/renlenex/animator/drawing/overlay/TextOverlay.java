/*
 * Paints text along a drawn stroke as an overlay and keeps it across serialization. setStroke
 * sizes the overlay from the stroke's bounds and centres the transform on them, and setMode puts
 * the xfermode on both paints. draw paints border then fill, building the gradient shader each
 * time from the stroke's start. The stroke must be set before draw, and writeObject and readObject
 * must write and read their values and sampled points in the same order.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.view.DrawingView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Text written along a stroke's path, in image coordinates: the border paint first (when the style
 * has a border), then the fill paint on top. With a gradient the fill runs vertically from the
 * fill colour one text height above the start of the path to the gradient colour at it. The
 * transform follows the centre of the path's bounds so the bounds cover the text.
 * <p>
 * Paints and the stroke are not serializable; they are written as their main settings (colour,
 * size, width, style, scale, skew, flags, typeface style) and as points sampled every 2 px along
 * the path, and rebuilt when read.
 */
public class TextOverlay extends Overlay {
    private static final float SAMPLE_STEP = 2f;

    private final String text;
    private final boolean hasBorder;
    private final Serializable textStyleData;
    private boolean hasGradient;
    private int fillColor;
    private int gradientColor;
    /**
     * Kept as a serialized field so readObject can put the xfermode back on the rebuilt paints;
     * null until setMode is called.
     */
    private DrawingView.DrawingMode mode;
    private float width;
    private float height;
    private transient Paint fillPaint;
    private transient Paint borderPaint;
    private transient Stroke stroke;
    private transient float[] position;
    private transient Rect textBounds;

    public TextOverlay(String text, Paint fillPaint, Paint borderPaint, boolean hasBorder, Serializable textStyleData,
                       boolean hasGradient, int fillColor, int gradientColor) {
        this.text = text;
        this.fillPaint = fillPaint;
        this.borderPaint = borderPaint;
        this.hasBorder = hasBorder;
        this.textStyleData = textStyleData;
        this.hasGradient = hasGradient;
        this.fillColor = fillColor;
        this.gradientColor = gradientColor;
    }

    /**
     * Turns the gradient on with these colours.
     */
    public void setGradients(int fillColor, int gradientColor) {
        this.hasGradient = true;
        this.fillColor = fillColor;
        this.gradientColor = gradientColor;
    }

    public void setMode(DrawingView.DrawingMode mode) {
        this.mode = mode;
        fillPaint.setXfermode(mode.xfermode);
        borderPaint.setXfermode(mode.xfermode);
    }

    /**
     * The stroke is kept by reference; call again after adding points so the bounds follow.
     */
    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
        RectF bounds = new RectF();
        stroke.computeBounds(bounds, true);
        // The text can stand away from the path by its size, and the border by its width, on every
        // side. Example: bounds 100 x 40, text size 30 and border width 4 give a margin of 34 and
        // an overlay of 168 x 108.
        float margin = fillPaint.getTextSize() + (hasBorder ? borderPaint.getStrokeWidth() : 0);
        bounds.inset(-margin, -margin);
        width = bounds.width();
        height = bounds.height();
        getTransform().setPosition(bounds.centerX(), bounds.centerY());
    }

    @Override
    public float getOrigWidth() {
        return width;
    }

    @Override
    public float getOrigHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasGradient) {
            // Created on the first gradient draw and then reused; being transient, they are null
            // again after the overlay is read back.
            if (position == null) {
                position = new float[2];
                textBounds = new Rect();
            }
            // The gradient is anchored at the path's current start, so it follows the stroke after
            // it grows or moves.
            stroke.getPosTan(0, position, null);
            fillPaint.getTextBounds(text, 0, text.length(), textBounds);
            // CLAMP keeps the end colours outside the band, so text above the band is all
            // fillColor and text below it all gradientColor.
            fillPaint.setShader(new LinearGradient(position[0], position[1] - textBounds.height(), position[0], position[1],
                    fillColor, gradientColor, Shader.TileMode.CLAMP));
        }
        if (hasBorder) {
            canvas.drawTextOnPath(text, stroke.getPath(), 0, 0, borderPaint);
        }
        canvas.drawTextOnPath(text, stroke.getPath(), 0, 0, fillPaint);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        writePaint(out, fillPaint);
        writePaint(out, borderPaint);
        float length = stroke.getLength();
        // Samples fall at 0, 2, 4 and so on, plus one at the end. Example: a length of 5 gives
        // ceil(2.5) + 1 = 4 samples at 0, 2, 4 and 5, the last clamped by Math.min; a length of 0
        // gives one sample.
        int count = (int) Math.ceil(length / SAMPLE_STEP) + 1;
        float[] points = new float[count * 2];
        float[] pos = new float[2];
        for (int i = 0; i < count; i++) {
            stroke.getPosTan(Math.min(i * SAMPLE_STEP, length), pos, null);
            points[2 * i] = pos[0];
            points[2 * i + 1] = pos[1];
        }
        out.writeObject(points);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        fillPaint = readPaint(in);
        borderPaint = readPaint(in);
        // A Paint built by readPaint has no xfermode, so the one from the mode restored by
        // defaultReadObject is set again.
        if (mode != null) {
            fillPaint.setXfermode(mode.xfermode);
            borderPaint.setXfermode(mode.xfermode);
        }
        float[] points = (float[]) in.readObject();
        // The samples are replayed as new touch points with zero speed and pressure, so the
        // rebuilt path is a smoothed line through them, not the original curves.
        stroke = Stroke.obtain();
        stroke.setStartPoint(points[0], points[1], 0, 0);
        for (int i = 2; i < points.length; i += 2) {
            stroke.addPoint(points[i], points[i + 1], 0, 0);
        }
        // The stroke's line stops halfway to the newest sample; the repeat brings it to the end.
        stroke.addPoint(points[points.length - 2], points[points.length - 1], 0, 0);
    }

    private static void writePaint(ObjectOutputStream out, Paint paint) throws IOException {
        out.writeInt(paint.getFlags());
        out.writeInt(paint.getColor());
        out.writeFloat(paint.getTextSize());
        out.writeFloat(paint.getStrokeWidth());
        out.writeInt(paint.getStyle().ordinal());
        out.writeFloat(paint.getTextScaleX());
        out.writeFloat(paint.getTextSkewX());
        // Only the typeface style is written, and readPaint rebuilds it with
        // Typeface.defaultFromStyle, so the read paint uses the default family in that style.
        out.writeInt(paint.getTypeface() != null ? paint.getTypeface().getStyle() : Typeface.NORMAL);
    }

    private static Paint readPaint(ObjectInputStream in) throws IOException {
        // Values are read in exactly the order writePaint writes them; the flags go to the
        // constructor and the style comes back by its ordinal from Paint.Style.values().
        Paint paint = new Paint(in.readInt());
        paint.setColor(in.readInt());
        paint.setTextSize(in.readFloat());
        paint.setStrokeWidth(in.readFloat());
        paint.setStyle(Paint.Style.values()[in.readInt()]);
        paint.setTextScaleX(in.readFloat());
        paint.setTextSkewX(in.readFloat());
        paint.setTypeface(Typeface.defaultFromStyle(in.readInt()));
        return paint;
    }
}
