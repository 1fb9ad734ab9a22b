/*
 * Loads a drawable resource as a bitmap, fits it into a square of maxDimension dp, and draws it
 * rotated about its center when it is visible. The position is either set directly with
 * setPosition, or made to follow a moving anchor: saveOffset records the overlay's offset from the
 * anchor, and later updatePosition calls reapply that offset scaled by a zoom factor. Each
 * position change recenters bounds and keeps its width and height. After recycle the bitmap is
 * gone and draw paints nothing.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.util.BitmapScaler;
import com.renlenex.animator.util.DensityUtils;

public class RotatableBitmapOverlay {

    private Bitmap bitmap;
    private int rotation;

    private int maxDimension;
    private float offsetX;
    private float offsetY;
    private float centerX;
    private float centerY;
    private float maxSize;
    private RectF bounds;
    private Rect bitmapBounds = new Rect();
    private Rect sourceRect = new Rect();

    private boolean visible = false;

    public RotatableBitmapOverlay(Context ctx, int size, int resId) {
        this.centerX = 0;
        this.centerY = 0;
        this.maxSize = 0;
        this.maxDimension = size;
        if (size == 0) {
            // A size of 0 falls back to 35 dp.
            this.maxDimension = 35;
        }
        loadBitmap(ctx, resId);
    }

    private void loadBitmap(Context ctx, int resId) {
        this.maxSize = DensityUtils.dpToPx(maxDimension, ctx);
        // Decoding only happens while no bitmap is held and resId is not negative; the constructor
        // always reaches this with bitmap still null.
        if (bitmap == null && resId >= 0) {
            bitmap = BitmapScaler.decodeResource(ctx.getResources(), resId);
        }
        float width = (float) bitmap.getWidth();
        float height = (float) bitmap.getHeight();
        // The smaller ratio makes the longer side equal maxSize and keeps the aspect ratio, e.g. a
        // 100x50 bitmap with maxSize 70 px gives scale 0.7 and bounds of 70x35.
        float scale = Math.min(maxSize / width, maxSize / height);
        float changeRatioWidth = Math.round(width * scale);
        float changeRatioHeight = Math.round(height * scale);
        bounds = new RectF(0, 0, changeRatioWidth, changeRatioHeight);
        sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void saveOffset(float centerX, float centerY) {
        // The offset is the overlay center minus the anchor, so saveOffset must run before
        // updatePosition for the overlay to keep its place relative to the anchor.
        this.offsetX = this.centerX - centerX;
        this.offsetY = this.centerY - centerY;
    }

    public void updatePosition(float centerX, float centerY, float scale) {
        // The offset grows with scale: anchor (200,200), offset (-10,20) and scale 2 put the
        // center at (180,240).
        this.centerX = centerX + offsetX * scale; 
        this.centerY = centerY + offsetY * scale;
        updateBounds();
    }

    public void updateBounds() {
        if (bounds != null) {
            // The right-hand sides read the current width and height before set changes them, so
            // the size is kept and only the center moves.
            bounds.set(centerX - bounds.width() / 2, centerY - bounds.height() / 2, centerX + bounds.width() / 2, centerY + bounds.height() / 2);
        }
    }

    public void setPosition(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        updateBounds();
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void draw(Canvas c, Paint p) {
        if (visible && bitmap != null && !bitmap.isRecycled()) {
            c.save();
            // Rotation is in degrees about the overlay center, and the save/restore pair keeps the
            // rotation off later drawing on the same canvas.
            c.rotate(rotation, centerX, centerY);
            c.drawBitmap(bitmap, sourceRect, bounds, p);
            c.restore();
        }
    }

    public boolean containsPoint(float x, float y) {
        // The test uses the unrotated bounds, so rotation does not change the hit area.
        return bounds != null ? bounds.contains(x, y) : false;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

}
