/*
 * Describes an event as calling code builds it: a lower-cased name, a parameter map filled through
 * putParam, and a timestamp and duration that the name constructor sets to -1 as an unset marker.
 * As a Parcelable, it writes name, timestamp and duration, then turns the parameters into JSON
 * bytes and writes them after their length. The Parcel constructor reads that length, makes a
 * buffer of that size, fills it and parses the text back into a HashMap.
 */
package com.renlenex.analytics.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import garteto.analytics.GsonHelper;

public class AnalyticsEvent implements Parcelable {

    /**
     * Starts as an empty map so putParam works on an event built by name. The Parcel constructor
     * replaces it with the parsed map.
     */
    private Map<String, Object> params = new HashMap<>();
    private String name;
    private long timestamp;
    private long duration;

    public AnalyticsEvent(Parcel input) {
        this.name = input.readString();
        this.timestamp = input.readLong();
        this.duration = input.readLong();
        int length = input.readInt();
        byte[] raw = new byte[length];
        input.readByteArray(raw);
        String extrasRaw = new String(raw);
        this.params = GsonHelper.getGson().fromJson(extrasRaw, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    public AnalyticsEvent(String name) {
        // Names are lower-cased with the default locale, so "Purchase" and "PURCHASE" become the
        // same name; a null name stays null.
        this.name = name == null ? null : name.toLowerCase();
        duration = -1;
        timestamp = -1;
    }

    public void putParam(String key, Object value) {
        // Entries with a null or empty key, or a null value, are dropped without notice. A
        // repeated key overwrites the earlier value.
        if (!TextUtils.isEmpty(key) && value != null) {
            params.put(key, value);
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Only -1, the marker the name constructor sets, means no duration; any other value, including
     * 0, counts as one.
     */
    public boolean hasDuration() {
        return duration != -1;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public AnalyticsEvent setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public final String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(timestamp);
        dest.writeLong(duration);
        // The byte count is written before the bytes because the reader must size its buffer
        // exactly before calling readByteArray. getBytes here and new String in the Parcel
        // constructor both use the default charset.
        byte[] out = GsonHelper.getGson().toJson(params).getBytes();
        dest.writeInt(out.length);
        dest.writeByteArray(out);
    }

    public static final Parcelable.Creator<AnalyticsEvent> CREATOR = new Parcelable.Creator<AnalyticsEvent>() {

        @Override
        public AnalyticsEvent createFromParcel(Parcel input) {
            return new AnalyticsEvent(input);
        }

        @Override
        public AnalyticsEvent[] newArray(int size) {
            return new AnalyticsEvent[size];
        }
    };
}
