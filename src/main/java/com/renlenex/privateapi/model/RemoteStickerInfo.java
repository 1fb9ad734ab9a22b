/*
 * Gson model naming a remote sticker and its preview and remote paths. Fields default to empty
 * strings when their keys are absent from the JSON.
 */
package com.renlenex.privateapi.model;

import com.google.gson.annotations.SerializedName;

public class RemoteStickerInfo {
    /**
     * A shared instance whose fields are all empty.
     */
    public static final RemoteStickerInfo emptyREMOTE_STICKERS_INFO = new RemoteStickerInfo();

    @SerializedName("name")
    public String name = "";

    @SerializedName("previewPath")
    public String previewPath = "";

    @SerializedName("remotePath")
    public String remotePath = "";

    public String getName() {
        return name;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    @Override
    public String toString() {
        // Object's default form: class name and hash, not field values.
        return super.toString();
    }
}
