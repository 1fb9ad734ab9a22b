/*
 * Rotates points about a rectangle's center and hit-tests rectangles drawn rotated about that
 * center. Each test first turns the touch back into the rectangle's unrotated frame with
 * rotatedCopy, then checks the rectangle, a corner handle box or an anchor box above the top-right
 * corner. The tests accept rectangles whose edges are swapped, as flipped images produce.
 */
package com.renlenex.animator.transform;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Geometry helpers for rotated rectangles and transform handles.
 */
public class GeometryUtil {

    /**
     * Rotates point in place by angle degrees about (cx, cy); for example, (2, 1) rotated about
     * (1, 1) by 90 becomes (1, 2).
     */
    public static void rotatePoint(float[] point, float cx, float cy, float angle) {
        float xnew = (float) ((point[0] - cx) * Math.cos(Math.toRadians(angle))
                - ((point[1] - cy)) * Math.sin(Math.toRadians(angle)) + cx);

        float ynew = (float) ((point[0] - cx) * Math.sin(Math.toRadians(angle))
                + (point[1] - cy)
                * Math.cos(Math.toRadians(angle)) + cy);
        point[0] = xnew;
        point[1] = ynew;
    }


    public static float[] rotatedCopy(float[] point, float cx, float cy, float angle) {
        float[] pt = point.clone();
        rotatePoint(pt, cx, cy, angle);
        return pt;
    }


    private static final Paint defaultPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public static void drawHandle(
            Canvas canvas, RectF rect, Paint white, Paint red, float cx, float cy, float angle, boolean bOutline, float handleSizeX, float handleSizeY) {
        canvas.save();

        canvas.rotate(angle, cx, cy);

            canvas.drawRect(rect, white);
            // The red outline is drawn 1 unit inside the white one, and the inset is then undone
            // so the caller's rect is back to its original size.
            rect.inset(1, 1);
            canvas.drawRect(rect, red);
            rect.inset(-1, -1);

        // Corner handle positions; not drawn
        float left = rect.left - handleSizeX / 2;
        float right = rect.right - handleSizeX / 2;
        float top = rect.top - handleSizeY / 2;
        float bottom = rect.bottom - handleSizeY / 2;

        canvas.restore();
    }

    /**
     * Undoes a draw-time rotation by turning the point about the rect center, so callers pass the
     * negative of the angle they drew with.
     */
    public static boolean containsPointRotated(RectF rect, float x, float y, float rotation) {
        float[] pt = rotatedCopy(new float[]{x, y}, rect.centerX(), rect.centerY(), rotation);
        return containsPoint(rect, pt[0], pt[1]);
    }

    private static boolean containsPoint(RectF rect, float x, float y) {
        float right = rect.right;
        float bottom = rect.bottom;
        float left = rect.left;
        float top = rect.top;

        // Edges are put back in order so inverted rects still test correctly; points on an edge
        // count as inside.
        if (rect.left > rect.right) {
            left = rect.right;
            right = rect.left;
        }
        if (rect.top > rect.bottom) {
            top = rect.bottom;
            bottom = rect.top;
        }

        if (x > right || y > bottom || x < left || y < top) {
            return false;
        }
        return true;
    }

    /**
     * Each handle is a handleSizeX by handleSizeY box centered on a corner: 0 top-left, 1
     * top-right, 2 bottom-left, 3 bottom-right, and with bRotate true only 3 is tested. For
     * example, rect (0, 0, 100, 100) with size 40 gives a bottom-right box from 80 to 120 on both
     * axes, so (110, 90) returns 3; a miss returns null.
     */
    public static Integer hitTestHandle(RectF originalRect, float x, float y, float angle, boolean bScale, boolean bRotate, float handleSizeX, float handleSizeY) {
        float[] pt = rotatedCopy(new float[]{x, y}, originalRect.centerX(), (int) originalRect.centerY(), angle);
        x = pt[0];
        y = pt[1];

        float left = originalRect.left - handleSizeX / 2;
        float right = originalRect.right - handleSizeX / 2;
        float top = originalRect.top - handleSizeY / 2;
        float bottom = originalRect.bottom - handleSizeY / 2;

        if (!bRotate) {
            if (x >= left && x <= left + handleSizeX && y >= top && y <= top + handleSizeY) {
                return 0;
            }
            if (x >= right && x <= right + handleSizeX && y >= top && y <= top + handleSizeY) {
                return 1;
            }
            if (x >= left && x <= left + handleSizeX && y >= bottom && y <= bottom + handleSizeY) {
                return 2;
            }
        }
        return x >= right && x <= right + handleSizeX && y >= bottom && y <= bottom + handleSizeY
                ? Integer.valueOf(3) : null;
    }

    /**
     * The box is anchorWidth by anchorHeight above the top-right corner, using the larger x edge
     * and the smaller y edge; rect (0, 0, 100, 100) with all sizes 40 gives x in [80, 120) and y
     * in [-60, -20).
     */
    public static boolean isPointInHandle(RectF rect, float x, float y, float angle, float handleSizeX, float handleSizeY, float anchorWidth, float anchorHeight) {
        float[] pt = rotatedCopy(new float[]{x, y}, rect.centerX(), rect.centerY(), angle);
        x = pt[0];
        y = pt[1];

        float right = rect.right;
        float top = rect.top;

        if (rect.left > rect.right) {
            right = rect.left;
        }
        if (rect.top > rect.bottom) {
            top = rect.bottom;
        }

        float handleX = right - handleSizeX / 2;
        float handleY = top - handleSizeY - anchorHeight / 2;

        if (x >= handleX && x < handleX + anchorWidth
                && y >= handleY && y < handleY + anchorHeight) {
            return true;
        }
        return false;
    }

}
