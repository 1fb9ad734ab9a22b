/*
 * Pairs a label string with a selection flag that starts false and changes only through
 * setSelected.
 */
package com.renlenex.animator.items;

public class LabelItem {
    private String label;
    private boolean selected;

    public LabelItem(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
