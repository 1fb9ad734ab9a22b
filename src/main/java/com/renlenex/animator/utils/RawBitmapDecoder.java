/*
 * Plugs into Glide as a decoder from File to Bitmap. Glide first asks handles(), which looks only
 * at the first int of the file. Only files that pass reach decode(), which hands the whole file to
 * BitmapLoader and wraps the result in a BitmapResource tied to Glide's bitmap pool.
 */
package com.renlenex.animator.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.renlenex.animator.util.BitmapLoader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Lets Glide load the raw pixel buffers that BitmapLoader writes for frames (signature, width,
 * height, then the pixels). Files of any other kind are left to Glide's own decoders.
 */
public class RawBitmapDecoder implements ResourceDecoder<File, Bitmap> {

    private final BitmapPool bitmapPool;

    public RawBitmapDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(File source, Options options) throws IOException {
        // Twelve bytes are three 4-byte ints (the signature, width and height), so a shorter file
        // cannot be a buffer; the check also keeps readInt from running off the end of a tiny
        // file.
        if (source.length() < 12) {
            return false;
        }
        DataInputStream in = new DataInputStream(new FileInputStream(source));
        try {
            // DataInputStream reads the int big-endian, so the signature is matched in that byte
            // order.
            return in.readInt() == BitmapLoader.BUFFER_SIGNATURE;
        } finally {
            in.close();
        }
    }

    /**
     * The buffer is decoded at its stored size; Glide's transformations scale it for the target.
     */
    @Override
    public Resource<Bitmap> decode(File source, int width, int height, Options options) throws IOException {
        return BitmapResource.obtain(BitmapLoader.loadFromFile(source.getAbsolutePath(), 0, 0), bitmapPool);
    }
}
