/*
 * Draws a horizontal slider for hue on a shared ColorData. The bar holds a 361-stop gradient, with
 * one stop per whole degree, drawn at the current saturation and value, under a white circular
 * thumb. A touch turns x into a hue in degrees, from 0 to 360, without rounding, and writes it to
 * ColorData. onColorDataChanged rebuilds the gradient and moves the thumb when saturation, value
 * or hue change elsewhere.
 */
package com.renlenex.animator.draw.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.px.R;

public class HueBarView extends View implements ColorData.ColorChangeListener {

	private Paint barPaint;
	private Shader gradient;
	/**
	 * Track rectangle, inset by the thumb radius on each side; null until the first onSizeChanged.
	 */
	private RectF bounds;
	private float indicatorX;
	private float roundness;
	private float radius;
	private Paint indicatorPaint;

	private ColorData colorData;

	public HueBarView(Context context) {
		this(context, null);
	}

	public HueBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HueBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		if (null == colorData) {
			colorData = new ColorData();
		}
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barPaint.setShader(gradient);

		indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		indicatorPaint.setStyle(Paint.Style.FILL);
		indicatorPaint.setColor(Color.WHITE);
	}

	/**
	 * Replaces the default ColorData made in init and registers for its change callbacks.
	 */
	public void setColorData(ColorData data) {
		colorData = data;
		colorData.addListener(this);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		roundness = getResources().getDimensionPixelSize(R.dimen.bars_roundness);
		// Integer division of the height, so 41 gives a radius of 20.
		radius = h / 2;
		bounds = new RectF(getPaddingLeft() + radius, getPaddingTop(), w - radius - getPaddingRight(), h
				- getPaddingBottom());
		updateIndicatorX();
		updateGradient();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRoundRect(bounds, roundness, roundness, barPaint);
		canvas.drawCircle(indicatorX, bounds.centerY(), radius, indicatorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			selectAt(x);
		}

		// Returning true keeps later ACTION_MOVE events of the same gesture coming here.
		return true;
	}

	@Override
	public void onColorDataChanged() {
		// bounds is null before layout, and the gradient and thumb both depend on it.
		if (null != bounds) {
			updateGradient();
			updateIndicatorX();
			invalidate();
		}
	}

	private void selectAt(float x) {
		// Points past the right end clamp to bounds.right; points left of the track become
		// bounds.left + 0.01, which with width 200 is a hue of about 0.018 degrees.
		x = x > bounds.right ? bounds.right : x < bounds.left ? bounds.left + .01f : x;
		indicatorX = x;
		// With left 20 and width 200, x = 120 gives 100 * 360 / 200 = 180 degrees.
		colorData.setHue((x - bounds.left) * 360 / bounds.width());
		invalidate();
	}

	private void updateGradient() {
		gradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, buildHueColors(), null,
				Shader.TileMode.CLAMP);
		barPaint.setShader(gradient);
	}

	private void updateIndicatorX() {
		// Not rounded, unlike the RGB bars, so the thumb keeps sub-pixel positions.
		indicatorX = colorData.getHue() * bounds.width() / 360 + bounds.left;
	}

	private int[] buildHueColors() {
		// Entries for degrees 0 through 360; with null positions LinearGradient spaces them
		// evenly, so degree i sits at i/360 of the track width.
		int[] hue = new int[361];
		int count = 0;
		float saturation = colorData.getSaturation();
		float value = colorData.getValue();
		for (int i = 0; i < hue.length; i++, count++) {
			hue[count] = Color.HSVToColor(new float[] { i, saturation, value });
		}

		return hue;
	}
}
