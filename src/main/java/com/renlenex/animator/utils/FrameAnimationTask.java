/*
 * Runs a looping preview of the project as an AsyncTask. doInBackground renders the next frame
 * while the previous one is still on screen, sleeps until the frame is due, syncs the audio, then
 * passes the bitmap to onProgressUpdate on the main thread. Each bitmap has exactly one holder at
 * a time, and whoever holds it last recycles it: the loop on an early exit, onProgressUpdate when
 * playback has ended, or the next shown frame. frameDelay, running and lagIndex are volatile
 * because one thread writes them while the other reads them during playback. onPostExecute and
 * onCancelled both end in notifyStopped, so the callback fires however the loop ended.
 */
package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ImageView;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.AudioLayer;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the current project in an ImageView, looping until stopped. Frames are rendered on the
 * background thread through FrameCache, one frame ahead of the one on screen, and shown every
 * frame delay. Recorded audio layers that are not muted play along from their start frame.
 *
 * stop() followed by cancel(true) ends playback; the callback set before runs on the main thread
 * once the task has finished, so it may change the project safely.
 */
public class FrameAnimationTask extends AsyncTask<Void, FrameAnimationTask.Frame, Void> {

    /**
     * Volatile so that a setFrameDelay call from the main thread is seen by the running loop when
     * it next computes a due time.
     */
    private volatile int frameDelay;
    private ImageView imageView;
    private boolean withStickers;
    private boolean drawWatermark;

    /**
     * Cleared by stop() or release(). The loop checks it before rendering and again after the
     * wait, and onProgressUpdate drops frames that arrive after it is cleared.
     */
    private volatile boolean running = true;
    /**
     * Taken and cleared by notifyStopped, so each setCallback fires at most once.
     */
    private Callback2 callback;
    /**
     * Index of the frame on screen.
     */
    private volatile int lagIndex = 0;
    /**
     * The bitmap the view displays. It is recycled only after the view has been given its
     * successor, or after release() has emptied the view.
     */
    private Bitmap shownBitmap;

    /**
     * @param frameDelay    time each frame stays on screen, in milliseconds
     * @param withStickers  false plays the draw layers only
     * @param drawWatermark true draws the project's watermark on every frame
     */
    public FrameAnimationTask(int frameDelay, ImageView imageView, boolean withStickers, boolean drawWatermark) {
        this.frameDelay = frameDelay;
        this.imageView = imageView;
        this.withStickers = withStickers;
        this.drawWatermark = drawWatermark;
    }

    public interface Callback2 {
        void onStopped();
    }

    /**
     * Carries a rendered bitmap and its index from the loop to onProgressUpdate. The bitmap may be
     * null, and every consumer checks for that.
     */
    static class Frame {
        final int index;
        final Bitmap bitmap;

        Frame(int index, Bitmap bitmap) {
            this.index = index;
            this.bitmap = bitmap;
        }
    }

    /**
     * One audio layer prepared for playback, with the frames where it starts and ends (-1: plays
     * to its end).
     */
    private static class AudioClip {
        final MediaPlayer player;
        final int startFrame;
        final int endFrame;

        AudioClip(MediaPlayer player, int startFrame, int endFrame) {
            this.player = player;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The project is fetched once, but its length and layer count are read again on every
        // pass, so frames added or removed during playback take effect on the next frame.
        AnimatorProjectFile projectFile = ProjectManager.getInstance().projectFile;
        FrameCache frameCache = FrameCache.getInstance();
        // prepare() blocks, so every recording is loaded before the first frame is rendered. The
        // finally block below releases the players on every exit, including a thrown exception.
        ArrayList<AudioClip> tracks = prepareAudio(projectFile);
        try {
            int frame = 0;
            // Because the first due time is now, the first frame is shown as soon as it has been
            // rendered.
            long dueTime = SystemClock.uptimeMillis();
            while (running && !isCancelled()) {
                int length = projectFile.getAllAnimationLength();
                // Checked before rendering, so a project that got shorter wraps to frame 0 instead
                // of asking for a frame past its end.
                if (frame >= length) {
                    frame = 0;
                }
                int topLayer = projectFile.getDrawLayersCount() - 1;
                // Rendering happens before the wait, so the time it takes overlaps the delay of
                // the frame still on screen.
                Bitmap bitmap = withStickers
                        ? frameCache.renderFrameWithStickers(topLayer, frame, drawWatermark)
                        : frameCache.renderFrame(topLayer, frame, drawWatermark);

                // Example with frameDelay 100: a frame due at 1000 whose render ends at 940 sleeps
                // 60 ms; one whose render ends at 1030 skips the sleep and is shown at once.
                long wait = dueTime - SystemClock.uptimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // cancel(true) interrupts the wait; the frame is not shown.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        break;
                    }
                }
                // stop() may have been called during the render or the sleep. Checking again keeps
                // a frame from being published, and audio from starting, after playback has ended.
                if (!running || isCancelled()) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    break;
                }
                // Audio is synced just before the frame is published, so sound and picture change
                // together.
                syncAudio(tracks, frame);
                // From here on the bitmap belongs to onProgressUpdate, which either shows it or
                // recycles it.
                publishProgress(new Frame(frame, bitmap));

                // A slow frame delays the ones after it instead of making them hurry.
                dueTime = Math.max(dueTime, SystemClock.uptimeMillis()) + frameDelay;
                // frame may now equal the length; the check at the top of the loop wraps it back
                // to 0.
                frame++;
            }
        } finally {
            for (AudioClip track : tracks) {
                track.player.release();
            }
        }
        return null;
    }

    private ArrayList<AudioClip> prepareAudio(AnimatorProjectFile projectFile) {
        ArrayList<AudioClip> tracks = new ArrayList<>();
        for (AudioLayer layer : projectFile.getAudioLayers()) {
            // A layer still being recorded has no complete file yet.
            if (!layer.isRecorded() || layer.isMuted()) {
                continue;
            }
            // One player per layer. If preparation fails it is released at once, so only prepared
            // players enter the list.
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(layer.getPath());
                player.prepare();
                // Example: a layer starting at 12 with duration 30 gets endFrame 42. A duration of
                // 0 or less gives -1, which no frame index matches, so that clip stops only when
                // the loop restarts.
                int startFrame = (int) layer.getStart();
                int endFrame = layer.getDuration() > 0 ? startFrame + (int) layer.getDuration() : -1;
                tracks.add(new AudioClip(player, startFrame, endFrame));
            } catch (IOException e) {
                // An unreadable recording is left silent.
                e.printStackTrace();
                player.release();
            }
        }
        return tracks;
    }

    /**
     * Starts the tracks that begin at this frame and pauses the ones that end here. A new loop
     * silences everything first.
     */
    private void syncAudio(ArrayList<AudioClip> tracks, int frame) {
        for (AudioClip track : tracks) {
            // At frame 0 every playing clip is paused, even one that starts at 0; the start check
            // below then rewinds it with seekTo(0), so each loop plays the recording from its
            // beginning. A clip whose startFrame lies past the animation length never starts.
            if ((frame == 0 || frame == track.endFrame) && track.player.isPlaying()) {
                track.player.pause();
            }
            if (frame == track.startFrame) {
                track.player.seekTo(0);
                track.player.start();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Frame... values) {
        super.onProgressUpdate(values);
        Frame frame = values[0];
        // imageView is null after release(), and running is false after stop(). Frames still
        // queued at that point are recycled instead of shown, so the last shown frame stays.
        if (imageView == null || !running) {
            if (frame.bitmap != null) {
                frame.bitmap.recycle();
            }
            return;
        }
        // Updated even when the bitmap is null, so getLagIndex follows the loop position rather
        // than the last drawn picture.
        lagIndex = frame.index;
        // A frame with nothing to draw keeps the previous one on screen.
        if (frame.bitmap != null) {
            // The view gets the new bitmap before the old one is recycled, so it never draws a
            // recycled bitmap.
            imageView.setImageBitmap(frame.bitmap);
            if (shownBitmap != null) {
                shownBitmap.recycle();
            }
            shownBitmap = frame.bitmap;
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        notifyStopped();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        notifyStopped();
    }

    /**
     * AsyncTask calls exactly one of onPostExecute and onCancelled, both on the main thread, so
     * this runs once per task.
     */
    private void notifyStopped() {
        if (callback != null) {
            // The field is cleared before the call, so a callback set from inside onStopped is
            // kept for a later stop instead of being wiped.
            Callback2 stoppedCallback = callback;
            callback = null;
            stoppedCallback.onStopped();
        }
    }

    /**
     * Ends playback after the frame being rendered. The last frame stays on screen.
     */
    public void stop() {
        // The loop sees this at its next check, discards the frame it is working on and ends, and
        // the task then completes through onPostExecute.
        running = false;
    }

    /**
     * Stops playback and lets go of the view; the frame on screen is removed and freed. Must run on
     * the main thread.
     */
    public void release() {
        running = false;
        // Cleared first, so the cancellation that follows does not reach the callback.
        callback = null;
        // Passing true interrupts the loop's sleep, so the task ends without waiting out the frame
        // delay.
        cancel(true);
        if (imageView != null) {
            // The view is emptied before shownBitmap is recycled below, so it never holds a
            // recycled bitmap.
            imageView.setImageDrawable(null);
            imageView = null;
        }
        if (shownBitmap != null) {
            shownBitmap.recycle();
            shownBitmap = null;
        }
    }

    /**
     * Runs when the task has finished after stop() and cancel(). Replaces any earlier callback.
     */
    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    /**
     * Changes the time each following frame stays on screen, while playing.
     */
    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    /**
     * The index of the frame on screen, which lags behind the one being rendered.
     */
    public int getLagIndex() {
        return lagIndex;
    }
}
