/*
 * Draws a line with an arrow head as one reused Path. drawLine turns the unit vector that points
 * back from the tip 30 degrees each way to find the head corners. It then traces open strokes or
 * closed fill shapes according to the paint style, and getOutset widens the bounds to hold the
 * head.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A line with an arrow head at the end point. With outline params the head is two open strokes;
 * with fill params it is a filled triangle on a filled shaft. Each is one path, so translucent
 * colours do not double where the parts meet. The head is three line widths long (at least 12 px,
 * at most the line's length) and opens 30 degrees to each side.
 */
public class ArrowOverlay extends LineOverlay {
    private static final float HEAD_COS = (float) Math.cos(Math.toRadians(30));
    private static final float HEAD_SIN = (float) Math.sin(Math.toRadians(30));

    /**
     * Transient and created on first draw, so it is rebuilt after deserialization and reused
     * between draws.
     */
    private transient Path path;

    @Override
    protected float getOutset() {
        // The head corners can reach a full head length past the line's box, plus half a line
        // width for the stroke; size 4 gives 12 + 2 = 14.
        return headLength(getParams().getSize()) + getParams().getSize() / 2f;
    }

    private static float headLength(float width) {
        return Math.max(3 * width, 12f);
    }

    @Override
    protected void drawLine(Canvas canvas, Paint paint) {
        final float dx = endX - startX;
        final float dy = endY - startY;
        final float length = (float) Math.hypot(dx, dy);
        if (length == 0) {
            // No direction yet: the start of a drag shows as a dot.
            super.drawLine(canvas, paint);
            return;
        }
        if (path == null) {
            path = new Path();
        }
        path.reset();

        final float width = paint.getStrokeWidth();
        // Capped at the line length so the head never reaches behind the start: width 6 gives 18,
        // but a 10 px line gets a 10 px head.
        final float head = Math.min(headLength(width), length);
        // Unit vector pointing back from the tip, turned 30 degrees each way for the head sides.
        final float bx = -dx / length;
        final float by = -dy / length;
        // The left and right corners are the back vector rotated by +30 and -30 degrees and
        // stretched to the head length.
        final float leftX = endX + head * (bx * HEAD_COS - by * HEAD_SIN);
        final float leftY = endY + head * (bx * HEAD_SIN + by * HEAD_COS);
        final float rightX = endX + head * (bx * HEAD_COS + by * HEAD_SIN);
        final float rightY = endY + head * (-bx * HEAD_SIN + by * HEAD_COS);

        if (paint.getStyle() == Paint.Style.STROKE) {
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            path.moveTo(leftX, leftY);
            path.lineTo(endX, endY);
            path.lineTo(rightX, rightY);
        } else {
            // The shaft stops at the base of the head, so the two do not overlap.
            final float baseX = endX + head * HEAD_COS * bx;
            final float baseY = endY + head * HEAD_COS * by;
            final float hx = by * width / 2f;
            final float hy = -bx * width / 2f;
            path.moveTo(startX + hx, startY + hy);
            path.lineTo(baseX + hx, baseY + hy);
            path.lineTo(baseX - hx, baseY - hy);
            path.lineTo(startX - hx, startY - hy);
            path.close();
            // Same turning direction as the shaft, so the overlap stays filled under the winding
            // rule.
            path.addCircle(startX, startY, width / 2f, Path.Direction.CCW);
            path.moveTo(leftX, leftY);
            path.lineTo(endX, endY);
            path.lineTo(rightX, rightY);
            path.close();
        }
        canvas.drawPath(path, paint);
    }
}
