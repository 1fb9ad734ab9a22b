/*
 * Both lookups share one scan over the camera ids in ascending order. The scan reuses a single
 * CameraInfo and stops at the first match, so the lowest matching id is returned.
 */
package com.renlenex.animator.utils;

import android.hardware.Camera;

/**
 * Finds the device's cameras by the way they face.
 */
public class CameraUtils {

    /**
     * @return the id of the first front-facing camera, or -1 when there is none
     */
    public static int getFrontCameraId() {
        return findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * @return the id of the first back-facing camera, or -1 when there is none
     */
    public static int getBackCameraId() {
        return findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids run from 0 to getNumberOfCameras() - 1. With no cameras the loop does not
        // run, and -1 is returned.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }
}
