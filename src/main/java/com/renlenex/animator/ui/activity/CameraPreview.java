/*
 * Shows a live camera preview in a SurfaceView sized to the preview's aspect ratio, and while
 * capturing saves preview frames as JPEG files, at most one every 125 ms, notifying a listener
 * with each saved path. attach must come first: onMeasure reads the camera's supported sizes and
 * stores previewSize, which the surface callback then applies when the surface changes.
 * enablePreviewCallback starts frame delivery to onPreviewFrame, startCapture and stopCapture
 * toggle saving, and release detaches the surface callback and frame delivery. lastFrame always
 * holds the newest preview buffer, whether or not capturing is on.
 */
package com.renlenex.animator.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlenex.animator.project.ProjectManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CameraPreview extends SurfaceView implements Camera.PreviewCallback {

    /**************************************************************************
     * constant
     **************************************************************************/

    private static final String TAG = CameraPreview.class.getSimpleName();

    /**************************************************************************
     * member
     **************************************************************************/
    ProjectManager projectManager;

    private Camera camera;
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceHolder holder;
    /**
     * Chosen in onMeasure and applied in surfaceChanged, so a measure pass has to happen before
     * the surface changes.
     */
    private Camera.Size previewSize;

    /**
     * Time of the last saved frame, or of startCapture until the first save; drives the 125 ms
     * throttle.
     */
    private long lastFrameTime;
    private int cameraId;

    private int measuredWidth;
    private int measuredHeight;
    private boolean capturing = false;
    private byte[] lastFrame;
    private Activity activity;
    private FrameReadyListener frameListener;

    private boolean frontFacing = true;

    /**************************************************************************
     * initialization/finalization
     **************************************************************************/

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
    }

    /**************************************************************************
     * interface implementation
     **************************************************************************/

    public void attach(Activity activity, Camera camera, int cameraId) {
        // Stores the camera and activity used later by measuring, orientation and saving; the
        // other methods dereference camera, so attach has to precede them.
        this.camera = camera;
        this.activity = activity;
        this.cameraId = cameraId;
        holder = getHolder();
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Rotates the preview to match both the camera's mounting angle and the
                    // current screen rotation.
                    final int displayOrientation = getDisplayOrientation();
                    CameraPreview.this.camera.setDisplayOrientation(displayOrientation);
                    CameraPreview.this.camera.setPreviewDisplay( holder );
                    CameraPreview.this.camera.startPreview();
                } catch (IOException e) {
                    Log.d( TAG, "Error setting camera preview: " + e.getMessage() );
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {}

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Without a surface there is nothing to attach the preview to.
                if (CameraPreview.this.holder.getSurface() == null) {
                    // preview surface does not exist
                    return;
                }

                try {
                    // Preview parameters are changed only while the preview is stopped; the
                    // exception is ignored because the preview may not be running yet.
                    CameraPreview.this.camera.stopPreview();
                } catch (Exception e){
                    // ignore: tried to stop a non-existent preview
                }
                Camera.Parameters parameters;
                try {
                    parameters = CameraPreview.this.camera.getParameters();
                }
                catch ( Exception e ) {
                    // If parameters cannot be read, the preview stays stopped until the next
                    // surface change.
                    return;
                }
                parameters.setPreviewSize( previewSize.width, previewSize.height );

                // Picks the first supported mode among continuous picture, continuous video and
                // fixed; otherwise the camera's current focus mode is kept.
                final String mode = chooseFocusMode( parameters.getSupportedFocusModes() );
                if ( mode != null )
                    parameters.setFocusMode( mode );
                CameraPreview.this.camera.setParameters( parameters );

                // start preview with new settings
                try {
                    CameraPreview.this.camera.setPreviewDisplay( CameraPreview.this.holder );
                    CameraPreview.this.camera.startPreview();
                } catch (Exception e){
                    Log.d( TAG, "Error starting camera preview: " + e.getMessage() );
                }
            }
        };
        holder.addCallback( surfaceCallback );
        projectManager = ProjectManager.getInstance();
    }

    public void enablePreviewCallback() {
        if ( camera != null ) {
            camera.setPreviewCallback( this );
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Kept for every frame, even when not capturing.
        lastFrame = bytes;
        if (capturing) {
            long now = System.currentTimeMillis();
            // Integer division makes this true once at least 125 ms have passed: 124 ms gives 0
            // and is skipped, 250 ms gives 2 and saves; frames are saved on the first frame after
            // the gap, so the rate stays at or below about eight per second.
            if ((now - lastFrameTime) / 125 >= 1) {
                lastFrameTime = now;
                String outputPath = buildOutputPath( "CartoonAnimator" );
                // The listener hears only about frames that were written successfully.
                if ( saveFrame( lastFrame, outputPath) ) {
                    if ( frameListener != null )
                        frameListener.onFrameSaved( outputPath );
                }
            }
        }
    }

    /**************************************************************************
     * utility methods
     **************************************************************************/

    private String buildOutputPath(String subDirectoryName) {
        // Only the last directory level is created; the parent external storage directory must
        // already exist.
        File imageFile = new File( Environment.getExternalStorageDirectory() + "/" + subDirectoryName );
        if (!imageFile.exists()) {
            imageFile.mkdir();
        }
        // The name is "img" plus the current milliseconds with no extension; the 125 ms throttle
        // keeps consecutive saves from sharing a name.
        return imageFile.getAbsoluteFile() + "/" + "img" + System.currentTimeMillis();
    }

    public void startCapture() {
        capturing = true;
        // Resetting the clock here delays the first save by at least 125 ms after capture starts.
        lastFrameTime = System.currentTimeMillis();
    }

    public void stopCapture() {
        capturing = false;
    }

    public boolean saveFrame(byte[] frameData, String output) {
        // Size and format are read from the camera at save time so they match the buffer the
        // camera actually delivered.
        Camera.Parameters parameters = camera.getParameters();
        int wi = parameters.getPreviewSize().width;
        int he = parameters.getPreviewSize().height;

        YuvImage img = new YuvImage(frameData, parameters.getPreviewFormat(), wi, he, null);
        try {
            FileOutputStream fos = new FileOutputStream(output);
            // Compresses the whole frame at quality 100.
            img.compressToJpeg( new Rect(0, 0, wi, he), 100, fos );
            fos.close();
        } catch ( IOException e ) {
            e.printStackTrace();
            // A failure to open or write the file is reported as false and no listener call
            // follows.
            return false;
        }
        return true;
    }

    public void setFront(boolean front) {
        frontFacing = front;
    }

    public void setFrameReadyListener(FrameReadyListener frameReadyListener) {
        this.frameListener = frameReadyListener;
    }

    public String chooseFocusMode(List<String> modes) {
        // Checks in preference order and returns null when none of the three modes is supported.
        if ( modes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if ( modes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO ) )
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        if ( modes.contains( Camera.Parameters.FOCUS_MODE_FIXED ) )
            return Camera.Parameters.FOCUS_MODE_FIXED;
        return null;
    }

    public int getDisplayOrientation() {
        final int SCREEN_ROTATION_0 = 0;
        final int SCREEN_ROTATION_90 = 90;
        final int SCREEN_ROTATION_180 = 180;
        final int SCREEN_ROTATION_270 = 270;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int screenRotation = SCREEN_ROTATION_0;
        // Maps the display's rotation constant to degrees; any other value leaves 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                screenRotation = SCREEN_ROTATION_90;
                break;
            case Surface.ROTATION_180:
                screenRotation = SCREEN_ROTATION_180;
                break;
            case Surface.ROTATION_270:
                screenRotation = SCREEN_ROTATION_270;
                break;
        }
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera with mounting angle 270 and screen rotation 0: (270 + 0) % 360 = 270,
            // then (360 - 270) % 360 = 90.
            result = (cameraInfo.orientation + screenRotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back camera mounted at 90 with the screen at 90: (90 - 90 + 360) % 360 = 0; adding
            // 360 keeps the result non-negative.
            result = (cameraInfo.orientation - screenRotation + 360) % 360;
        }
        return result;
    }

    /**
     * Calculate screen dimension for Activity. And measure CameraPreview.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are first resolved from the measure specs, with the suggested minimum
        // as the preferred size.
        measuredWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measuredHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        List<Camera.Size> supportedPreviewSizes = null;

        try {
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        } catch (Exception e) {
            // If parameters cannot be read, the view takes the resolved size unchanged, tries to
            // reconnect the camera and returns without choosing a preview size.
            setMeasuredDimension(measuredWidth, measuredHeight);
            try {
                camera.reconnect();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
            e.printStackTrace();
            return;
        }

        if (supportedPreviewSizes != null) {
            // The fixed 90 makes the target ratio height over width of the resolved view size.
            previewSize = getOptimalPreviewSize(
                    90, measuredWidth,
                    measuredHeight, camera.getParameters() );
        }

        float ratio;
        // The ratio is always long side over short side, at least 1: a 640x480 preview gives
        // 1.333, so a 1080 pixel wide view is measured 1440 tall.
        if (previewSize.height >= previewSize.width) {
            ratio = (float)previewSize.height / (float) previewSize.width;
        } else {
            ratio = (float)previewSize.width / (float) previewSize.height;
        }

        // Height is derived from the width and the preview ratio; the resolved height only feeds
        // the size choice.
        setMeasuredDimension(measuredWidth, (int) (measuredWidth * ratio));
    }

    /**
     * Stops the surface callback and frame delivery; the Camera itself is neither stopped nor
     * released here.
     */
    public void release() {
        holder.removeCallback(surfaceCallback);
        camera.setPreviewCallback(null);
    }

    /**
     * Calculate optimal preview size that fits surface.
     *
     * @param phoneOrientation rotation angle of phone.
     * @param surfaceWidth width of Surface.
     * @param surfaceHeight height of Surface.
     * @param params Camera parameters.
     * @return optimal size for Camera preview.
     */
    public Camera.Size getOptimalPreviewSize(int phoneOrientation, int surfaceWidth,
                                      int surfaceHeight, Camera.Parameters params) {
        // Sizes whose width/height ratio differs from the target by 0.3 or more are ignored.
        final double FLOAT_ERROR = 0.3;
        double targetRatio;
        Camera.Size optimalSize = null;
        if ((phoneOrientation == 90) || (phoneOrientation == 270)) {
            // Surface 1080x1440 at 90 degrees gives 1440 / 1080 = 1.333, comparable with landscape
            // camera sizes such as 1440x1080.
            targetRatio = (double) surfaceHeight / surfaceWidth;
        } else {
            targetRatio = (double) surfaceWidth / surfaceHeight;
        }
        List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        // TreeMap orders keys by ascending ratio difference, so the loops below visit the closest
        // ratios first.
        Map<Double, List<Camera.Size>> sizesWithRatio = new TreeMap<Double, List<Camera.Size>>();
        for (Camera.Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - targetRatio);
            if (diff < FLOAT_ERROR) {
                // Sizes with exactly the same difference share one list.
                if (sizesWithRatio.keySet().contains(diff)) {
                    sizesWithRatio.get(diff).add(size);
                } else {
                    List<Camera.Size> listSizes = new ArrayList<Camera.Size>();
                    listSizes.add(size);
                    sizesWithRatio.put(diff, listSizes);
                }
            }
        }
        for (Map.Entry<Double, List<Camera.Size>> entry : sizesWithRatio.entrySet()) {
            for (Camera.Size sizeFromList : entry.getValue()) {
                // Both sides are compared with surfaceWidth, and with no break the last match is
                // kept, which is a qualifying size from the group with the largest difference; for
                // the 1080x1440 example, 1440x1080 (difference 0) qualifies while 1920x1080
                // (1.778, difference 0.444) was filtered out earlier.
                if ((sizeFromList.width >= surfaceWidth) && (sizeFromList.height >= surfaceWidth)) {
                    optimalSize = sizeFromList;
                }
            }
        }
        if (optimalSize == null) {
            // With no qualifying size, the camera's current preview size is preferred over the
            // closest-ratio candidate.
            if (params.getPreviewSize() != null) {
                optimalSize = params.getPreviewSize();
            } else {
                for (Map.Entry<Double, List<Camera.Size>> entry : sizesWithRatio.entrySet()) {
                    for (Camera.Size sizeFromList : entry.getValue()) {
                        if (optimalSize == null) {
                            // Takes the first size of the closest-ratio group; stays null if no
                            // size was within tolerance.
                            optimalSize = sizeFromList;
                        }
                    }
                }
            }
        }
        return optimalSize;
    }

    /**************************************************************************
     * friend classes
     **************************************************************************/

    public interface FrameReadyListener {
        /**
         * Receives the absolute path of the JPEG that was just written.
         */
        void onFrameSaved(String fileName);
    }
}
