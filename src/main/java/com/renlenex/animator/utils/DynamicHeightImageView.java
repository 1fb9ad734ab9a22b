/*
 * An ImageView whose measured height is its width times a ratio once a positive ratio is set; for
 * example, 400 px wide at 0.75 gives 300 px. With no positive ratio it measures as a normal
 * ImageView.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DynamicHeightImageView extends ImageView {

    private double heightRatio;
    private boolean limitToWidth;


    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public void setHeightRatio(double ratio) {
        // Re-measuring only on a change avoids a layout pass when the same ratio is set again.
        if (ratio != heightRatio) {
            heightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio > 0.0) {
            // set the image views size
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // The width is the spec's size whatever its mode, and the cast truncates: 401 × 0.5
            // gives 200.
            int height = (int) (width * heightRatio);

            // With limitToWidth set, the view is never taller than it is wide.
            if (limitToWidth && height > width) {
                height = width;
            }

            setMeasuredDimension(width, height);
        }
        else {
            // set the image views size
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
