/*
 * Renders a layer's bitmap, stretched to a fixed width and height, into a new bitmap on the
 * calling thread. The result is wrapped in a BitmapDrawable and delivered to a callback through a
 * Handler on the main thread. The shared Paint filters the bitmap so downscaling is smoothed, and
 * every call creates a new thumbnail bitmap.
 */
package com.renlenex.animator.drawing.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.animator.drawing.layer.BitmapLayer;

/**
 * Makes small previews of layers at a fixed size.
 */
public class ThumbnailGenerator {

    public interface Callback {
        void onThumbnailReady(BitmapLayer layer, Drawable drawable);
    }

    private final Resources resources;
    private final int width;
    private final int height;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread called
     * generate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ThumbnailGenerator(Resources resources, int width, int height) {
        this.resources = resources;
        this.width = width;
        this.height = height;
    }

    /**
     * Scales the layer's pixels into a thumbnail of the generator's size at once, then hands it
     * to the callback on the main thread after the current work there is done.
     */
    public void generate(final BitmapLayer layer, final Callback callback) {
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap source = layer.getBitmap();
        // The whole source is mapped onto the whole thumbnail, so the aspect ratio is not kept: a
        // 1000x500 layer in a 100x100 thumbnail is scaled by 0.1 across and 0.2 down.
        new Canvas(thumbnail).drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, width, height), paint);
        final Drawable drawable = new BitmapDrawable(resources, thumbnail);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onThumbnailReady(layer, drawable);
            }
        });
    }
}
