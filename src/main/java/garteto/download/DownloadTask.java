/*
 * Fetches and installs the face model pack off the main thread. doInBackground calls download to
 * stream the zip to disk, then runs the header fix and the unzip. The AsyncTask callbacks forward
 * progress and the final boolean to the Listener. The listener must be set before execute.
 */
package garteto.download;

import android.os.AsyncTask;
import android.util.Log;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.Listener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import garteto.facedetection.FaceModelPaths;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the cartoon asset zip from a URL into the temp directory, then unpacks it into
 * {@link FaceModelPaths#modelsDir} and deletes the zip. The listener gets the download progress as
 * a fraction from 0 to 1, then onDownloaded() on success or onFailed() on failure, on the main thread.
 * A cancelled task stops reading and calls neither.
 */
public class DownloadTask extends AsyncTask<Void, Float, Boolean> {

    private static final String TAG = DownloadTask.class.getSimpleName();

    private final String url;
    /**
     * This must be set before the task runs, because onProgressUpdate and onPostExecute call it
     * without a null check.
     */
    private Listener listener;

    public DownloadTask(String url) {
        this.url = url;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The zip is named after the last path segment of the URL, so a URL ending in /cartoon.zip
        // gives cartoon.zip in tempDir.
        File zipFile = new File(AnimatorConstants.tempDir, url.substring(url.lastIndexOf('/') + 1));
        try {
            download(zipFile);
            // If the task was cancelled mid-read, the zip is partial, so the task returns before
            // unpacking it; the finally block still deletes the zip.
            if (isCancelled()) {
                return false;
            }
            // Zips served for the app go through the same header fix as stickers and drafts.
            AppUtils.fixZipHeader(zipFile.getPath());
            AppUtils.unzipFile(zipFile.getPath(), FaceModelPaths.modelsDir);
            return true;
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, e.toString());
            // A partly unpacked pack must not count as downloaded.
            AppUtils.deleteRecursively(new File(FaceModelPaths.modelsDir));
            return false;
        } finally {
            // This runs on every path, including success, so the zip never outlives the task.
            zipFile.delete();
        }
    }

    private void download(File file) throws IOException {
        // Creates tempDir on the first download, or FileOutputStream would fail.
        file.getParentFile().mkdirs();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // execute() blocks, which is acceptable here because this runs on the AsyncTask worker
        // thread.
        Response response = new OkHttpClient().newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Download failed with code " + response.code());
            }
            ResponseBody body = response.body();
            // OkHttp reports -1 when the server sends no length, which the check below treats as
            // unknown.
            long length = body.contentLength();
            InputStream input = body.byteStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastPercent = -1;
                int count;
                // Cancellation is checked before each read, so it takes effect within one
                // 8192-byte buffer.
                while (!isCancelled() && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    total += count;
                    // Without a known length no progress can be given.
                    if (length > 0) {
                        // Progress is published at most once per whole percent. For 1,000,000
                        // bytes, the first 8,192-byte read gives percent 0 and publishes 0.008192,
                        // and later reads that stay under 1% publish nothing.
                        int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress((float) total / length);
                        }
                    }
                }
            } finally {
                // The file stream is closed before the response, and closing the response also
                // releases the body stream.
                output.close();
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        // Each publishProgress call sends one value, so values[0] is the fraction.
        listener.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onDownloaded();
        } else {
            listener.onFailed();
        }
    }
}
