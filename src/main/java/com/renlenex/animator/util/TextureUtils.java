/*
 * Decodes brush textures through BitmapScaler.decodeFile, so a decode that runs out of memory also
 * returns null and is logged under this class's tag.
 */
package com.renlenex.animator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads brush textures.
 */
public class TextureUtils {

    private static final String TAG = TextureUtils.class.getSimpleName();

    /**
     * Decodes the texture file at full size (no density scaling) as ARGB_8888. Returns null when
     * the path is null or the file cannot be decoded, which leaves a brush without texture.
     */
    public static Bitmap decodeTexture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        return BitmapScaler.decodeFile(path, options, TAG);
    }
}
