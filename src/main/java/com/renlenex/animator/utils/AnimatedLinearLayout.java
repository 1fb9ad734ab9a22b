/*
 * Lays out children like a LinearLayout and paints, beneath them, a disc centered on the middle of
 * its top edge, so only the lower half of the disc falls inside the view. The disc is white unless
 * a bitmap is given, in which case the image is tiled across it.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float displayWidth;
    private float radius;
    private BitmapShader shader;
    private LinearLayout realView;

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        // ViewGroups skip onDraw by default; without this call the disc is never painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw runs before the children are dispatched, so they draw on top of the disc;
        // getWidth()/2 uses integer division.
        canvas.drawCircle(getWidth()/2, 0, radius, paint);
    }


    public void setDisplayWidth(float displayWidth) {
        this.displayWidth = displayWidth;
    }


    public void setShaderBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // The shader replaces the paint's color, and REPEAT tiles the bitmap in both
            // directions; a null bitmap keeps the previous fill.
            shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(shader);
        }
    }

    public void setRealView(LinearLayout realView) {
        this.realView = realView;
    }
}
