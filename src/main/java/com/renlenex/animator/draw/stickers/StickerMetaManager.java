/*
 * Keeps the catalogue of sticker metadata by merging three sources: entries bundled as assets, a
 * cached copy in the data directory, and a list of remote stickers from the app settings. The
 * first call to getAllStickers triggers a one-time load, reading local metadata first (which also
 * creates the shared Gson) and then remote metadata, and writes both lists straight back to two
 * JSON cache files. prepareSticker puts a sticker's files on disk before use, either by unzipping
 * a bundled asset or by downloading a zip on a background thread, then records the local path and
 * saves the caches again. loadLayer turns the extracted sticker_config.json and its PNG frames
 * into a StickerLayer.
 */
package com.renlenex.animator.draw.stickers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.animator.project.StickerLayer;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.privateapi.model.RemoteStickerInfo;
import com.renlenex.privateapi.model.Settings;
import com.renlenex.privateapi.model.Stickers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerMetaManager {

    private static final String TAG = StickerMetaManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call, so every caller shares the same lists, Gson
     * and cache state.
     */
    private static StickerMetaManager instance;

    private final String metaFileName = "stickers_meta.json";
    private final String remoteMetaFileName = "remote_stickers_meta.json";

    /**
     * Holds the raw text read from the cache or the assets, and is then replaced by the inner
     * "stickers_meta" string once the cached wrapper is parsed.
     */
    private String metaJson;
    private Gson gson;

    /**
     * Concatenation of localStickers followed by remoteStickerMetas, filled once by
     * getAllStickers.
     */
    private ArrayList<StickerMeta> allStickers = new ArrayList<>();
    private ArrayList<StickerMeta> localStickers = new ArrayList<>();
    private ArrayList<StickerMeta> remoteStickerMetas = new ArrayList<>();

    /**
     * Version written with the remote cache: the larger of the cached value and the settings
     * value.
     */
    private int remoteVersion;
    private boolean hasVersion = false;

    private Stickers remoteStickers;

    private AnimatorApplication app;

    public static StickerMetaManager getInstance(){
        if(instance == null){
            instance= new StickerMetaManager();
        }
        return instance;
    }

    public ArrayList<StickerMeta> getAllStickers() {
        // The empty list doubles as the "not loaded yet" flag, so if both sources yield nothing
        // the load runs again on every call.
        if(allStickers.size() == 0){
            loadAllMetas();
            allStickers.addAll(localStickers);
            allStickers.addAll(remoteStickerMetas);
        }
        return allStickers;
    }

    /**
     * Local must load before remote because loadLocalMeta creates the Gson that loadRemoteMeta
     * uses for parsing; saveAll then rewrites both cache files with the merged result.
     */
    private void loadAllMetas(){
        loadLocalMeta();
        loadRemoteMeta();
        saveAll();
    }

    /*Local Meta Load*/
    private void loadLocalMeta(){
        Context context = AnimatorApplication.getAppContext();
        gson = new Gson();
        metaJson = AppUtils.readFileText(AnimatorConstants.animatorDataDir, metaFileName);
        String version;
        // No cache file yet, so the bundled asset list is parsed directly; that list is a bare
        // JSON array, not the versioned wrapper.
        if(metaJson == null){
            metaJson = AppUtils.readAssetText(context, metaFileName);
            parseLocalMeta();
        }else{
            try{
                JSONObject jsonObject = new JSONObject(metaJson);
                if(jsonObject.has("version")) {
                    hasVersion = true;
                    version = jsonObject.getString("version");
                    if(jsonObject.has("stickers_meta")){
                        // The cache stores the sticker list as a JSON string inside the wrapper
                        // (see saveLocalMeta), so it is read with getString and parsed again by
                        // Gson.
                        metaJson = jsonObject.getString("stickers_meta");
                        checkVersion(version);
                    }

                }

            }catch (JSONException e){
                Log.e(TAG, e.toString());
                // A corrupt cache file is deleted and the whole load restarts, which then takes
                // the asset branch above.
                deleteCacheAndReload();
            }
        }
    }

    private void loadRemoteMeta(){
        String json = AppUtils.readFileText(AnimatorConstants.animatorDataDir, remoteMetaFileName);
        // No remote cache: the list comes straight from settings, and a null result leaves the
        // current list unchanged.
        if(json == null){
            ArrayList<StickerMeta> fileStickers = buildRemoteMetasFromSettings();
            if(fileStickers != null)
                this.remoteStickerMetas = fileStickers;
        }else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                remoteVersion = jsonObject.getInt("version");
                String metas = jsonObject.getString("stickers_meta");
                ArrayList<StickerMeta> fileMetas = gson.fromJson(metas, new TypeToken<ArrayList<StickerMeta>>() {
                }.getType());

                if(fileMetas != null){
                    for(StickerMeta meta: fileMetas){
                        if(meta!=null){
                            remoteStickerMetas.add(meta);
                        }
                    }
                }

                app = (AnimatorApplication) AnimatorApplication.getAppContext();
                Settings settings = app.getApplicationInstance().getSettings();
                if(settings!=null) {
                    remoteStickers = settings.remoteStickers;
                    if(remoteStickers!=null) {
                        int settingsVersion = remoteStickers.getVersion();
                        // Keeps the higher version, for example cached 3 and settings 5 give 5, so
                        // the cache never records an older version than the settings.
                        if (remoteVersion < settingsVersion) {
                            remoteVersion = settingsVersion;
                        }
                    }
                    // Runs only when settings are available; otherwise the cached remote list is
                    // used as is.
                    mergeRemoteMetas();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                // An unreadable remote cache is ignored and rebuilt from settings.
                ArrayList<StickerMeta> fileStickers = buildRemoteMetasFromSettings();
                if(fileStickers != null)
                    this.remoteStickerMetas = fileStickers;
            }
        }

    }

    private void parseLocalMeta(){
        // Null entries from the JSON are dropped, so later code can call methods on every element
        // without checks.
        ArrayList<StickerMeta> metas = gson.fromJson(metaJson, new TypeToken<ArrayList<StickerMeta>>(){}.getType());
        if (metas != null) {
            for(StickerMeta meta: metas){
                if (meta != null) {
                    localStickers.add(meta);
                }
            }
        }
    }

    private void checkVersion(String version){
        /*Reload the bundled metas when the cached version differs from the app version*/
        PackageInfo info = AppUtils.getPackageInfo(AnimatorApplication.getAppContext());

        String appVersion = "1.0";
        try {
            if (info != null) {
                appVersion = info.versionName;
            }
            // The cached entries are parsed before the version comparison so that
            // reloadLocalFromAsset can keep their downloaded paths.
            parseLocalMeta();
            if(hasVersion) {
                // A differing version name means the app may ship a different asset list, so
                // bundled entries are merged in again.
                if (!version.equals(appVersion)) {
                    reloadLocalFromAsset();
                }
            }else{
                reloadLocalFromAsset();
            }
        } catch (JsonSyntaxException e) {
            Log.e(TAG, e.toString());
            deleteCacheAndReload();
        }
    }

    private void reloadLocalFromAsset(){
        gson = new Gson();
        metaJson = AppUtils.readAssetText(AnimatorApplication.getAppContext(), metaFileName);
        ArrayList<StickerMeta> fromAssets = gson.fromJson(metaJson, new TypeToken<ArrayList<StickerMeta>>(){}.getType());

        if (fromAssets != null) {
            ArrayList<StickerMeta> temp = new ArrayList<>(localStickers);
            localStickers.clear();

            // Only cached entries marked LOCAL survive the reload; any others are dropped.
            for(StickerMeta meta: temp)
                if(meta.getLocation().equals(LocationEnum.LOCAL))
                    localStickers.add(meta);

            // Adds each asset entry whose name is not already present; for example cached [A] and
            // assets [A, C] give [A(cached), C], so A keeps its extracted local path.
            for(StickerMeta meta: fromAssets){
                int i = 0;
                while (i < localStickers.size() && !meta.getName().equals(localStickers.get(i).getName())){
                    i++;
                }
                if(i == localStickers.size())
                    localStickers.add(meta);
            }
        }
    }

    private void deleteCacheAndReload(){
        File metaFile = new File(AnimatorConstants.animatorDataDir, metaFileName);
        if(metaFile.exists()){
            // Reload happens only when the file existed and was actually deleted, which stops a
            // failed delete from looping back into the same corrupt cache.
            if(metaFile.delete())
                loadAllMetas();
        }
    }

    public void saveAll(){
        saveLocalMeta();
        saveRemoteMetas();
    }

    /*Local Meta Save*/
    private void saveLocalMeta(){
        PackageInfo info = AppUtils.getPackageInfo(AnimatorApplication.getAppContext());
        // Relies on gson having been created by a load; localStickers is written as one JSON
        // string nested under "stickers_meta".
        String json = gson.toJson(localStickers);
        String version = "1.0";
        if(info != null){
            // Tags the cache with the app's versionName, which checkVersion compares against on
            // the next start; "1.0" is used when package info is unavailable.
            version = info.versionName;
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put("version", version);
            meta.put("stickers_meta", json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        File file = new File(AnimatorConstants.animatorDataDir, metaFileName);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(meta.toString());
            myOutWriter.close();
            fOut.close();

        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

    }

    private void mergeRemoteMetas(){
        // The settings list decides which remote stickers exist; a cached entry with the same name
        // replaces the fresh one so its local and preview paths survive, and cached names missing
        // from settings are dropped.
        ArrayList<StickerMeta> updated = buildRemoteMetasFromSettings();
        if(updated != null){
            for(StickerMeta meta: remoteStickerMetas){
                for(int i = 0; i < updated.size(); i++){
                    if(meta.getName().equals(updated.get(i).getName())){
                        // For example, settings [X, Y] and cached [Y(downloaded), Z] give [X,
                        // Y(downloaded)].
                        updated.set(i, meta);
                    }
                }
            }
            remoteStickerMetas = updated;
        }
    }

    /**
     * Chooses a preview source by location and download state and returns null when no branch
     * applies; the path getters must not return null because isEmpty is called on them directly.
     */
    public Uri getPreviewUri(StickerMeta meta){
        String previewPath = meta.getPreviewPath();
        String remotePath = meta.getRemotePath();
        String localPath = meta.getLocalPath();
        Uri uri = null;
        if(meta.getLocation().equals(LocationEnum.LOCAL)){
            // A local sticker that has not been extracted yet, or has no preview path, falls back
            // to the bundled GIF named after the sticker.
            if(previewPath.isEmpty() || localPath.isEmpty()){
                uri = assetPreviewUri(meta);
            }else{
                uri = Uri.fromFile(new File(meta.getPreviewAbsolutePath()));

            }
        }else if(meta.getLocation().equals(LocationEnum.REMOTE)) {
            if(previewPath.isEmpty()){
                uri = assetPreviewUri(meta);
            }else {
                if (!remotePath.isEmpty()) {
                    // Not downloaded yet, so the preview path is used as a remote URL; after a
                    // download, previewPath is rewritten to a relative path and the file on disk
                    // is used instead.
                    if (localPath.isEmpty()) {
                        uri = remotePreviewUri(meta);
                    } else {
                        uri = Uri.fromFile(new File(meta.getPreviewAbsolutePath()));
                    }
                }
            }
        }
        return uri;
    }

    private Uri assetPreviewUri(StickerMeta meta){
        // Android's asset URI scheme, so the GIF is read from the APK's assets/stickers/preview
        // folder.
        return Uri.parse("file:///android_asset/stickers/preview/" + meta.getName() + ".gif");
    }

    private Uri remotePreviewUri(StickerMeta meta){
        return Uri.parse(meta.getPreviewPath());
    }

    public void prepareSticker(final StickerMeta meta, final StickerLoadListener listener){
        // Only a sticker with no local path needs work; one that already has a path gets onSuccess
        // synchronously on the caller's thread.
        if(meta.getLocalPath()==null || meta.getLocalPath().isEmpty())
            switch (meta.getLocation()) {
                case LOCAL:
                    // Only APP-sourced stickers are extracted or downloaded; for any other source
                    // the listener is never called.
                    if (meta.getSource().equals(SourceEnum.APP)) {
                        copyAssetSticker(meta, listener);
                    }
                    break;
                case REMOTE:
                    if (meta.getSource().equals(SourceEnum.APP)) {
                        downloadSticker(meta, listener);
                    }
                    break;
            }
        else
            listener.onSuccess(meta);

    }

    private void downloadSticker(final StickerMeta meta, final StickerLoadListener listener){
        if(meta.getSource().equals(SourceEnum.APP) &&
                meta.getLocation().equals(LocationEnum.REMOTE))
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Rejects names that would resolve outside the temp or stickers
                        // directories, for example a name containing "..", before any file is
                        // written.
                        if (!isInsideDir(AnimatorConstants.tempDir, AnimatorConstants.tempDir + "/" + meta.getName() + ".zip")
                                || !isInsideDir(AnimatorConstants.tempDir, AnimatorConstants.tempDir + "/" + meta.getName())
                                || !isInsideDir(AnimatorConstants.stickersDir, AnimatorConstants.stickersDir + "/" + meta.getName())) {
                            Log.e(TAG, "Invalid sticker name: " + meta.getName());
                            return false;
                        }
                        downloadZip(meta, new ProgressListener() {
                            @Override
                            public void onProgress(float i) {
                                // The download reports 0–300; the calls below publish 350 after
                                // unzipping and 360 after saving.
                                publishProgress((int) i);
                            }
                        });
                        // The zip header is adjusted in place before unzipping into tempDir, which
                        // must produce a folder named after the sticker.
                        AppUtils.fixZipHeader(AnimatorConstants.tempDir + "/" + meta.getName() + ".zip");
                        AppUtils.unzipFile(AnimatorConstants.tempDir + "/" + meta.getName() + ".zip", AnimatorConstants.tempDir);
                        publishProgress(300 + 50);
                        File dir = new File(AnimatorConstants.stickersDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // The extracted folder is moved out of the temp area into
                        // stickersDir/<name>, the location loadLayer later reads.
                        AppUtils.renameFile(AnimatorConstants.tempDir + "/" + meta.getName(), AnimatorConstants.stickersDir + "/" + meta.getName());
                        // Stored paths are relative: localPath is the folder name under
                        // stickersDir, and previewPath is relative to that folder.
                        meta.setLocalPath(meta.getName());
                        meta.setPreviewPath("preview/" + meta.getName() + ".gif");

                        // Persists the new paths so the sticker counts as downloaded after a
                        // restart.
                        saveAll();
                        publishProgress(300 + 60);

                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        return false;
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onResult(result);
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    updateProgress(values);
                }

                protected void updateProgress(Integer... values) {
                    // Only forwards to the base implementation, so progress values are not shown
                    // anywhere.
                    super.onProgressUpdate(values);

                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                protected void onResult(Boolean result) {
                    if (listener != null) {
                        // Any false result, from a rejected name or an IOException, becomes
                        // onFailure.
                        if (result)
                            listener.onSuccess(meta);
                        else
                            listener.onFailure(meta);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares canonical paths, so symlinks and ".." are resolved first; the trailing separator
     * stops a sibling such as "/data/stickers2" from matching base "/data/stickers".
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private void downloadZip(StickerMeta meta, ProgressListener progressListener) throws IOException {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(meta.getRemotePath())
                .build();
        okhttp3.Response response = client.newCall(request).execute();
        // A non-2xx status closes the response and surfaces as an IOException, which
        // downloadSticker turns into onFailure.
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            throw new IOException("Unexpected response code " + code);
        }

            InputStream is = response.body().byteStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            File dir = new File(AnimatorConstants.tempDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // Any earlier file with the same name is overwritten.
            File file = new File(AnimatorConstants.tempDir + "/" + meta.getName() + ".zip");

            OutputStream output = new FileOutputStream(file);
            byte data[] = new byte[1024];
            int count;
            float total = 0;
            // The length comes from available() on the stream, which is the total used to scale
            // progress.
            int fileLength = bis.available();
            while ((count = bis.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                if (progressListener != null) {
                    // When the length is 0, no progress is reported instead of dividing by zero;
                    // otherwise the bytes read are scaled so a full read reports 300.
                    if (fileLength != 0)
                        progressListener.onProgress(300 * (total / fileLength));
                }
            }
            output.flush();
            output.close();
            response.body().close();
            bis.close();
    }

    private void copyAssetSticker(final StickerMeta meta, final StickerLoadListener listener){
        new AsyncTask<Void, Integer, Boolean>(){
            // Captured when the task is constructed on the calling thread and reused in the
            // background.
            final Context context = AnimatorApplication.getAppContext();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    File dir = new File(AnimatorConstants.stickersDir);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    // The asset zip stickers/<name>.zip is expected to unpack into a <name>
                    // folder, matching the localPath set next.
                    AppUtils.unzipAsset(context, "stickers/" + meta.getName() + ".zip", AnimatorConstants.stickersDir + "/");
                    meta.setLocalPath(meta.getName());
                    meta.setPreviewPath("preview/" + meta.getName() + ".gif");
                    saveAll();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result){
                onResult(result);
            }

            protected void onResult(Boolean result){
                if(listener != null) {
                    if(result)
                        listener.onSuccess(meta);
                    else
                        listener.onFailure(meta);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when the config file is missing or empty, or when parsing fails before the
     * layer is constructed; every key except "isFlipped" is required and throws JSONException if
     * absent.
     */
    public StickerLayer loadLayer(StickerMeta meta){
        StickerLayer stLayer = null;
        // localPath is the folder name set after extraction, so the config is read from
        // stickersDir/<localPath>.
        String configPath = AnimatorConstants.stickersDir + "/" + meta.getLocalPath();
        String configJson = AppUtils.readFileText(configPath, "sticker_config.json");
        if(!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject json = new JSONObject(configJson);
                HashMap<String, Object> temp = new HashMap<>();

                ArrayList<HashMap<String, Object>> transformations = new ArrayList<>();
                JSONArray transformationsJA = json.getJSONArray("transformations");
                for(int i = 0; i<transformationsJA.length(); i++) {
                    HashMap<String, Object> transformation = new HashMap<>();
                    JSONObject homo = transformationsJA.getJSONObject(i);
                    transformation.put("x",(float) homo.getDouble("x"));
                    transformation.put("y",(float) homo.getDouble("y"));
                    transformation.put("factor",(float) homo.getDouble("factor"));
                    transformation.put("rotation",(float) homo.getDouble("rotation"));
                    // offset and duration are stored as the raw parsed JSON values, not cast to
                    // float like the other fields.
                    transformation.put("offset", homo.get("offset"));
                    transformation.put("duration", homo.get("duration"));
                    transformations.add(transformation);
                }

                temp.put("transformations", transformations);
                temp.put("autoReverse", json.getBoolean("autoReverse"));
                temp.put("duration", json.getInt("duration"));
                temp.put("scale", json.getInt("scale"));
                temp.put("start", json.getInt("start"));
                if(json.has("isFlipped")){
                    temp.put("isFlipped", json.getBoolean("isFlipped"));
                }

                // A zero width or height falls back to 1
                float width = (float) json.getDouble("width");
                float height = (float) json.getDouble("height");

                // For example, a config height of 0 is stored as 1.0.
                if(height == 0) height = 1f;
                if(width == 0) width = 1f;
                temp.put("width", width);
                temp.put("height", height);
                temp.put("x", (float) json.getDouble("x"));
                temp.put("y", (float) json.getDouble("y"));
                temp.put("opacity", (float) json.getDouble("opacity"));
                temp.put("rotation", (float) json.getDouble("rotation"));
                temp.put("hidden", json.getBoolean("hidden"));

                // The layer is built from the map before any images load, so an exception in the
                // image section still returns this partly filled layer.
                stLayer = new StickerLayer(temp);

                JSONArray imagePathsJA = json.getJSONArray("imagePaths");
                ArrayList<String> paths = (ArrayList) AppUtils.jsonArrayToList(imagePathsJA);

                for(int i = 0; i < paths.size(); i++){
                    // Each entry is a base name, resolved to <configPath>/res/<name>.png.
                    paths.set(i, configPath + "/res/" + paths.get(i) + ".png");
                }

                for(int i = 0; i < paths.size(); i++) {
                    Bitmap bit = BitmapFactory.decodeFile(paths.get(i));
                    // Files that fail to decode are skipped; each decoded bitmap is appended at
                    // the current end of the layer.
                    if(bit!= null)
                        stLayer.insertItemWithImage(bit, stLayer.getCount());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stLayer;
    }

    /**
     * Creates entries from the settings' RemoteStickerInfo list and also refreshes the app and
     * remoteStickers fields; null means settings or their remote section are absent, and callers
     * keep their current list.
     */
    private ArrayList<StickerMeta> buildRemoteMetasFromSettings(){
        app = (AnimatorApplication) AnimatorApplication.getAppContext();
        Settings settings = app.getApplicationInstance().getSettings();
        if(settings!=null) {
            remoteStickers = settings.remoteStickers;
            if(remoteStickers!=null) {
                ArrayList<StickerMeta> stickerMetas = new ArrayList<>();
                for (RemoteStickerInfo info : remoteStickers.getStickerInfos()) {
                    stickerMetas.add(new StickerMeta(info.getName(), info.getRemotePath(), info.getPreviewPath()));
                }
                return stickerMetas;
            }
        }
        return null;
    }

    public void saveRemoteMetas(){
        if(remoteStickerMetas!=null) {
            JSONObject meta = new JSONObject();
            // Gson is created here if missing, so saving works even when called before any load.
            if (gson == null) {
                gson = new Gson();
            }
            String json = gson.toJson(remoteStickerMetas);
            try {
                // Uses the same wrapper layout as the local cache, with the integer remoteVersion
                // and the list as a nested JSON string.
                meta.put("version", remoteVersion);
                meta.put("stickers_meta", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            File file = new File(AnimatorConstants.animatorDataDir, remoteMetaFileName);
            try {
                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.write(meta.toString());
                myOutWriter.close();
                fOut.close();

            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public interface StickerLoadListener{
        /**
         * The async paths call these on the main thread, and only when a listener was passed.
         */
        void onSuccess(StickerMeta meta);
        void onFailure(StickerMeta meta);
    }

    public interface ProgressListener{
        /**
         * downloadZip passes values from 0 up to 300.
         */
        void onProgress(float progress);
    }
}
