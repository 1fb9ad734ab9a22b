/*
 * Shows the picked colour as a circle of baseRadius at the centre of the view, and offers three
 * ways to change it. One sets it at once, one fades each RGB channel over 300 ms, and one grows a
 * circle of the new colour from the centre over 300 ms. Both animations write shared state
 * (pickedColor, isFilling, isInterpolating) that onDraw reads. Each animation clears the other's
 * flag when it starts.
 */
package com.renlenex.animator.draw.colorpicker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.animator.util.Geom;
import com.renlenex.px.R;

public class PickedColorPreview extends View {

    int pickedColor = 0xFF000000;
    Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float baseRadius;

    /**
     * Both animators run a fraction from 0 to 1; each is reused and given a fresh listener for
     * every request.
     */
    ValueAnimator interpolationAnimator, fillAnimator;

    float fillRadius;

    boolean isFilling;

    boolean isInterpolating;

    public PickedColorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorPaint.setColor(pickedColor);
        colorPaint.setStyle(Paint.Style.FILL);

        fillPaint.setStyle(Paint.Style.FILL);

        final TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attrs,
                        R.styleable.PickedColorPreview,
                        0, 0);

        try {
            // Falls back to 16 px when pcpBaseRadius is not set.
            baseRadius = a.getDimensionPixelSize(R.styleable.PickedColorPreview_pcpBaseRadius, 16);
        } finally {
            a.recycle();
        }

        interpolationAnimator = ValueAnimator.ofFloat(0, 1);
        interpolationAnimator.setDuration(300);

        fillAnimator = ValueAnimator.ofFloat(0, 1);
        fillAnimator.setDuration(300);
    }

    public void setColor(int color) {
        setColor(color, true);
    }

    /**
     * Passing false updates the paint without scheduling a redraw, for callers that redraw on
     * their own.
     */
    public void setColor(int color, boolean invalidate) {
        pickedColor = color;
        colorPaint.setColor(pickedColor);
        if (invalidate) {
            invalidate();
        }
    }

    public void setColorWithInterpolationAnimation(final int color) {
        // The fade starts from whatever colour is showing now, including a half-finished earlier
        // fade.
        int previousColor = pickedColor;

        final int fromR = Color.red(previousColor);
        final int fromG = Color.green(previousColor);
        final int fromB = Color.blue(previousColor);

        final int toR = Color.red(color);
        final int toG = Color.green(color);
        final int toB = Color.blue(color);

        // Stops drawing any unfinished fill circle so only the fading base circle shows.
        isFilling = false;
        // Drops the listener from the previous call so only the newest target colour is applied.
        interpolationAnimator.removeAllUpdateListeners();
        interpolationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Color.rgb gives a fully opaque result, so any alpha in either colour is dropped
                // during the fade.
                int newColor = Color.rgb((int) Geom.lerp(fromR, toR, value),
                        (int) Geom.lerp(fromG, toG, value),
                        (int) Geom.lerp(fromB, toB, value));

                setColor(newColor);

                // isInterpolating stays true until a frame lands exactly on the target colour.
                if (newColor == color) {
                    isInterpolating = false;
                } else {
                    isInterpolating = true;
                }
            }
        });
        // Starting an animator that is already running restarts it from fraction 0.
        interpolationAnimator.start();
    }

    public void setColorWithFillAnimation(final int color) {
        isInterpolating = false;

        // The growing circle is painted in the new colour while colorPaint still holds the old one
        // underneath.
        fillPaint.setColor(color);
        fillAnimator.removeAllUpdateListeners();
        fillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // Radius grows from 0 at the first frame to baseRadius at the last.
                fillRadius = Geom.lerp(0, baseRadius, fraction);

                // On the final frame the base circle takes the new colour and the overlay is
                // switched off, so the two swap without a visible change.
                if (baseRadius == fillRadius) {
                    isFilling = false;
                    setColor(color, true);
                } else {
                    isFilling = true;
                    invalidate();
                }
            }
        });

        fillAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The base circle is drawn first so the fill circle covers it while growing.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, baseRadius, colorPaint);

        if (isFilling) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, fillRadius, fillPaint);
        }
    }
}
