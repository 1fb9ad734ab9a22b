/*
 * Holds a reference to the overlay, not a copy. Its state is fixed only when the collector
 * serializes the action, so changes made to the overlay before then are recorded too.
 */
package com.renlenex.animator.videogenerator.actions;

import com.renlenex.animator.drawing.overlay.Overlay;

import java.util.UUID;

/**
 * A shape, clip art or text overlay committed into a layer on a frame. The overlay itself is the
 * record: it is serialized with its transform and params when the action is added.
 */
public class OverlayAdditionAction extends Action {
    private final Overlay overlay;
    private final UUID layerId;
    private final String frameKey;

    public OverlayAdditionAction(Overlay overlay, UUID layerId, String frameKey) {
        this.overlay = overlay;
        this.layerId = layerId;
        this.frameKey = frameKey;
    }
}
