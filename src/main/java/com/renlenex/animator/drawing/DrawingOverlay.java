/*
 * Lets one object take part in layer drawing at two points: per layer and once at the end. The two
 * draw methods fix the order of the optional parts. Per layer, the layer part goes before the
 * per-layer overlay part. At the end, the overlay goes before the gizmo, so handles always land
 * above the overlay. The colour and mode setters do nothing unless an implementer overrides them.
 */
package com.renlenex.animator.drawing;

import android.graphics.Canvas;

import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * Something drawn by the LayerManager together with the layers: once per visible layer, inside
 * that layer's compositing, and once on top of all layers. Every part is optional; the two draw
 * methods combine the parts an implementer provides.
 */
public interface DrawingOverlay {

    /**
     * Draws over one layer, in view coordinates, before that layer is merged down.
     */
    default void drawLayer(Canvas canvas, BitmapLayer layer) {
    }

    /**
     * Draws on top of all layers, in view coordinates.
     */
    default void drawOverlay(Canvas canvas) {
    }

    /**
     * Draws the overlay content that belongs to one layer.
     */
    default void drawOverlay(Canvas canvas, BitmapLayer layer) {
    }

    /**
     * Draws editing handles on top of everything else.
     */
    default void drawGizmo(Canvas canvas) {
    }

    /**
     * Ignored by default; only an implementer that tints its content needs to override it.
     */
    default void setColor(int color) {
    }

    default void setDrawingMode(DrawingView.DrawingMode mode) {
    }

    /**
     * Called once after all layers are drawn.
     */
    default void draw(Canvas canvas) {
        // The overlay is drawn before the gizmo so the handles stay visible over it.
        drawOverlay(canvas);
        drawGizmo(canvas);
    }

    /**
     * Called for every visible layer, right after the layer itself is drawn.
     */
    default void draw(Canvas canvas, BitmapLayer layer) {
        // Layer content comes first, so the per-layer overlay part is drawn above it on the same
        // canvas.
        drawLayer(canvas, layer);
        drawOverlay(canvas, layer);
    }
}
