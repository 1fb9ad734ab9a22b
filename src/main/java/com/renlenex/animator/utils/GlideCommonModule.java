/*
 * Plugs into Glide setup and leaves Glide's default options as they are. It appends a
 * RawBitmapDecoder that shares Glide's bitmap pool, so this decoder is tried after any decoders
 * already registered for File to Bitmap.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

import java.io.File;

import garteto.glide.GlideSetupModule;

public class GlideCommonModule implements GlideSetupModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Registry registry) {
        // setup decoders
        registry.append(File.class, Bitmap.class, new RawBitmapDecoder(Glide.get(context).getBitmapPool()));
    }
}
