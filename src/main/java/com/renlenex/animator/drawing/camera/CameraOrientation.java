/*
 * Works out the rotation in degrees to pass to Camera.setDisplayOrientation so the preview appears
 * upright. It combines the camera sensor's mounting angle with the current display rotation, and
 * it mirrors the result for front-facing cameras.
 */
package com.renlenex.animator.drawing.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraOrientation {

    @TargetApi(9)
    public static int getDisplayOrientation(Activity activity, int cameraId) {
        int orientation;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Covers ROTATION_0 through the default branch, which leaves 0.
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
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the angles are added and then negated modulo 360.
            // Example: sensor 270 and display 90 give (270+90)%360=0, then (360-0)%360=0.
            orientation = (info.orientation + screenOrientationDegrees) % 360;
            orientation = (360 - orientation) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo. Example: sensor 90 and
            // display 180 give (90-180+360)%360=270.
            orientation = (info.orientation - screenOrientationDegrees + 360) % 360;
        }
        return orientation;
    }
}
