/*
 * Draws one thin arc that starts at twelve o'clock and runs clockwise, with its length set in
 * degrees by setProgress. The arc's box is the whole view, computed in onLayout, so a non-square
 * view gives an elliptical arc.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renlenex.px.R;

public class CircleProgressBar extends View {
    private int color = getResources().getColor(R.color.main_btn_label);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float strokeWidth = 1;
    private RectF arcRect = new RectF();
    private float startAngle = -90;
    private float sweepAngle = 30;

    public CircleProgressBar(Context context) {
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Half of the 1 px stroke lies outside these bounds, since a stroke is centered on the
        // oval's edge.
        arcRect.set(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
        Log.d("PPP", "onDRaw " + sweepAngle);
    }

    /**
     * The value is taken as degrees, not percent: 90 draws a quarter circle from twelve to three
     * o'clock, and 360 or more draws a full ring.
     */
    public void setProgress(int value) {
        sweepAngle = value;
        Log.d("PPP", "setProgress " + sweepAngle);
        invalidate();
    }
}
