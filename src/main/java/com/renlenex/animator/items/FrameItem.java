/*
 * Describes one animation frame by the file paths of its foreground bitmap and its thumbnail, plus
 * a GlideLoader.GlideSignature kept alongside them. All three can be passed at construction or
 * filled in afterwards through the setters. The class is marked Serializable so instances can be
 * written out with standard Java serialization.
 */
package com.renlenex.animator.items;

import com.renlenex.animator.utils.GlideLoader;

import java.io.Serializable;

public class FrameItem implements Serializable {
    private String foregroundBitmapPath;
    private String frameThumbPath;
    private String frameThumbBgPath;
    private GlideLoader.GlideSignature signature;

    /**
     * Leaves every field null; callers then fill in the paths and signature through the setters.
     */
    public FrameItem() {
    }

    public FrameItem(String foregroundBitmapPath, String frameThumbPath, GlideLoader.GlideSignature signature) {
        this.foregroundBitmapPath = foregroundBitmapPath;
        this.frameThumbPath = frameThumbPath;
        this.signature = signature;
    }

    public void setForegroundBitmapPath(String foregroundBitmapPath) {
        this.foregroundBitmapPath = foregroundBitmapPath;
    }

    public String getForegroundBitmapPath() {
        return foregroundBitmapPath;
    }

    public String getFrameThumbPath() {
        return frameThumbPath;
    }

    public GlideLoader.GlideSignature getSignature() {
        return signature;
    }

    public void setFrameThumbPath(String frameThumbPath) {
        this.frameThumbPath = frameThumbPath;
    }

    public void setSignature(GlideLoader.GlideSignature signature) {
        this.signature = signature;
    }
}
