/*
 * Hosts a live camera preview on a SurfaceView and follows the surface lifecycle. surfaceCreated
 * opens the camera and starts the preview, and surfaceChanged stops it, picks the supported
 * preview size closest to the surface, sets the display rotation and restarts it. surfaceDestroyed
 * releases the camera. The surface size is stored in fields that the size comparator reads, so it
 * must be set before sorting.
 */
package com.renlenex.animator.drawing.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlenex.animator.common.AnimatorLog;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = CameraPreview.class.getSimpleName();
    private Camera camera;
    /**
     * Set in surfaceChanged before setOptimalPreviewSize sorts the sizes, because the comparator
     * measures distance from these values.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Orders sizes by the sum of absolute width and height differences from the surface, closest
     * first. Example: for a 1080x1920 surface, 1080x1920 scores 0 and 1920x1080 scores
     * 840+840=1680.
     */
    private final Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int rightWidthDiff = Math.abs(rhs.width - previewWidth);
            int rightHeightDiff = Math.abs(rhs.height - previewHeight);

            int leftWidthDiff = Math.abs(lhs.width - previewWidth);
            int leftHeightDiff = Math.abs(lhs.height - previewHeight);

            int rightDiffSum = rightWidthDiff + rightHeightDiff;
            int leftDiffSum = leftWidthDiff + leftHeightDiff;

            if (leftDiffSum < rightDiffSum) {
                return -1;
            }
            if (leftDiffSum == rightDiffSum) {
                return 0;
            }
            return 1;
        }
    };

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Push buffers were required for camera preview on early platform versions. Later versions
        // ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        previewWidth = width;
        previewHeight = height;
        if (camera != null) {
            // The preview must be stopped before its size is changed, and it is restarted below.
            camera.stopPreview();

            Camera.Parameters parameters = camera.getParameters();
            setOptimalPreviewSize(parameters, width, height);

            // The rotation is computed from camera id 0 and applied to the camera directly. The
            // cast requires that this view be hosted in an Activity.
            updateDisplayOrientation((Activity) getContext(), 0, camera);

            camera.setParameters(parameters);

            try {
                // The holder is attached again because the surface may have changed since
                // openCamera attached it.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera for other users while the surface is gone. The next surfaceCreated
        // opens it again.
        releaseCamera();
    }

    private final void updateDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int screenOrientationDegrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                screenOrientationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                screenOrientationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                screenOrientationDegrees = 270;
                break;
            default:
                break;
        }
        int displayOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Uses the same front and back formulas as CameraOrientation.getDisplayOrientation.
            displayOrientation = (info.orientation + screenOrientationDegrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (info.orientation - screenOrientationDegrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
    }

    private final void releaseCamera() {
        if (camera != null) {
            camera.release();
            // Clearing the field stops surfaceChanged from using a released camera.
            camera = null;
        }
    }

    private final void openCamera() {
        // Prevents holding two camera handles if surfaceCreated runs again without a
        // surfaceDestroyed in between.
        if (camera != null) {
            releaseCamera();
        }

        try {
            // Camera.open throws a RuntimeException when the camera is in use or unavailable, and
            // it returns null when there is no back-facing camera. Both cases leave camera null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
            return;
        }
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            AnimatorLog.debug(TAG, "Got unexpected exception: " + e.getMessage());
        }
    }

    private final void setOptimalPreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // Sorts the list in place, so the closest size ends up at index 0.
        Collections.sort(previewSizes, sizeComparator);

        Camera.Size previewSize = previewSizes.get(0);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
    }
}
