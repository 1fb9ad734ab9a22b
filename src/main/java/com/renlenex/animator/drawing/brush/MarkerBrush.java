/*
 * Draws a stroke's path as a round-capped line whose edge softness comes from a blur mask filter
 * sized from hardness, thickness and scale. setParams and setScale rebuild that filter through
 * updateMaskFilter. draw only chooses between the stored filter and none based on the scaled
 * width, then paints the path in the current color.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

public class MarkerBrush extends Brush {
	private Paint paint;
	private Params params;
	/**
	 * The current blur filter, or null when hardness is close to 2; draw reattaches this object to
	 * the Paint for strokes that are wide enough.
	 */
	private MaskFilter maskFilter;

	@Override
	public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
	
	private MarkerBrush() {
		paint = new Paint();
		params = createDefaultParams();
		paint.setColor(0xFF00FF00);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(params.getThickness());
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		maskFilter = new BlurMaskFilter(computeBlurRadius(params.getHardness(), params.getThickness()),
				BlurMaskFilter.Blur.NORMAL);
		paint.setMaskFilter(maskFilter);
	}

	public static Params createDefaultParams() {
		Params params = new Params();
		params.setThickness(12);
		params.setHardness(2);
		return params;
	}

	public static MarkerBrush create() {
		return new MarkerBrush();
	}
	
	@Override
	public void setScale(float scale) {
		super.setScale(scale);
		updateMaskFilter();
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

	@Override
	public void draw(Stroke stroke, Canvas canvas) {
		// The width is clamped to at least 1, so a thickness of 1 at scale 0.5 still draws at
		// width 1; because 1 is below 1.5, the blur is dropped for it.
		float thickness = Math.max(1, params.getThickness() * scale);
		
		if (thickness < 1.5f) {
			paint.setMaskFilter(null);
		} else {
			paint.setMaskFilter(maskFilter);
		}

		paint.setColor(params.getColor());
		paint.setStrokeWidth(thickness);
		canvas.drawPath(stroke.getPath(), paint);
	}

	@Override
	public Brush copy() {
		MarkerBrush brush = new MarkerBrush();
		brush.paint.set(this.paint);
		brush.params.set(this.params);
		// Takes the filter from the copied paint so draw has something to reattach; setParams
		// below then replaces it with one built from the new params.
		brush.maskFilter = brush.paint.getMaskFilter();
		brush.setParams(baseParams);
		return brush;
	}

	@Override
	public void measureBounds(float length0, float length1, Stroke stroke, RectF bounds) {
		stroke.computeBounds(bounds, true);
		// The thickness is treated as at least 2 here, so even a hairline stroke grows the bounds
		// by 2/2 + 1 = 2 on each side; thickness 12 grows them by 7.
		float inset = -Math.max(2, params.getThickness()) / 2 - 1;
		bounds.inset(inset, inset);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void setXfermode(Xfermode xfermode) {
		paint.setXfermode(xfermode);
	}
	
	private void updateMaskFilter() {
		// A hardness within 0.1 of 2 means no blur at all; this also keeps the near-zero radius
		// from reaching BlurMaskFilter.
		if (Math.abs(params.getHardness() - 2) <= 0.1f) {
			maskFilter = null;
			paint.setMaskFilter(null);
		} else {
			// The radius is clamped to at least 1, so small thickness or scale values still
			// produce a usable filter.
			maskFilter = new BlurMaskFilter(Math.max(1, computeBlurRadius(params.getHardness(), params.getThickness())),
					BlurMaskFilter.Blur.NORMAL);
			paint.setMaskFilter(maskFilter);
		}
	}
	
	private float computeBlurRadius(float hardness, float thickness) {
		// Softer strokes blur more. With hardness 1, thickness 12 and scale 1: (1 + 0.01) * 0.5 *
		// 12 * 1 / 2 = 3.03. With hardness 2 the same inputs give only 0.03.
		return ((2 - hardness) + 0.01f) * 0.5f * thickness * scale / 2;
	}

	@Override
	public String toString() {
		return "Marker";
	}

}
