/*
 * Static helpers for 2D geometry and colour: point distances, angles and interpolation, fitting
 * and scaling rectangles, shifting hue, mapping points into and out of a box's unit space, and
 * reading the physical screen size. shiftHue and the rectangle methods reuse one static buffer or
 * matrix across all calls instead of allocating. Each call fully resets that buffer before reading
 * it. Methods that take a PointF or RectF to fill write their result into that argument and return
 * nothing.
 */
package com.renlenex.animator.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import junit.framework.Assert;

public abstract class GeometryUtils {
    // +-------------------------------- Variables --------------------------------+

    private static final String className = GeometryUtils.class.getSimpleName();

    /**
     * Holds hue, saturation and value for shiftHue, and every call overwrites it.
     */
    private static float[] hsvBuffer = new float[3];

    private static final float[] matrixValues = new float[9];

    private static final RectF unitRect = new RectF(0f, 0f, 1f, 1f);

    private static final RectF tempRect = new RectF();

    /**
     * Used by fitRectToRect and scaleRect, which reset it with setRectToRect or setScale before
     * mapping, so no earlier transform carries over.
     */
    private static final Matrix matrix = new Matrix();

    /**
     * Gives the same value as distanceBetween but returns double; the squares are still computed
     * in float before the square root.
     */
    public static double distance(float x1, float y1, float x2, float y2) {
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Adds value to hue attribute of color and returns new color value as int
     *
     * @param color color value
     * @param amount value to add to the hue. Should be between -360.0F and 360.0F, both exclusive.
     * @return new color value as int whose Hue added with value
     */
    public static int shiftHue(int color, float amount) {
        // colorToHSV gives a hue in [0, 360). Keeping amount inside (-360, 360) keeps the sum
        // within one turn, so the single wrap below is enough; otherwise junit's Assert throws.
        Assert.assertTrue(-360f < amount && amount < 360f);

        Color.colorToHSV(color, hsvBuffer);

        hsvBuffer[0] += amount;
        // For example, hue 350 plus 20 gives 370, which wraps to 10, and hue 10 minus 30 gives
        // -20, which wraps to 340.
        if (hsvBuffer[0] < 0)
            hsvBuffer[0] = 360f + hsvBuffer[0];
        else if (hsvBuffer[0] >= 360f)
            hsvBuffer[0] = hsvBuffer[0] - 360f;

        // The original alpha is passed back in because HSV carries no alpha.
        return Color.HSVToColor(Color.alpha(color), hsvBuffer);
    }

    public static void fitRectToRect(RectF src, RectF dst) {
        // CENTER scales uniformly to fit inside dst and centres the result; mapRect then
        // overwrites src in place. For example, a 200x100 src fitted into a 100x100 dst at the
        // origin becomes 100x50 with top 25.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(src);
    }

    public static void scaleRectAroundCenter(RectF rect, float factor) {
        // The centre stays fixed: a 0..10 square scaled by 2 becomes -5..15.
        scaleRect(rect, factor, factor, rect.centerX(), rect.centerY());
    }

    public static void scaleRect(RectF rect, float sx, float sy, float px, float py) {
        matrix.setScale(sx, sy, px, py);
        matrix.mapRect(rect);
    }

    // +-------------------------------- Points --------------------------------+

    public static float pointDistance(PointF p1, PointF p2) {
        return distanceBetween(p1.x, p1.y, p2.x, p2.y);
    }

    public static float distanceBetween(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the signed angle in degrees from vector v1 (v1b to v1a) to vector v2 (v2b to v2a).
     * The result is not normalised, so it can fall anywhere in (-360, 360).
     */
    public static float angleBetween(PointF v1a, PointF v1b, PointF v2a, PointF v2b) {
        float dx1 = v1a.x - v1b.x;
        float dy1 = v1a.y - v1b.y;
        float dx2 = v2a.x - v2b.x;
        float dy2 = v2a.y - v2b.y;

        return (float) Math.toDegrees(Math.atan2(dy2, dx2) - Math.atan2(dy1, dx1));
    }

    public static void midpoint(PointF p1, PointF p2, PointF mid) {
        mid.set((p1.x + p2.x) * 0.5f, (p1.y + p2.y) * 0.5f);
    }

    /**
     * Moves distance units from the first point toward the second. For example, from (0,0) toward
     * (3,4), a distance of 10 gives (6,8). If the two points coincide, d is zero and the result is
     * NaN.
     */
    public static void pointAtDistance(float x1, float y1, float x2, float y2, float distance,
                                       PointF point) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        point.x = dx * distance / d + x1;
        point.y = dy * distance / d + y1;
    }

    /**
     * Linear interpolation: fraction 0 gives the first point, 1 gives the second, and values
     * outside 0..1 extrapolate along the line.
     */
    public static void pointAtFraction(float x1, float y1, float x2, float y2, float fraction,
                                       PointF point) {
        point.set(x1 + fraction * (x2 - x1), y1 + fraction * (y2 - y1));
    }

    public static Point getScreenSize(Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        int widthRaw, heightRaw;
        // On API 13 and later, getRawWidth and getRawHeight are called by reflection. If a lookup
        // or an invoke throws, the code falls back to getWidth and getHeight, which older releases
        // always use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                widthRaw = (Integer) mGetRawW.invoke(display);
                heightRaw = (Integer) mGetRawH.invoke(display);
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                widthRaw = display.getWidth();
                heightRaw = display.getHeight();
            }
        } else {
            widthRaw = display.getWidth();
            heightRaw = display.getHeight();
        }

        return new Point(widthRaw, heightRaw);
    }


    /**
     * Maps a point so that the box's top-left becomes (0,0) and its bottom-right (1,1). For
     * example, a box spanning x 100..300 maps x 150 to 0.25. A box of zero width or height gives a
     * division by zero.
     */
    public static void toNormalizedPoint(PointF inPoint, PointF outPoint, RectF box) {
        outPoint.x = (inPoint.x - box.left) / box.width();
        outPoint.y = (inPoint.y - box.top) / box.height();
    }

    /**
     * Inverse of toNormalizedPoint. Here the output point is the first argument, not the second.
     */
    public static void fromNormalizedPoint(PointF outPoint, PointF inPoint, RectF box) {
        outPoint.x = (inPoint.x * box.width()) + box.left;
        outPoint.y = (inPoint.y * box.height()) + box.top;
    }

}
