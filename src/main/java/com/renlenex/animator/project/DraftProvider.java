/*
 * Keeps a singleton list of animation drafts and stores it as a JSON file in the app data
 * directory, along with the app version name. The first call to getDrafts builds the list. With no
 * saved file, it combines user projects found on disk with the bundled default list from assets.
 * With a saved file, it reloads that file; if the stored version differs from the installed one,
 * it rebuilds from the bundled defaults and merges the saved entries in. addDraft, removeDraft and
 * the bundled extraction rewrite the file. loadDraft gets a draft's project folder ready, either
 * at once, by unpacking a bundled zip or by downloading one, and then calls the listener.
 */
package com.renlenex.animator.project;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import garteto.analytics.AnalyticsUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftProvider {

    /**
     * An empty list counts as not yet loaded, so with no drafts at all every call reads the file
     * or the assets again.
     */
    public ArrayList<DraftMeta> getDrafts() {
        if(drafts.size() == 0) {
            loadDrafts();
        }
        return drafts;
    }

    /**
     * Checks only that the meta file exists; it does not parse it.
     */
    public boolean hasMetaFile() {
        File meta = new File(AnimatorConstants.animatorDataDir, metaFileName);
        return meta.exists();
    }

    private static final String TAG =  DraftProvider.class.getSimpleName();
    private final String metaFileName = "drafts_meta.json";
    private final String cnPrefix = "CN_";
    /**
     * Display order; addDraft and merged user drafts go in at index 0.
     */
    private ArrayList<DraftMeta> drafts;
    private Gson gson;
    private static DraftProvider instance;
    /**
     * Set once a saved file with a version key is read, and stays true on this instance
     * afterwards.
     */
    private boolean versionFound;
    /**
     * Working JSON text shared between the load steps: loadDraftsFromJson and mergeSavedDrafts
     * parse whatever it holds when called, so callers set it before each call.
     */
    private String json;
    private final String defaultTitle = "Untitled";

    /**
     * Created lazily on first call; the constructor is public too, so other instances with their
     * own lists can exist.
     */
    public static DraftProvider getInstance() {
        if(instance == null) {
            instance = new DraftProvider();
        }
        return instance;
    }

    public DraftProvider() {
        drafts = new ArrayList<>();
        gson = new Gson();
        versionFound = false;
    }

    /**
     * With no meta file, user drafts from disk go in first and the bundled defaults after them,
     * then the result is saved. A saved file with both version and drafts_meta sends the inner
     * list through the version check. A saved file without a version key loads nothing here, and
     * the saveDrafts call at the end overwrites it with the current list.
     */
    private void loadDrafts() {
        Context context = AnimatorApplication.getAppContext();
        gson = new Gson();

        json = AppUtils.readFileText(AnimatorConstants.animatorDataDir, metaFileName);
        if(json == null) {
            // Meta file does not exist.
            if (Locale.CHINA.getCountry().equals(AnalyticsUtils.getCountryCode(context))) {
                json = AppUtils.readAssetText(context, cnPrefix + metaFileName);
            } else {
                json = AppUtils.readAssetText(context, metaFileName);
            }
            // json already holds the asset text, and loadUserDrafts leaves it alone, so user
            // drafts end up ahead of the defaults.
            loadUserDrafts();
            loadDraftsFromJson();
        } else {
            //Get app version from the saved meta file.
            try {
                JSONObject jO = new JSONObject(json);
                if(jO.has("version")) {
                    versionFound = true;
                    String versionJson = jO.getString("version");
                    if(jO.has("drafts_meta")) {
                        // drafts_meta holds the list as a JSON string, not a nested array, which
                        // is how saveDrafts writes it.
                        json = jO.getString("drafts_meta");
                        loadDraftsWithVersion(versionJson);
                    } else {
                        // Returns before saveDrafts, so the file stays as it is and the list stays
                        // empty, which makes the next getDrafts read it again.
                        return;
                    }
                }
            } catch (JSONException e) {
                // On unreadable JSON the file is removed; if the removal succeeds, loadDrafts runs
                // again through the no-file branch, and the outer saveDrafts then writes once
                // more.
                Log.e(TAG, e.toString());
                deleteMetaFile();
            }
        }
        saveDrafts();
    }

    private void deleteMetaFile() {
        File file = new File(AnimatorConstants.animatorDataDir, metaFileName);
        if(file.exists()) {
            if(file.delete()) {
                loadDrafts();
            }
        }
    }

    private void loadDraftsFromJson() {
        // Appends to the current list rather than replacing it; a null result and null entries are
        // skipped.
        ArrayList<DraftMeta> dr = gson.fromJson(json, new TypeToken<ArrayList<DraftMeta>>() {
        }.getType());
        if (dr != null) {
            for (DraftMeta draftMeta : dr) {
                if (draftMeta != null) {
                    drafts.add(draftMeta);
                }
            }
        }
    }

    private void loadDraftsWithVersion(String version) {
        String savedVersion;
        PackageInfo pInfo = AppUtils.getPackageInfo(AnimatorApplication.getAppContext());
        try {
            // Without package info the installed version is taken as "1.0", the same fallback
            // saveDrafts writes.
            savedVersion = pInfo != null ? pInfo.versionName : "1.0";
            // Any difference in the version name takes the rebuild branch, not only an upgrade.
            if (!versionFound || !version.equals(savedVersion)) {
                //If app version has changed
                String tempS = json;
                json = readDefaultMetaJson();
                loadDraftsFromJson();
                json = tempS;
                mergeSavedDrafts();
            } else {
                //If not loadDrafts normally.
                loadDraftsFromJson();
            }
        } catch (JsonSyntaxException e) {
            // A saved list that Gson cannot parse is dropped the same way as bad outer JSON: the
            // file is deleted and loading starts again.
            Log.e(TAG, e.toString());
            deleteMetaFile();
        }
    }

    /**
     * Writes an object with the version name and the Gson list as a string, overwriting the whole
     * file each time. Any failure is only logged, so callers never learn whether the write
     * happened.
     */
    public void saveDrafts() {
        PackageInfo pInfo = AppUtils.getPackageInfo(AnimatorApplication.getAppContext());
        String jsonDrafts = gson.toJson(drafts);
        String version = pInfo != null ? pInfo.versionName : "1.0";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", version);
            jsonObject.put("drafts_meta", jsonDrafts);
        } catch (JSONException e) { Log.e(TAG, e.toString()); }
        File metaFile = new File(AnimatorConstants.animatorDataDir, metaFileName);
        try {
            FileOutputStream stream = new FileOutputStream(metaFile);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(jsonObject.toString());
            writer.close();
            stream.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Walks the saved entries from last to first. A saved APP entry replaces the default with the
     * same name at that position, so its saved state carries over; one with no default of that
     * name is dropped. Every other entry is inserted at index 0, and the backward walk keeps them
     * in saved order: saved [U1, U2] ends as [U1, U2, defaults...].
     */
    private void mergeSavedDrafts() {
        ArrayList<DraftMeta> savedDrafts = gson.fromJson(json, new TypeToken<ArrayList<DraftMeta>>() {
        }.getType());
        for (int i = savedDrafts.size() - 1; i >= 0; i--) {
            DraftMeta saved = savedDrafts.get(i);
            if (saved.getSource().equals(SourceEnum.APP)) {
                for (int k = drafts.size() - 1; k >= 0; k--) {
                    if (saved.getName().equals(drafts.get(k).getName())) {
                        drafts.remove(k);
                        drafts.add(k, saved);
                        break;
                    }
                }
            } else {
                drafts.add(0, saved);
            }
        }
    }

    /**
     * Chooses the asset the same way as loadDrafts, and also replaces the Gson instance.
     */
    private String readDefaultMetaJson() {
        gson = new Gson();
        final Context context = AnimatorApplication.getAppContext();
        if (Locale.CHINA.getCountry().equals(AnalyticsUtils.getCountryCode(context))) {
            return AppUtils.readAssetText(context, cnPrefix + metaFileName);
        } else {
            return AppUtils.readAssetText(context, metaFileName);
        }
    }

    /**
     * An empty preview path means there is no generated preview. Bundled drafts then fall back to
     * a GIF named after the draft in the asset preview folder, and user drafts get null.
     */
    public Uri getPreviewUri(DraftMeta model) {
        String previewPath = model.getPreviewPath();
        if (previewPath == null || previewPath.isEmpty()) {
            if (model.getSource().equals(SourceEnum.APP)) {
                return getAssetPreviewUri(model);
            } else {
                return null;
            }
        } else {
            return Uri.fromFile(new File(model.getPreviewAbsolutePath()));
        }
    }

    private Uri getAssetPreviewUri(DraftMeta model) {
        return Uri.parse("file:///android_asset/preview/" + model.getName() + ".gif");
    }

    public interface DraftListener {
        void onDraftReady(DraftMeta model);
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * A draft that already has a local path is reported at once, on the calling thread. Otherwise
     * only APP drafts are fetched; a USER draft without a local path, or any other location, never
     * reaches the listener.
     */
    public void loadDraft(DraftMeta model, DraftListener draftListener, ProgressBar progressBar) {
        if(model.getLocalPath() != null && !model.getLocalPath().isEmpty()) {
            draftListener.onDraftReady(model);
        } else {
            switch (model.getLocation()) {
                case LOCAL:
                    if(model.getSource().equals(SourceEnum.APP)) {
                        extractBundledDraft(model, draftListener);
                    }
                    break;
                case REMOTE:
                    if(model.getSource().equals(SourceEnum.APP)) {
                        downloadDraft(model, draftListener, progressBar);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A missing display name becomes the first free one of Untitled1, Untitled2 and so on.
     */
    public void addDraft(DraftMeta draftModel) {
        String name = draftModel.getDisplayName();
        if (name == null || name.isEmpty()) {
            name = generateUniqueTitle(null);
            draftModel.setDisplayName(name);
        }
        drafts.add(0, draftModel);
        saveDrafts();
    }

    /**
     * Saves only when the list held an entry equal to the argument.
     */
    public boolean removeDraft(DraftMeta draftModel) {
        boolean succesfull = drafts.remove(draftModel);
        if(succesfull) {
            saveDrafts();
        }
        return succesfull;
    }

    /**
     * Downloads and unpacks on the thread pool and reports progress on one scale: the download
     * fills 0 to 300, unzipping reaches 350 and moving the folder 360. On IOException the listener
     * is still called, and the model's local path is left unset.
     */
    private void downloadDraft(final DraftMeta model, final DraftListener draftListener, final ProgressBar progressBar) {
        if(model.getSource().equals(SourceEnum.APP)) {
            if(model.getLocation().equals(LocationEnum.REMOTE)) {
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            downloadZip(model, new ProgressListener() {
                                @Override
                                public void onProgress(float progress) {
                                    publishProgress((int)progress);
                                }
                            });
                            // The zip header is processed before unzipping. The archive unpacks
                            // into a folder named after the draft in the temp dir, and that folder
                            // is then moved under projects.
                            AppUtils.fixZipHeader(AnimatorConstants.tempDir + "/" + model.getName() + ".zip");
                            AppUtils.unzipFile(AnimatorConstants.tempDir + "/" + model.getName() + ".zip",
                                    AnimatorConstants.tempDir);
                            publishProgress(350);
                            AppUtils.renameFile(AnimatorConstants.tempDir + "/" + model.getName(),
                                    AnimatorConstants.projectsDir + "/" + model.getName());
                            // Both paths are relative: the local path is the draft name under the
                            // projects dir, and getPreviewUri resolves the preview through
                            // getPreviewAbsolutePath.
                            model.setLocalPath(model.getName());
                            model.setPreviewPath("preview/" + model.getName() + ".gif");
                            publishProgress(360);
                        } catch (IOException e) {
                            Log.e(TAG,e.toString());
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        if(progressBar != null) {
                            progressBar.setProgress(values[0]);
                        }
                    }

                    @Override
                    protected void onPostExecute(Void params) {
                        draftListener.onDraftReady(model);
                        if(progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Streams the body to a zip named after the draft in the temp dir, in 1024-byte chunks.
     * Progress is the bytes read over the count the stream reported readable before the first
     * read, times 300: with 2048 reported, 1024 read gives 150. If 0 was reported, no progress is
     * sent.
     */
    private void downloadZip(DraftMeta model, ProgressListener progressListener) throws IOException{
        OkHttpClient client = new OkHttpClient();
        Request request =  new Request.Builder().url(model.getRemotePath()).build();
        Response response = client.newCall(request).execute();
        // A response outside the success range is closed before throwing, which releases the
        // connection.
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            throw new IOException("Unexpected response code " + code);
        }
        InputStream is = response.body().byteStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        File tempDir = new File(AnimatorConstants.tempDir);
        if(!tempDir.exists()) {
            tempDir.mkdir();
        }
        File zipFile = new File(AnimatorConstants.tempDir + "/" + model.getName() + ".zip");
        OutputStream os = new FileOutputStream(zipFile);

        byte data[] = new byte[1024];
        float total = 0;
        int avalilable = bis.available();
        int count = 0;
        while((count = bis.read(data)) != -1) {
            os.write(data,0, count);
            total += count;
            if(progressListener != null && avalilable != 0) {
                progressListener.onProgress(total / avalilable * 300);
            }
        }
        os.flush();
        os.close();
        response.body().close();
        bis.close();
    }

    /**
     * Unpacks the draft's zip from the assets' projects folder into the projects dir off the main
     * thread, fills in both paths and saves the list. The listener gets the model on the main
     * thread even when unpacking failed.
     */
    private void extractBundledDraft(final DraftMeta model, final DraftListener draftListener) {
        new AsyncTask<Void, Void, Void> () {
            final Context context = AnimatorApplication.getAppContext();
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    AppUtils.unzipAsset(context,"projects/" + model.getName() + ".zip",
                            AnimatorConstants.projectsDir + "/");
                    model.setLocalPath(model.getName());
                    model.setPreviewPath("preview/" + model.getName() + ".gif");
                    saveDrafts();
                } catch (IOException e){
                    Log.e(TAG,e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                draftListener.onDraftReady(model);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Opens each entry of the projects dir as a project and turns its draft-meta map into a
     * DraftMeta by way of JSON. Only USER drafts are kept, because bundled drafts come from the
     * asset list.
     */
    private void loadUserDrafts() {
        ArrayList<DraftMeta> userDraftMetas = new ArrayList<>();
        File projectsDir = new File(AnimatorConstants.projectsDir);
        String[] items = projectsDir.list();
        gson = new Gson();
        if(items != null) {
            for(String item : items) {
                HashMap<String, Object> metaMap = (HashMap<String, Object>) BaseProjectFile
                        .create(AnimatorConstants.projectsDir + "/" + item).getProjectData().get("draft-meta");
                if(metaMap != null) {
                    JSONObject jobject = new JSONObject(metaMap);
                    DraftMeta model = gson.fromJson(jobject.toString(),new TypeToken<DraftMeta>(){}.getType());
                    if (model != null && model.getSource().equals(SourceEnum.USER)) {
                        userDraftMetas.add(model);
                    }
                }
            }
        }
        if(userDraftMetas.size() > 0) {
            drafts.addAll(userDraftMetas);
        }
    }

    public enum DraftTitleAction {NONE,WILL_REPLACE, MUST_CHANGE}

    /**
     * A non-temporary bundled draft with the same display name blocks the title at once; otherwise
     * any matching user draft means it would be replaced. Temporary drafts never conflict.
     */
    public DraftTitleAction checkTitleConflict(String newTitle) {
        ArrayList<DraftMeta> userDraftsWithSameTitle = new ArrayList<>();
        for (DraftMeta draft : drafts) {
            if (draft.getDisplayName().equals(newTitle) && !draft.isTemporary()) {
                if (draft.getSource().equals(SourceEnum.APP)) {
                    return DraftTitleAction.MUST_CHANGE;
                } else {
                    userDraftsWithSameTitle.add(draft);
                }
            }
        }
        DraftTitleAction action = DraftTitleAction.NONE;
        if (userDraftsWithSameTitle.size() > 0) {
            action = DraftTitleAction.WILL_REPLACE;
        }
        return action;
    }

    /**
     * Appends a counter starting at 1 and raises it until no display name matches: with Untitled1
     * and Untitled2 taken, null gives Untitled3. An unused rawTitle still gets a number.
     */
    public String generateUniqueTitle(String rawTitle) {
        int i = 1;
        if (rawTitle == null) {
            rawTitle = defaultTitle;
        }
        String proposed = rawTitle + i;
        while (findByDisplayName(proposed) != null) {
            proposed = rawTitle + ++i;
        }
        return proposed;
    }

    private DraftMeta findByDisplayName(String title) {
        if (drafts != null) {
            for (DraftMeta draft : drafts) {
                if (draft.getDisplayName().equals(title)) {
                    return draft;
                }
            }
        }
        return null;
    }

    /**
     * Matches the internal name, not the display name, and returns the first hit or null.
     */
    public DraftMeta findByName(String name) {
        if (drafts != null) {
            for (DraftMeta draft : drafts) {
                if (draft.getName().equals(name)) {
                    return draft;
                }
            }
        }
        return null;
    }

}
