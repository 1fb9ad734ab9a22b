/*
 * Works through imagePaths in order. Each frame is decoded, scaled to the project size and
 * searched for faces with the shared FaceDetectionManager. When the largest face gives the full
 * set of landmarks, they are drawn with AppUtils into a new ARGB bitmap, which is stored at the
 * next free index of the selected draw layer. Every frame and its drawing go to the main thread
 * through publishProgress, where the bitmaps shown before them are recycled. frameCount is both
 * the number of faces found and the next layer index, so the drawings stay together however many
 * frames are skipped. Cancellation is checked before each frame and ends the run early.
 */
package com.renlenex.animator.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DrawLayer;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.pitools.facedetection.FaceDetectionManager;
import com.renlenex.pitools.facedetection.PFace;
import com.renlenex.pitools.facedetection.exception.FaceLandmarkDetectorNotInitializedException;
import com.renlenex.pitools.facedetection.exception.LowStorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the recorded camera frames into the frames of the current project: in each frame the
 * face is found, its landmarks are traced as strokes on a transparent frame, and that drawing is
 * added to the selected draw layer, over the project's background.
 *
 * While it runs, the frame being read is shown in videoPreview and its drawing in emojiPreview.
 * Frames without a face are left out; processing fails when no frame has one.
 */
public class EmojiTask extends AsyncTask<Void, Bitmap, Boolean> {

    /**
     * PFace reads its features from the 68-point landmark layout.
     */
    private static final int LANDMARK_COUNT = 68;

    private Activity activity;
    private FaceDetectionManager faceManager;
    private ArrayList<String> imagePaths;
    private ImageView videoPreview;
    private ImageView emojiPreview;
    private EmojiTaskListener listener;
    /**
     * The bitmap now shown in videoPreview, kept so it can be recycled when the next frame
     * replaces it.
     */
    private Bitmap shownFrame;
    /**
     * The drawing now shown in emojiPreview, kept for the same reason.
     */
    private Bitmap shownEmoji;

    public EmojiTask(Activity activity, FaceDetectionManager faceManager, ArrayList<String> imagePaths,
                     ImageView videoPreview, ImageView emojiPreview) {
        this.activity = activity;
        this.faceManager = faceManager;
        this.imagePaths = imagePaths;
        this.videoPreview = videoPreview;
        this.emojiPreview = emojiPreview;
    }

    public interface EmojiTaskListener {
        void onProcessingStarted();

        void onProcessingSucceeded();

        void onProcessingFailed();
    }

    public void setListener(EmojiTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown for the length of the run and hidden again in onPostExecute.
        emojiPreview.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onProcessingStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ProjectManager projectManager = ProjectManager.getInstance();
        AnimatorProjectFile projectFile = projectManager.projectFile;
        DrawLayer layer = projectManager.getSelectedDrawLayer();
        // Every decoded image is scaled to this size without keeping its proportions, so a
        // 1280x720 frame in a 480x480 project is squeezed.
        int width = projectFile.frameWidth;
        int height = projectFile.frameHeight;
        int frameCount = 0;

        try {
            for (String path : imagePaths) {
                if (isCancelled()) {
                    // A cancelled run leaves the layer as it is: the drawings stored so far stay
                    // and no leftover frames are removed.
                    return false;
                }
                Bitmap decoded = BitmapFactory.decodeFile(path);
                // Unreadable files are skipped before publishProgress, so they never appear in the
                // preview.
                if (decoded == null) {
                    continue;
                }
                // Faces are searched at the project's frame size, so the landmarks are already in
                // frame coordinates.
                Bitmap frame = Bitmap.createScaledBitmap(decoded, width, height, true);
                // The source is recycled only when scaling made a new bitmap, because
                // createScaledBitmap may return its source when the size already matches.
                if (frame != decoded) {
                    decoded.recycle();
                }

                Bitmap emoji = null;
                // A null or empty list means no face was found. The frame is still published, so
                // the preview keeps moving.
                List<PFace> faces = faceManager.detect(activity, frame);
                if (faces != null && !faces.isEmpty()) {
                    PFace face = largestFace(faces);
                    // Only the full set of landmarks counts; a partial set leaves the frame
                    // without a drawing.
                    if (faceManager.findLandmarks(frame, face) >= LANDMARK_COUNT) {
                        emoji = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        AppUtils.drawFaceLandmarks(emoji, face);
                        // The first drawing replaces the blank frame the project starts with.
                        layer.setItem(frameCount, emoji);
                        // The count only goes up when a drawing was stored. For example, with
                        // faces in frames 1, 3 and 4, the drawings go to indices 0, 1 and 2.
                        frameCount++;
                    }
                }
                // emoji is null for frames without a drawing, and onProgressUpdate then leaves the
                // last drawing in emojiPreview.
                publishProgress(frame, emoji);
            }
        } catch (LowStorageException | FaceLandmarkDetectorNotInitializedException e) {
            e.printStackTrace();
            return false;
        }
        if (frameCount == 0) {
            return false;
        }
        // Frames left from an earlier attempt beyond the new ones are removed.
        while (layer.getCount() > frameCount) {
            // The loop relies on setItem with null at the last index shrinking the layer by one.
            // For example, a layer of 10 after 6 drawings is shortened 4 times.
            layer.setItem(layer.getCount() - 1, null);
        }
        return true;
    }

    private PFace largestFace(List<PFace> faces) {
        // faces is never empty here. On a tie the earlier face is kept, since only a strictly
        // larger area replaces it.
        PFace largest = faces.get(0);
        for (PFace face : faces) {
            if (face.getWidth() * face.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = face;
            }
        }
        return largest;
    }

    /**
     * values[0] is the frame read, values[1] its drawing or null when it had no face.
     */
    @Override
    protected void onProgressUpdate(Bitmap... values) {
        super.onProgressUpdate(values);
        // The new frame is set on the view before the old one is recycled, so the view never draws
        // a recycled bitmap.
        videoPreview.setImageBitmap(values[0]);
        if (shownFrame != null) {
            shownFrame.recycle();
        }
        shownFrame = values[0];
        if (values[1] != null) {
            emojiPreview.setImageBitmap(values[1]);
            if (shownEmoji != null) {
                shownEmoji.recycle();
            }
            shownEmoji = values[1];
        }
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        super.onPostExecute(succeeded);
        // Hidden whichever way the run ends. This is not reached after a cancel, because AsyncTask
        // then calls onCancelled instead.
        emojiPreview.setVisibility(View.GONE);
        if (listener != null) {
            if (succeeded) {
                listener.onProcessingSucceeded();
            } else {
                listener.onProcessingFailed();
            }
        }
    }
}
