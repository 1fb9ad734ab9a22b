// Stand-in for the maker's native video encoder, which VideoExportTask uses below API 18 only. The native
// library is not available, so this plain stand-in has just the members the app calls and writes nothing.
package com.socialin.android.encoder;

import android.graphics.Bitmap;

import java.io.File;

public class Encoder {

    public void init(int width, int height, int fps, Object settings) {
    }

    public void startVideoGeneration(File output) {
    }

    public void addFrame(Bitmap frame, int durationMs) {
    }

    public void endVideoGeneration() {
    }
}
