/*
 * Detects faces in bitmaps, either with the Play services Mobile Vision detector or with a native
 * library loaded when the class initialises, and finds facial landmark points inside one face
 * through native code. The native detectors live behind long handles set by initFaceDetection and
 * initLandmarkDetection, where zero means not initialised; detectFacesCpp and findLandmarks throw
 * while their handle is zero. detect picks a path from apiMode and switches to the native path for
 * good when the Play services check throws. Both detection paths shrink large bitmaps to fit
 * 640x480 and return PFace boxes divided back by the scale ratio into the input bitmap's
 * coordinates.
 */
package com.renlenex.pitools.facedetection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.renlenex.pitools.facedetection.exception.FaceLandmarkDetectorNotInitializedException;
import com.renlenex.pitools.facedetection.exception.LowStorageException;
import com.renlenex.pitools.facedetection.exception.PlayServicesNotAvailableException;
import com.renlenex.pitools.facedetection.exception.PlayServicesUserResolvableException;

import java.util.ArrayList;
import java.util.List;

import garteto.util.LogUtils;
import garteto.ao.PlayServicesChecker;

public class FaceDetectionManager {

    private static final String TAG = FaceDetectionManager.class.getSimpleName();

    static {
        // Runs before any native method can be called; if the library cannot be loaded, class
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("face_detection");
    }

    /**
     * Built on the first Mobile Vision detection and reused for every later one.
     */
    private FaceDetector faceDetector;
    private long landmarkDetectorHandle = 0;
    private long faceDetectorHandle = 0;

    // 0: Mobile Vision API, 1: native (C++) detector
    private int apiMode = 0;

    /**
     * Initializes the face landmark detector with the binary data files used during detection.
     * If any of the paths is empty, landmark detection stays disabled.
     */
    public void initLandmarkDetection(String preloadFilePath, String detectorFilePath, String landmarksFilePath, String eyebrowsFilePath) {
        // All four paths are required; if any is null or empty the handle stays 0, and
        // findLandmarks then throws.
        if (TextUtils.isEmpty(preloadFilePath) || TextUtils.isEmpty(detectorFilePath) || TextUtils.isEmpty(landmarksFilePath) || TextUtils.isEmpty(eyebrowsFilePath)) {
            LogUtils.info(TAG, "Using face detector without face landmark detection...");
        } else {
            landmarkDetectorHandle = initLD(preloadFilePath, detectorFilePath, landmarksFilePath, eyebrowsFilePath);
        }
    }

    private native long initLD(String preloadFilePath, String detectorFilePath, String landmarksFilePath, String eyebrowsFilePath);

    private native long releaseLD(long faceLandmarDetectorHandle);

    public void initFaceDetection(){
        faceDetectorHandle = initFD();
    }

    private native long initFD();
    private native long releaseFD(long faceDetectorHandle);

    public void setApiMode(int mode) {
        // Only 0 (Mobile Vision) and 1 (native) are accepted; any other value throws and leaves
        // the mode unchanged.
        if (mode != 0 && mode != 1) {
            throw new IllegalStateException("Unknown API set, use API_MOBILE_VISION or API_CPP");
        }
        apiMode = mode;
    }

    public List<PFace> detect(Context context, Bitmap bitmap) throws LowStorageException {

        if (apiMode == 0) {
            try {
                // If the check returns false without throwing, apiMode stays 0, the native branch
                // below is skipped and the method returns null.
                if (PlayServicesChecker.checkPlayServices(context)) {
                    return detectFacesMobileVision(context, bitmap);
                }
            } catch (PlayServicesNotAvailableException | PlayServicesUserResolvableException e) {
                Log.e(TAG, "Play services issue", e);
                Log.e(TAG, "Changing API to CPP");
                // The switch persists, so every later call goes straight to the native detector.
                setApiMode(1);
            }
        }

        if (apiMode == 1) {
            return detectFacesCpp(bitmap);
        }

        return null;
    }

    /**
     * Find landmarks over bitmap and fills landmarks of detected face.
     * @param bitmap an analyzed bitmap.
     * @param face the face represents rectangle area where face exists.
     * @return int value. represents count of detected landmarks
     * @throws FaceLandmarkDetectorNotInitializedException
     */
    public int findLandmarks(Bitmap bitmap, PFace face) throws FaceLandmarkDetectorNotInitializedException {
        if (landmarkDetectorHandle == 0) {
            throw new FaceLandmarkDetectorNotInitializedException();
        }

        LogUtils.debug(TAG, "Detecting landmarks ... ");

        Rect faceBounds = face.toRect();

        long t1 = System.currentTimeMillis();
        // The native call fills at most 200 entries in each array and returns how many are valid.
        final int MAX_LANDMARKS_COUNT = 200;
        int resultPointCount;
        int[] pointX = new int[MAX_LANDMARKS_COUNT], pointY = new int[MAX_LANDMARKS_COUNT];
        List<Point> landmarks = new ArrayList<>();
        int dx = 0, dy = 0;
        float f = 1;

        // Native mode searches the full bitmap inside the given bounds, so dx, dy = 0 and f = 1
        // leave the returned points unchanged.
        if (apiMode == 1) {
            resultPointCount = detectLandmarks(landmarkDetectorHandle, bitmap, faceBounds.left, faceBounds.top, faceBounds.width(), faceBounds.height(),pointX, pointY, MAX_LANDMARKS_COUNT);
        } else {
            // Crop with about 20 px of margin on the left and top and 10 px on the right and
            // bottom, limited to the bitmap. Example: face at (100, 80), 200x200, in a 1000x1000
            // bitmap gives dx 80, dy 60 and a 230x230 crop.
            dx = Math.max(faceBounds.left - 20, 0);
            dy = Math.max(faceBounds.top - 20, 0);
            int width = Math.min(faceBounds.width() + 30, bitmap.getWidth() - dx);
            int height = Math.min(faceBounds.height() + 30, bitmap.getHeight() - dy);
            Bitmap cropped = Bitmap.createBitmap(bitmap, dx, dy, width, height);
            if (width > 110 || height > 110) {
                LogUtils.debug(TAG, "Resizing bitmap...");
                float sx = 110f / width;
                float sy = 110f / height;
                // The larger ratio is taken, so the shorter side becomes 110 px. For the 230x230
                // crop, f = 110/230 ≈ 0.478, giving a 110x110 bitmap.
                f = sy > sx ? sy : sx;
                Matrix scale = new Matrix();
                scale.postScale(f, f);
                cropped = Bitmap.createBitmap(cropped, 0, 0, width, height, scale, false);
            }
            // Detection runs again on the small crop to get a box for the landmark call; it needs
            // initFaceDetection to have run even though the mode is Mobile Vision.
            List<PFace> detectedFaces = detectFacesCpp(cropped);

            long t2 = System.currentTimeMillis();

            LogUtils.debug(TAG, "Face Detection difference:: " + (t2 - t1));

            if (!detectedFaces.isEmpty()) {
                // Only the first face found in the crop is used.
                PFace detectedFace = detectedFaces.get(0);
                resultPointCount = detectLandmarks(landmarkDetectorHandle, cropped, (int)detectedFace.getPosition().x, (int) detectedFace.getPosition().y, (int) detectedFace.getWidth(), (int) detectedFace.getHeight() ,pointX, pointY, MAX_LANDMARKS_COUNT);
            } else {
                resultPointCount = 0;
                // With no face in the crop there are no points, and the offsets are reset.
                dx = dy = 0;
            }
            // Bitmap.createBitmap may return its source unchanged, so this check keeps the
            // caller's bitmap from being recycled.
            if (cropped != bitmap) {
                cropped.recycle();
            }
        }

        for (int i = 0; i < resultPointCount; i++) {
            // Points are mapped back by undoing the scale and then the crop offset. Example: (55,
            // 55) with f ≈ 0.478, dx 80, dy 60 becomes (195, 175).
            landmarks.add(new Point(((int)(pointX[i]/f)) + dx, ((int)(pointY[i]/f)) + dy));
        }

        long t2 = System.currentTimeMillis();

        LogUtils.debug(TAG, "Time Difference:: " + (t2 - t1)/1000f);

        // Replaces the face's landmark list even when no points were found.
        face.setLandmarks(landmarks);

        return resultPointCount;
    }

    private List<PFace> detectFacesMobileVision(Context context, Bitmap bitmap) throws LowStorageException {
        LogUtils.debug(TAG, "Detecting face via Mobile Vision API ... ");

        if (faceDetector == null) {
            // Tracking is off because each call handles a single still image.
            faceDetector = new FaceDetector.Builder(context)
                                           .setTrackingEnabled(false)
                                           .setMode(FaceDetector.ACCURATE_MODE)
                                           .build();
        }

        // Downscale large bitmaps before detection
        Bitmap normalizedBitmap;

        int bh = bitmap.getHeight(), bw = bitmap.getWidth();
        float scaleRatio = 1;
        // Fits within 640x480 while keeping the aspect ratio. Example: 1920x1080 gives ratios
        // 0.333 and 0.444; the smaller, 0.333, produces 640x360.
        if (bw > 640 || bh > 480) {
            LogUtils.debug(TAG, "Resizing bitmap...");
            float scaleWidth = 640f / bw;
            float scaleHeight = 480f / bh;
            scaleRatio = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
            Matrix scale = new Matrix();
            scale.postScale(scaleRatio, scaleRatio);
            normalizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, scale, false);

        } else {
            // Copied even when small so that the recycle at the end never frees the caller's
            // bitmap.
            normalizedBitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        Frame frame = new Frame.Builder().setBitmap(normalizedBitmap).build();

        long t1 = System.currentTimeMillis();

        LogUtils.debug(TAG, "Start time:: " + t1);

        SparseArray<Face> detectedFaces = faceDetector.detect(frame);

        long t2 = System.currentTimeMillis();

        if (!faceDetector.isOperational()) {
            LogUtils.warn(TAG, "Face detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for a sticky broadcast returns the current sticky
            // intent, which is non-null while storage is low.
            boolean hasLowStorage = context.registerReceiver(null, filter) != null;

            if (hasLowStorage) {
                LogUtils.warn(TAG, "Device has low storage");
                throw new LowStorageException("Low storage can't ");
            }
        }

        LogUtils.debug(TAG, "End time:: " + t2);
        LogUtils.debug(TAG, "Time Difference:: " + (t2 - t1));

        List<PFace> foundFaces = new ArrayList<>();
        if (detectedFaces != null) {
            for (int i = 0; i < detectedFaces.size(); i++) {
                // The original bitmap size is passed so PFace can clip each box after scaling it
                // back to original coordinates.
                PFace foundFace = new PFace(detectedFaces.get(detectedFaces.keyAt(i)), bitmap.getWidth(), bitmap.getHeight(), scaleRatio, scaleRatio);
                foundFaces.add(foundFace);
            }
        }
        LogUtils.debug(TAG, "Found " + detectedFaces.size() + " faces!");

        // Frees only the scaled bitmap or the copy made above.
        normalizedBitmap.recycle();

        return foundFaces;
    }

    private List<PFace> detectFacesCpp(Bitmap bitmap) {

        if (faceDetectorHandle == 0) {
            // Uses the landmark exception type for a missing face detector too; this method
            // declares no throws, so that exception must be unchecked.
            throw new FaceLandmarkDetectorNotInitializedException();
        }

        final int MAX_FACES_COUNT = 100;
        int detectedFacesCount;
        int[] facePositionX = new int[MAX_FACES_COUNT], facePositionY = new int[MAX_FACES_COUNT];
        int[] faceWidth = new int[MAX_FACES_COUNT], faceHeight = new int[MAX_FACES_COUNT];

        long t1 = System.currentTimeMillis();

        LogUtils.debug(TAG, "Start time:: " + t1);

        Bitmap normalizedBitmap;
        float scaleRatio = 1;
        int bh = bitmap.getHeight(), bw = bitmap.getWidth();
        if (bw > 640 || bh > 480) {
            LogUtils.debug(TAG, "Resizing bitmap...");
            float scaleWidth = 640f / bw;
            float scaleHeight = 480f / bh;
            scaleRatio = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
            Matrix scale = new Matrix();
            scale.postScale(scaleRatio, scaleRatio);
            normalizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, scale, false);
        } else {
            normalizedBitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        // The native detector writes up to MAX_FACES_COUNT boxes in the scaled bitmap's
        // coordinates; PFace divides them back by scaleRatio.
        detectedFacesCount = detectFaces(faceDetectorHandle, normalizedBitmap, facePositionX, facePositionY, faceWidth, faceHeight, MAX_FACES_COUNT);

        long t2 = System.currentTimeMillis();

        List<PFace> foundFaces = new ArrayList<>();
        for (int i = 0; i < detectedFacesCount; i++) {
            foundFaces.add(new PFace(facePositionX[i], facePositionY[i], faceWidth[i], faceHeight[i], scaleRatio, scaleRatio));
        }
        normalizedBitmap.recycle();

        LogUtils.debug(TAG, "End time:: " + t2);
        LogUtils.debug(TAG, "Time Difference:: " + (t2 - t1));

        return foundFaces;
    }

    /**
     * @return Integer count of detectedPoints
     */
    private native int detectLandmarks(long landmarkDetectorHandle, Bitmap bitmap, int faceX, int faceY, int faceWidth, int faceHeight, int[] pointX, int[] pointY, int maxResultPointCount);

    private native int detectFaces(long th,Bitmap bitmap, int[] facePositionX, int[] facePositionY, int[] faceWidth, int[] faceHeight, int maxResultPointCount);


}
