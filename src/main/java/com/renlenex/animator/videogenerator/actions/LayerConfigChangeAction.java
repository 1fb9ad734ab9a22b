/*
 * Stores the LayerConfig passed in, whose fields are all final, so the config recorded for the
 * layer stays as it was when the action was made.
 */
package com.renlenex.animator.videogenerator.actions;

import com.renlenex.animator.videogenerator.layer.LayerConfig;

import java.util.UUID;

/**
 * A layer's blend mode, opacity or visibility changed; the whole new config is recorded, with the
 * key of the snapshot current at the time.
 */
public class LayerConfigChangeAction extends Action {
    private final UUID layerId;
    private final LayerConfig layerConfig;
    private final String snapshotKey;

    public LayerConfigChangeAction(UUID layerId, LayerConfig layerConfig, String snapshotKey) {
        this.layerId = layerId;
        this.layerConfig = layerConfig;
        this.snapshotKey = snapshotKey;
    }
}
