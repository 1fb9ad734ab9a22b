/*
 * Holds a request's header map and body text, which Gson writes under Headers and Body, and can be
 * passed as a Parcelable. In the parcel, the headers travel as a JSON string that is parsed back
 * into a Map<String, String>, and the body is written as plain text.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import garteto.analytics.GsonHelper;

/**
 * Headers and body of a network request, kept for debugging
 */
public class NetRequestDebug implements Parcelable {

    /**
     * One Gson instance, taken from GsonHelper when the class loads, is used for both parcel
     * directions.
     */
    private static Gson gson = GsonHelper.getGson();
    @SerializedName("Headers") private Map<String, String> headers;
    @SerializedName("Body") private String body;

    public NetRequestDebug(Map<String, String> headers, String body) {
        // Null or empty headers and body are both stored as null. After construction, an empty
        // input and a missing input look the same.
        if (headers != null && !headers.isEmpty()) {
            this.headers = headers;
        }
        if (body != null && !body.isEmpty()) {
            this.body = body;
        }
    }

    // Serialization

    protected NetRequestDebug(Parcel in) {
        this.headers = gson.fromJson(in.readString(), new TypeToken<Map<String, String>>() {
        }.getType());
        this.body = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read the header JSON first and the body second.
        dest.writeString(gson.toJson(this.headers));
        dest.writeString(this.body);
    }

    public static final Creator<NetRequestDebug> CREATOR = new Creator<NetRequestDebug>() {
        @Override
        public NetRequestDebug createFromParcel(Parcel source) {
            return new NetRequestDebug(source);
        }

        @Override
        public NetRequestDebug[] newArray(int size) {
            return new NetRequestDebug[size];
        }
    };

}
