/*
 * Describes one sticker asset for Gson and Java serialization: its remote and local paths, its
 * preview image, its name, and whether the app or the user supplied it. The constructors fix
 * source and location for app stickers, user stickers and local copies. Each setter saves all
 * metadata through the StickerMetaManager singleton, but only when the value really changes.
 */
package com.renlenex.animator.draw.stickers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.project.SourceEnum;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

public class StickerMeta implements Serializable {

    @SerializedName("remotePath")
    private String remotePath;

    @SerializedName("localPath")
    private String localPath;

    @SerializedName("previewPath")
    private String previewPath;

    @SerializedName("source")
    private SourceEnum source;

    @SerializedName("location")
    private LocationEnum location;

    @SerializedName("name")
    private String name;

    /**
     * Builds an app sticker that still lives remotely; localPath starts as an empty string.
     */
    public StickerMeta(String name, String remotePath, String previewPath){
        this.name = name;
        this.remotePath = remotePath;
        this.previewPath = previewPath;
        this.localPath = "";
        this.source = SourceEnum.APP;
        this.location = LocationEnum.REMOTE;
    }

    /**
     * Builds a user-supplied local sticker; the remote and preview paths are empty strings, not
     * null.
     */
    public StickerMeta(String name, String localPath, boolean isPlugin){
        this.name = name;
        this.localPath = localPath;
        this.source = SourceEnum.USER;
        this.location = LocationEnum.LOCAL;
        this.remotePath = "";
        this.previewPath = "";
    }

    /**
     * Copies every field except location, which is always LOCAL in the copy.
     */
    public StickerMeta(StickerMeta meta) {
        this.localPath = meta.localPath;
        this.location = LocationEnum.LOCAL;
        this.name = meta.name;
        this.previewPath = meta.previewPath;
        this.remotePath = meta.remotePath;
        this.source = meta.source;
    }

    public String getName() {
        return name;
    }

    public SourceEnum getSource() {
        return source;
    }

    public LocationEnum getLocation() {
        return location;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setName(String name) {
        // Null-aware change test: null to null or equal strings skip the save, while any change,
        // including to or from null, saves.
        boolean shouldNotify = name != null ? !name.equals(this.name) : this.name != null;
        this.name = name;
        if (shouldNotify) notifyChanged();
    }

    public void setSource(SourceEnum source) {
        boolean shouldNotify = source != null ? !source.equals(this.source) : this.source != null;
        this.source = source;
        if (shouldNotify) notifyChanged();
    }

    public void setLocation(LocationEnum location) {
        boolean shouldNotify = location != null ? !location.equals(this.location) : this.location != null;
        this.location = location;
        if (shouldNotify) notifyChanged();
    }

    public void setRemotePath(String remotePath) {
        boolean shouldNotify = remotePath != null ? !remotePath.equals(this.remotePath): this.remotePath != null;
        this.remotePath = remotePath;
        if (shouldNotify) notifyChanged();
    }

    public void setLocalPath(String localPath) {
        boolean shouldNotify = localPath != null ? !localPath.equals(this.localPath): this.localPath != null;
        this.localPath = localPath;
        if (shouldNotify) notifyChanged();
    }

    public void setPreviewPath(String previewPath) {
        boolean shouldNotify = previewPath != null ? !previewPath.equals(this.previewPath) : this.previewPath != null;
        this.previewPath = previewPath;
        if (shouldNotify) notifyChanged();
    }

    /**
     * Resolves to stickersDir/name/previewPath, or null when either part is null or empty, as for
     * user stickers with an empty previewPath.
     */
    public String getPreviewAbsolutePath() {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(previewPath))
            return AnimatorConstants.stickersDir + "/" + name + "/" + previewPath;

        return null;
    }

    /**
     * Round-trips through a Gson tree into a map keyed by the SerializedName values; enum fields
     * come out as strings, and by Gson's default, null fields are left out.
     */
    public HashMap<String, Object> serialize() {
        final Gson gson = new Gson();
        Type objectType = new TypeToken<StickerMeta>() {
        }.getType();
        JsonElement element = gson.toJsonTree(this, objectType);
        objectType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        return gson.fromJson(element, objectType);
    }

    /**
     * Saves the whole collection, not just this entry, so every effective setter call writes all
     * metadata.
     */
    private void notifyChanged() {
        StickerMetaManager.getInstance().saveAll();
    }
}
