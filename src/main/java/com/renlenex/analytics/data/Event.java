/*
 * Represents one recorded analytics event: a type name, an optional boxed duration, a timestamp
 * and a map of parameters, which Gson writes under event_type, duration, timestamp and data. An
 * Event is either built empty and filled through setters, or converted from an AnalyticsEvent
 * together with the name of the tracker that produced it. Source name and index are transient
 * bookkeeping and are not carried through the parcel. The parameter map crosses the parcel as JSON
 * and is parsed back as a Map<String, Object>.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.event.AnalyticsEvent;

import java.util.Map;

import garteto.analytics.GsonHelper;

public final class Event implements Parcelable {

    @SerializedName("event_type")protected String eventType;
    @SerializedName("duration") protected Long   duration;
    @SerializedName("timestamp") protected long timestamp;
    @SerializedName("data") protected Map<String, Object> data;

    private transient String sourceName;
    private transient int index;

    public Event() {

    }

    /**
     * The parameter map is shared with the AnalyticsEvent, not copied. Later putParam calls on
     * that event therefore also show up in this Event's data.
     */
    public Event(String tracker, AnalyticsEvent event) {
        this.sourceName = tracker;
        this.eventType = event.getName();
        this.data = event.getParams();
        this.timestamp = event.getDuration();
        if (event.getTimestamp() != 0) {
            this.duration = event.getTimestamp();
        }
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getIndex() {
        return index;
    }

    public String getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A zero duration is ignored and leaves the previous value in place. That value is null if no
     * duration was ever set.
     */
    public void setDuration(Long duration) {
        if (duration != 0) {
            this.duration = duration;
        }
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eventType);
        // Duration is a nullable Long, so it goes through writeValue, whose type tag lets
        // readValue return null. Timestamp is a primitive and uses writeLong. The Parcel
        // constructor must read these fields in the same order.
        dest.writeValue(this.duration);
        dest.writeLong(this.timestamp);
        dest.writeString(GsonHelper.getGson().toJson(this.data));
    }

    protected Event(Parcel in) {
        this.eventType = in.readString();
        this.duration = (Long) in.readValue(Long.class.getClassLoader());
        this.timestamp = in.readLong();
        // The anonymous TypeToken subclass captures the generic Map<String, Object> type, which a
        // plain Map.class could not express to Gson.
        this.data = GsonHelper.getGson().fromJson(in.readString(), new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

}
