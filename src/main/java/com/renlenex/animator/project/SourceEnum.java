/*
 * Marks whether a draft came from the user or the app. Gson and toString both use the lowercase
 * string.
 */
package com.renlenex.animator.project;

import com.google.gson.annotations.SerializedName;

public enum SourceEnum {
    @SerializedName("user")USER("user"),
    @SerializedName("app")APP("app");

    public final String source;

    SourceEnum(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return source;
    }
}
