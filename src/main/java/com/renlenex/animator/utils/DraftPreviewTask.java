/*
 * onPreExecute notifies the listener on the main thread. doInBackground then finds the draft by
 * the project's real name, writes the preview GIF, copies the title and preview into the draft
 * meta and the project file, and saves. The task reads and writes the shared ProjectManager fields
 * without taking a lock. When it finishes, the manager holds the updated meta and is marked not
 * dirty. The listener receives progress and the final path only through onProgressUpdate and
 * onPostExecute, both on the main thread.
 */
package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import garteto.recycler.ActionCallback;

/**
 * Saves the current project as a user draft under the given title. The draft's preview GIF is
 * rendered first (all frames with stickers, without watermark), then the draft meta is updated
 * (title, preview, no longer temporary, date) and the project is written.
 *
 * The listener gets onAction when the save starts, onActionAt with the step reached (1 to at most
 * 5, spread over the preview frames) and onActionNamed with the draft's local path when done.
 */
public class DraftPreviewTask extends AsyncTask<Void, Integer, String> {

    /**
     * Saving dialogs show at most this many steps.
     */
    private static final int MAX_STEPS = 5;

    private String title;
    /**
     * Optional: every callback checks it for null, so without a listener the task runs silently.
     */
    private ActionCallback listener;

    public DraftPreviewTask(String title) {
        this.title = title;
    }

    public void setListener(ActionCallback listener) {
        this.listener = listener;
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
        ProjectManager projectManager = ProjectManager.getInstance();
        AnimatorProjectFile projectFile = projectManager.projectFile;
        // The result is used without a null check, so a draft must already exist under the
        // project's real name.
        DraftMeta draftMeta = DraftProvider.getInstance().findByName(projectFile.getProjectRealName());

        // generatePreview also records the preview's path relative to the project.
        String previewPath = projectFile.generatePreview(draftMeta.getName());
        writePreview(projectFile, previewPath);

        draftMeta.setDisplayName(title);
        draftMeta.setPreviewPath(projectFile.preview);
        draftMeta.setTemporary(false);
        // The date is the day, the short month name in the default locale, and the four-digit
        // year.
        draftMeta.setDateModified(new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime()));

        projectFile.title = title;
        projectFile.setDraftMeta(draftMeta);
        // Saving happens after the title and meta are set, so the file written carries both.
        projectFile.save();
        projectManager.draftMeta = draftMeta;
        // Cleared because the project on disk now matches the one in memory.
        projectManager.dirty = false;
        // This path is the result passed to onPostExecute.
        return draftMeta.getLocalPath();
    }

    private void writePreview(AnimatorProjectFile projectFile, String previewPath) {
        int length = projectFile.getAllAnimationLength();
        // steps is 5 for five or more frames, otherwise one per frame. With zero frames the loop
        // never runs, so the division inside it is never reached.
        int steps = Math.min(MAX_STEPS, length);
        int topLayer = projectFile.getDrawLayersCount() - 1;
        FrameCache frameCache = FrameCache.getInstance();

        GifEncoder encoder = new GifEncoder();
        // The project speed times 1000 becomes the delay between frames, cut to an int.
        encoder.setDelay((int) (1000.f * projectFile.getSpeed()));
        encoder.setRepeat(0);
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(previewPath));
            encoder.start(outputStream);
            int step = 0;
            for (int i = 0; i < length; i++) {
                Bitmap frame = frameCache.renderFrameWithStickers(topLayer, i, false);
                encoder.addFrame(frame);
                // Each frame is recycled as soon as it has been added, so rendered frames don't
                // pile up over a long animation.
                frame.recycle();
                // Frame i + 1 of length reaches step (i + 1) * steps / length, so the last frame
                // reaches the last step.
                int reached = (i + 1) * steps / length;
                // With 12 frames and 5 steps, frames 3, 5, 8, 10 and 12 publish steps 1 to 5. With
                // 3 frames, every frame publishes the next step.
                if (reached != step) {
                    step = reached;
                    publishProgress(step);
                }
            }
            // finish completes the GIF before the file stream is closed.
            encoder.finish();
            outputStream.close();
        } catch (IOException e) {
            // The draft is still saved; it is listed without a readable preview.
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            // values[0] is the step reached, from 1 to MAX_STEPS.
            listener.onActionAt(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String draftPath) {
        super.onPostExecute(draftPath);
        if (listener != null) {
            listener.onActionNamed(draftPath);
        }
    }
}
