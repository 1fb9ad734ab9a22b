/*
 * Loops over image files by index on a background thread, decoding each one and posting it to the
 * main thread, which shows it and recycles the bitmap it replaces. cancel(true) from stop() ends
 * the loop by interrupting the sleep.
 */
package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Loops recorded camera frames in an ImageView at the rate they were captured, until stop().
 */
public class FrameLoadTask extends AsyncTask<Void, Bitmap, Void> {

    /**
     * The camera keeps at most one frame every 125 ms.
     */
    private static final int FRAME_DELAY = 125;

    private ArrayList<String> imagePaths;
    private ImageView imageView;
    private Bitmap shownBitmap;

    public FrameLoadTask(ArrayList<String> imagePaths, ImageView imageView) {
        this.imagePaths = imagePaths;
        this.imageView = imageView;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int index = 0;
        // An empty list ends the task at once. The list size is read on every pass, and index
        // wraps whenever it reaches it, so a list that got shorter restarts from 0.
        while (!isCancelled() && !imagePaths.isEmpty()) {
            long frameStart = System.currentTimeMillis();
            if (index >= imagePaths.size()) {
                index = 0;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(index));
            // A file that cannot be decoded is skipped, but index still advances, so the loop
            // never stalls on it.
            if (bitmap != null) {
                publishProgress(bitmap);
            }
            index++;
            // The wait subtracts the decode time: a 40 ms decode leaves an 85 ms sleep, and a
            // decode over 125 ms leaves none.
            long wait = FRAME_DELAY - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Bitmap... values) {
        super.onProgressUpdate(values);
        // The view is given the new bitmap before the old one is recycled, so it never draws a
        // freed bitmap.
        imageView.setImageBitmap(values[0]);
        if (shownBitmap != null) {
            shownBitmap.recycle();
        }
        shownBitmap = values[0];
    }

    /**
     * Ends the loop; the task then counts as cancelled. The last frame stays on screen.
     */
    public void stop() {
        cancel(true);
    }
}
