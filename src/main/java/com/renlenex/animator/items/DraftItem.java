/*
 * Wraps a DraftMeta with a start time, an end time and a selection flag. The display name is read
 * from the wrapped DraftMeta on each call, so a null DraftMeta makes getDisplayName throw.
 */
package com.renlenex.animator.items;

import com.renlenex.animator.project.DraftMeta;

public class DraftItem {
    private int startTime;
    private int endTime;
    private DraftMeta draftMeta;
    /**
     * Starts false, since the constructor does not set it, and changes only through setSelected.
     */
    private boolean selected;

    public DraftItem(DraftMeta draftMeta, int startTime, int endTime) {
        this.draftMeta = draftMeta;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getDisplayName() {
        return draftMeta.getDisplayName();
    }

    public DraftMeta getDraftMeta() {
        return draftMeta;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
