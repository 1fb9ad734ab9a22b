/*
 * Paints the whole stroke path in one drawPath call with a stroked paint. Width and dash pattern
 * are rebuilt from the params and the brush scale on each draw. Params changes only merge, so they
 * take effect at the next draw. Copies rebuild the paint and then take its settings, the params
 * and the base params.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Draws the stroke as a dashed line with round ends. The dash pattern runs along the whole stroke,
 * so it is drawn whole: shown as a preview while the stroke grows and painted when it ends.
 */
public class DashBrush extends Brush {
    private Paint paint;
    /**
     * Owned by this brush and changed only by merges, so other brushes never see its values.
     */
    private Params params;

    private DashBrush() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        params = createDefaultParams();
    }

    public static Params createDefaultParams() {
        return new Params().setThickness(8).setSpacing(0.5f);
    }

    public static DashBrush create() {
        return new DashBrush();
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
        // At least 1 px, so a tiny thickness or small scale still draws a visible line.
        float width = Math.max(1, params.getThickness() * scale);
        // Each dash is twice the width long, plus a round end of half the width on each side.
        // The gap in the pattern is one width longer than the visible gap to make room for those
        // ends, so spacing 0.5 leaves a visible gap of one width.
        float gap = width + params.getSpacing() * 2 * width;
        // The pattern depends on width, which changes with scale, so a new effect is set on every
        // draw.
        paint.setPathEffect(new DashPathEffect(new float[]{2 * width, gap}, 0));
        paint.setStrokeWidth(width);
        paint.setColor(params.getColor());
        canvas.drawPath(stroke.getPath(), paint);
    }

    @Override
    public Brush copy() {
        DashBrush brush = new DashBrush();
        // Taking the paint settings carries over style, caps and the transfer mode already
        // applied.
        brush.paint.set(this.paint);
        brush.params.set(this.params);
        // Merged last so the editor's transfer mode overrides anything held in the copied params.
        brush.setParams(baseParams);
        return brush;
    }

    @Override
    public int getType() {
        // Same as the brush id.
        return 4;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
    }

    @Override
    public String toString() {
        return "Dashes";
    }
}
