/*
 * A one-shot task: doInBackground creates each listed folder that does not exist yet.
 * onPostExecute then runs on the main thread, opens MainActivity and finishes the launching
 * activity. As a result, the main screen starts only after the folders have been created.
 */
package com.renlenex.animator.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.renlenex.animator.ui.activity.MainActivity;

import java.io.File;

/**
 * Prepares the app's working folders off the main thread, then leaves the launching screen for
 * MainActivity.
 */
public class AssetLoadTask extends AsyncTask<Void, Void, Void> {

    private Activity activity;
    private String[] dirs;

    public AssetLoadTask(Activity activity, String[] dirs) {
        this.activity = activity;
        this.dirs = dirs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // mkdirs also creates missing parents, so the folders may be given in any order.
        for (String dir : dirs) {
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // A screen closed in the meantime is not replaced.
        if (!activity.isFinishing()) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            // Finishing removes the launching screen from the back stack, so pressing Back in
            // MainActivity does not return to it.
            activity.finish();
        }
    }
}
