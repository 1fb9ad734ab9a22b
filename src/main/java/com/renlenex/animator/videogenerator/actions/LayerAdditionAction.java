/*
 * Recorded with whatever buffer path is known when the action is created. After setImageBufferPath
 * the action has to be written again with updateAction, because the record already written keeps
 * the old path.
 */
package com.renlenex.animator.videogenerator.actions;

import java.util.UUID;

/**
 * A layer added to the drawing. The path of its pixel buffer is known only once the buffer has
 * been saved, so it is set later and the action is written again.
 */
public class LayerAdditionAction extends Action {
    private final UUID layerId;
    private String imageBufferPath;
    private final String snapshotKey;

    public LayerAdditionAction(UUID layerId, String imageBufferPath, String snapshotKey) {
        this.layerId = layerId;
        this.imageBufferPath = imageBufferPath;
        this.snapshotKey = snapshotKey;
    }

    public void setImageBufferPath(String imageBufferPath) {
        this.imageBufferPath = imageBufferPath;
    }
}
