/*
 * Holds a titled asset's file path and thumbnail path; the title is a public field that can be
 * changed, while both paths are fixed after construction and can only be read.
 */
package com.renlenex.animator.items;

public class AssetEntry {
    private String path;
    private String thumbPath;
    public String title;

    public AssetEntry(String title, String path, String thumbPath) {
        this.title = title;
        this.path = path;
        this.thumbPath = thumbPath;
    }

    public String getThumbPath() {
        return this.thumbPath;
    }

    public String getPath() {
        return this.path;
    }
}
