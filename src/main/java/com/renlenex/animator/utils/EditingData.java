/*
 * Holds one editing session's settings (sizes, frame range, indices, rate, scale, elapsed time),
 * two bundles and a list of timestamps, and carries them between Android components as a
 * Parcelable. writeToParcel and the parcel constructor must handle the fields in exactly the same
 * order, because a Parcel stores no field names. The timestamp list travels as the text of a JSON
 * array: toJsonArray builds it and parseTimestamps rebuilds the list. Instances are made only
 * through CREATOR from a parcel.
 */
package com.renlenex.animator.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditingData implements Parcelable {
    private static final String TAG = EditingData.class.getSimpleName();
    public int layerIndex;
    public int startFrame;
    public int endFrame;
    public int frameCount;
    public int width;
    public int height;
    public String name;
    public int frameRate;
    public int trackIndex;
    public int columnCount;
    public String source;

    private Bundle extras;

    public List<Long> timestamps = new ArrayList<>();
    public int selectedIndex;
    private Bundle counters;
    public double scale;
    public double elapsedTime = -1L;

    /**
     * Reads fields in the order writeToParcel wrote them, so adding or moving a field on only one
     * side shifts every later read. If the timestamp text fails to parse, timestamps keeps the
     * empty list from its field initializer.
     */
    private EditingData(Parcel in) {
        this.name = in.readString();
        this.source = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.frameCount = in.readInt();
        this.frameRate = in.readInt();
        this.startFrame = in.readInt();
        this.endFrame = in.readInt();
        this.layerIndex = in.readInt();
        this.trackIndex = in.readInt();
        this.columnCount = in.readInt();
        this.extras = in.readBundle();
        this.selectedIndex = in.readInt();
        this.counters = in.readBundle();
        this.scale = in.readDouble();
        this.elapsedTime = in.readDouble();
        try {
            this.timestamps = parseTimestamps(new JSONArray(in.readString()));
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so the first call on a new key stores 1 and each
     * later call adds one.
     */
    public void incrementCounter(String key) {
        int value = counters.getInt(key);
        ++value;
        counters.putInt(key, value);
    }

    /**
     * A null list yields an empty array, so writeToParcel writes at least "[]" and never null
     * text.
     */
    public JSONArray toJsonArray() {
        JSONArray timestampsArray = new JSONArray();
        if (timestamps != null) {
            for (Long timestamp : timestamps) {
                timestampsArray.put(timestamp);
            }
        }
        return timestampsArray;
    }

    /**
     * Always returns a new list, empty for null or empty input. If an entry is not a number,
     * parsing stops there and keeps the values read so far, so [5, "x", 7] yields [5].
     */
    public List<Long> parseTimestamps(JSONArray timestampsJSON) {
        List<Long> timestamps = new ArrayList<>();

        if (timestampsJSON == null || timestampsJSON.length() == 0) {
            return timestamps;
        }

        try {
            for (int i = 0; i < timestampsJSON.length(); ++i) {
                timestamps.add(timestampsJSON.getLong(i));
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return timestamps;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.source);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.frameCount);
        dest.writeInt(this.frameRate);
        dest.writeInt(this.startFrame);
        dest.writeInt(this.endFrame);
        dest.writeInt(this.layerIndex);
        dest.writeInt(this.trackIndex);
        dest.writeInt(this.columnCount);
        dest.writeBundle(this.extras);
        dest.writeInt(this.selectedIndex);
        dest.writeBundle(this.counters);
        dest.writeDouble(this.scale);
        dest.writeDouble(this.elapsedTime);
        dest.writeString(toJsonArray().toString());
    }

    public static final Creator<EditingData> CREATOR
             = new Creator<EditingData>() {
        public EditingData createFromParcel(Parcel in) {
            return new EditingData(in);
        }

        public EditingData[] newArray(int size) {
            return new EditingData[size];
        }
    };
}
