/*
 * Base of every recorded action. Subclasses add the data needed to replay the step, and that data
 * is written through Java serialization, so their non-transient fields must be serializable.
 */
package com.renlenex.animator.videogenerator.actions;

import java.io.Serializable;

/**
 * One recorded step of the user's work, written to the project's action log by ActionCollector.
 * The index is its place in the log, given when it is added; -1 until then.
 */
public abstract class Action implements Serializable {
    private int index = -1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
