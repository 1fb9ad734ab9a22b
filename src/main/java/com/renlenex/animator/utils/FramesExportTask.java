/*
 * Corrects camera frames one at a time on a background thread: decode, rotate, crop to the
 * centered square of the visible area, save over the source, then report the index on the main
 * thread. Completion is reported only through onPostExecute, which AsyncTask skips for a cancelled
 * task, so onFramesExported means the loop reached the last frame.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Turns the raw camera frames into the square pictures the user framed, in place: each JPEG is
 * rotated upright, cut to the part of the preview that was on screen and cropped to the centered
 * square of that part, then written back to the same path.
 *
 * Frames up to correctionIndex are already done and are skipped, so an export interrupted by the
 * activity being recreated resumes where it stopped. The listener hears the index of every frame
 * done, then onFramesExported when all are.
 */
public class FramesExportTask extends AsyncTask<Void, Integer, Void> {

    private ArrayList<String> imagePaths;
    private int correctionIndex;
    private int rotation;
    private int screenWidth;
    private int screenHeight;
    private FramesExportTaskListener listener;

    /**
     * @param correctionIndex index of the last frame already corrected, -1 for none
     * @param rotation        clockwise rotation that makes a camera frame upright, in degrees
     * @param screenHeight    height of the screen the full-width preview was drawn on, in pixels
     */
    public FramesExportTask(Context context, ArrayList<String> imagePaths, int correctionIndex, int rotation, int screenHeight) {
        this.imagePaths = imagePaths;
        this.correctionIndex = correctionIndex;
        this.rotation = rotation;
        // The width comes from the context's display metrics when the task is built; the height
        // comes from the caller.
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = screenHeight;
    }

    public interface FramesExportTaskListener {
        void onCorrectionIndexChanged(int correctedIndex);

        void onFramesExported();
    }

    public void setListener(FramesExportTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With correctionIndex -1 every frame is processed. A correctionIndex at or past the last
        // index processes none and goes straight to onFramesExported.
        for (int i = correctionIndex + 1; i < imagePaths.size(); i++) {
            if (isCancelled()) {
                break;
            }
            String path = imagePaths.get(i);
            Bitmap frame = BitmapFactory.decodeFile(path);
            if (frame == null) {
                // An unreadable file is left as it is, and no index is reported for it.
                continue;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);

            // The preview fills the screen width from the top of the screen, so only the top
            // screenHeight / scale rows of the frame were visible.
            float scale = (float) screenWidth / upright.getWidth();
            // Example: a 1080 by 1920 screen and a 720 by 960 upright frame give scale 1.5 and
            // 1280 visible rows, capped at the frame's 960. side is then 720, left is 0 and top is
            // 120, so rows 120 to 839 become the square.
            int visibleHeight = Math.min(upright.getHeight(), Math.round(screenHeight / scale));
            int side = Math.min(upright.getWidth(), visibleHeight);
            int left = (upright.getWidth() - side) / 2;
            int top = (visibleHeight - side) / 2;
            Bitmap square = Bitmap.createBitmap(upright, left, top, side, side);

            AppUtils.saveBitmapToFile(square, Bitmap.CompressFormat.JPEG, 100, path);
            square.recycle();
            upright.recycle();
            frame.recycle();
            // Reported only after the save call has returned, so each index the listener hears
            // names a frame already handed to the save.
            publishProgress(i);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            listener.onCorrectionIndexChanged(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.onFramesExported();
        }
    }
}
