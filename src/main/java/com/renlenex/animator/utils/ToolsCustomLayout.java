/*
 * A LinearLayout that, on each onClick call, switches between a source size and a destination size
 * along its orientation axis, animating its layout params over 200 ms. Sizes come from styled
 * attributes or from the setters. onClick animates height in vertical orientation and width in
 * horizontal orientation, and the shared expanded flag decides whether the next call expands or
 * collapses. On each animation frame, the two sizes and the animated fraction go to
 * Geom.interpolate, the result is written into the layout params, and a new layout is requested.
 */
package com.renlenex.animator.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renlenex.animator.util.Geom;
import com.renlenex.px.R;

public class ToolsCustomLayout extends LinearLayout {

    /**
     * Shared by both axes: it is set true when an expand starts and set false right after a
     * collapse animation is started, not when that animation ends.
     */
    private boolean expanded = false;
    private float srcWidth;
    private float srcHeight;
    private float destWidth;
    private float destHeight;

    public ToolsCustomLayout(Context context) {

        super(context);
    }

    public ToolsCustomLayout(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        // A view created without attributes keeps all four sizes at 0 until the setters are
        // called.
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(
                    attributeSet, R.styleable.ToolsCustomLayout, 0, 0);
            // Destination sizes default to -1 and source sizes to 0 when absent.
            destHeight = typedArray.getDimensionPixelSize(R.styleable.ToolsCustomLayout_destHeight, -1);
            destWidth = typedArray.getDimensionPixelSize(R.styleable.ToolsCustomLayout_destWidth, -1);

            srcHeight = typedArray.getDimensionPixelSize(R.styleable.ToolsCustomLayout_srcHeight, 0);
            srcWidth = typedArray.getDimensionPixelSize(R.styleable.ToolsCustomLayout_srcWidth, 0);
            // The TypedArray is recycled once all four dimensions have been read.
            typedArray.recycle();
        }
    }

    private void expandHeight() {
        expanded = true;
        // Animates a fraction from 0 to 1; the listener turns each fraction into a height between
        // srcHeight and destHeight.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(200L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float height = Geom.interpolate(srcHeight, destHeight, fraction);
                // getLayoutParams() is dereferenced, so the view needs layout params before
                // onClick runs; the cast to int truncates the fractional pixel.
                getLayoutParams().height = (int) (height);
                requestLayout();
            }
        });
        anim.start();
    }

    private void collapseHeight() {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(200L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                // The arguments are reversed relative to expandHeight, so this animation runs from
                // destHeight back to srcHeight.
                float height = Geom.interpolate(destHeight, srcHeight, fraction);

                getLayoutParams().height = (int) (height);
                requestLayout();
            }
        });
        anim.start();
        // The flag flips at once, so a click during the collapse animation starts an expand.
        expanded = false;
    }

    private void expandWidth() {
        expanded = true;
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(200L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float width = Geom.interpolate(srcWidth, destWidth, fraction);
                // Like the height path, this writes into the existing layout params and then calls
                // requestLayout so the new width is measured.
                getLayoutParams().width = (int) (width);
                requestLayout();
            }
        });
        anim.start();
    }

    private void collapseWidth() {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(200L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float width = Geom.interpolate(destWidth, srcWidth, fraction);

                getLayoutParams().width = (int) (width);
                requestLayout();
            }
        });
        anim.start();
        expanded = false;
    }

    /**
     * The axis is chosen from the orientation and the direction from expanded.
     */
    public void onClick() {
        if (getOrientation() == LinearLayout.VERTICAL) {
            if (!expanded) {
                expandHeight();
            } else {
                collapseHeight();
            }
        } else if (getOrientation() == LinearLayout.HORIZONTAL) {
            if (!expanded) {
                expandWidth();
            } else {
                collapseWidth();
            }
        }
    }

    /**
     * The setters only store the value, and running animators read these fields on every frame, so
     * a change takes effect mid-animation.
     */
    public void setSrcWidth(float srcWidth) {
        this.srcWidth = srcWidth;
    }

    public void setSrcHeight(float srcHeight) {
        this.srcHeight = srcHeight;
    }

    public void setDestWidth(float destWidth) {
        this.destWidth = destWidth;
    }

    public void setDestHeight(float destHeight) {
        this.destHeight = destHeight;
    }
}
