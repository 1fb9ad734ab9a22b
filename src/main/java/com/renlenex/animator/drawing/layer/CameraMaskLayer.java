/*
 * Exposes a camera-mask bitmap through the Layer interface, with its own canvas, paint, id, name,
 * label and a BELOW or ABOVE placement value. draw paints the bitmap at the origin with the stored
 * paint. Width, height and copying pixels out throw IllegalStateException once the layer is
 * flagged as recycled, while the other members use the bitmap without checking.
 */
package com.renlenex.animator.drawing.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.renlenex.animator.drawing.state.LayerMetaInfo;

import java.nio.Buffer;

/**
 * Wraps the layer used for handling the camera mask
 */
@SuppressWarnings("unused")
public class CameraMaskLayer implements Layer {

    public enum MaskPlacement{
        BELOW, ABOVE
    }

    private BitmapLayer layer;
    private Bitmap bitmap;
    private Canvas canvas;

    private String id;
    private String name;
    private String label;

    private MaskPlacement placement;

    private boolean recycled;
    private Paint paint;

    public void draw(Canvas canvas){
        // Draws at the origin whatever the placement is; this class only exposes placement through
        // getPlacement.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public void eraseColor(int color) {
        bitmap.eraseColor(color);
    }

    public MaskPlacement getPlacement() {
        return placement;
    }

    public BitmapLayer getLayer() {
        return layer;
    }

    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public int getByteCount() {
        // Row bytes times height, so any row padding is counted.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public void copyPixelsToBuffer(Buffer src) {
        ensureNotRecycled();
        bitmap.copyPixelsToBuffer(src);
    }

    @Override
    public void copyPixelsFromBuffer(Buffer dst) {
        bitmap.copyPixelsFromBuffer(dst);
    }

    public int getWidth() {
        ensureNotRecycled();
        return bitmap.getWidth();
    }

    public int getHeight() {
        ensureNotRecycled();
        return bitmap.getHeight();
    }

    private void ensureNotRecycled(){
        if (recycled) throw new IllegalStateException("Cannot draw recycled layer");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getName() {
        return name;
    }

    public LayerMetaInfo toMetaInfo() {
        // Reports a fixed opacity of 255, visible and NORMAL blend whatever the paint holds;
        // because it calls getWidth, it throws once the layer is recycled.
        return new LayerMetaInfo(getWidth(), getHeight(), id, name, label, 255, true, BlendMode.NORMAL);
    }
}
