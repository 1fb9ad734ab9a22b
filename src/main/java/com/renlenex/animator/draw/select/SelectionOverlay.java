/*
 * Draws a movable, resizable, rotatable bitmap inside a rectangle and turns touch input into
 * changes to that rectangle, a rotation angle and horizontal or vertical flip flags. A touch
 * begins with onTouchDown or tryTouchDown, which choose a drag mode and snapshot the start state;
 * applyDrag then changes the rectangle or angle for each move, and clearTouch ends the drag. draw
 * and drawScaled render the current state: rotation is around the normalized pivot, and flipping
 * is a mirror scale around the rectangle's center. Each change is reported through the optional
 * callback so the owner can redraw.
 */
package com.renlenex.animator.draw.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.util.BitmapScaler;
import com.renlenex.animator.util.DensityUtils;
import com.renlenex.animator.util.GeometryUtils;
import com.renlenex.px.R;

public class SelectionOverlay {
    /**
     * Handle sizes are in dp and are turned into pixels in loadHandles; the side handle is two
     * thirds of the corner size (40 gives about 26.7 dp).
     */
    private static final float CORNER_HANDLE_SIZE = 40;
    private static final float SIDE_HANDLE_SIZE = CORNER_HANDLE_SIZE * 2 / 3f;
    private static final float ROTATE_HANDLE_SIZE = CORNER_HANDLE_SIZE;

    /**
     * Values for dragMode, where -1 means no drag is in progress.
     */
    private static final int MODE_MOVE = 1;
    private static final int MODE_SCALE = 2;
    private static final int MODE_ROTATE = 3;

    /**
     * onChanged follows geometry or handle-visibility changes; onHandlesHidden is raised from draw
     * on every frame drawn while handles are hidden.
     */
    public interface SelectionCallback {
        void onChanged();
        void onHandlesHidden();
    }

    /**
     * When false, applyDrag ignores moves, and draw leaves out the frame and handles.
     */
    public boolean showHandles = true;

    private Bitmap source;
    private Bitmap cornerHandle;
    private Bitmap sideHandle;
    private float cornerSize = CORNER_HANDLE_SIZE;
    private float sideSize = SIDE_HANDLE_SIZE;
    private Bitmap rotateHandle;
    private float rotateSize = ROTATE_HANDLE_SIZE;
    private float rotateStart = 0;
    private Paint borderPaint;
    private Paint shadowPaint;
    private Paint bitmapPaint;

    private SelectionCallback callback;

    private RectF tempRect = new RectF();
    private RectF initialRect = new RectF();
    /**
     * Live selection rectangle in canvas coordinates; getRect returns this same object, so callers
     * can change it in place.
     */
    private RectF rect = new RectF();
    /**
     * Snapshot of rect when a scale drag starts; each resize derives the new size from it rather
     * than from rect, so scaling does not build up across move events.
     */
    private RectF startRect = new RectF();

    private RectF hitRect = new RectF();
    private PointF anchor = new PointF();
    /**
     * anchor holds the rect center as a point normalized to some bounds; scaleRatio holds the rect
     * size as a fraction of those bounds' width (see saveAnchor and restoreAnchor).
     */
    private PointF scaleRatio = new PointF();
    private float rotation = 0;
    /**
     * Rotation pivot as a fraction of the rect size; (0.5, 0.5) is the center.
     */
    private PointF pivot = new PointF(0.5f, 0.5f);
    private PointF movedPoint = new PointF();
    private PointF lastTouch = new PointF();
    /**
     * Id of the handle under the touch, or null; applyDrag uses it to choose the edge or corner to
     * resize.
     */
    private Integer hitHandle = null;
    public boolean onRotateHandle;
    private Rect cornerBounds = new Rect();
    private Rect sideBounds = new Rect();
    private Rect rotateBounds = new Rect();
    private Rect bitmapBounds = new Rect();
    private int dragMode = -1;
    private int lastHandle = -1;

    private boolean flipX;
    /**
     * Sign of the x scale at the start of the drag (-1 when flipped). A flip is toggled whenever
     * the new scale's sign disagrees with it, and the base sign is negated too, so one crossing
     * toggles the flip only once.
     */
    private float baseScaleX = 1f;

    private boolean flipY = false;
    private float baseScaleY = 1f;

    private float scaleX = 1f;
    private float scaleY = 1f;

    private int alpha = 0xFF;

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public PointF getPivot() {
        return pivot;
    }

    public boolean isShowHandles() {
        return showHandles;
    }

    public void setShowHandles(boolean showHandles) {
        this.showHandles = showHandles;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getLastHandle() {
        return lastHandle;
    }

    public RectF getRect() {
        return rect;
    }

    public RectF getInitialRect() {
        return initialRect;
    }

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * baseRect may be null, which leaves rect empty and skips saveAnchor; when rect is null the
     * selection starts at baseRect. source must not be null, because its size sets bitmapBounds.
     */
    public SelectionOverlay(Context context, RectF baseRect, RectF anchorRect, RectF rect, Bitmap source) {
        if (baseRect != null) {
            this.initialRect.set(baseRect);
            if (rect != null)
                this.rect.set(rect);
            else
                this.rect.set(baseRect);

            saveAnchor(anchorRect);
        }

        loadHandles(context);
        initPaints();

        this.source = source;
        bitmapBounds.set(0, 0, source.getWidth(), source.getHeight());
    }

    /**
     * canvas.rotate runs before canvas.save, so the rotation is still in effect after the restores
     * below.
     */
    public void draw(Canvas canvas) {
        if (rotation != 0f) {
            float cx = rect.left + pivot.x * rect.width();
            float cy = rect.top + pivot.y * rect.height();
            canvas.rotate(rotation, cx, cy);
        }

        canvas.save();
        // Mirrors about the rect center so a flipped bitmap stays in the same place on screen.
        canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, rect.centerX(), rect.centerY());
        canvas.drawBitmap(source, bitmapBounds, rect, bitmapPaint);
        if (showHandles && cornerHandle != null && sideHandle != null && rotateHandle != null
                && !cornerHandle.isRecycled() && !sideHandle.isRecycled() && !rotateHandle.isRecycled()) {
            SelectionGeometry.drawSelectionFrame(canvas, rect, borderPaint, shadowPaint,
                    rect.centerX(), rect.centerY(), 0, cornerHandle, sideHandle, true,
                    cornerBounds, cornerSize, cornerSize, sideBounds, sideSize, sideSize, tempRect);
            // Restoring before the rotate handle is drawn keeps the flip from mirroring it, while
            // the rotation still applies.
            canvas.restore();
            SelectionGeometry.drawHandle(canvas, rect, rotateHandle, cornerSize, cornerSize, rotateBounds, rotateSize, rotateSize, tempRect);
        } else {
            // Reached also when handle bitmaps are null or recycled; only hidden handles notify
            // the callback.
            if (!showHandles && callback != null)
                callback.onHandlesHidden();
            canvas.restore();
        }
    }

    /**
     * Renders the selection into an output of the given width, with fromRect as the visible area.
     * One factor s = width / fromRect.width() scales both axes. Example: fromRect
     * (100,100,300,300) and width 400 give s = 2, and a rect center at (200,150) maps to
     * (200,100).
     */
    public void drawScaled(Canvas canvas, int width, int height, RectF fromRect) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float left = cx - fromRect.left;
        float top = cy - fromRect.top;

        float s = width / fromRect.width();
        float mx = left * s;
        float my = top * s;
        float w = rect.width() * s;
        float h = rect.height() * s;

        // The rect size is scaled by s and kept centered on the mapped point.
        RectF bounds = new RectF(mx - w / 2, my - h / 2, mx + w / 2, my + h / 2);

        canvas.save();
        if (rotation != 0f) {
            float rx = bounds.left + pivot.x * bounds.width();
            float ry = bounds.top + pivot.y * bounds.height();
            canvas.rotate(rotation, rx, ry);
        }
        canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, mx, my);
        canvas.drawBitmap(source, bitmapBounds, bounds, bitmapPaint);
        canvas.restore();
    }

    /**
     * Stores the center as a normalized point within bounds and both sides as ratios of
     * bounds.width(); restoreAnchor reads the same ratios back, so the two round-trip.
     */
    public void saveAnchor(RectF bounds) {
        GeometryUtils.toNormalizedPoint(new PointF(rect.centerX(), rect.centerY()), anchor, bounds);
        scaleRatio.x = rect.width() / bounds.width();
        scaleRatio.y = rect.height() / bounds.width();
    }

    /**
     * Moves the rect so its center lands on the anchor within the new bounds, then grows or
     * shrinks it equally on both sides to the saved ratios. Example: ratio 0.5 and new bounds 400
     * wide give a width of 200, so a rect 160 wide is inset by -20 on each side.
     */
    public void restoreAnchor(RectF bounds) {
        GeometryUtils.fromNormalizedPoint(movedPoint, anchor, bounds);
        rect.offset(movedPoint.x - rect.centerX(), movedPoint.y - rect.centerY());

        float w = scaleRatio.x * bounds.width();
        float h = scaleRatio.y * bounds.width();

        float dw = w - rect.width();
        float dh = h - rect.height();
        rect.inset(-dw / 2, -dh / 2);
    }

    /**
     * Undoes the rotation by rotating the point by -rotation about the pivot, then tests it
     * against the unrotated rect.
     */
    public boolean contains(PointF p) {
        if (p == null) return false;

        Matrix m = new Matrix();
        float cx = rect.left + pivot.x * rect.width();
        float cy = rect.top + pivot.y * rect.height();
        m.postRotate(-rotation, cx, cy);
        float[] mapped = new float[] {p.x, p.y};
        m.mapPoints(mapped);

        return rect.contains(mapped[0], mapped[1]);
    }

    /**
     * Each handle bitmap is decoded only while its field is null, and its draw size in pixels and
     * its source bounds are recorded with it.
     */
    private void loadHandles(Context context) {
        if (cornerHandle == null) {
            cornerHandle = BitmapScaler.decodeResource(context.getResources(), R.drawable.handle_rect_corner_renlenex_light2);
            cornerSize = DensityUtils.dpToPx(CORNER_HANDLE_SIZE, context);
            cornerBounds.set(0, 0, cornerHandle.getWidth(), cornerHandle.getHeight());
        }

        if (sideHandle == null) {
            sideHandle = BitmapScaler.decodeResource(context.getResources(), R.drawable.handle_rect_side_renlenex_light);
            sideSize = DensityUtils.dpToPx(SIDE_HANDLE_SIZE, context);
            sideBounds.set(0, 0, sideHandle.getWidth(), sideHandle.getHeight());
        }

        if (rotateHandle == null) {
            rotateHandle = BitmapScaler.decodeResource(context.getResources(), R.drawable.handle_rotate_renlenex_light);
            rotateSize = DensityUtils.dpToPx(ROTATE_HANDLE_SIZE, context);
            rotateBounds.set(0, 0, rotateHandle.getWidth(), rotateHandle.getHeight());
        }
    }

    private void initPaints() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x99000000);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(1);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Starts a touch: a corner or side handle starts a scale, the rotate handle starts a rotation,
     * and a single-pointer touch outside the rect that hits no handle hides the handles.
     */
    public void onTouchDown(float x, float y, int pointers) {
        // dragMode is reset here and never set to MODE_MOVE in this method.
        dragMode = -1;

        updateHitRect();

        hitHandle = SelectionGeometry.getTouchedHandle(hitRect, x, y, -rotation, true, true, cornerSize, cornerSize, sideSize, sideSize);
        // The outer branch runs for a handle hit or for a touch outside the rotated rect; a touch
        // plainly inside the rect skips it.
        if (hitHandle != null || !SelectionGeometry.isPointInRotatedRect(rect, x, y, -rotation)) {
            if (hitHandle != null) {
                showHandles = true;
                dragMode = MODE_SCALE;
                // Record the current flip as signs so resize code can detect when a drag crosses
                // the center.
                baseScaleX = flipX ? -1 : 1;
                baseScaleY = flipY ? -1 : 1;
                scaleX = baseScaleX;
                scaleY = baseScaleY;
                startRect.set(rect);
            }

            onRotateHandle = SelectionGeometry.isPointInRotatedHandle(hitRect, x, y, -rotation, cornerSize, cornerSize, rotateSize, rotateSize);

            if (onRotateHandle) {
                showHandles = true;
                dragMode = MODE_ROTATE;
            }

            if (pointers == 1 && !onRotateHandle && hitHandle == null) {
                showHandles = false;
            }

            if (callback != null)
                callback.onChanged();
        }

        if (dragMode == MODE_MOVE) {
            showHandles = true;

            if (callback != null)
                callback.onChanged();
        }

        // Stores the starting angle of the touch around the rect center; applyDrag adds the later
        // angle to it.
        if (dragMode == MODE_ROTATE) {
            float px = rect.centerX();
            float py = rect.centerY();

            float[] point = SelectionGeometry.rotatedPoint(new float[]{x, y}, rect.centerX(), rect.centerY(), -rotation);
            float angle = GeometryUtils.angleBetween(new PointF(px, py), new PointF(point[0], point[1]), new PointF(px, py), new PointF(px + 100, py));
            rotateStart = angle;
        }
    }

    /**
     * Works like onTouchDown, but a touch inside the rect (by contains) starts a move and records
     * lastTouch for move deltas. dragMode is not reset first.
     */
    public boolean tryTouchDown(float x, float y, int pointers) {
        if (contains(new PointF(x, y)))
            dragMode = MODE_MOVE;

        lastTouch.x = x;
        lastTouch.y = y;
        updateHitRect();

        hitHandle = SelectionGeometry.getTouchedHandle(hitRect, x, y, -rotation, true, true, cornerSize, cornerSize, sideSize, sideSize);
        if (hitHandle != null || !SelectionGeometry.isPointInRotatedRect(rect, x, y, -rotation)) {
            if (hitHandle != null) {
                showHandles = true;
                dragMode = MODE_SCALE;
                baseScaleX = flipX ? -1 : 1;
                baseScaleY = flipY ? -1 : 1;
                scaleX = baseScaleX;
                scaleY = baseScaleY;
                startRect.set(rect);
            }

            if (SelectionGeometry.isPointInRotatedHandle(hitRect, x, y, -rotation, cornerSize, cornerSize, rotateSize, rotateSize)) {
                showHandles = true;
                dragMode = MODE_ROTATE;
            }

            if (callback != null)
                callback.onChanged();
            // Returns false when the outer branch ran yet the mode is still MODE_MOVE, so no
            // handle was hit; every other path returns true.
            if (dragMode == MODE_MOVE)
                return false;
        }

        if (dragMode == MODE_MOVE) {
            showHandles = true;

            if (callback != null)
                callback.onChanged();
        }

        if (dragMode == MODE_ROTATE) {
            float px = rect.centerX();
            float py = rect.centerY();

            float[] point = SelectionGeometry.rotatedPoint(new float[]{x, y}, rect.centerX(), rect.centerY(), -rotation);
            float angle = GeometryUtils.angleBetween(new PointF(px, py), new PointF(point[0], point[1]), new PointF(px, py), new PointF(px + 100, py));
            rotateStart = angle;

        }

        return true;
    }

    /**
     * When flipped, the matching edges are swapped, so hitRect may have left > right or top >
     * bottom; it is passed as is to the handle tests.
     */
    private void updateHitRect() {
        float l = rect.left;
        float t = rect.top;
        float r = rect.right;
        float b = rect.bottom;

        if (flipX) {
            l = rect.right;
            r = rect.left;
        }
        if (flipY) {
            t = rect.bottom;
            b = rect.top;
        }

        hitRect.set(l, t, r, b);
    }

    public void onTouchMove(float x, float y) {
        applyDrag(x, y);
    }

    /**
     * Applies one move of the drag chosen at touch-down and does nothing while the handles are
     * hidden.
     */
    public void applyDrag(float x, float y) {
        if (showHandles) {
            float px = rect.centerX();
            float py = rect.centerY();

            if (dragMode == MODE_SCALE) {
                // The touch is rotated by -rotation about the rect center, so the resize math can
                // work on axis-aligned edges.
                float[] point = SelectionGeometry.rotatedPoint(new float[]{x, y}, px, py, -rotation);
                x = point[0];
                y = point[1];
                // Handle ids: 4 top, 6 bottom, 7 left, 5 right, 3 corner; other ids leave the rect
                // unchanged.
                switch (hitHandle) {
                    case 4:
                        resizeTop(y);
                        break;
                    case 6:
                        resizeBottom(y);
                        break;
                    case 7:
                        resizeLeft(x);
                        break;
                    case 5:
                        resizeRight(x);
                        break;
                    case 3:
                        resizeCorner(x, y);
                        break;
                }
            }

            // The move uses the raw screen delta since the last touch, and then moves lastTouch
            // forward so deltas do not add up twice.
            if (dragMode == MODE_MOVE) {
                float dx = x - lastTouch.x;
                float dy = y - lastTouch.y;
                rect.offset(dx, dy);
                lastTouch.x = x;
                lastTouch.y = y;
            }

            if (dragMode == MODE_ROTATE) {
                float angle = GeometryUtils.angleBetween(
                        new PointF(px, py),
                        new PointF(px + 100, py),
                        new PointF(px, py),
                        new PointF(x, y));
                rotation = rotateStart + angle;
            }

            if (callback != null)
                callback.onChanged();
        }
    }

    /**
     * Uniform scale from the x distance alone. Example: startRect 100 wide centered at 200 and x =
     * 260 give scale 2 × 60 / 100 = 1.2, so both sides grow by 1.2 around the fixed center.
     */
    private void resizeCorner(float x, float y) {
        scaleX = scaleY = 2 * (x - startRect.centerX()) / startRect.width();

        float w = startRect.width();
        float h = startRect.height();
        w *= Math.abs(scaleX);
        h *= Math.abs(scaleY);

        rect.left = startRect.centerX() - w / 2;
        rect.right = startRect.centerX() + w / 2;
        rect.top = startRect.centerY() - h / 2;
        rect.bottom = startRect.centerY() + h / 2;

        // Dragging past the center makes the scale negative, so both axes flip together.
        if (scaleX * baseScaleX < 0) {
            flipX = !flipX;
            flipY = !flipY;

            baseScaleX = -baseScaleX;
            baseScaleY = -baseScaleY;
        }
    }

    /**
     * Scale is twice the distance from the start center over the start size, so the edge follows
     * the finger while the center stays fixed.
     */
    public void resizeTop(float y) {
        scaleY = 2 * (startRect.centerY() - y) / startRect.height();
        resizeScale(scaleX, scaleY);
    }

    public void resizeBottom(float y) {
        scaleY = 2 * (y - startRect.centerY()) / startRect.height();
        resizeScale(scaleX, scaleY);
    }

    public void resizeLeft(float x) {
        scaleX = 2 * (startRect.centerX() - x) / startRect.width();
        resizeScale(scaleX, scaleY);
    }

    public void resizeRight(float x) {
        scaleX = 2 * (x - startRect.centerX()) / startRect.width();
        resizeScale(scaleX, scaleY);
    }

    /**
     * Resizes startRect about its own center by the absolute scales. Example: startRect 100 wide
     * centered at 200 and scaleX = -1 (finger at x = 150 on the right handle) keep width 100; base
     * sign 1 times -1 is negative, so flipX toggles and baseScaleX becomes -1.
     */
    public void resizeScale(float scaleX, float scaleY) {
        float w = startRect.width();
        float h = startRect.height();
        w *= Math.abs(scaleX);
        h *= Math.abs(scaleY);

        rect.left = startRect.centerX() - w / 2;
        rect.right = startRect.centerX() + w / 2;
        rect.top = startRect.centerY() - h / 2;
        rect.bottom = startRect.centerY() + h / 2;

        // Each axis flips on its own, as opposed to resizeCorner.
        if (baseScaleX * scaleX < 0) {
            flipX = !flipX;
            baseScaleX = -baseScaleX;
        }
        if (baseScaleY * scaleY < 0) {
            flipY = !flipY;
            baseScaleY = -baseScaleY;
        }

        if (callback != null)
            callback.onChanged();
    }

    public void clearTouch(PointF touch) {
        hitHandle = null;
        dragMode = -1;
    }

    /**
     * Maps a rect given as fractions onto dest. Example: source (0.25,0,0.75,1) and dest
     * (100,0,300,200) give left 150 and right 250.
     */
    public static RectF mapRect(RectF source, RectF dest) {
        RectF result = new RectF();
        result.left = source.left * dest.width() + dest.left;
        result.right = source.right * dest.width() + dest.left;
        result.top = source.top * dest.height() + dest.top;
        result.bottom = source.bottom * dest.height() + dest.top;
        return result;
    }

    /**
     * After this, draw skips the frame and handles because the fields are null.
     */
    public void recycleHandles() {
        if (cornerHandle != null && !cornerHandle.isRecycled())
            BitmapScaler.recycle(cornerHandle);
        cornerHandle = null;

        if (sideHandle != null && !sideHandle.isRecycled())
            BitmapScaler.recycle(sideHandle);
        sideHandle = null;

        if (rotateHandle != null && !rotateHandle.isRecycled())
            BitmapScaler.recycle(rotateHandle);
        rotateHandle = null;
    }
}
