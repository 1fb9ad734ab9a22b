/*
 * Draws a horizontal slider for the green channel of a shared ColorData. The slider is a rounded
 * bar with a gradient from the current red and blue at green 0 to the same at green 255, plus a
 * white circular thumb. onSizeChanged lays out the track, then builds the gradient and places the
 * thumb. A touch maps x to a green value in ColorData, and onColorDataChanged rebuilds the
 * gradient and thumb after other sliders change the colour.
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

public class GreenBarView extends View implements ColorData.ColorChangeListener {

	private Paint barPaint;
	private Shader gradient;
	/**
	 * Track rectangle, inset left and right by the thumb radius so the thumb fits at either end;
	 * null until the first onSizeChanged.
	 */
	private RectF bounds;
	private float indicatorX;
	private float roundness;
	private float radius;
	private Paint indicatorPaint;

	private ColorData colorData;

	public GreenBarView(Context context) {
		this(context, null);
	}

	public GreenBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GreenBarView(Context context, AttributeSet attrs, int defStyleAttr) {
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
	 * Swaps out the default ColorData made in init and subscribes this view to its changes.
	 */
	public void setColorData(ColorData data) {
		colorData = data;
		colorData.addListener(this);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		roundness = getResources().getDimensionPixelSize(R.dimen.bars_roundness);
		// Integer division: a height of 41 gives a radius of 20.
		radius = h / 2;
		bounds = new RectF(getPaddingLeft() + radius, getPaddingTop(), w - radius - getPaddingRight(), h
				- getPaddingBottom());
		updateGradient();
		updateIndicatorX();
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
		// Consuming every event keeps the rest of the gesture, including ACTION_MOVE, coming to
		// this view.
		return true;
	}

	@Override
	public void onColorDataChanged() {
		// Skips updates until layout has created bounds, since both update methods read it.
		if (null != bounds) {
			updateGradient();
			updateIndicatorX();
			invalidate();
		}
	}

	private void selectAt(float x) {
		// Clamps x to the track so values stay between 0 and 255.
		x = x > bounds.right ? bounds.right : x < bounds.left ? bounds.left : x;
		// With bounds.left 20 and width 200, x = 70 gives 50 * 255 / 200 = 63.75, rounded to 64.
		int newGreen = Math.round((x - bounds.left) * 255f / bounds.width());
		colorData.setGreen(newGreen);
		indicatorX = x;
		invalidate();
	}

	private void updateGradient() {
		int startColor = Color.rgb(colorData.getRed(), 0, colorData.getBlue());
		int endColor = Color.rgb(colorData.getRed(), 255, colorData.getBlue());

		gradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, startColor, endColor,
				Shader.TileMode.CLAMP);

		barPaint.setShader(gradient);
	}

	private void updateIndicatorX() {
		// Maps green back to a pixel: 64 with left 20 and width 200 gives about 70.2, rounded to
		// 70.
		indicatorX = Math.round(colorData.getGreen() * bounds.width() / 255 + bounds.left);
	}
}
