/*
 * Turns the stroke's pressure at a distance into a paint alpha, clamping the pressure to 0..1 so
 * the alpha stays within 64..255.
 */
package com.renlenex.animator.drawing.util;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Opacity that follows the touch pressure along a stroke.
 */
public class OpacityCurve {
    /**
     * Lowest opacity, reached at pressure 0, so a light touch still leaves a mark.
     */
    private static final float MIN_OPACITY = 64;

    /**
     * Opacity from 0 to 255 at a distance along the stroke: 64 at pressure 0, rising linearly to
     * 255 at normal pressure (1) and above. Pressure 0.5 gives about 160.
     */
    public static float valueAt(float distance, Stroke stroke) {
        // Pressures above 1 are cut to 1, so a hard press cannot push the alpha past 255; negative
        // pressures are cut to 0.
        float pressure = Math.max(0, Math.min(1, stroke.getPressure(distance)));
        return MIN_OPACITY + (255 - MIN_OPACITY) * pressure;
    }
}
