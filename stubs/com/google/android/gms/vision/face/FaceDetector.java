// Stand-in for Play services vision's FaceDetector: a plain skin-colour face finder over the frame's bitmap, the same as the
// native face_detection stand-in (stubs/native); the platform android.media.FaceDetector finds no face under Robolectric.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * Has no release(), unlike Play services' FaceDetector, and finds no landmarks or classifications.
 */
public class FaceDetector {

    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;

    // a face needs at least 1/50 of the bitmap's pixels to be skin-coloured
    private static final int MIN_SKIN_SHARE = 50;

    private final boolean trackingEnabled;
    private final int mode;
    private int nextId = 0;

    private FaceDetector(boolean trackingEnabled, int mode) {
        this.trackingEnabled = trackingEnabled;
        this.mode = mode;
    }

    /**
     * The finder needs no downloaded parts, so it is usable as soon as it is built.
     */
    public boolean isOperational() {
        return true;
    }

    /**
     * Returns the faces found on the frame's bitmap, keyed by face id: at most one, the box around the
     * skin-coloured pixels, none when too few pixels are skin-coloured. Both modes find the same. Without
     * tracking, ids restart at 0 on every frame.
     */
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        long skin = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isSkin(pixels[y * width + x])) {
                    skin++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }

        if (!trackingEnabled) {
            nextId = 0;
        }
        SparseArray<Face> faces = new SparseArray<>();
        if (skin * MIN_SKIN_SHARE >= (long) width * height) {
            // With tracking, every frame's face gets a new id, even when it is the same face. Play
            // services' tracking keeps one id for a face followed across frames.
            int id = nextId++;
            faces.append(id, new Face(id, new PointF(left, top), right - left + 1, bottom - top + 1));
        }
        return faces;
    }

    private static boolean isSkin(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15;
    }

    public static class Builder {

        private boolean trackingEnabled = true;
        private int mode = FAST_MODE;

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(trackingEnabled, mode);
        }
    }
}
