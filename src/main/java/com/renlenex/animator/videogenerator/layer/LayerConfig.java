/*
 * An immutable value recorded inside layer actions. It is serializable so it can travel with them,
 * which also requires BlendMode to be serializable.
 */
package com.renlenex.animator.videogenerator.layer;

import com.renlenex.animator.drawing.layer.BlendMode;

import java.io.Serializable;

/**
 * How a layer is composited: blend mode, opacity (0 to 255) and visibility.
 */
public class LayerConfig implements Serializable {
    private final BlendMode blendMode;
    private final int opacity;
    private final boolean visible;

    public LayerConfig(BlendMode blendMode, int opacity, boolean visible) {
        this.blendMode = blendMode;
        this.opacity = opacity;
        this.visible = visible;
    }
}
