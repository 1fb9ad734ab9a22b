/*
 * Describes one layer on an animation timeline: its frame paths, start and end frame, duration,
 * repeat count, visibility, name and LayerType. The two constructors fill different subsets of
 * these fields. The frame bounds, duration, visibility and repeat count can be changed later
 * through setters, while the frame list, name and type are never reassigned after construction.
 */
package com.renlenex.animator.items;

import com.renlenex.animator.project.LayerType;

import java.util.ArrayList;

public class TimelineLayer {
    private ArrayList<String> frames = new ArrayList<>();
    private int startFrame;
    private int endFrame;
    private int duration;
    private int repeatCount;
    private boolean visible;
    private String name;
    private LayerType layerType;

    /**
     * The float frame bounds are cast to int, which truncates toward zero, so 2.9f becomes 2 and
     * -0.5f becomes 0. Frames stays the empty list, duration stays 0 and visible stays false.
     */
    public TimelineLayer(String name, float startFrame, float endFrame, int repeatCount, LayerType type) {
        this.name = name;
        this.startFrame = (int) startFrame;
        this.layerType = type;
        this.endFrame = (int) endFrame;
        this.repeatCount = repeatCount;
    }

    /**
     * The given list replaces the default empty one by reference, and name stays null.
     */
    public TimelineLayer(ArrayList<String> frames,
                         int startFrame, int endFrame, int repeatCount,
                         int duration,
                         boolean visible,
                         LayerType type) {
        this.layerType = type;
        this.frames = frames;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.repeatCount = repeatCount;
        this.duration = duration;
        this.visible = visible;
    }


    public ArrayList<String> getFrames() {
        return frames;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public LayerType getLayerType() {
        return layerType;
    }
}
