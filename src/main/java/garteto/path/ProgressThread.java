/*
 * Background ticker that adds 2 to a float progress about every 50 ms, so roughly 40 units a
 * second with no upper bound. It reports each value to the listener on this thread until
 * stopThread clears the running flag.
 */
package garteto.path;

import com.renlenex.animator.common.AnimatorLog;

public class ProgressThread extends Thread {
    private static final String TAG = ProgressThread.class.getSimpleName();
    private float progress;
    private boolean running;
    private ProgressListener listener;

    public ProgressThread(ProgressListener listener) {
        running = true;
        progress = 0;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (running) {
            progress += 2;
            if (listener != null) {
                listener.onProgress(progress);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps going until the flag is cleared.
                AnimatorLog.errorAll(TAG, "Got unexpected exception: " + e.toString());
            }
        }
    }

    public void stopThread() {
        running = false;
    }

    public float getProgress() {
        return progress;
    }

    public interface ProgressListener {
        void onProgress(float v);
    }
}
