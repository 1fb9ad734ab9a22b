/*
 * Manages one animation project kept as a directory on disk. The directory holds a meta.json with
 * the project's type, version, title, base projects, authors, project info, project data and
 * preview, plus a content subdirectory of named JSON files and a resource subdirectory of images,
 * thumbnails and audio. create(path) reads an existing meta.json through load(), while
 * create(path, type) empties the directory and starts a new project at the current version; save()
 * writes the fields back to meta.json. readProjectFile turns a named content file into nested maps
 * and lists, adjusting legacy values by the loaded version before raising that version to 3.
 * Resource writers name files by a prefix plus the current millisecond time, and some of them
 * signal ProjectChangeNotifier.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.utils.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseProjectFile implements Serializable {

    /**
     * Stamped on new projects by init(path, type); readProjectFile converts data from versions
     * below 3 and then sets version to 3, so the next save() records it.
     */
    public static final int CURRENT_PROJECT_VERSION = 3;
    public static final String RESOURCE_DIRECTORY = "res";
    public static final String CONTENT_DIRECTORY = "animator";
    public static final String RESOURCE_PREFIX = "pics";
    public static final String AUDIO_PREFIX = "audio";
    public static final String THUMBS_PREFIX = "thumb";

    /**
     * Relative to projectPath; generateTempPreviewPath returns this relative name, not an absolute
     * path.
     */
    public static final String PREVIEW_RELATIVE_PATH = "preview";

    private static final String TAG = BaseProjectFile.class.getSimpleName();


    public String title = "";
    /**
     * init(path) sets "unknown" before load(); a successful load() overwrites it with meta.json's
     * value, which is null when that key is absent.
     */
    private String type;
    /**
     * Stays 0 when nothing is loaded; readProjectFile compares it to 0, 2 and 3 to pick legacy
     * conversions.
     */
    private int version;
    public ArrayList<String> baseProjects = new ArrayList<>();
    /**
     * Saved under "project-data" in meta.json; load() replaces this instance rather than filling
     * it.
     */
    public HashMap<String, Object> projectData = new HashMap<>();
    private ArrayList<String> authors = new ArrayList<>();
    private HashMap<String, Object> projectInfo = new HashMap<>();
    /**
     * Root directory of the project; every file path here is built by joining it with "/" and a
     * subdirectory name.
     */
    public String projectPath;
    public String preview;

    /**
     * If meta.json is missing or not valid JSON, load() returns false and the object keeps its
     * defaults: type "unknown", version 0 and empty collections.
     */
    public static BaseProjectFile create(String path) {
        BaseProjectFile file = new BaseProjectFile();
        file.init(path);
        return file;
    }

    /**
     * Any existing content under path is deleted; use create(path) to open a project without
     * losing it.
     */
    public static BaseProjectFile create(String path, String type) {
        BaseProjectFile file = new BaseProjectFile();
        file.init(path, type);
        return file;
    }

    public void init(String path) {
        projectPath = path;
        type = "unknown";
        load();
    }

    /**
     * Starts a fresh project at CURRENT_PROJECT_VERSION. Anything already under path is removed
     * and the directory is made again empty, so save() can write meta.json into it.
     */
    public void init(String path, String type) {
        this.type = type;
        version = CURRENT_PROJECT_VERSION;

        File projectDirectory = new File(path);
        if (projectDirectory.exists()) {
            AppUtils.deleteRecursively(projectDirectory);
        }
        createDirIfNotExists(path);

        projectPath = path;
    }

    /**
     * Returns the mkdirs() result only when path is missing; when path already exists, even as a
     * plain file, it returns true.
     */
    public static boolean createDirIfNotExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();
        }

        return true;
    }

    /**
     * Writes data as JSON to animator/<name>, replacing any earlier file of that name; returns
     * false only when writing throws an IOException, which is logged.
     */
    public boolean writeProjectFile(String name, Map<String, Object> data) {
        createDirIfNotExists(projectPath + "/" + CONTENT_DIRECTORY);
        boolean success = false;
        try {
            JSONObject layersJson = new JSONObject(data);
            serializeJsonObject(layersJson, projectPath + "/" + CONTENT_DIRECTORY + "/" + name);
            success = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return success;
    }

    /**
     * Returns a HashMap despite the Object type, or null when the file cannot be read or any
     * required key is missing, so callers never see a partial map. "speed" and "layers" are always
     * required.
     */
    public Object readProjectFile(String name) {
        HashMap<String, Object> data = new HashMap<>();
        ArrayList<HashMap<String, Object>> layers = new ArrayList<>();
        ArrayList<HashMap<String, Object>> stickerLayers = new ArrayList<>();
        ArrayList<HashMap<String, Object>> audioLayers = new ArrayList<>();
        try {

            String json = AppUtils.readFileText(projectPath + "/" + CONTENT_DIRECTORY, name);
            JSONObject jsonObject = new JSONObject(json);
            data.put("speed", jsonObject.getString("speed"));
            JSONArray jsonArray = jsonObject.getJSONArray("layers");
            for (int n = 0; n < jsonArray.length(); n++) {
                HashMap<String, Object> layerData = new HashMap<>();
                JSONObject layer = jsonArray.getJSONObject(n);
                layerData.put("autoReverse", layer.getBoolean("autoReverse"));
                layerData.put("duration", layer.getInt("duration"));
                layerData.put("imagePaths", AppUtils.jsonArrayToList(layer.getJSONArray("imagePaths")));
                layerData.put("scale", layer.getInt("scale"));
                layerData.put("start", layer.getInt("start"));
                // A "width" key marks a layer that carries geometry; it then also needs height, x,
                // y, opacity and rotation, or the whole read fails.
                if (layer.has("width")) {
                    float width = (float) layer.getDouble("width");
                    float height = (float) layer.getDouble("height");
                    // A stored 0 becomes 1f, so a layer with width 0 and height 240 comes out as 1
                    // by 240 and no dimension is ever zero.
                    if (width == 0) {
                        width = 1f;
                    }
                    if (height == 0) {
                        height = 1f;
                    }
                    layerData.put("width", width);
                    layerData.put("height", height);
                    layerData.put("x", (float) layer.getDouble("x"));
                    layerData.put("y", (float) layer.getDouble("y"));
                    float opacity = (float) layer.getDouble("opacity");
                    // Only for version 0: opacity outside (0, 1] is reset to 1, so 0 and 1.5 both
                    // become 1f while 0.4 is kept.
                    if (version == 0 && (opacity <= 0 || opacity > 1)) {
                        opacity = 1f;
                    }
                    layerData.put("opacity", opacity);
                    layerData.put("rotation", (float) layer.getDouble("rotation"));
                }
                if (layer.has("hidden")) {
                    layerData.put("hidden", layer.getBoolean("hidden"));
                }
                if (layer.has("thumbPaths")) {
                    layerData.put("thumbPaths", AppUtils.jsonArrayToList(layer.getJSONArray("thumbPaths")));
                }

                layers.add(layerData);
            }
            data.put("layers", layers);
            if (jsonObject.has("watermarkName")) {
                String watermarkName = jsonObject.getString("watermarkName");
                // Projects below version 3 keep the key but have their stored name replaced by
                // "animator1"; when the key is absent, nothing is put.
                watermarkName = version < 3 ? "animator1" : watermarkName;
                data.put("watermarkName", watermarkName);
            }
            if (jsonObject.has("watermarkColor")) {
                String watermarkColor = jsonObject.getString("watermarkColor");
                // Color.WHITE is the int -1, so older projects get the string "-1" whatever color
                // they stored.
                watermarkColor = version < 3 ? String.valueOf(Color.WHITE) : watermarkColor;
                data.put("watermarkColor", watermarkColor);
            }
            // Unlike audioLayers, "stickerLayers" is put in the result only when the file has it;
            // inside, every sticker needs all the keys read below.
            if (jsonObject.has("stickerLayers")) {
                JSONArray jsonStickerArray = jsonObject.getJSONArray("stickerLayers");
                for (int n = 0; n < jsonStickerArray.length(); n++) {
                    HashMap<String, Object> stickerData = new HashMap<>();
                    ArrayList<HashMap<String,Object>> transformations = new ArrayList<>();
                    JSONObject layer = jsonStickerArray.getJSONObject(n);
                    stickerData.put("imagePaths", AppUtils.jsonArrayToList(layer.getJSONArray("imagePaths")));

                    JSONArray jsonTransformationArray = layer.getJSONArray("transformations");
                    for (int m = 0; m < jsonTransformationArray.length(); m++) {
                        HashMap<String, Object> transformationData = new HashMap<>();
                        JSONObject transformationObj = jsonTransformationArray.getJSONObject(m);
                        transformationData.put("x", (float)transformationObj.getDouble("x"));
                        transformationData.put("y", (float)transformationObj.getDouble("y"));
                        transformationData.put("factor", (float)transformationObj.getDouble("factor"));
                        transformationData.put("rotation", (float)transformationObj.getDouble("rotation"));
                        // offset and duration keep whatever type org.json returns for them, while
                        // the other transform values are turned into floats.
                        transformationData.put("offset", transformationObj.get("offset"));
                        transformationData.put("duration", transformationObj.get("duration"));

                        transformations.add(transformationData);
                    }

                    stickerData.put("transformations", transformations);
                    stickerData.put("isFlipped", layer.getBoolean("isFlipped"));
                    stickerData.put("autoReverse", layer.getBoolean("autoReverse"));
                    stickerData.put("duration", layer.getInt("duration"));
                    stickerData.put("scale", layer.getInt("scale"));
                    stickerData.put("start", layer.getInt("start"));
                    float width = (float) layer.getDouble("width");
                    float height = (float) layer.getDouble("height");
                    if (width == 0) {
                        width = 1f;
                    }
                    if (height == 0) {
                        height = 1f;
                    }
                    stickerData.put("width", width);
                    stickerData.put("height", height);
                    stickerData.put("x", (float) layer.getDouble("x"));
                    stickerData.put("y", (float) layer.getDouble("y"));
                    stickerData.put("opacity", (float) layer.getDouble("opacity"));
                    stickerData.put("rotation", (float) layer.getDouble("rotation"));
                    stickerData.put("hidden", layer.getBoolean("hidden"));
                    // Computed from the version as loaded, before the bump at the end of this
                    // method, so stickers from version 2 or lower stay marked as old.
                    stickerData.put("isOldTransformation", version <= 2);
                    stickerLayers.add(stickerData);
                }
                data.put("stickerLayers", stickerLayers);
            }

            if (jsonObject.has("audioLayers")) {
                JSONArray jsonAudioArray = jsonObject.getJSONArray("audioLayers");
                for (int n = 0; n < jsonAudioArray.length(); n++) {
                    HashMap<String, Object> stickerData = new HashMap<>();
                    JSONObject layer = jsonAudioArray.getJSONObject(n);
                    stickerData.put("path", layer.getString("path"));
                    stickerData.put("duration", layer.getDouble("duration"));
                    stickerData.put("start", layer.getDouble("start"));
                    // A missing or JSON-null type falls back to "recording", but for versions
                    // above 3 the key is read anyway and must be present.
                    String type = "recording";
                    if (!layer.isNull("type") || version > 3) {
                        type = layer.getString("type");
                    }
                    stickerData.put("type", LayerType.findByType(type));
                    stickerData.put("pitch", layer.getDouble("pitch"));
                    stickerData.put("speed", layer.getDouble("speed"));
                    stickerData.put("volume", layer.getDouble("volume"));
                    audioLayers.add(stickerData);
                }
            }
            // Always put, as an empty list when the file has no audio layers.
            data.put("audioLayers", audioLayers);

            if (jsonObject.has("recentColors")) {
                JSONArray jsonColorsArray = jsonObject.getJSONArray("recentColors");
                data.put("recentColors", AppUtils.jsonArrayToList(jsonColorsArray));
            }

            // Runs only after every read above has succeeded, so an exception leaves version
            // unchanged; the raise stays in memory until save() writes meta.json.
            if (version < 3) {
                version = 3;
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            data = null;
        }
        return data;
    }

    /**
     * Returns false when the file does not exist or cannot be deleted.
     */
    public boolean removeProjectFile(String name) {
        return new File(projectPath + "/" + CONTENT_DIRECTORY + "/" + name).delete();
    }

    /**
     * Only updates memory and flags the project as changed; meta.json is written by save().
     */
    public void setMainPreview(String path) {
        this.preview = path;

        ProjectChangeNotifier.getInstance().markChanged();
    }

    /**
     * Writes image as a PNG at quality 100 named pics-<millis>.png under res, and returns the path
     * given by saveBitmapInDir.
     */
    public String copyToResources(Bitmap image) {
        String path = "";
        createDirIfNotExists(projectPath + "/" + RESOURCE_DIRECTORY);
        path = AppUtils.saveBitmapInDir(image, Bitmap.CompressFormat.PNG, 100, generateResourceID(".png"), projectPath + "/" + RESOURCE_DIRECTORY);

        ProjectChangeNotifier.getInstance().markChanged();
        return path;
    }

    /**
     * The file gets no extension; the returned absolute path is built here rather than taken from
     * the save call.
     */
    public String saveImageAsBuffer(Bitmap image) {
        createDirIfNotExists(projectPath + "/" + RESOURCE_DIRECTORY);

        String resourceId = generateResourceID();
        BitmapLoader.saveBitmap(image, projectPath + "/" + RESOURCE_DIRECTORY + "/" + resourceId);
        return projectPath + "/" + RESOURCE_DIRECTORY + "/" + resourceId;
    }
    
    /**
     * Returns null and writes nothing for a null thumb; otherwise saves a PNG named thumb-<millis>
     * and returns its absolute path.
     */
    public String saveThumb(Bitmap thumb) {
        String path = null;

        if (thumb != null) {
            String destPath = projectPath + "/" + RESOURCE_DIRECTORY;
            createDirIfNotExists(destPath);
            String name = generateThumbID();
            path = projectPath + "/" + RESOURCE_DIRECTORY + "/" + name;
            BitmapLoader.saveBitmapWithName(destPath, name, thumb, null, Bitmap.CompressFormat.PNG);
        }
        
        return path;
    }

    /**
     * Overwrites an existing thumbnail. path must contain "res/", since the name is the piece
     * after it: "/p/res/thumb-42" gives "thumb-42", and a path without it makes index 1 throw.
     */
    public void updateThumb(Bitmap thumb, String path) {
        String destPath = projectPath + "/" + RESOURCE_DIRECTORY;
        createDirIfNotExists(destPath);
        String name = path.split(RESOURCE_DIRECTORY + "/")[1];
        BitmapLoader.saveBitmapWithName(destPath, name, thumb, null, Bitmap.CompressFormat.PNG);
    }

    /**
     * Makes sure projectPath/preview exists and returns the relative "preview", which callers must
     * join to projectPath themselves.
     */
    public String generateTempPreviewPath() {
        createDirIfNotExists(projectPath + "/" + PREVIEW_RELATIVE_PATH);
        return PREVIEW_RELATIVE_PATH;
    }

    /**
     * Names are the prefix, a dash and the millisecond clock, e.g. "pics-<millis>.png" for
     * extension ".png".
     */
    private String generateResourceID(String extension) {
        return RESOURCE_PREFIX + "-" + System.currentTimeMillis() + extension;
    }

    private String generateAudioResourceID(String extension) {
        return AUDIO_PREFIX + "-" + System.currentTimeMillis() + extension;
    }

    public String generateResourceID() {
        return RESOURCE_PREFIX + "-" + System.currentTimeMillis();
    }

    public String generateThumbID() {
        return THUMBS_PREFIX + "-" + System.currentTimeMillis();
    }

    /**
     * Returns an empty map for JSONObject.NULL; any other object is converted by toMap.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<>();

        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Converts recursively: nested arrays become Lists and nested objects become HashMaps, while
     * other values stay as org.json returns them, JSON null included as JSONObject.NULL.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap();

        Iterator<?> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Mirror of toMap for arrays, keeping element order.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public String getResourceDirectory() {
        return projectPath + "/" + RESOURCE_DIRECTORY;
    }

    /**
     * Last path segment: "/a/b/proj" gives "proj", a path without "/" is returned whole, and a
     * trailing "/" gives "".
     */
    public String getProjectRealName() {
        return projectPath != null ? projectPath.substring(projectPath.lastIndexOf('/') + 1) : null;
    }

    /**
     * Returns null rather than throwing when index is outside the list.
     */
    public String getBaseProject(int index) {
        return hasIndex(baseProjects, index) ? baseProjects.get(index) : null;
    }

    /**
     * Returns the live map, so changes by callers are saved by the next save().
     */
    public HashMap<String, Object> getProjectData() {
        return projectData;
    }

    /**
     * Writes the whole object as one compact line, replacing the file.
     */
    private void serializeJsonObject(JSONObject json, String path) throws IOException {
        String jsonContent = json.toString();
        FileWriter file = new FileWriter(path);
        BufferedWriter out = new BufferedWriter(file);
        out.write(jsonContent);
        out.close();
    }

    /**
     * Assembles exactly what save() stores; preview is left out when null, so a later load() also
     * leaves it null.
     */
    private HashMap<String, Object> getMeteData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("version", version);
        data.put("base-projects", baseProjects);
        data.put("authors", authors);
        data.put("project-info", projectInfo);
        data.put("project-data", projectData);
        data.put("title", title);

        if(preview != null) {
            data.put("preview", preview);
        }

        return data;
    }

    public Object getProject(String name) {
        Object result = readProjectFile(name);
        return result;
    }

    /**
     * Null data deletes the content file instead of writing it; the boolean result of either call
     * is discarded.
     */
    public void setProject(String name, Map<String, Object> data) {
        if (data != null) {
            writeProjectFile(name, data);
        } else {
            removeProjectFile(name);
        }
    }

    private boolean hasIndex(ArrayList aList, int index) {
        if (index >= 0 && index < aList.size()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when readFileText gives null for meta.json or the JSON cannot be parsed; the
     * parse failure is logged. Nested values are taken as text with getString and parsed again
     * into a JSONArray or JSONObject.
     */
    public boolean load() {

        HashMap<String, Object> data = new HashMap<>();
        String metaJson = AppUtils.readFileText(projectPath, "meta.json");

        if (metaJson != null) {
            try {
                JSONObject jso = new JSONObject(metaJson);
                if (jso.has("type")) {
                    String type = jso.getString("type");
                    data.put("type", type);
                }

                if (jso.has("version")) {
                    int version = jso.getInt("version");
                    data.put("version", version);
                }

                if (jso.has("preview")) {
                    Object preview = jso.get("preview");
                    data.put("preview", preview);
                }

                if (jso.has("title")) {
                    String title = jso.getString("title");
                    data.put("title", title);
                }

                if (jso.has("base-projects")) {
                    String str = jso.getString("base-projects");
                    data.put("base-projects", AppUtils.jsonArrayToList(new JSONArray(str)));
                }

                if (jso.has("authors")) {
                    String str = jso.getString("authors");
                    data.put("authors", AppUtils.jsonArrayToList(new JSONArray(str)));
                }

                if (jso.has("project-info")) {
                    JSONObject jso2 = new JSONObject(jso.getString("project-info"));
                    data.put("project-info", BaseProjectFile.jsonToMap(jso2));
                }

                if (jso.has("project-data")) {
                    JSONObject jso2 = new JSONObject(jso.getString("project-data"));
                    data.put("project-data", BaseProjectFile.jsonToMap(jso2));
                }

                // Reached only when every present key parsed, so fields are never half updated.
                load(data);

                return true;

            } catch (JSONException ex) {
                Log.e(TAG, ex.toString());
            }
        }
        return false;
    }

    /**
     * Replaces every field, including those whose key was absent; those become null.
     */
    private void load(HashMap<String, Object> data) {
        type = (String) data.get("type");
        version = (Integer) data.get("version");
        baseProjects = (ArrayList) data.get("base-projects");
        authors = (ArrayList) data.get("authors");
        projectInfo = (HashMap<String, Object>) data.get("project-info");
        projectData = (HashMap<String, Object>) data.get("project-data");
        title = (String)data.get("title");
        preview = (String)data.get("preview");
    }

    /**
     * Gson turns the map into JSON text, org.json parses it again, and the result is written to
     * meta.json; returns false when either step fails.
     */
    public boolean save() {
        boolean success = false;
        HashMap data = getMeteData();
        Gson gson = new Gson();
        JSONObject json = null;
        try {
            json = new JSONObject(gson.toJson(data));

        } catch (JSONException ex) {
            Log.e(TAG, ex.toString());
        }

        if (json != null) {
            try {
                serializeJsonObject(json, projectPath + "/meta.json");
                success = true;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return success;
    }

    /**
     * Builds an absolute path res/audio-<millis><extension> and creates only the directory, not
     * the file; the extension is appended as given, so ".m4a" yields "audio-<millis>.m4a".
     */
    public String pathForResourceOfType(String extension) {
        createDirIfNotExists(projectPath + "/" + RESOURCE_DIRECTORY);
        String relativePath = RESOURCE_DIRECTORY + "/" + generateAudioResourceID(extension);
        return projectPath + "/" + relativePath;
    }
}
