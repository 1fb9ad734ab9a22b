/*
 * Holds the metadata of one draft, stored by Gson under the names given in @SerializedName. Each
 * setter compares the old and new value, treating two nulls as equal, and only on a real change
 * calls DraftProvider.getInstance().saveDrafts(), so every effective edit saves the draft list at
 * once. Neither constructor triggers a save. serialize() turns the object into a plain map through
 * a Gson tree.
 */
package com.renlenex.animator.project;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renlenex.animator.AnimatorConstants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DraftMeta implements Serializable {

    @SerializedName("displayName")
    private String displayName;
    @SerializedName("name")
    private String name;
    @SerializedName("source")
    private SourceEnum source;
    @SerializedName("location")
    private LocationEnum location;
    @SerializedName("remotePath")
    private String remotePath;
    @SerializedName("localPath")
    private String localPath;
    @SerializedName("previewPath")
    private String previewPath;
    @SerializedName("dateModified")
    private String dateModified;
    @SerializedName("temporary")
    private boolean temporary;

    /**
     * Starts as a user-made local draft with empty remote, display and preview paths; dateModified
     * is today as a two-digit day, short month name and four-digit year in the default locale.
     */
    public DraftMeta(String name, String localPath, boolean temporary) {
        this.name = name;
        this.localPath = localPath;
        this.temporary = temporary;

        source = SourceEnum.USER;
        location = LocationEnum.LOCAL;
        remotePath = "";
        displayName = "";
        previewPath = "";

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        Date currentTime = Calendar.getInstance().getTime();
        dateModified = formatter.format(currentTime);
    }

    /**
     * Copies every field except location, which is always set to LOCAL, and does not trigger a
     * save.
     */
    public DraftMeta(DraftMeta draftMeta) {
        dateModified = draftMeta.dateModified;
        displayName = draftMeta.displayName;
        localPath = draftMeta.localPath;
        location = LocationEnum.LOCAL;
        temporary = draftMeta.temporary;
        name = draftMeta.name;
        previewPath = draftMeta.previewPath;
        remotePath = draftMeta.remotePath;
        source = draftMeta.source;
        temporary = draftMeta.temporary;
    }

    public String getDisplayName() {
        return displayName;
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

    public String getDateModified() {
        return dateModified;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Change rule shared by the setters below: null to null saves nothing, "a" to null or null to
     * "a" saves, and equal text saves nothing.
     */
    public void setDisplayName(String displayName) {
        boolean isChanged;

        if (displayName != null) {
            isChanged =  !displayName.equals(this.displayName);
        } else {
            isChanged = this.displayName != null;
        }

        this.displayName = displayName;

        if (isChanged) {
            notifyChanged();
        }
    }

    public void setName(String name) {
        boolean isChanged;

        if (name != null) {
            isChanged =  !name.equals(this.name);
        } else {
            isChanged = this.name != null;
        }

        this.name = name;

        if (isChanged) {
            notifyChanged();
        }
    }

    /**
     * Enum equals is identity, so only a different constant, or a switch to or from null, counts
     * as a change.
     */
    public void setSource(SourceEnum source) {
        boolean isChanged;

        if (source != null) {
            isChanged =  !source.equals(this.source);
        } else {
            isChanged = this.source != null;
        }
        this.source = source;

        if (isChanged) {
            notifyChanged();
        }
    }

    public void setLocation(LocationEnum location) {
        boolean isChanged;

        if (location != null) {
            isChanged =  !location.equals(this.location);
        } else {
            isChanged = this.location != null;
        }

        this.location = location;

        if (isChanged) {
            notifyChanged();
        }
    }

    public void setRemotePath(String remotePath) {
        boolean isChanged;

        if (remotePath != null) {
            isChanged = !remotePath.equals(this.remotePath);
        } else {
            isChanged = this.remotePath != null;
        }

        this.remotePath = remotePath;

        if (isChanged) {
            notifyChanged();
        }
    }

    public void setLocalPath(String localPath) {
        boolean isChanged;

        if (localPath != null) {
            isChanged = !localPath.equals(this.localPath);
        } else {
            isChanged = this.localPath != null;
        }

        this.localPath = localPath;

        if (isChanged) {
            notifyChanged();
        }
    }

    public void setPreviewPath(String previewPath) {
        boolean isChanged;

        if (previewPath != null) {
            isChanged = !previewPath.equals(this.previewPath);
        } else {
            isChanged = this.previewPath != null;
        }

        this.previewPath = previewPath;

        if (isChanged) {
            notifyChanged();
        }
    }

    public void setDateModified(String dateModified) {
        boolean isChanged;

        if (dateModified != null) {
            isChanged = !dateModified.equals(this.dateModified);
        } else {
            isChanged = this.dateModified != null;
        }

        this.dateModified = dateModified;

        if (isChanged) {
            notifyChanged();
        }
    }

    /**
     * Saves only when the flag actually flips.
     */
    public void setTemporary(boolean temporary) {
        boolean isChanged = !(this.temporary == temporary);
        
        this.temporary = temporary;

        if (isChanged) {
            notifyChanged();
        }
    }

    /**
     * Gives projectsDir/name/previewPath when both name and previewPath are non-empty, else null;
     * name "d1" and previewPath "preview/p.png" give "<projectsDir>/d1/preview/p.png".
     */
    public String getPreviewAbsolutePath() {
        String path = null;

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(previewPath)) {
            path = AnimatorConstants.projectsDir + '/' + name + '/' + previewPath;
        }

        return path;
    }

    /**
     * Gson leaves null fields out, writes enums by their serialized names and reads numbers back
     * as Double, so the map holds only strings, booleans and those values.
     */
    public HashMap<String, Object> serialize() {
        Gson gson = new Gson();
        JsonElement jsonElement = gson.toJsonTree(this, new TypeToken<DraftMeta>(){}.getType());
        HashMap<String, Object> map = gson.fromJson(jsonElement, new TypeToken<HashMap<String, Object>>(){}.getType());

        return map;
    }

    /**
     * Runs once per changed setter call, so setting several fields in a row saves the draft list
     * several times.
     */
    private void notifyChanged() {
        DraftProvider.getInstance().saveDrafts();
    }
}
