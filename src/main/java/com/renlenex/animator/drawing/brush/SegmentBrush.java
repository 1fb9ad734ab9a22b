/*
 * Renders strokes as rows of round dabs, either whole through draw or stretch by stretch through
 * drawSegment as the stroke grows. drawSegment works out the dab radius and step, picks the dab
 * indices this stretch owns and stamps them. Outside erase mode a canvas-sized mask persists
 * across calls. A call at length 0 clears it, and later stretches must follow in order, each
 * starting where the last one ended.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Pen that stamps round dabs along the stroke, spaced by a part of their width. It draws each new
 * stretch of the stroke as it comes in. The editor draws it at the inverse of the zoom, so its
 * width stays the same on screen. A drawn stroke keeps a mask of what it already covers, so its
 * dabs never stack and the whole stroke comes out at the params' opacity.
 */
public class SegmentBrush extends Brush {
    private Paint paint;
    private Params params;
    private float[] pos = new float[2];
    private Paint cutPaint = new Paint();
    private RectF area = new RectF();
    private Bitmap mask;
    private Canvas maskCanvas;

    private SegmentBrush() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        params = createDefaultParams();
    }

    public static Params createDefaultParams() {
        return new Params().setThickness(4).setSpacing(0.1f);
    }

    public static SegmentBrush create() {
        return new SegmentBrush();
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);
    }

    @Override
    public void getParams(Params params) {
        params.set(this.params);
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        drawSegment(0, stroke.getLength(), stroke, canvas, null);
    }

    /**
     * Draws the dabs that fall between the two lengths and, when dirty is given, sets it to the
     * area of that stretch of the stroke. Dabs lie at whole multiples of the step. A stretch starting at 0 includes
     * the dab at 0; any other stretch starts after its start length, where the previous stretch
     * ended, so consecutive stretches draw each dab once.
     */
    public void drawSegment(float length0, float length1, Stroke stroke, Canvas canvas, RectF dirty) {
        // The width follows scale, and the 0.5 floor keeps tiny strokes visible: thickness 4 at
        // scale 1 gives radius 2, while at scale 0.1 the floor applies.
        float radius = Math.max(0.5f, params.getThickness() * scale / 2);
        // Spacing 0.1 puts a dab every tenth of the width. The floor keeps the loop finite.
        float step = Math.max(params.getSpacing() * radius * 2, 0.5f);
        // Example with step 0.4: a stretch from 1.0 gets first index 3 (dab at 1.2), and the
        // stretch that ended at 1.0 had last index 2 (dab at 0.8). At an exact multiple such as
        // 1.2, the earlier stretch owns that dab and this one starts at index 4.
        int first = length0 == 0 ? 0 : (int) (length0 / step) + 1;
        int last = (int) (length1 / step);

        stroke.computeBounds(length0, length1, area);
        area.inset(-radius - 1, -radius - 1);
        if (dirty != null) {
            dirty.set(area);
        }
        paint.setColor(params.getColor());
        if (paint.getXfermode() != null) {
            // Erasing clears under each dab, whatever their opacity.
            stamp(first, last, step, radius, stroke, canvas);
        } else {
            if (mask == null || mask.getWidth() != canvas.getWidth() || mask.getHeight() != canvas.getHeight()) {
                mask = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ALPHA_8);
                maskCanvas = new Canvas(mask);
            } else if (length0 == 0) {
                // A stretch starting at 0 begins a new stroke, so the previous stroke's coverage
                // is dropped; a freshly created mask already starts empty.
                mask.eraseColor(0);
            }
            // The new dabs go opaque into a layer, which loses what the stroke already covers and
            // is laid onto the canvas at the params' opacity.
            int count = canvas.saveLayerAlpha(area, params.getAlpha());
            // Full alpha keeps dabs that overlap within this stretch from building up; the opacity
            // comes only from the layer.
            paint.setAlpha(255);
            stamp(first, last, step, radius, stroke, canvas);
            // DST_OUT punches out of the layer every pixel already marked in the mask, so where
            // this stretch crosses earlier ones nothing is added twice.
            canvas.drawBitmap(mask, 0, 0, cutPaint);
            canvas.restoreToCount(count);
            // The mask learns this stretch only after the layer is restored; stamping it first
            // would cut the new dabs out of themselves.
            stamp(first, last, step, radius, stroke, maskCanvas);
        }
    }

    private void stamp(int first, int last, float step, float radius, Stroke stroke, Canvas canvas) {
        for (int i = first; i <= last; i++) {
            stroke.getPosTan(i * step, pos, null);
            canvas.drawCircle(pos[0], pos[1], radius, paint);
        }
    }

    /**
     * The copy keeps the scale, which the editor sets to the inverse zoom the stroke was drawn
     * at.
     */
    @Override
    public Brush copy() {
        // The new brush starts with no mask, so it shares no coverage with this one.
        SegmentBrush brush = new SegmentBrush();
        brush.paint.set(this.paint);
        brush.params.set(this.params);
        brush.scale = this.scale;
        brush.setParams(baseParams);
        return brush;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        // A non-null xfermode makes drawSegment take the erasing branch and skip the mask.
        paint.setXfermode(xfermode);
    }

    @Override
    public String toString() {
        return "Pen";
    }
}
