/*
 * Turns the stroke's pressure at a distance into a width multiplier from 0.5 to 1.5.
 */
package com.renlenex.animator.drawing.util;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Thickness factor that follows the touch pressure along a stroke.
 */
public class ThicknessCurve {
    /**
     * Factor at a distance along the stroke. Normal pressure (1) gives 1. It falls linearly to 0.5
     * at pressure 0 and rises to at most 1.5 at pressure 2.
     */
    public static float valueAt(float distance, Stroke stroke) {
        // Clamping at 2 caps the factor at 1.5; pressure 0.4 gives 0.5 + 0.2 = 0.7.
        float pressure = Math.max(0, Math.min(2, stroke.getPressure(distance)));
        return 0.5f + pressure / 2;
    }
}
