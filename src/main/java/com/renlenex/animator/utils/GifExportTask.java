/*
 * Exports the current project as an animated GIF on a background thread. doInBackground saves the
 * project and renders each frame through FrameCache. Each frame goes to GifEncoder, which writes
 * into a memory buffer, and that buffer is copied to the output file only at the end. A cancel or
 * an I/O error deletes the file instead. The optional ActionCallback hears the start, each frame's
 * 1-based progress, and then the final path or null. setListener must be called before execute,
 * because onPreExecute already reads the listener.
 */
package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import garteto.recycler.ActionCallback;

public class GifExportTask extends AsyncTask<Void, Integer, String> {

    private String outputPath;
    private ProjectManager project;
    private DraftMeta draftMeta;
    private ActionCallback listener;

    /**
     * skipBackground is set from the constructor's third argument and makes every frame render
     * without a background. Otherwise withBackground, set from the second argument, decides.
     */
    private boolean skipBackground;
    private boolean withBackground;

    private Paint paint;

    public GifExportTask(String outputPath, boolean improvePerformance, boolean withSound) {
        this.outputPath = outputPath;
        project = ProjectManager.getInstance();
        draftMeta = DraftProvider.getInstance().findByName(project.projectFile.getProjectRealName());
        this.withBackground = improvePerformance;
        this.skipBackground = withSound;
        paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onAction();
        }
    }

    @Override
    protected String doInBackground(Void... params) {

        // Export ends with null when no draft metadata matches the project name or when saving the
        // project fails.
        if (draftMeta == null || !project.projectFile.save()) {
            return null;
        }

        File file = new File(outputPath);
        BufferedOutputStream outputStream;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            // The whole GIF is built in memory first, so the file receives bytes only after
            // encoding completes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GifEncoder ege = new GifEncoder();
            // The frame delay in milliseconds is the project speed times 1000; for example, a
            // speed of 0.1 gives 100 ms per frame.
            ege.setDelay((int) (1000.f * project.projectFile.getSpeed()));
            ege.setRepeat(0);

            ege.start(bos);

            FrameCache frameCache = FrameCache.getInstance();

            Bitmap bitmap;

            // A cancel ends the loop early. Frames that render to null are skipped but still
            // reported as progress.
            for (int i = 0; i < project.projectFile.getAllAnimationLength(); i++) {
                if (isCancelled()) {
                    break;
                }
                if (skipBackground) {
                    bitmap = frameCache.renderFrameWithStickers(project.projectFile.getDrawLayersCount() - 1, i, false);
                } else {
                    bitmap = frameCache.renderFrameWithStickers(project.projectFile.getDrawLayersCount() - 1, i, withBackground);
                }
                if (bitmap != null) {
                    ege.addFrame(bitmap);
                    // Each rendered bitmap is recycled once it has been added, so only one frame
                    // bitmap is held at a time.
                    bitmap.recycle();
                }
                publishProgress(i);
            }


            if (!isCancelled()) {
                ege.finish();
                outputStream.write(bos.toByteArray());
                outputStream.flush();
                outputStream.close();
            } else {
                // On cancel, the stream opened above is closed and the still-empty file is
                // removed.
                outputStream.flush();
                outputStream.close();
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (IOException e) {
            // I/O failures are logged, the partial file is removed, and null is returned.
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
            return null;
        }
        return outputPath;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            // Progress is the zero-based frame index plus one, so finishing frame 0 reports 1.
            listener.onActionAt(values[0] + 1);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if (listener != null) {
            listener.onActionNamed(path);
        }
    }

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }
}
