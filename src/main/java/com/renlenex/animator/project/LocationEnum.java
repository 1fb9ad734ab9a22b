/*
 * Marks a location as local or remote. Gson writes each as the lowercase string that toString also
 * returns.
 */
package com.renlenex.animator.project;

import com.google.gson.annotations.SerializedName;

public enum LocationEnum {
    @SerializedName("local")LOCAL("local"),
    @SerializedName("remote")REMOTE("remote");

    public final String location;

    LocationEnum(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
