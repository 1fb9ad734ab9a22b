/*
 * Renders each frame of a clipart category from SVG to a bitmap on a background thread and saves
 * it as a JPEG thumbnail under the category's folder in the icon cache. doInBackground walks
 * framePaths and layerPaths by the same index and collects the saved file paths. onPostExecute
 * then runs on the UI thread: it appends the category name to a space-separated preference list
 * and notifies the callback.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.renlenex.animator.items.ProjectFiles;
import com.renlenex.common.svg.Svg;
import com.renlenex.animator.ui.activity.SelectClipartActivity;

import java.util.ArrayList;

public class ClipartThumbnailTask extends AsyncTask<Integer, Integer, Void> {

    private String categoryName;
    private ArrayList<String> savedPaths;
    private Context context;
    private Bitmap bitmap;
    private ProjectFiles item;
    private SelectClipartActivity.CategoryLoadedListener callback;

    public ClipartThumbnailTask(Context context, ProjectFiles projectFiles,SelectClipartActivity.CategoryLoadedListener callback) {
        item = projectFiles;
        this.context = context;
        this.callback = callback;
        categoryName = projectFiles.name;
        savedPaths = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // layerPaths is read with the same index as framePaths, so it must have at least as many
        // entries.
        for (int i = 0; i < item.framePaths.size(); i++) {
            String framePath = (String) item.framePaths.get(i);
            String name = framePath + ".svg";
            Svg svg = new Svg(context,name);
            double width = svg.getWidth();
            double height = svg.getHeight();
            // The SVG's own size is truncated to whole pixels; for example, 120.7 by 80.2 renders
            // at 120 by 80.
            bitmap = AppUtils.renderSvgToBitmap(svg, (int) width, (int) height, Bitmap.Config.ARGB_8888);
            String layerName = item.layerPaths.get(i);
            String pathName = AppUtils.saveBitmapInDir(bitmap, Bitmap.CompressFormat.JPEG, 100, layerName, SelectClipartActivity.iconCacheDir + "/" + categoryName);
            savedPaths.add(pathName);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String loadedCat = shared.getString("loadedCategoryName", "");
        SharedPreferences.Editor editor = shared.edit();
        // Each finished category adds a space and then its name, so finishing "animals" after an
        // empty list stores " animals".
        editor.putString("loadedCategoryName", loadedCat + " " + categoryName);
        // commit writes synchronously, so the list is stored before the callback runs.
        editor.commit();
        callback.onCategoryLoaded(categoryName);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * The list is filled on the background thread and is complete only after doInBackground
     * returns.
     */
    public ArrayList<String> getSavedPaths() {
        return savedPaths;
    }

}
