/*
 * Draws a round button as a filled disc inside a light ring, with a darker arc that grows around
 * the ring to show progress. onLayout fixes the center and the two bounding boxes, and onDraw
 * reads the shared angle and morph fields. morph, unmorph and startProgressAnimation change those
 * fields and then call invalidate to redraw. While morphed, the disc is replaced by a small
 * square, and unmorph also stops any running progress and clears the arc.
 */
package com.renlenex.animator.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.animator.util.Geom;
import com.renlenex.px.R;

public class AnimatedButton extends View {
    /**
     * Pixel defaults; the two-argument constructor replaces them with dp conversions and sets
     * innerRadius to half of arcRadius.
     */
    private float arcRadius = 90;
    private float innerRadius = 45;
    private float centerY;
    private float centerX;
    private int lightArcColor = getResources().getColor(R.color.anim_btn_arc_color_20);
    private int arcColor = getResources().getColor(R.color.anim_btn_arc_color);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint outerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint innerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float outerStrokeWidth = 20;
    private float innerStrokeWidth = 20;
    private float padding = 8;
    private boolean morphed;
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private ValueAnimator progressAnimator;
    private float outerStartAngle = 0;
    private float outerSweepAngle = 360;
    /**
     * Degrees of the progress arc, drawn over the ring from the same start angle; 0 shows no
     * progress and 360 shows a full ring.
     */
    private float innerSweepAngle = 0;

    public AnimatedButton(Context context) {
        super(context);
    }

    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        outerStrokeWidth = AppUtils.dpToPx(context, 8);
        innerStrokeWidth = AppUtils.dpToPx(context, 6);
        padding = AppUtils.dpToPx(context, 4);
        arcRadius = AppUtils.dpToPx(context, 28);
        // The morphed square is as wide as the disc's radius: a 28dp disc radius gives a 14dp
        // half-side, so the square is 28dp across.
        innerRadius = arcRadius/2;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(arcColor);

        outerArcPaint.setStrokeWidth(outerStrokeWidth);
        outerArcPaint.setStyle(Paint.Style.STROKE);
        outerArcPaint.setColor(lightArcColor);

        innerArcPaint.setStrokeWidth(innerStrokeWidth);
        innerArcPaint.setStyle(Paint.Style.STROKE);
        innerArcPaint.setColor(arcColor);
    }

    private long animationDuration = 5000;


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Integer division on the int width, so a 101 px wide view centers at 50.
        centerX = (right - left) / 2;
        centerY = (bottom - top) / 2;
        // The ring's path sits padding beyond the disc edge. With a 28dp radius, 4dp padding and
        // an 8dp stroke, the stroke spans 28dp to 36dp from the center, so it meets the disc
        // without overlapping it.
        outerRect.set(centerX - arcRadius - padding, centerY - arcRadius - padding, centerX + arcRadius + padding, centerY + arcRadius + padding);
        innerRect.set(centerX - innerRadius, centerY -innerRadius,  centerX + innerRadius, centerY + innerRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!morphed) {
            canvas.drawCircle(centerX, centerY, arcRadius, fillPaint);
        } else {
            canvas.drawRect(innerRect, fillPaint);
        }
        canvas.drawArc(outerRect, outerStartAngle, outerSweepAngle, false, outerArcPaint);
        // Reuses outerRect and the ring's start angle, so the progress arc lies on the ring,
        // starting at three o'clock and running clockwise.
        canvas.drawArc(outerRect, outerStartAngle, innerSweepAngle, false, innerArcPaint);
    }

    public void morph() {
        morphed = true;
        invalidate();
    }

    public void unmorph() {
        morphed = false;
        if(progressAnimator != null) {
            // Cancelling first keeps a running animator's next frame from writing a non-zero sweep
            // back after the reset below.
            progressAnimator.cancel();
        }
        innerSweepAngle = 0;
        invalidate();
    }

    public void startProgressAnimation(long duration) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // The previous animator is cancelled above, so two animators never write innerSweepAngle
        // at the same time.
        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setDuration(duration);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Captured when the listener is built, so a restart resumes from the arc already drawn
            // and fills the rest of the ring over the new duration.
            float startSweep = innerSweepAngle;
            float endSweep = 360;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float sweep = Geom.lerp(startSweep, endSweep, fraction);
                innerSweepAngle = sweep;
                invalidate();
            }
        });
        progressAnimator.start();
    }
}
