/*
 * Holds one raster layer: a mutable ARGB bitmap with its own canvas, plus opacity, blend mode,
 * visibility, lock, name, label and id. Opacity and blend mode are mirrored into a per-layer
 * Paint, so draw composites the bitmap onto a target canvas through the layer's matrix. The
 * factories build a layer from a fill color or by scaling a source bitmap, and return null when
 * allocation fails. After recycle, the size, byte-count, draw, erase and buffer-copy calls do
 * nothing or return 0.
 */
package com.renlenex.animator.drawing.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.renlenex.animator.drawing.DrawingContext;
import com.renlenex.animator.drawing.state.LayerMetaInfo;

import java.nio.Buffer;
import java.util.UUID;

@SuppressWarnings("unused")
public class BitmapLayer implements Layer, Cloneable {
    /**
     * Shared by every layer and used only by drawAntialiased, which bypasses the layer's own
     * opacity and blend mode.
     */
    private static final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;
    private Canvas canvas;
    private boolean visible;
    private boolean locked;
    private int opacity;
    private BlendMode blendMode;
    private boolean recycled;
    private int index;
    private String name;
    private String label;
    private String id;

    private DrawingContext context;
    private final Paint paint = new Paint();
    /**
     * Used only by draw; it starts as identity, and callers change it in place through getMatrix.
     */
    private final Matrix matrix = new Matrix();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so the clone owns a separate bitmap and gets a fresh id.
        return copy();
    }

    /**
     * The bitmap passed in may be recycled and replaced if it is immutable, so callers must not
     * use it afterwards; each layer gets a new random id.
     */
    private BitmapLayer(Bitmap b, boolean visible, int opacity, BlendMode blendMode, DrawingContext context) {
        bitmap = ensureMutable(b);
        canvas = new Canvas(bitmap);
        id = UUID.randomUUID().toString();
        paint.setAlpha(opacity);
        paint.setXfermode(blendMode.getXfermode());
        paint.setFilterBitmap(true);
        this.visible = visible;
        this.opacity = opacity;
        this.blendMode = blendMode;
        this.recycled = false;
        this.context = context;
    }

    /**
     * Returns a visible, fully opaque NORMAL layer with no drawing context, or null if the bitmap
     * cannot be allocated; a layer filled with Color.TRANSPARENT starts locked.
     */
    public static BitmapLayer createFilled(int width, int height, int color) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                bitmap.eraseColor(color);
                BitmapLayer layer = new BitmapLayer(bitmap, true, 255, BlendMode.NORMAL, null);
                layer.setIndex(color);
                layer.setLocked(color == Color.TRANSPARENT);
                return layer;
            } else return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static BitmapLayer createBlank(int width, int height) {
        return createFilled(width, height, Color.TRANSPARENT);
    }

    /**
     * Draws the source into a new width x height bitmap and scales each axis on its own, e.g.
     * 200x100 into 400x400 scales by 2 and 4. On success the source is recycled, so the caller
     * loses it; on OutOfMemoryError the result is null.
     */
    public static BitmapLayer createScaled(Bitmap bitmap, int width, int height, DrawingContext context) {
        BitmapLayer layer = null;
        try {
            Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (scaled != null) {
                Canvas canvas = new Canvas(scaled);
                canvas.scale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();
                layer = new BitmapLayer(scaled, true, 255, BlendMode.NORMAL, context);
            }

        } catch (OutOfMemoryError ignore) {
        }
        return layer;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHidden() {
        return !visible;
    }

    /**
     * The value goes straight to Paint.setAlpha, which takes 0 to 255; the factories start at 255.
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
        paint.setAlpha(opacity);
    }

    public int getOpacity() {
        return opacity;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
        paint.setXfermode(this.blendMode.getXfermode());
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getByteCount() {
        // Counts any row padding, e.g. a height of 50 with 400 row bytes gives 20000.
        return recycled ? 0 : bitmap.getHeight() * bitmap.getRowBytes();
    }

    public void draw(Canvas c) {
        if (!recycled && visible)
            c.drawBitmap(bitmap, getMatrix(), paint);
    }

    /**
     * Ignores the layer's matrix, opacity and blend mode, and draws at the origin with only the
     * caller's paint.
     */
    public void drawWithPaint(Canvas c, Paint p) {
        if (!recycled && visible)
            c.drawBitmap(bitmap, 0, 0, p);
    }

    /**
     * Unlike draw, this also draws when the layer is hidden.
     */
    public void drawAntialiased(Canvas c) {
        if (!recycled)
            c.drawBitmap(bitmap, 0, 0, defaultPaint);
    }

    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void recycle() {
        recycled = true;
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }

    @Override
    public void eraseColor(int color) {
        if (!recycled) {
            bitmap.eraseColor(color);
        }
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Disabling clears the xfermode, so drawing falls back to the Paint default; enabling restores
     * the stored blend mode.
     */
    public void setBlendEnabled(boolean enabled) {
        if (enabled)
            paint.setXfermode(blendMode.getXfermode());
        else
            paint.setXfermode(null);
    }

    public int getWidth() {
        return recycled ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return recycled ? 0 : bitmap.getHeight();
    }

    @Override
    public void copyPixelsToBuffer(Buffer src) {
        if (!recycled) bitmap.copyPixelsToBuffer(src);
    }

    @Override
    public void copyPixelsFromBuffer(Buffer dst) {
        if (!recycled) bitmap.copyPixelsFromBuffer(dst);
    }

    public int getPixel(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    public void clear() {
        bitmap.eraseColor(Color.TRANSPARENT);
    }

    private Bitmap ensureMutable(Bitmap bitmap) {
        // A Canvas needs a mutable target, so an immutable source is copied to ARGB_8888 and the
        // original is recycled.
        if (!bitmap.isMutable()) {
            Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = mutable;
        }
        return bitmap;
    }

    public BitmapLayer copy() {
        // Pixels, visibility, opacity, blend mode, context, name and label carry over; lock, index
        // and matrix start at their defaults.
        BitmapLayer copy = new BitmapLayer(bitmap.copy(Bitmap.Config.ARGB_8888, true), visible, opacity, blendMode, context);
        copy.name = name;
        copy.label = label;
        return copy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LayerMetaInfo toMetaInfo() {
        return new LayerMetaInfo(getWidth(), getHeight(), id, name, label, opacity, visible, blendMode);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Replaces the canvas as well, so getCanvas draws into the new bitmap; the previous bitmap is
     * neither recycled nor kept.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
