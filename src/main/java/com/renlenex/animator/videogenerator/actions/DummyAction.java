/*
 * Holds nothing but the frame key; the index comes from Action when the collector adds it.
 */
package com.renlenex.animator.videogenerator.actions;

/**
 * A change the log does not describe (e.g. drawing on the camera mask), recorded only so the frame
 * it happened on counts as changed.
 */
public class DummyAction extends Action {
    private final String frameKey;

    public DummyAction(String frameKey) {
        this.frameKey = frameKey;
    }
}
