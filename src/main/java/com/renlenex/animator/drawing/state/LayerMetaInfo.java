/*
 * Holds the values needed to restore one layer from a snapshot: its size, its keys, opacity,
 * visibility and blend mode.
 */
package com.renlenex.animator.drawing.state;

import com.renlenex.animator.drawing.layer.BlendMode;

import java.io.Serializable;

/**
 * The state of one layer inside a Snapshot. key is the layer id, origBufferKey the file of its
 * original pixels and currentBufferKey the file of the pixels it shows in this snapshot; the two
 * are equal while the layer still shows its original buffer.
 */
public class LayerMetaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int width;
    public final int height;
    public final String key;
    public final String origBufferKey;
    /**
     * The only field that is not final, so it can be changed after the snapshot holding it is
     * made.
     */
    public String currentBufferKey;
    public final int opacity;
    public final boolean isVisible;
    private final BlendMode blendMode;

    /**
     * Arguments map by position, not by name: id becomes key, name becomes origBufferKey and label
     * becomes currentBufferKey.
     */
    public LayerMetaInfo(int width, int height, String id, String name, String label, int opacity, boolean visible, BlendMode blendMode) {
        this.width = width;
        this.height = height;
        this.key = id;
        this.origBufferKey = name;
        this.currentBufferKey = label;
        this.opacity = opacity;
        this.isVisible = visible;
        this.blendMode = blendMode;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }
}
