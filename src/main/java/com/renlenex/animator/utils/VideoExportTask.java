/*
 * Exports the current project as a video on a background thread. doInBackground reads the frame
 * size from the header of the first cached frame file. It then encodes every frame rendered by
 * FrameCache, through Mp4Writer on API 18 and later or through Encoder before that, and deletes
 * the output after a cancel or a failure. The Mp4Writer path also merges the first audio layer
 * into the file. onPostExecute adds a successful video to the gallery; the listener hears the
 * start, 1-based progress, and the path or null. setListener must come before execute.
 */
package com.renlenex.animator.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.videogenerator.ProjectVideoGenerator;
import com.renlenex.px.R;
import com.socialin.android.encoder.Encoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import garteto.recycler.ActionCallback;
import garteto.video.Mp4Writer;

public class VideoExportTask extends AsyncTask<Void, Integer, Void> {

    private ArrayList<String> framePaths;
    private ProjectVideoGenerator.VideoOptions options;
    private boolean withBackground;

    private ActionCallback listener;

    private int width, height;

    private Context context;

    ProjectManager project;
    private boolean useMuxer;
    /**
     * Only the catch blocks of the Mp4Writer path set this flag; it triggers deletion of the
     * output and the null reported to the listener.
     */
    private boolean failed;

    public VideoExportTask(ProjectVideoGenerator.VideoOptions options, ArrayList<String> framePaths, Bitmap firstFrame, Context context, boolean improvePerformance) {
        this.project = ProjectManager.getInstance();
        this.framePaths = framePaths;
        this.context = context;
        this.options = options;

        // Chooses the Mp4Writer path from API 18 (Android 4.3) onward and the Encoder path before
        // that.
        useMuxer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

        this.withBackground = improvePerformance;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // frame file header: signature, then width and height
            DataInputStream inputStream = new DataInputStream(new FileInputStream(framePaths.get(0)));
            // If the signature does not match or the file cannot be read, width and height stay 0,
            // and the encoders receive that size.
            if(inputStream.readInt()==BitmapLoader.BUFFER_SIGNATURE){
                width = inputStream.readInt();
                height = inputStream.readInt();
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(useMuxer) {
            encodeWithMuxer();
        }else{
            encodeWithEncoder();
        }

        // Cancellation and failure are checked after encoding returns, so a partly written video
        // is removed.
        if(isCancelled() || failed){
            File file = new File(options.getOutputPath());
            if(file.exists()){
                file.delete();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            listener.onActionAt(values[0] + 1);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // AsyncTask skips onPostExecute after a cancel, and a failed export passes no file, so a
        // deleted file is never passed to the gallery. The listener gets null for a failure.
        if (!failed) {
            new GalleryInserter(context,options.getOutputPath(), "video/*");
        }
        if (listener != null) {
            listener.onActionNamed(failed ? null : options.getOutputPath());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onAction();
        }
    }

    private void encodeWithEncoder(){
        Encoder encoder = new Encoder();
        // The Encoder path uses the unscaled frame size read from the header.
        encoder.init(width, height, options.getFps(), null);
        encoder.startVideoGeneration(new File(options.getOutputPath()));

        FrameCache frameCache = FrameCache.getInstance();

        Bitmap frameBitmap;

        for (int i = 0; i < project.projectFile.getAllAnimationLength(); i++) {
            try {

                if (isCancelled()) {
                    break;
                }

                frameBitmap = frameCache.renderFrameWithStickers(project.projectFile.getDrawLayersCount() - 1, i, withBackground);
                if (frameBitmap != null) {
                    // The frame duration is given in milliseconds; for example, 25 fps gives 40.
                    encoder.addFrame(frameBitmap, 1000 / options.getFps());
                    frameBitmap.recycle();
                }

                publishProgress(i);
            }catch(Exception e){
                // An error on one frame shows a memory warning on the UI thread, and the loop
                // continues with the next frame; the failed flag is not set.
                e.printStackTrace();
                ((Activity)context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,context.getResources().getString(R.string.warning_error_saving_memory),Toast.LENGTH_SHORT).show();
                        }
                    }
                );
            }
        }

        encoder.endVideoGeneration();
    }

    private void encodeWithMuxer(){

        // The MP4 dimensions are rounded down to multiples of 16 by computeScaledSize.
        int[] size = computeScaledSize(width, height);
        int scaledWidth = size[0];
        int scaledHeight = size[1];

        Mp4Writer mp4Writer = Mp4Writer.create(options, scaledWidth, scaledHeight, project.projectFile.getAllAnimationLength());

        // If prepare returns false, no frames are encoded and failed stays false.
        if(mp4Writer.prepare()){
            try {
                Bitmap frameBitmap;

                FrameCache frameCache = FrameCache.getInstance();

                Bitmap scaledBitmap;

                for (int i = 0; i < project.projectFile.getAllAnimationLength(); i++) {
                    if (isCancelled()) {
                        break;
                    }
                    frameBitmap = frameCache.renderFrameWithStickers(project.projectFile.getDrawLayersCount() - 1, i, withBackground);
                    // Each rendered frame is scaled to the rounded size without filtering.
                    scaledBitmap = Bitmap.createScaledBitmap(frameBitmap, scaledWidth, scaledHeight, false);
                    if (scaledBitmap != null) {
                        // Frame durations here are in microseconds; for example, 25 fps gives
                        // 40000 per frame.
                        mp4Writer.encodeFrame(scaledBitmap, (1000 * 1000) / options.getFps());
                        scaledBitmap.recycle();
                    }
                    publishProgress(i);
                }

                // the last frame is written once more
                frameBitmap = frameCache.renderFrameWithStickers(project.projectFile.getDrawLayersCount() - 1,
                        project.projectFile.getAllAnimationLength() - 1, withBackground);
                scaledBitmap = Bitmap.createScaledBitmap(frameBitmap, scaledWidth, scaledHeight, false);
                if (scaledBitmap != null) {
                    mp4Writer.encodeFrame(scaledBitmap, (1000 * 1000) / options.getFps());
                    scaledBitmap.recycle();
                }

                // finish completes the video track before any audio is merged.
                mp4Writer.finish();

                int audioTrackCount = project.projectFile.getAudioLayersCount();
                if (audioTrackCount > 0) {
                    // Only the first audio layer is used. Its start time in seconds is converted
                    // to microseconds; for example, 1.5 becomes 1500000.
                    String audioFilePath = mp4Writer.mergeAudio(false, project.projectFile.getLayerAudioPath(0), (long) (project.projectFile.getAudioLayer(0).getStart() * 1000000f));
                    if (audioFilePath != null) {
                        File audioFile = new File(audioFilePath);
                        if (audioFile.exists()) {
                            File file = new File(options.getOutputPath());
                            // The merged file replaces the silent video: the output is deleted and
                            // the merged file is renamed to its path.
                            file.delete();
                            audioFile.renameTo(file);
                        }
                    }
                }

            }catch (OutOfMemoryError o){
                // An OutOfMemoryError marks the export failed without a toast, while any other
                // exception also shows the memory warning.
                o.printStackTrace();
                failed = true;
            }catch(Exception e) {
                e.printStackTrace();
                failed = true;
                ((Activity)context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,context.getResources().getString(R.string.warning_error_saving_memory),Toast.LENGTH_SHORT).show();
                        }
                    }
                );
            }
        }

    }


    // width rounded down to a multiple of 16, height scaled by the same ratio and rounded down too
    private int[] computeScaledSize(int w, int h){
        // For a 1000 by 750 frame, the width becomes 992, then 992 / 1000 * 750 = 744, which
        // rounds down to 736.
        int width = (w/16)*16;
        int height = (int) (width / (w * 1.0f) * h) / 16 * 16;

        return new int[]{width,height};
    }

    public void setListener(ActionCallback callback){
        this.listener = callback;
    }
}
