/*
 * Marks a frame by its index together with a selection flag; the index is fixed at construction
 * and the flag starts false.
 */
package com.renlenex.animator.items;

public class SelectableFrame {
    private int frameIndex;
    private boolean selected;

    public SelectableFrame(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
