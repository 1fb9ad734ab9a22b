// Stand-in for Play services vision's FaceDetector: finds faces on a frame's bitmap with the platform android.media.FaceDetector.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;

    private static final int MAX_FACES = 16;

    private final boolean trackingEnabled;
    private final int mode;
    private int nextId = 0;

    private FaceDetector(boolean trackingEnabled, int mode) {
        this.trackingEnabled = trackingEnabled;
        this.mode = mode;
    }

    /**
     * The platform detector needs no downloaded parts, so it is usable as soon as it is built.
     */
    public boolean isOperational() {
        return true;
    }

    /**
     * Returns the faces found on the frame's bitmap, keyed by face id. The platform detector reports the
     * mid-point between the eyes and the eye distance; the box spans one eye distance to each side of the
     * mid-point, one above it and one and a half below it. Without tracking, ids restart at 0 on every frame.
     */
    public SparseArray<Face> detect(Frame frame) {
        Bitmap source = frame.getBitmap();
        // the platform detector reads only RGB_565 bitmaps of even width
        int width = source.getWidth() - (source.getWidth() % 2);
        Bitmap bitmap = source;
        if (source.getConfig() != Bitmap.Config.RGB_565 || width != source.getWidth()) {
            bitmap = Bitmap.createBitmap(width, source.getHeight(), Bitmap.Config.RGB_565);
            new android.graphics.Canvas(bitmap).drawBitmap(source, 0, 0, null);
        }

        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
        if (bitmap != source) {
            bitmap.recycle();
        }

        if (!trackingEnabled) {
            nextId = 0;
        }
        SparseArray<Face> faces = new SparseArray<>();
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            // fast mode drops the faces the platform detector is unsure of
            if (mode == FAST_MODE && found[i].confidence() < android.media.FaceDetector.Face.CONFIDENCE_THRESHOLD) {
                continue;
            }
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            int id = nextId++;
            faces.append(id, new Face(id, new PointF(mid.x - eyes, mid.y - eyes), 2 * eyes, 2.5f * eyes));
        }
        return faces;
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
