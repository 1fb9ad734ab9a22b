/*
 * Describes one track by its name and LayerType, together with three independent flags: muted,
 * locked and hidden. The name and type are fixed after construction, while the flags change
 * through the setters.
 */
package com.renlenex.animator.items;

import com.renlenex.animator.project.LayerType;

public class TrackItem {
    private String name;
    private LayerType layerType;
    private boolean muted, locked, hidden;

    /**
     * All three flags start false.
     */
    public TrackItem(String name, LayerType layerType) {
        this.name = name;
        this.layerType = layerType;
    }

    /**
     * Lets the caller start the track hidden; muted and locked still start false.
     */
    public TrackItem(String name, LayerType layerType, boolean hidden) {
        this.name = name;
        this.layerType = layerType;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
