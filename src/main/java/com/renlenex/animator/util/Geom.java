/*
 * Float helpers for distance and interpolation. The distance methods forward to GeometryUtils
 * under several names. All interpolation comes down to lerp, which the RectF form applies to each
 * edge.
 */
package com.renlenex.animator.util;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Small float geometry helpers: distances and linear interpolation.
 */
public class Geom {

    public static float distance(PointF a, PointF b) {
        return GeometryUtils.pointDistance(a, b);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return GeometryUtils.distanceBetween(x1, y1, x2, y2);
    }

    public static float distanceXY(float x1, float y1, float x2, float y2) {
        return GeometryUtils.distanceBetween(x1, y1, x2, y2);
    }

    public static float pointDistance(PointF a, PointF b) {
        return GeometryUtils.pointDistance(a, b);
    }

    /**
     * t = 0 gives a and t = 1 gives b; t outside 0..1 extrapolates. lerp(10, 20, 0.25) is 12.5.
     */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * The same as lerp, under the name the layout animations use.
     */
    public static float interpolate(float from, float to, float fraction) {
        return lerp(from, to, fraction);
    }

    /**
     * Interpolates each edge of the two rects into result.
     */
    public static void interpolate(RectF result, RectF from, RectF to, float fraction) {
        // All four edges are computed before set is called, so result may be the same object as
        // from or to.
        result.set(lerp(from.left, to.left, fraction),
                lerp(from.top, to.top, fraction),
                lerp(from.right, to.right, fraction),
                lerp(from.bottom, to.bottom, fraction));
    }
}
