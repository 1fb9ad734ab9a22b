/*
 * Static geometry and drawing helpers for a rotatable selection frame with corner and side
 * handles. Drawing rotates the canvas by the frame angle about the center and then lays out
 * axis-aligned handles. The hit tests instead rotate the touch point by the given angle about the
 * bounds center and compare it against the same axis-aligned layout. Handle indices are 0 to 3 for
 * the top-left, top-right, bottom-left and bottom-right corners and 4 to 7 for the top, right,
 * bottom and left edge midpoints. Callers pass scratch Rect and RectF objects that are overwritten
 * on each call.
 */
package com.renlenex.animator.draw.select;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class SelectionGeometry {
    public static void rotatePointInPlace(float[] point, float centerX, float centerY, float angleDegrees) {
        float oldX = point[0];
        float oldY = point[1];

        double angleRad = Math.toRadians(angleDegrees);
        // Standard 2D rotation about the center: point (10,0) about (0,0) by 90 degrees becomes
        // about (0,10), which is clockwise on screen because y grows downward.
        float newX = (float) ((oldX - centerX) * Math.cos(angleRad) - (oldY - centerY) * Math.sin(angleRad) + centerX);
        float newY = (float) ((oldX - centerX) * Math.sin(angleRad) + (oldY - centerY) * Math.cos(angleRad) + centerY);

        point[0] = newX;
        point[1] = newY;
    }

    public static float[] rotatedPoint(float[] point, float centerX, float centerY, float angleDegrees) {
        // The array is cloned so the caller's point keeps its original coordinates.
        float[] rotated = point.clone();
        rotatePointInPlace(rotated, centerX, centerY, angleDegrees);

        return rotated;
    }

    public static int getAngleDegrees(float deltaX, float deltaY) {
        // atan2 gives -180 to 180 degrees, and the int cast truncates toward zero; delta (1,1)
        // gives 45.
        return (int) Math.toDegrees(Math.atan2(deltaY, deltaX));
    }

    public static float distance(float ax, float ay, float bx, float by) {
        return (float) Math.sqrt(Math.pow(bx - ax, 2) + Math.pow(by - ay, 2));
    }

    /**
     * A single shared paint with bitmap filtering, used for every handle bitmap drawn by these
     * helpers.
     */
    private static final Paint BITMAP_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * @param c - canvas 
     * @param handle - handle bitmap
     * @param sides - side handle bitmap, may be null
     * @param hasSides - is it a frame or clip
     * @param sourceRect is used for drawing handle bitmap
     * @param handleRect is used for drawing side bitmap
     * @param drawArea used for drawing handle to canvas
     */
    public static void drawSelectionFrame(Canvas c, RectF _bounds, Paint boundsPaint, Paint borderPaint, float centerX, float centerY, float angleDeg, Bitmap handle, Bitmap sides, boolean hasSides,
            Rect sourceRect, float handleWidth, float handleHeight, Rect handleRect, float sideWidth, float sideHeight, RectF drawArea) {
        // The rotation is undone by the matching restore at the end, so later drawing on the
        // canvas is not rotated.
        c.save();
        c.rotate(angleDeg, centerX, centerY);
        c.drawRect(_bounds, boundsPaint);
        // The border is drawn 1 px inside the outline, and the inset is then reversed because
        // _bounds is the caller's rectangle and is measured again below.
        _bounds.inset(1, 1);
        c.drawRect(_bounds, borderPaint);
        _bounds.inset(-1, -1);

        // Each handle is centered on its corner: bounds 100..300 with handleWidth 20 give left 90
        // and right 290, which are 20-wide boxes centered on x 100 and x 300.
        float left = _bounds.left - handleWidth / 2;
        float right = _bounds.right - handleWidth / 2;
        float top = _bounds.top - handleHeight / 2;
        float bottom = _bounds.bottom - handleHeight / 2;

        // With hasSides set, only the bottom-right corner handle is drawn; otherwise all four
        // corners get one.
        if (!hasSides) {
            drawArea.set(left, top, left + handleWidth, top + handleHeight);
            c.drawBitmap(handle, sourceRect, drawArea, BITMAP_PAINT);

            drawArea.set(right, top, right + handleWidth, top + handleHeight);
            c.drawBitmap(handle, sourceRect, drawArea, BITMAP_PAINT);

            drawArea.set(left, bottom, left + handleWidth, bottom + handleHeight);
            c.drawBitmap(handle, sourceRect, drawArea, BITMAP_PAINT);
        }
        drawArea.set(right, bottom, right + handleWidth, bottom + handleHeight);
        c.drawBitmap(handle, sourceRect, drawArea, BITMAP_PAINT);

        // Each side handle is centered on the midpoint of its edge, because left plus half the
        // width equals the center x minus half the side width.
        if (sides != null) {
            left = _bounds.left - sideWidth / 2;
            right = _bounds.right - sideWidth / 2;
            top = _bounds.top - sideHeight / 2;
            bottom = _bounds.bottom - sideHeight / 2;
            //top
            drawArea.set(left + _bounds.width() / 2, top, left + _bounds.width() / 2 + sideWidth, top + sideHeight);
            c.drawBitmap(sides, handleRect, drawArea, BITMAP_PAINT);

            //right
            drawArea.set(right, top + _bounds.height() / 2, right + sideWidth, top + _bounds.height() / 2 + sideHeight);
            c.drawBitmap(sides, handleRect, drawArea, BITMAP_PAINT);

            //bottom
            drawArea.set(left + _bounds.width() / 2, bottom, left + _bounds.width() / 2 + sideWidth, bottom + sideHeight);
            c.drawBitmap(sides, handleRect, drawArea, BITMAP_PAINT);

            //left
            drawArea.set(left, top + _bounds.height() / 2, left + sideWidth, top + _bounds.height() / 2 + sideHeight);
            c.drawBitmap(sides, handleRect, drawArea, BITMAP_PAINT);
        }
        c.restore();
    }

    public static void drawHandle(Canvas c, RectF _bounds, Bitmap handle, float width, float height, Rect sourceRect, float handleWidth, float handleHeight, RectF drawArea) {
        // The handle is placed above the corner with the larger x and the smaller y. For right
        // 300, top 100 and all sizes 20, the area is 290..310 by 70..90, centered on the right
        // edge and 10 above the top.
        float right = _bounds.right;
        float top = _bounds.top;
        //if values are mirrored
        if (_bounds.left > _bounds.right) {
            right = _bounds.left;
        }
        if (_bounds.top > _bounds.bottom) {
            top = _bounds.bottom;
        }
        float left = right - width / 2;
        top = top - height - height / 2;
        drawArea.set(left, top, left + handleWidth, top + handleHeight);

        c.drawBitmap(handle, sourceRect, drawArea, BITMAP_PAINT);
    }

    public static boolean isPointInRotatedRect(RectF _bounds, float x, float y, float angleDeg) {
        // The touch point is brought into the frame's unrotated space so that a plain rectangle
        // test is enough.
        float[] rotatedPoint = rotatedPoint(new float[] { x, y }, _bounds.centerX(), _bounds.centerY(), angleDeg);

        x = rotatedPoint[0];
        y = rotatedPoint[1];
        float left = _bounds.left;
        float top = _bounds.top;
        float right = _bounds.right;
        float bottom = _bounds.bottom;
        // The bounds are normalized so that flipped rectangles still give a valid range.
        if (_bounds.left > _bounds.right) {
            left = _bounds.right;
            right = _bounds.left;
        }
        if (_bounds.top > _bounds.bottom) {
            top = _bounds.bottom;
            bottom = _bounds.top;
        }
        // Points exactly on an edge count as inside.
        return !(x > right || y > bottom || x < left || y < top);
    }

    public static Integer getTouchedHandle(RectF _bounds, float x, float y, float angleDeg, boolean hasSides, boolean isClip, float handleWidth, float handleHeight, float sideWidth,
            float sideHeight) {
        float[] rotatedPoint = rotatedPoint(new float[] { x, y }, _bounds.centerX(), (int) _bounds.centerY(), angleDeg);

        x = rotatedPoint[0];
        y = rotatedPoint[1];
        //top left
        float left = _bounds.left - handleWidth / 2;
        float right = _bounds.right - handleWidth / 2;
        float top = _bounds.top - handleHeight / 2;
        float bottom = _bounds.bottom - handleHeight / 2;

        // When isClip is set, only the bottom-right corner is tested. Corners are tested before
        // sides, so on a small frame where they overlap the corner index wins.
        if (!isClip) {
            if (x >= left && x <= left + handleWidth && y >= top && y <= top + handleHeight) {
                return 0;
            }
            //top right
            if (x >= right && x <= right + handleWidth && y >= top && y <= top + handleHeight) {
                return 1;
            }
            //bottom left
            if (x >= left && x <= left + handleWidth && y >= bottom && y <= bottom + handleHeight) {
                return 2;
            }
        }
        //bottom right
        if (x >= right && x <= right + handleWidth && y >= bottom && y <= bottom + handleHeight) {
            return 3;
        }
        // The side boxes match the drawing layout: right minus half the width equals left plus
        // half the width, and bottom minus half the height equals top plus half the height, so
        // each box sits on its edge midpoint.
        if (hasSides) {
            left = _bounds.left - sideWidth / 2;
            right = _bounds.right - sideWidth / 2;
            top = _bounds.top - sideHeight / 2;
            bottom = _bounds.bottom - sideHeight / 2;
            //top
            if (x >= left + _bounds.width() / 2 && x <= sideWidth + left + _bounds.width() / 2 && y >= top && y <= top + sideHeight) {
                return 4;
            }
            //right
            if (x >= right && x <= right + sideWidth && y >= top + _bounds.height() / 2 && y <= top + sideHeight + _bounds.height() / 2) {
                return 5;
            }
            //bottom
            if (x >= right - _bounds.width() / 2 && x <= right + sideWidth - _bounds.width() / 2 && y >= bottom && y <= bottom + sideHeight) {
                return 6;
            }
            //left
            if (x >= left && x <= left + sideWidth && y >= bottom - _bounds.height() / 2 && y <= bottom + sideHeight - _bounds.height() / 2) {
                return 7;
            }
        }

        // A null return means no handle was hit; the boxed Integer must be checked before
        // unboxing.
        return null;
    }

    /**
     * Tests a box placed from the corner with the larger x and the smaller y of possibly flipped
     * bounds, after rotating the point into the frame's space. The box is width by height, with
     * exclusive right and bottom edges.
     */
    public static boolean isPointInRotatedHandle(RectF _bounds, float x, float y, float angleDeg, float handleWidth, float handleHeight, float width, float height) {
        float[] rotatedPoint = rotatedPoint(new float[] { x, y }, _bounds.centerX(), _bounds.centerY(), angleDeg);

        x = rotatedPoint[0];
        y = rotatedPoint[1];

        float right = _bounds.right;
        float top = _bounds.top;
        //if values are mirrored
        if (_bounds.left > _bounds.right) {
            right = _bounds.left;
        }
        if (_bounds.top > _bounds.bottom) {
            top = _bounds.bottom;
        }
        float left = right - handleWidth / 2;
        top = top - handleHeight - height / 2;

        return x >= left && x < left + width && y >= top && y < top + height;
    }
}
