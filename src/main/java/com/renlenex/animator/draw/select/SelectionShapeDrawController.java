/*
 * Lets the user drag out a rectangular or circular selection and hands the resulting path to a
 * listener on release. A template shape is built at the origin, and each drag step computes
 * selectionRect and then scales and translates a fresh copy of the template into resultPath. A
 * press inside the current path moves the shape, while a press elsewhere starts a new one from the
 * press point. The call order is onPress, then onDrag repeatedly, then onRelease, which delivers
 * resultPath and clears it.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path.Direction;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.GeometryUtils;
import com.renlenex.animator.utils.ParcelablePath;

public class SelectionShapeDrawController {

    public interface OnPathCompleteListener {
        public void onPathComplete(ParcelablePath path);
    }

    /**
     * The same outline is stroked twice, once white and once black, with different dash patterns
     * and phases so the dashes of the two colors interleave.
     */
    private static final float[] DASH_PATTERN_LIGHT = { 10, 5, 5, 5 };
    private static final float[] DASH_PATTERN_DARK = { 10, 5, 5, 10 };

    public enum SelectionShapeType {
        RECTANGLE, CIRCLE
    }

    private float startX;
    private float startY;
    private float lastX;
    private float lastY;
    private boolean active;
    private boolean dragging;
    private float touchSlop;

    private RectF drawArea;
    private Rect sourceRect;
    private Paint bitmapPaint;
    private Paint whitePaint;
    private Paint darkPaint;

    private CornerPathEffect cornerEffect = new CornerPathEffect(3);
    private DashPathEffect dashWhite = new DashPathEffect(DASH_PATTERN_LIGHT, 0);
    private DashPathEffect dashDark = new DashPathEffect(DASH_PATTERN_DARK, 1);

    private PathEffect whiteEffect = new ComposePathEffect(cornerEffect, dashWhite);
    private PathEffect darkEffect = new ComposePathEffect(cornerEffect, dashDark);

    private RectF shapeBounds = new RectF();
    private RectF selectionRect = new RectF();
    private ParcelablePath shapePath = new ParcelablePath();
    private ParcelablePath resultPath = null;
    private boolean pressedInside = false;
    private Matrix transformMatrix = new Matrix();
    private SelectionShapeType shapeType;

    private OnPathCompleteListener listener;

    public SelectionShapeDrawController(Context ctx, float updateWidthMultiplier, float touchSlop, RectF drawArea, Rect sourceRect, Bitmap bmp) {
        this.touchSlop = touchSlop;
        this.drawArea = drawArea;
        this.sourceRect = sourceRect;

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        // The stroke width is two-thirds of 1 dp.
        float strokeWidth = DensityUtils.dpToPx(1f, ctx) * 2f / 3f;
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Style.STROKE);
        whitePaint.setStrokeJoin(Join.ROUND);
        whitePaint.setStrokeCap(Cap.ROUND);
        whitePaint.setStrokeWidth(strokeWidth);
        whitePaint.setFilterBitmap(true);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setPathEffect(whiteEffect);

        darkPaint = new Paint();
        darkPaint.setAntiAlias(true);
        darkPaint.setStyle(Style.STROKE);
        darkPaint.setStrokeJoin(Join.ROUND);
        darkPaint.setStrokeCap(Cap.ROUND);
        darkPaint.setStrokeWidth(strokeWidth);
        darkPaint.setFilterBitmap(true);
        darkPaint.setColor(Color.BLACK);
        darkPaint.setPathEffect(darkEffect);

        setShapeType(SelectionShapeType.RECTANGLE);
    }

    public void setListener(OnPathCompleteListener listener) {
        this.listener = listener;
    }

    public void setShapeType(SelectionShapeType shapeType) {
        // shapeBounds comes from the template and is the divisor for the drag scaling. The
        // circle's bounds are 0..100 and the rectangle's are 0..50.
        shapePath.reset();
        switch (shapeType) {
        case CIRCLE:
            shapePath.addCircle(50f, 50f, 50f, Direction.CW);
            break;
        case RECTANGLE:
            shapePath.addRect(0f, 0f, 50f, 50f, Direction.CW);
            break;
        default:
            break;
        }
        shapePath.computeBounds(shapeBounds, true);
        // Any shape in progress is dropped when the type changes.
        resultPath = null;
        this.shapeType = shapeType;
    }

    public void onPress(float x, float y) {
        lastX = startX = x;
        lastY = startY = y;
        active = true;
        dragging = false;
        // pressedInside is true only when resultPath exists and covers the press point.
        pressedInside = isInsidePath(x, y);
    }

    public boolean onDrag(float x, float y) {
        if (active) {
            if (!dragging) {
                float distance = GeometryUtils.distanceBetween(startX, startY, x, y);
                // Movement below touchSlop is ignored, so a tap does not start a shape.
                if (distance >= touchSlop) {
                    dragging = true;

                    if (!pressedInside) {
                        resultPath = new ParcelablePath();
                    }
                }
            }

            if (dragging) {
                if (pressedInside) {
                    // The move uses the delta since the last event, so the shape keeps its grab
                    // offset under the finger.
                    float dx = (x - lastX);
                    float dy = (y - lastY);
                    selectionRect.offset(dx, dy);
                    lastX = x;
                    lastY = y;
                } else {
                    lastX = x;
                    lastY = y;

                    // The corners are normalized so that dragging up or left still gives a
                    // positive size. Start (100,100) to (40,160) gives left 40, top 100, right
                    // 100, bottom 160.
                    float left = Math.min(lastX, startX);
                    float top = Math.min(startY, lastY);
                    float right = Math.max(lastX, startX);
                    float bottom = Math.max(startY, lastY);
                    selectionRect.set(left, top, right, bottom);
                }

                // The scale maps the template onto selectionRect, e.g. a 60-wide rectangle over
                // the 50-wide template gives scaleX 1.2. The translate is applied after the scale,
                // and both templates start at the origin, so the result lands at selectionRect's
                // top-left.
                float scaleX = selectionRect.width() / shapeBounds.width();
                float scaleY = selectionRect.height() / shapeBounds.height();
                transformMatrix.reset();
                transformMatrix.setScale(scaleX, scaleY);
                transformMatrix.postTranslate(selectionRect.left, selectionRect.top);
                // A fresh copy of the untransformed template is made on each step so the
                // transforms do not accumulate.
                resultPath = new ParcelablePath(shapePath);
                resultPath.transform(transformMatrix);
                return true;
            }
        }
        return false;
    }

    public void onRelease() {
        if (active) {
            if (listener != null) {
                // If the drag never passed the slop, resultPath can be null here and the listener
                // receives null.
                listener.onPathComplete(resultPath);
            }
            resultPath = null;
        }
        active = false;
        dragging = false;
        pressedInside = false;
    }

    public boolean isInsidePath(float x, float y) {
        if (resultPath != null) {
            int ix = (int) x;
            int iy = (int) y;
            Region biggerRegion = new Region();
            // A 2x2 pixel square around the point is used as the clip; setPath returns true when
            // the path's filled area overlaps that square.
            Region region = new Region(ix - 1, iy - 1, ix + 1, iy + 1);
            return biggerRegion.setPath(resultPath, region);
        }
        return false;
    }

    public void draw(Canvas c, Bitmap bmp, Rect rect, Bitmap mask, Paint paint) {
        c.drawBitmap(bmp, sourceRect, drawArea, bitmapPaint);
        c.drawBitmap(mask, rect, drawArea, paint);
        if (resultPath != null) {
            // The outline is drawn from selectionRect, not from resultPath, and only while a
            // result path exists.
            if (shapeType == SelectionShapeType.RECTANGLE) {
                c.drawRect(selectionRect, whitePaint);
                c.drawRect(selectionRect, darkPaint);
            } else {
                c.drawOval(selectionRect, whitePaint);
                c.drawOval(selectionRect, darkPaint);
            }
        }
    }
}
