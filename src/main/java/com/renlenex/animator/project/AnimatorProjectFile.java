/*
 * Holds an animation's draw, sticker and audio layer lists along with playback speed, frame size,
 * watermark settings and recent colors, and maps them to and from a "proj_config.json" map stored
 * through the base class. Loading registers this object as the ProjectManager singleton's current
 * project, lets the base class load, then rebuilds each layer list from the stored map, putting
 * the resource directory in front of stored file paths. Saving goes the other way: serialize
 * builds the map, and it is handed to the base class before its own save runs. Most methods that
 * change layers or speed report the change through ProjectManager.markDirty. Length queries merge
 * the three layer kinds into one overall animation length.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Project file holding the draw, sticker and audio layers of an animation.
 */
public class AnimatorProjectFile extends BaseProjectFile implements Serializable {
    /**
     * getFPS returns the truncated reciprocal of speed, so this default gives 8.
     */
    private static final float DEFAULT_SPEED = 1f / 8;
    /**
     * Frame size used until init with a first frame replaces it with the bitmap's size; load does
     * not restore it from the config.
     */
    private static final int DEFAULT_SIZE = 600;

    private float speed;

    private ArrayList<DrawLayer> drawLayers = new ArrayList<>();

    private ArrayList<StickerLayer> stickerLayers = new ArrayList<>();

    private ArrayList<AudioLayer> audioLayers = new ArrayList<>();

    /**
     * List that serialize writes under "recentColors"; load fills projRecentColors instead.
     */
    private ArrayList<Integer> recentColors = new ArrayList<>();
    private String projectName;

    /**
     * Colors read from the stored config by load and returned by getRecentColors; stays null when
     * the config has no "recentColors" key.
     */
    private ArrayList<Integer> projRecentColors;

    public int frameWidth = DEFAULT_SIZE;
    public int frameHeight = DEFAULT_SIZE; 

    private WatermarkConfig watermark = new WatermarkConfig();

    public AnimatorProjectFile() {
    }

	/**
	 * Sets the new project as the manager's current project as a side effect of init.
	 */
	public static AnimatorProjectFile create(String name, Bitmap firstFrame) {
		AnimatorProjectFile project = new AnimatorProjectFile();
		project.init(name, firstFrame);
		return project;
}

    public static AnimatorProjectFile create(String name) {
        AnimatorProjectFile project = new AnimatorProjectFile();
        project.init(name);
        return project;
    }

    /**
     * firstFrame must be non-null because its width and height are read. The two-argument init
     * below only delegates to the base class, so the layers and speed are reset here.
     */
    public void init(String name, Bitmap firstFrame) {
        init(name, "animator");
        drawLayers = new ArrayList<>();
        speed = DEFAULT_SPEED;
        //first default layer
        ProjectManager.getInstance().projectFile = this;
        initLayers(0, new DrawLayer());
        initLayerItem(0, 0, firstFrame);
        frameWidth = firstFrame.getWidth();
        frameHeight = firstFrame.getHeight();
    }

    @Override
    public void init(String name) {
        drawLayers = new ArrayList<>();
        speed = DEFAULT_SPEED;

        super.init(name);
    }

    @Override
    public void init(String name, String appName) {
        super.init(name, appName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean load() {
        ProjectManager.getInstance().projectFile = this;
        if (super.load()) {
            HashMap<String, Object> object = (HashMap<String, Object>) getProject("proj_config.json");
            if (object != null) {
                if (object.containsKey("layers")) {
                    ArrayList<HashMap<String, Object>> layers = (ArrayList<HashMap<String, Object>>) object.get("layers");
                    if (layers != null) {
                        for (HashMap<String, Object> layer : layers) {
                            // Every draw and sticker layer map needs an "imagePaths" list, because
                            // addPathPrefix loops over it. For example "a.png" with resource
                            // directory R becomes "R/a.png", changed in place.
                            layer.put("imagePaths", addPathPrefix((ArrayList<String>) layer.get("imagePaths"), getResourceDirectory()));
                            if (layer.containsKey("thumbPaths")) {
                                layer.put("thumbPaths", addPathPrefix((ArrayList<String>) layer.get("thumbPaths"), getResourceDirectory()));
                            }

                            DrawLayer l = new DrawLayer(layer);
                            if (l != null) {
                                drawLayers.add(l);
                            }
                        }
                    }
                }

                if (object.containsKey("stickerLayers")) {
                    ArrayList<HashMap<String, Object>> stickerLayersData = (ArrayList<HashMap<String, Object>>) object.get("stickerLayers");
                    if (stickerLayersData != null) {
                        for (HashMap<String, Object> layer : stickerLayersData) {
                            layer.put("imagePaths", addPathPrefix((ArrayList<String>) layer.get("imagePaths"), getResourceDirectory()));

                            StickerLayer l = new StickerLayer(layer);
                            if (l != null) {
                                stickerLayers.add(l);
                            }
                        }
                    }
                }

                if (object.containsKey("audioLayers")) {
                    ArrayList<HashMap<String, Object>> audioLayersData = (ArrayList<HashMap<String, Object>>) object.get("audioLayers");
                    if (audioLayersData != null) {
                        for (HashMap<String, Object> layer : audioLayersData) {
                            // Audio paths get the same resource-directory prefix, but only when
                            // the map has a "path" key.
                            if (layer.containsKey("path")) {
                                layer.put("path", addAudioPathPrefix((String) layer.get("path"), getResourceDirectory()));
                            }
                            AudioLayer l = new AudioLayer(layer);
                            audioLayers.add(l);
                        }
                    }
                }

                // A string that cannot be parsed, or one that parses to 0, leaves the current
                // speed unchanged.
                float speedLocal = 0;
                try {
                    String speedStr = (String) object.get("speed");
                    speedLocal = Float.valueOf(speedStr);
                } catch (NumberFormatException e) {
                }
                if (speedLocal != 0) {
                    speed = speedLocal;
                }

                if (object.containsKey("watermarkName")) {
                    String markName = (String) object.get("watermarkName");
                    if (markName != null) {
                        watermark.setWatermarkName(markName);
                    }
                }

                if (object.containsKey("watermarkColor")) {
                    // The color index is stored as text and parsed to an int.
                    int markIndex = Integer.parseInt((String) object.get("watermarkColor"));
                    watermark.setIndex(markIndex);
                }
                // Runs on every load, using whatever name the watermark now holds, even when the
                // config had no "watermarkName".
                watermark.updateScaleFor(watermark.getWatermarkName());

                if (object.containsKey("recentColors")) {
                    // Stored into projRecentColors, not into recentColors, which is the list that
                    // serialize writes.
                    projRecentColors = (ArrayList<Integer>) object.get("recentColors");
                }

                return true;
            }
        }
        return false;
    }

	@Override
    public boolean save() {
        // The config entry must be set before the base save runs so that the save includes it.
        setProject("proj_config.json", serialize());
        return super.save();
    }

    /**
     * Speed is stored as a float and the watermark color as its int index, while load reads both
     * back as strings.
     */
    private HashMap<String, Object> serialize() {
        HashMap<String, Object> object = new HashMap<>();
        object.put("speed", speed);           
        object.put("watermarkName", watermark.getWatermarkName());
        object.put("watermarkColor", watermark.getIndex());

        ArrayList<HashMap<String, Object>> layers = new ArrayList<>();
        for (DrawLayer l : drawLayers) {
            layers.add(l.serialize());
        }
        object.put("layers", layers);

        object.put("recentColors", recentColors);

        ArrayList<HashMap<String, Object>> stickerLayers = new ArrayList<>();
        for (StickerLayer l : this.stickerLayers) {
            stickerLayers.add(l.serialize());
        }
        object.put("stickerLayers", stickerLayers);

        ArrayList<HashMap<String, Object>> audioLayersSerialized = new ArrayList<>();
        for (AudioLayer l : audioLayers) {
            // Only recorded audio layers are written. Layers rebuilt from a map are always
            // recorded, while a new recording layer stays unrecorded until setRecorded(true).
            if (l.isRecorded()) {
                audioLayersSerialized.add(l.serialize());
            }
        }
        object.put("audioLayers", audioLayersSerialized);

        return object;
    }

    public void setSpeed(float speed) {
        // Changes of 0.00001 or less are ignored and do not mark the project dirty. For example,
        // going from 0.125 to 0.125000004 does nothing.
        if (Math.abs(speed - this.speed) > 0.00001) {
            this.speed = speed;

            ProjectManager.getInstance().markDirty();
        }
    }

    public float getSpeed() {
        return speed;
    }

    public int getFPS() {
        // The cast truncates: a speed of 0.125 gives 8, and 0.3 gives 3.33, which becomes 3. A
        // speed of 0 gives an infinite float, which casts to Integer.MAX_VALUE.
        return (int) (1.0f / speed);     
    }

    /**
     * A non-null layer replaces the one at layerIndex, or is appended when layerIndex equals the
     * size; any other index is only logged. A null layer deletes and removes the layer at a valid
     * index and does nothing otherwise.
     */
    public void initLayers(int layerIndex, DrawLayer layer) {
        if (layer != null) {
            if (drawLayersHasIndex(layerIndex)) {
                drawLayers.set(layerIndex, layer);
                ProjectManager.getInstance().markDirty();
            } else if (layerIndex == drawLayers.size()) {
                drawLayers.add(layer);
                ProjectManager.getInstance().markDirty();
            } else {
                Log.d("fail", "!!! Subscript fail. Layer Index out of range !!!");
            }
        } else if (drawLayersHasIndex(layerIndex)) {
            drawLayers.get(layerIndex).delete();
            drawLayers.remove(layerIndex);
            ProjectManager.getInstance().markDirty();
        }
    }

    public DrawLayer getDrawLayer(int layerIndex) {
        return !drawLayersHasIndex(layerIndex) ? null : drawLayers.get(layerIndex);
    }

    public StickerLayer getStickerLayer(int layerIndex) {
        return !stickerLayersHasIndex(layerIndex) ? null : stickerLayers.get(layerIndex);
    }

    /**
     * Mirrors initLayers at item level: it sets the item on an existing layer, or on a new layer
     * appended when layerIndex equals the size. A null bitmap clears the item, and the layer is
     * removed once it becomes empty. markDirty is called here only when a layer is added or
     * removed.
     */
    public void initLayerItem(int layerIndex, int itemIndex, Bitmap bmp) {
        if (bmp != null) {
            if (drawLayersHasIndex(layerIndex)) {
                drawLayers.get(layerIndex).setItem(itemIndex, bmp);
            } else if (layerIndex == drawLayers.size()) {
                drawLayers.add(new DrawLayer());
                ProjectManager.getInstance().markDirty();
                drawLayers.get(layerIndex).setItem(itemIndex, bmp);
            } else {
                Log.d("fail", "!!! Subscript fail. Layer Index out of range !!!");
            }
        } else if (drawLayersHasIndex(layerIndex)) {
            DrawLayer layer = drawLayers.get(layerIndex);
            layer.setItem(itemIndex, null);
            if (layer.isEmpty()) {
                drawLayers.remove(layerIndex);
                ProjectManager.getInstance().markDirty();
            }
        }
    }

    public Bitmap getLayerItem(int layerIndex, int frameIndex) {
        return drawLayersHasIndex(layerIndex) ? drawLayers.get(layerIndex).getItem(frameIndex) : null;
    }

    public String getLayerItemThumbPath(int layerIndex, int frameIndex) {
        return drawLayersHasIndex(layerIndex) ? drawLayers.get(layerIndex).getItemThumbPath(frameIndex) : null;
    }

    public String getLayerAudioPath(int layerIndex) {
        return audioLayersHasIndex(layerIndex) ? audioLayers.get(layerIndex).getPath() : null;
    }

    public AudioLayer getAudioLayer(int layerIndex) {
        return audioLayersHasIndex(layerIndex) ? audioLayers.get(layerIndex) : null;
    }

    /**
     * No range check: ArrayList.add throws IndexOutOfBoundsException when layerIndex is below 0 or
     * above the size.
     */
    public void insertLayer(DrawLayer layer, int layerIndex) {
        drawLayers.add(layerIndex, layer);

        ProjectManager.getInstance().markDirty();
    }

    public void insertStickerLayer(StickerLayer layer, int layerIndex) {
        stickerLayers.add(layerIndex, layer);

        ProjectManager.getInstance().markDirty();
    }

    /**
     * Both indices must be in range, or nothing changes and false is returned. Equal indices still
     * return true and mark the project dirty.
     */
    public boolean swapLayers(int from, int to) {
        if (drawLayersHasIndex(from) && drawLayersHasIndex(to)) {
            Collections.swap(drawLayers, from, to);

            ProjectManager.getInstance().markDirty();

            return true;
        }

        return false;
    }

    public boolean swapStickerLayers(int from, int to) {
        if (stickerLayersHasIndex(from) && stickerLayersHasIndex(to)) {
            Collections.swap(stickerLayers, from, to);

            ProjectManager.getInstance().markDirty();

            return true;
        }

        return false;
    }

    public boolean stickerLayersHasIndex(int layerIndex) {
        return layerIndex >= 0 && layerIndex < stickerLayers.size();
    }

	public boolean drawLayersHasIndex(int layerIndex) {
        return layerIndex >= 0 && layerIndex < drawLayers.size();
    }

    public boolean audioLayersHasIndex(int layerIndex) {
        return layerIndex >= 0 && layerIndex < audioLayers.size();
    }

    public int getDrawLayersCount() {
        return drawLayers.size();
    }

    public int getStickerLayersCount() {
        return stickerLayers.size();
    }

    /**
     * Starts with draw layer 1, so the first draw layer is skipped, and audio starts are truncated
     * to int. For example, draw starts [0, 4, 7] with an audio start of 2.9 give [4, 7, 2].
     */
    public ArrayList<Integer> getLayersStart() {
        ArrayList<Integer> starts = new ArrayList<>();
        for (int i = 1; i < drawLayers.size(); i++) {
            starts.add(drawLayers.get(i).getStart());
        }
        for (int i = 0; i < audioLayers.size(); i++) {
            starts.add((int) audioLayers.get(i).getStart());
        }
        return starts;
    }

    public ArrayList<Integer> getAudioLayersStart() {
        ArrayList<Integer> starts = new ArrayList<>();
        for (int i = 0; i < audioLayers.size(); i++) {
            starts.add((int) audioLayers.get(i).getStart());
        }
        return starts;
    }

    public int getMaxStart() {
        // With one draw layer and no audio layers there are no starts, and 0 is returned.
        ArrayList<Integer> starts = getLayersStart();
        return starts.isEmpty() ? 0 : Collections.max(starts);
    }

    /**
     * Returns the internal list itself, so changes made through it skip markDirty.
     */
    public ArrayList<DrawLayer> getDrawLayers() {
        return drawLayers;
    }

    public ArrayList<StickerLayer> getStickerLayers() {
        return stickerLayers;
    }

    public ArrayList<AudioLayer> getAudioLayers() {
        return audioLayers;
    }

    /**
     * The longest draw layer's length, or 0 when there are no draw layers.
     */
    public int getFramesLength() {
        int maxLength = 0;
        for (DrawLayer layer : drawLayers) {
            int len = layer.getLength();
            maxLength = Math.max(maxLength, len);
        }
        return maxLength;
    }

    /**
     * Each audio layer ends at start plus duration, truncated. For example, a start of 2.5 with a
     * duration of 3.7 gives 6.2, which becomes 6. The result is the latest end, or 0 with no audio
     * layers.
     */
    public int getAudiosLength() {
        int maxAudioDuration = 0;
        for (AudioLayer layer : audioLayers) {
            float audioStart = layer.getStart();
            int audioDuration = (int) (audioStart + layer.getDuration());

            maxAudioDuration = Math.max(maxAudioDuration, audioDuration);
        }

        return maxAudioDuration;
    }

	/**
	 * Takes the largest of each sticker layer's length and end point, or 0 when there are no
	 * sticker layers.
	 */
	public int getStickersLength() {
        int maxLen = 0;
        for (StickerLayer layer : stickerLayers) {
            int startTimePoint = layer.getLength();
            maxLen = Math.max(maxLen, startTimePoint);

            // Each sticker layer must have at least one transformation, or get(size - 1) throws.
            Transformation lastT = layer.getTransformations().get(layer.getTransformations().size() - 1);
            // With no layer duration, the end is the last transformation's duration (at least one
            // frame) plus offset plus layer start. For example, 20 + 5 + 10 gives 35.
            int endTimePoint = layer.getDuration() == 0 ?
                    (lastT.getDuration() == 0 ? 1 : lastT.getDuration()) + lastT.getOffset() + layer.getStart()
                    : layer.getDuration();
            maxLen = Math.max(maxLen, endTimePoint);
        }
        return maxLen;
    }

    public void setDraftMeta(DraftMeta metaData) {
        // A null argument is ignored.
        if (metaData != null) {
            projectData.put("draft-meta", metaData.serialize());
            ProjectManager.getInstance().markDirty();
        }
    }

	public int getAllAnimationLength() {
        // The overall length is the longest of the three kinds. For example, frames 24, audio 30
        // and stickers 35 give 35.
        return Math.max(getFramesLength(), Math.max(getAudiosLength(), getStickersLength()));
    }

    public int getAudioLayersCount() {
        return audioLayers.size();
    }

	public int indexOf(DrawLayer l) {
		return drawLayers.indexOf(l);
	}

	public int indexOf(StickerLayer selectedStickerLayer) {
        return stickerLayers.indexOf(selectedStickerLayer); 
	}

    public WatermarkConfig getWatermark() {
        return watermark;
    }

    /**
     * Appends ".gif" and places the file under the temp preview path. The main preview is set to
     * that relative path, while the returned path is prefixed with projectPath.
     */
    public String generatePreview(String name) {
        String type = ".gif";
        name += type;
        String previewNewPath = generateTempPreviewPath() + "/" + name;

        setMainPreview(previewNewPath);
        return projectPath + "/" + previewNewPath;
    }

	@SuppressWarnings("unchecked")
    private ArrayList<String> addPathPrefix(ArrayList<String> pathList, String path) {
        for (int i = 0; i < pathList.size(); i++) {
            pathList.set(i, path + "/" + pathList.get(i));
        }
        return pathList;
    }
    private String addAudioPathPrefix(String path, String resPrefix) {
        return resPrefix + "/" + path;
    }

	/**
     * Creates a file name base from the current time. Calls within the same millisecond
     * return the same value.
     *
     * @return file name base
     */
    public static String uniqueFileNameForPath() {
        return "project_" + System.currentTimeMillis();
    }

    public AudioLayer insertAudioLayerOfType(LayerType type, int to) {
        // to may equal the size, which appends; a larger value returns null.
        if (audioLayers.size() < to) {
            return null;
        }
        // Only the Recording type creates a layer; every other type returns null. The new layer
        // starts unrecorded and does not call markDirty.
        switch (type) {
            case Recording: {
                String newRecorderResourcesPath = pathForResourceOfType(type.getFileType());
                AudioLayer layer = new AudioLayer(newRecorderResourcesPath, type);
                audioLayers.add(to, layer);

                return layer;
            }
            default:
                break;
        }
        return null;
    }

    public boolean deleteAudioLayer(AudioLayer layer) {

        // The layer is removed from the list even when the file deletion reports failure; the
        // result only reflects the delete.
        boolean ret = layer.delete();
        audioLayers.remove(layer);

            return ret;
        }

    public void setRecentColors(ArrayList<Integer> colors) {
        // Keeps the given list itself. When it has fewer than 21 entries and stored colors exist,
        // those are appended to that same list. For example, 5 colors plus 10 stored ones give 15.
        recentColors = colors;
        if (colors.size()<21 && projRecentColors!=null) {
            colors.addAll(projRecentColors);
        }
    }

	/**
	 * Returns the colors loaded from the config, not the list passed to setRecentColors, and null
	 * when none were loaded.
	 */
	public ArrayList<Integer> getRecentColors() {
        return projRecentColors;
    }
}
