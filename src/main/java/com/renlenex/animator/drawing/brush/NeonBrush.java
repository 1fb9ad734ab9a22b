/*
 * Draws each stroke twice: a wide glow pass in the chosen color with a blur mask filter, then a
 * narrow white core on top. The blur filter is rebuilt whenever params or scale change, and draw
 * resizes both paints from the scaled thickness on every call. setXfermode applies to both paints
 * so the two passes composite the same way.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

public class NeonBrush extends Brush {
	private Paint glowPaint;
	private Paint corePaint;
	private Params params;
	private MaskFilter maskFilter;

	@Override
	public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
	
	private NeonBrush() {
		glowPaint = new Paint();
		corePaint = new Paint();
		params = new Params().setThickness(12);
		
		glowPaint.setColor(0xFF00FF00);
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setStrokeWidth(12);
		glowPaint.setAntiAlias(true);
		glowPaint.setStrokeCap(Paint.Cap.ROUND);
		glowPaint.setStrokeJoin(Paint.Join.ROUND);
		// Uses hardness 2 and thickness 12 directly, matching the defaults just set: (0 + 0.01) *
		// 0.5 * 12 * scale / 2 = 0.03 * scale.
		maskFilter = new BlurMaskFilter(computeBlurRadius(2, 12),
				BlurMaskFilter.Blur.NORMAL);
		glowPaint.setMaskFilter(maskFilter);
		
		// The core color is set only here; draw never changes it, so the core stays white whatever
		// color the params hold.
		corePaint.setColor(0xFFFFFFFF);
		corePaint.setStyle(Paint.Style.STROKE);
		corePaint.setStrokeWidth(3);
		corePaint.setAntiAlias(true);
		corePaint.setStrokeCap(Paint.Cap.ROUND);
		corePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public static Params createDefaultParams() {
		return new Params().setThickness(12);
	}

	public static NeonBrush create() {
		return new NeonBrush();
	}
	
	@Override
	public void setScale(float scale) {
		super.setScale(scale);
		
		// The blur radius is proportional to scale, so a new filter must be built whenever scale
		// changes, not just when params change.
		maskFilter = new BlurMaskFilter(computeBlurRadius(params.getHardness(), params.getThickness()),
				BlurMaskFilter.Blur.NORMAL);
		glowPaint.setMaskFilter(maskFilter);
	}

	@Override
	public void setParams(Params params) {
		this.params.set(params);
		maskFilter = new BlurMaskFilter(computeBlurRadius(params.getHardness(), params.getThickness()),
				BlurMaskFilter.Blur.NORMAL);
		glowPaint.setMaskFilter(maskFilter);
	}

	@Override
	public void getParams(Params params) {
		params.set(this.params);
	}

	@Override
	public void draw(Stroke stroke, Canvas canvas) {
		float thickness = params.getThickness() * scale;
		// Below a scaled width of 1.5 the glow is drawn unblurred; the stored maskFilter is kept
		// so wider strokes get it back.
		if (thickness < 1.5f) {
			glowPaint.setMaskFilter(null);
		} else {
			glowPaint.setMaskFilter(maskFilter);
		}
		glowPaint.setStrokeWidth(thickness);
		// The core is a quarter of the glow width, so thickness 12 at scale 1 gives a 12-wide glow
		// with a 3-wide core.
		corePaint.setStrokeWidth(thickness / 4);
		glowPaint.setColor(params.getColor());
		// Must follow setColor, because setColor also replaces the alpha; this order lets the
		// params alpha override the color's own alpha.
		glowPaint.setAlpha(params.getAlpha());
		canvas.drawPath(stroke.getPath(), glowPaint);
		// Drawn second so the core sits on top of the glow.
		canvas.drawPath(stroke.getPath(), corePaint);
	}

	@Override
	public Brush copy() {
		NeonBrush brush = new NeonBrush();
		brush.glowPaint.set(this.glowPaint);
		brush.corePaint.set(this.corePaint);
		brush.params.set(this.params);
		brush.maskFilter = brush.glowPaint.getMaskFilter();
		brush.setParams(baseParams);
		return brush;
	}

	@Override
	public void measureBounds(float length0, float length1, Stroke stroke, RectF bounds) {
		stroke.computeBounds(bounds, true);
		// Grows each side by half the unscaled thickness plus 1, for example 7 for thickness 12.
		float inset = -params.getThickness() / 2 - 1;
		bounds.inset(inset, inset);
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public void setXfermode(Xfermode xfermode) {
		this.glowPaint.setXfermode(xfermode);
		this.corePaint.setXfermode(xfermode);
	}
	
	private float computeBlurRadius(float hardness, float thickness) {
		return ((2 - hardness) + 0.01f) * 0.5f * thickness * scale / 2;
	}

	@Override
	public String toString() {
		return "Neon";
	}

}
