/*
 * Names the four kinds of project layer. Each constant carries a lowercase string that Gson uses
 * when serializing and that toString returns, and per-kind getters give a description and a file
 * extension.
 */
package com.renlenex.animator.project;

import com.google.gson.annotations.SerializedName;

public enum LayerType {
    @SerializedName("recording")Recording("recording"),
    @SerializedName("music")Music("music"),
    @SerializedName("video") Video("video"),
    @SerializedName("drawing") Drawing("drawing");

    private String type;
    private String description;
    private String fileType;

    LayerType(String type) {
        this.type = type;
    }

    public String getDescription() {
        switch (this) {
            case Recording:
                description = "recording";
                break;
            case Music:
                description = "music" ;
                break;
            case Video:
                description = "video" ;
                break;
            case Drawing:
                description = "drawing" ;
                break;
            default:
                break;
        }

        return description;
    }

    @Override
    public String toString() {
        return type;
    }

    /**
     * Scans values() and compares the stored string case-sensitively, so an unknown or null name
     * returns null and callers must check. For example, "Music" does not match "music".
     */
    public static LayerType findByType(String name) {
        for(LayerType v : values()){
            if(v.type.equals(name)){
                return v;
            }
        }
        return null;
    }

    /**
     * Writes the extension into the constant's field before returning it. Video yields the literal
     * "unknown" rather than an extension.
     */
    public String getFileType() {
        switch (this) {
            case Recording:
                fileType = ".aac";
                break;
            case Music:
                fileType = ".m4a";
                break;
            case Video:
                fileType = "unknown";
                break;
            case Drawing:
                fileType = ".png";
                break;
            default:
                break;
        }
        return fileType;
    }
}
