/*
 * Holds one audio clip's file path, its start and duration, pitch, speed and volume, and its muted
 * and recorded flags. A layer is built either fresh for a path and type, or from a stored map.
 * Setters report each change through ProjectManager.markDirty. serialize writes the values back to
 * a map, cutting the path down to the part after "res/".
 */
package com.renlenex.animator.project;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class AudioLayer implements Serializable{
    private static final String TAG = AudioLayer.class.getSimpleName();
    
    private String path;
    private float duration;
    private float start;
    private float pitch;
    private float speed;
    private float volume;
    private LayerType type;
    private boolean muted;
    /**
     * Set true by the map constructor or setRecorded; the project file saves only layers where it
     * is true.
     */
    private boolean recorded;

    /**
     * Pitch, speed and volume start at 1; recorded stays false.
     */
    public AudioLayer(String path, LayerType type) {
        this.path = path;
        this.type = type;
        start = 0f;
        duration = 0;
        pitch = 1f;
        speed = 1f;
        volume = 1f;
        muted = false;
    }

	/**
	 * Numbers must arrive as Double, and any missing key leaves the Java default, so an absent
	 * pitch, speed or volume becomes 0, not 1. A non-null map always marks the layer recorded,
	 * while a null map leaves every field at its default.
	 */
	public AudioLayer(HashMap<String, Object> dict) {
        if (dict != null) {
            if (dict.containsKey("type")) {
                type = (LayerType) dict.get("type");
            }
            if (dict.containsKey("start")) {
                start = ((Double) dict.get("start")).floatValue();
            }
            if (dict.containsKey("duration")) {
                duration = ((Double) dict.get("duration")).floatValue();
            }
            if (dict.containsKey("path")) {
                path = (String) dict.get("path");
            }
            if (dict.containsKey("pitch")) {
                pitch = ((Double) dict.get("pitch")).floatValue();
            }
            if (dict.containsKey("speed")) {
                speed = ((Double) dict.get("speed")).floatValue();
            }
            if (dict.containsKey("volume")) {
                volume = ((Double) dict.get("volume")).floatValue();
            }
            if (dict.containsKey("muted")) {
                muted = (Boolean) dict.get("muted");
            }
            recorded = true;
        }
    }

    public void setDuration(float duration) {
        this.duration = duration;
        ProjectManager.getInstance().markDirty();
    }

    public void setType(LayerType type) {
        this.type = type;
        ProjectManager.getInstance().markDirty();
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
        ProjectManager.getInstance().markDirty();
    }

    public void setStart(int start) {
        this.start = start;
        ProjectManager.getInstance().markDirty();
    }

    public void setPath(String path) {
        this.path = path;
        ProjectManager.getInstance().markDirty();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        ProjectManager.getInstance().markDirty();
    }

	public void setMuted(boolean muted) {
        this.muted = muted;
        ProjectManager.getInstance().markDirty();
    }

    public String getSerializablePath() {
        // Keeps the piece after the first "res/". For example, "/data/p/res/audio/a.m4a" gives
        // "audio/a.m4a".
        return path.split("res/")[1];
    }

    public String getPath() {
        return path;
    }

	/**
     * Deletes the audio file from disk, retrying up to 3 times on failure.
     *
     * @return false if all attempts threw
     */
    public boolean delete() {
        // Only a thrown exception triggers a retry; a false return from File.delete ends the loop
        // at once.
        int counter = 0;
        while (counter < 3) {
            try {
                new File(path).delete();

                break;
            } catch (Exception e) {
                counter++;
                Log.e(TAG, e.toString());
            }
        }

        return counter < 3;
    }

    /**
     * The type is written as its string form, and the recorded flag is not written.
     */
    public HashMap<String, Object> serialize() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("type", type.toString());
        dict.put("start", start);
        dict.put("duration", duration);
        dict.put("path", getSerializablePath());
        dict.put("pitch", pitch);
        dict.put("speed", speed);
        dict.put("volume", volume);
        dict.put("muted", muted);

        return dict;
    }

	public float getStart() {
        return start;
    }

	public LayerType getType() {
        return type;
    }

	public float getDuration() {
        return duration;
    }

    public boolean isRecorded() {
        return recorded;
    }

	public float getSpeed() {
        return speed;
    }

	public boolean isMuted() {
        return muted;
    }
}
