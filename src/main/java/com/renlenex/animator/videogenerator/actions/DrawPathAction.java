/*
 * Captures a stroke as flat data when the action is constructed, so the recorded action no longer
 * depends on the live Stroke or Brush.
 */
package com.renlenex.animator.videogenerator.actions;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.stroke.Stroke;

import java.util.UUID;

/**
 * A brush stroke drawn into a layer on a frame. Brushes and strokes are not serializable, so what
 * is needed to draw the stroke again is taken from them when the action is made: the brush type,
 * its params (erase when they carry an xfermode), its shape name and scale, and the stroke as
 * samples every 2 px along its line, each x, y, speed and pressure.
 */
public class DrawPathAction extends Action {
    private static final float SAMPLE_STEP = 2f;

    private final UUID layerId;
    private final String frameKey;
    private final float scale;
    private final int brushType;
    private final String shapeName;
    private final Brush.Params brushParams;
    private final boolean erase;
    private final float[] samples;

    public DrawPathAction(UUID layerId, Stroke stroke, Brush brush, String frameKey, float scale) {
        this.layerId = layerId;
        this.frameKey = frameKey;
        this.scale = scale;
        this.brushType = brush.getType();
        this.shapeName = brush.getShapeName();
        this.brushParams = new Brush.Params();
        brush.getParams(brushParams);
        this.erase = brushParams.xfermode != null;

        final float length = stroke.getLength();
        // One sample every 2 px plus the end point. A length of 5 gives ceil(2.5) + 1 = 4 samples,
        // at distances 0, 2, 4 and 5. A stroke of length 0 still gives one sample, at 0.
        final int count = (int) Math.ceil(length / SAMPLE_STEP) + 1;
        final float[] position = new float[2];
        samples = new float[count * 4];
        for (int i = 0; i < count; i++) {
            // min moves the last sample onto the stroke's end when the length is not a multiple of
            // the step.
            final float distance = Math.min(i * SAMPLE_STEP, length);
            // Only the position is needed, so no tangent array is passed.
            stroke.getPosTan(distance, position, null);
            samples[4 * i] = position[0];
            samples[4 * i + 1] = position[1];
            samples[4 * i + 2] = stroke.getVelocity(distance);
            samples[4 * i + 3] = stroke.getPressure(distance);
        }
    }
}
