/*
 * Records one undo state as plain serializable values. The constructor keeps the layer list by
 * reference and makes up a new key, so two snapshots built from the same values still have
 * different keys and files.
 */
package com.renlenex.animator.drawing.state;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * One undo state: every layer's meta info in drawing order, the camera mask layer's info (or null)
 * and the selected layer's index. Each snapshot gets a fresh random key, which names its file in
 * the project root folder, and remembers the key of the snapshot it was made on top of, so the
 * history can be read back as a chain.
 */
public class Snapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String key;
    /**
     * Null for the first snapshot of a project.
     */
    public final String previousSnapshotKey;
    public final List<LayerMetaInfo> layerInfoList;
    public final LayerMetaInfo cameraLayerInfo;
    public final long time;
    /**
     * -1 when no layer was selected.
     */
    public final int selectedLayerIndex;

    public Snapshot(String previousSnapshotKey, List<LayerMetaInfo> layerInfoList, LayerMetaInfo cameraLayerInfo, long time, int selectedLayerIndex) {
        // A random UUID string, so keys do not repeat between sessions and can name files without
        // any counter being kept.
        this.key = UUID.randomUUID().toString();
        this.previousSnapshotKey = previousSnapshotKey;
        this.layerInfoList = layerInfoList;
        this.cameraLayerInfo = cameraLayerInfo;
        this.time = time;
        this.selectedLayerIndex = selectedLayerIndex;
    }
}
