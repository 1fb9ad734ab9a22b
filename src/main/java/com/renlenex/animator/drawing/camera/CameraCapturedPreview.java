/*
 * Shows one captured bitmap centred in the view: setCapturedImage stores the bitmap and computes
 * drawRect from the view size, and onDraw paints the bitmap into that rect. The view size comes
 * from onSizeChanged, so it must run before setCapturedImage for the centring to be right.
 */
package com.renlenex.animator.drawing.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.animator.util.GeometryUtils;

public class CameraCapturedPreview extends View {

    /**
     * Always equals the view's size (0,0,w,h). It is read only when an image is set, so a later
     * resize does not move an image already shown.
     */
    private Rect bounds = new Rect();
    private RectF drawRect = new RectF();
    private Bitmap bitmap;

    public CameraCapturedPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCapturedImage(Bitmap bitmap) {
        if (this.bitmap != null) {
            // The view owns the previous bitmap and recycles it, so callers must not draw the old
            // bitmap again after handing in a new one.
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        if (bitmap != null) {
            centerImage(bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    private void centerImage(int width, int height) {
        int viewWidth = bounds.width();
        int viewHeight = bounds.height();

        // Example: view 1000x800, bitmap 600x400 gives left 200, top 200 and a rect
        // (200,200,800,600). The rect is then passed to scaleRectAroundCenter with factor 0.5.
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;

        drawRect.set(left, top, left + width, top + height);
        GeometryUtils.scaleRectAroundCenter(drawRect, 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rect means the whole bitmap, stretched to fill drawRect.
            canvas.drawBitmap(bitmap, null, drawRect, null);
        }
    }
}
