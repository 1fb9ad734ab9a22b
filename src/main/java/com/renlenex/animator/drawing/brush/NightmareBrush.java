/*
 * Draws a web of thin lines: the stroke is sampled at evenly spaced points, and each point is
 * joined to some of the up to 25 points before it, with each line stretched past both of its ends.
 * Which pairs are joined and how far the lines reach come from three seeded lookups keyed by
 * sample index. The seeds are chosen at random in the constructor and carried over by copy.
 * drawScatter draws and, when given a rectangle, also gathers bounds; measureBounds repeats the
 * same walk without drawing.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.util.SeededChanceGate;
import com.renlenex.animator.drawing.util.SeededRange;
import com.renlenex.animator.util.GeometryUtils;

import java.util.Random;

import junit.framework.Assert;

public class NightmareBrush extends Brush {
	private Paint paint;
	private Params params;

	private float[] pointA = new float[2];
	private float[] pointB = new float[2];

	private SeededChanceGate chanceGate = new SeededChanceGate(0.8f);
	private SeededRange offsetRange = new SeededRange(25, 50);
	private SeededRange scaleRange = new SeededRange(0.2f, 1);

	/**
	 * Kept as fields so copy() can hand the same three seeds to the new brush's ranges.
	 */
	private int offsetSeed;
	private int gateSeed;
	private int scaleSeed;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
	
	private NightmareBrush() {
		paint = new Paint();
		params = new Params().setThickness(1).setSpacing(0.02f);

		paint.setColor(0xFF00FF00);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		Random rand = new Random();
		offsetSeed = rand.nextInt();
		gateSeed = rand.nextInt();
		scaleSeed = rand.nextInt();

		offsetRange.setSeed(offsetSeed);
		chanceGate.setSeed(gateSeed);
		scaleRange.setSeed(scaleSeed);
	}

	public static Params createDefaultParams() {
		Params params = new Params();
		return params.setThickness(1).setSpacing(0.02f);
	}

	public static NightmareBrush create() {
		return new NightmareBrush();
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
		// Passing null bounds skips all bounds bookkeeping in drawScatter.
		drawScatter(0, stroke.getLength(), stroke, canvas, null);
	}

	public void drawScatter(float length0, float length1, Stroke stroke, Canvas canvas, RectF bounds) {
		paint.setColor(params.getColor());
		// The line width is a twenty-fifth of the scaled thickness; the default thickness of 1 at
		// scale 1 gives 0.04.
		paint.setStrokeWidth(scale * params.getThickness() / 25);

		float step = scale * getStep();

		// Sample indices run from the first multiple of step at or after length0 up to the last
		// one at or before length1. With step 10, length0 25 and length1 100, i1 is 10 and i0
		// starts at 2, then moves to 3 because 20 < 25, so samples fall at 30 through 100.
		int i1 = (int) (length1 / step);
		int i0 = (int) (length0 / step);

		if (i0 * step < length0 && i0 < i1) {
			i0++;
		}
		int start = i0;
		int end = i1;

		stroke.getPosTan(i0 * step, pointA, null);

		if (bounds != null) {
			bounds.set(pointA[0], pointA[1], pointA[0], pointA[1]);
		}

		// Index 0 has no earlier sample to connect to, so it is skipped.
		for (i0 = start; i0 <= end; i0++) {
			if (i0 == 0) {
				continue;
			}
			stroke.getPosTan(i0 * step, pointB, null);

			// Connect each point with up to 25 preceding points
			int j0 = i0 - 25;
			if (j0 < 0) {
				j0 = 0;
			}

			for (int j = j0; j < i0; j++) {
				if (chanceGate.passes(j)) {
					stroke.getPosTan(j * step, pointA, null);

					// The extension factor is 2 plus the seeded offset divided by the distance
					// between the two points, so close pairs are pushed out further relative to
					// their length. At scale 1, offset 30 and distance 10 give 2 + 3 = 5.
					float alpha = (float) (2 + scale * offsetRange.valueAt(j) / GeometryUtils.distance(pointA[0], pointA[1], pointB[0], pointB[1]));

					// The vector from A to B is shortened by the seeded factor. The line then runs
					// from B pushed forward along it to A pushed backward, so it overshoots both
					// sample points.
					float ds = (pointB[0] - pointA[0]) * scaleRange.valueAt(j);
					float dc = (pointB[1] - pointA[1]) * scaleRange.valueAt(j);

					if (bounds != null) {
						bounds.union(pointB[0] + ds * alpha, pointB[1] + dc * alpha);
						bounds.union(pointA[0] - ds * alpha, pointA[1] - dc * alpha);
						bounds.union(pointA[0], pointA[1]);
						bounds.union(pointB[0], pointB[1]);
					}

					canvas.drawLine(pointB[0] + ds * alpha, pointB[1] + dc * alpha, pointA[0] - ds * alpha, pointA[1] - dc * alpha, paint);

				}
			}
		}

		// The unscaled thickness is used here, while measureBounds multiplies by scale.
		float inset = -params.getThickness();
		if (bounds != null) {
			bounds.inset(inset, inset);
		}
	}

	@Override
	public Brush copy() {
		NightmareBrush brush = new NightmareBrush();
		brush.paint.set(this.paint);
		brush.params.set(this.params);

		brush.offsetSeed = this.offsetSeed;
		brush.gateSeed = this.gateSeed;
		brush.scaleSeed = this.scaleSeed;
		brush.offsetRange.setSeed(brush.offsetSeed);
		brush.chanceGate.setSeed(brush.gateSeed);
		brush.scaleRange.setSeed(brush.scaleSeed);

		brush.setParams(baseParams);
		return brush;
	}

	/**
	 * Mirrors drawScatter's index range, gate checks and lookups, in the same order, so the
	 * rectangle encloses the same line ends that drawScatter draws.
	 */
	@Override
	public void measureBounds(float length0, float length1, Stroke stroke, RectF bounds) {
		// A non-null rectangle is required, unlike in drawScatter.
		Assert.assertNotNull(bounds);

		int i0, j0, j;

		float step = scale * getStep();

		int i1 = (int) (length1 / step);
		i0 = (int) (length0 / step);

		if (i0 * step < length0 && i0 < i1) {
			i0++;
		}

		stroke.getPosTan(i0 * step, pointA, null);

		bounds.set(pointA[0], pointA[1], pointA[0], pointA[1]);

		for (; i0 <= i1; i0++) {
			if (i0 == 0) {
				continue;
			}

			stroke.getPosTan(i0 * step, pointB, null);

			j0 = i0 - 25;
			if (j0 < 0) {
				j0 = 0;
			}

			for (j = j0; j < i0; j++) {
				if (chanceGate.passes(j)) {
					stroke.getPosTan(j * step, pointA, null);

					float ds = (pointB[0] - pointA[0]) * scaleRange.valueAt(j);
					float dc = (pointB[1] - pointA[1]) * scaleRange.valueAt(j);

					float alpha = (float) (2 + scale * offsetRange.valueAt(j) / GeometryUtils.distance(pointA[0], pointA[1], pointB[0], pointB[1]));

					bounds.union(pointB[0] + ds * alpha, pointB[1] + dc * alpha);
					bounds.union(pointA[0] - ds * alpha, pointA[1] - dc * alpha);
					bounds.union(pointA[0], pointA[1]);
					bounds.union(pointB[0], pointB[1]);
				}
			}
		}

		float inset = -scale * params.getThickness();
		bounds.inset(inset, inset);
	}

	private float getStep() {
		// Maps spacing linearly onto a step length: spacing 0.02 gives 10, and spacing 2.0 gives
		// 10 + 1.98 * 40 / 1.98 = 50.
		return 10 + (params.getSpacing() - 0.02f) * 40 / 1.98f;
	}

	@Override
	public int getType() {
		return 8;
	}

	@Override
	public void setXfermode(Xfermode xfermode) {
		paint.setXfermode(xfermode);
	}

	@Override
	public String toString() {
		return "Nightmare";
	}

}
