/*
 * Each wrapper turns a failed allocation into a null result and puts a short description of the
 * request in the log line, so a null can be traced to the call that failed. The description is the
 * requested size, the resource id or the file path. Overloads without a tag log under this class's
 * simple name. Every result may be null, so callers must check it. The two recycle methods share
 * one guard against null and already recycled bitmaps.
 */
package com.renlenex.animator.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renlenex.animator.common.AnimatorLog;

/**
 * Bitmap allocation and decoding that survive running out of memory: each method catches the
 * OutOfMemoryError, logs it under the caller's tag and returns null.
 */
public class BitmapScaler {

    /**
     * Log tag used by the overloads that take no tag from the caller.
     */
    private static final String TAG = BitmapScaler.class.getSimpleName();

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config, TAG);
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config, String tag) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            logOutOfMemory(tag, "createBitmap " + width + "x" + height);
            return null;
        }
    }

    /**
     * The copy gets the given config and mutability, and the source bitmap is left as it was. On
     * failure the log gives the source's size, because no target size is passed in.
     */
    public static Bitmap createCopy(Bitmap source, boolean mutable, Bitmap.Config config) {
        try {
            return source.copy(config, mutable);
        } catch (OutOfMemoryError e) {
            logOutOfMemory(TAG, "createCopy " + source.getWidth() + "x" + source.getHeight());
            return null;
        }
    }

    /**
     * When width and height already match the source, the platform may return the source itself
     * rather than a new bitmap.
     */
    public static Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
        try {
            return Bitmap.createScaledBitmap(source, width, height, filter);
        } catch (OutOfMemoryError e) {
            logOutOfMemory(TAG, "createScaledBitmap " + width + "x" + height);
            return null;
        }
    }

    public static Bitmap decodeResource(Resources resources, int resId) {
        // Uses default decode options and logs under TAG.
        return decodeResource(resources, resId, null, TAG);
    }

    /**
     * options may be null. A resource that is not a bitmap decodes to null.
     */
    public static Bitmap decodeResource(Resources resources, int resId, BitmapFactory.Options options, String tag) {
        try {
            return BitmapFactory.decodeResource(resources, resId, options);
        } catch (OutOfMemoryError e) {
            logOutOfMemory(tag, "decodeResource " + resId);
            return null;
        }
    }

    /**
     * options may be null. A missing or unreadable file decodes to null.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options, String tag) {
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            logOutOfMemory(tag, "decodeFile " + path);
            return null;
        }
    }

    /**
     * Recycles the bitmap unless it is null or already recycled.
     */
    public static void recycle(Bitmap bitmap) {
        // Because of this guard, a second call for the same bitmap does nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // The same as recycle, under a second name.
        recycle(bitmap);
    }

    private static void logOutOfMemory(String tag, String what) {
        // The log reads the tag, then ": out of memory in ", then the request, for example
        // "createBitmap 640x480".
        AnimatorLog.errorAll(tag, ": out of memory in ", what);
    }
}
