/*
 * Draws a stroke's path as a round-capped, anti-aliased line with an emboss mask filter that gives
 * it a raised look. Parameter changes, scale changes and the disable switch all go through
 * updateMaskFilter, which decides whether the filter is attached to the Paint. draw then sets the
 * color and scaled width on that one Paint before drawing the path.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

public class EmbossBrush extends Brush {
	private Params params = new Params().setThickness(12);
	/**
	 * Built once per instance and kept in a field so updateMaskFilter can reattach it after
	 * detaching it for thin strokes or when emboss is disabled.
	 */
	private final MaskFilter embossFilter = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 12, 3);
	private boolean embossDisabled;

	@Override
	public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
	
	private Paint paint;

	private EmbossBrush() {
		paint = new Paint();
		paint.setColor(0xFF00FF00);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(12);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setMaskFilter(embossFilter);
	}

	/**
	 * Copies the paint, params and disable flag; the new instance still owns its own embossFilter
	 * from the field initializer, which setParams in copy() reattaches.
	 */
	private EmbossBrush(EmbossBrush brush) {
		paint = new Paint(brush.paint);
		params.set(brush.params);
		embossDisabled = brush.embossDisabled;
	}

	public static Params createDefaultParams() {
		return new Params().setThickness(12);
	}

	public static EmbossBrush create() {
		return new EmbossBrush();
	}
	
	public void setEmbossDisabled(boolean value) {
		this.embossDisabled = value;
		updateMaskFilter();
	}
	
	/**
	 * Attaches the emboss only when it is enabled and the scaled width is at least 1.5. For
	 * example, thickness 12 at scale 0.1 gives 1.2, so the filter is dropped; at scale 1 it gives
	 * 12, so the filter is kept.
	 */
	private void updateMaskFilter() {
		float thickness = this.params.getThickness() * scale;
		if (embossDisabled) {
			paint.setMaskFilter(null);
		} else {
			if (thickness < 1.5f) {
				paint.setMaskFilter(null);
			} else {
				paint.setMaskFilter(embossFilter);
			}
		}
	}

	@Override
	public void setParams(Params params) {
		this.params.set(params);
		updateMaskFilter();
	}

	@Override
	public void getParams(Params params) {
		params.set(this.params);
	}

	/**
	 * baseParams, inherited from Brush, is passed through setParams after the copy constructor
	 * runs, so it is applied last and the mask filter is re-evaluated for the copy.
	 */
	@Override
	public Brush copy() {
		EmbossBrush brush = new EmbossBrush(this);
		brush.setParams(baseParams);
		return brush;
	}

	@Override
	public void draw(Stroke stroke, Canvas canvas) {
		// Width is recomputed on every draw because scale can change between draws without
		// touching the Paint.
		float thickness = params.getThickness() * scale;
		paint.setColor(params.getColor());
		paint.setStrokeWidth(thickness);
		canvas.drawPath(stroke.getPath(), paint);
	}
	
	@Override
    public void setScale(float scale) {
    	super.setScale(scale);
    	updateMaskFilter();
    }

	/**
	 * RectF.inset with a negative amount expands the rectangle; thickness 12 grows each side by
	 * 12/2 + 1 = 7. The unscaled thickness is used here.
	 */
	@Override
	public void measureBounds(float length0, float length1, Stroke stroke, RectF bounds) {
		stroke.computeBounds(bounds, true);
		float inset = -params.getThickness() / 2 - 1;
		bounds.inset(inset, inset);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void setXfermode(Xfermode xfermode) {
		paint.setXfermode(xfermode);
	}

	@Override
	public String toString() {
		return "Emboss";
	}
}
