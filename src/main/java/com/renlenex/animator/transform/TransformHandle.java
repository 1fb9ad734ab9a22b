/*
 * Places a bitmap inside bounds with a rotation in degrees and optional mirroring, draws it with
 * an outline, and turns touches into moving, scaling or rotating it. A gesture starts in onDrag or
 * onPress, which hit-test the touch against the rotated body, the corner handle and the anchor box
 * to set state, hitHandle and the start snapshots. applyDrag then changes bounds, flips or
 * rotation according to state, and clearHit ends the gesture. beginResize and resize keep bounds
 * at the same relative place and size when a reference rectangle changes. The listener hears
 * onChanged after edits and onReleased from each draw while inactive.
 */
package com.renlenex.animator.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.util.GeometryUtils;

/**
 * Object transform handle.
 */
public class TransformHandle {

    private HandleCallback listener;
    private Paint whiteStroke;
    private Paint redStroke;

    /**
     * While false, applyDrag ignores moves and draw calls onReleased instead of drawing the
     * outline.
     */
    public boolean active = true;
    /**
     * Starts true, so draw shows nothing until a caller clears it.
     */
    public boolean hidden = true;
    /**
     * Set by onPress when the touch falls in the anchor box above the top-right corner.
     */
    public boolean anchorHit;

    /**
     * handleSize sizes the corner hit boxes; anchorSize sizes the anchor box.
     */
    private float handleSize = 40;
    private float anchorSize = 40;
    private float rotation;
    /**
     * Captured when a rotate gesture starts and added to the pointer angle on each rotate move.
     */
    private float rotationOffset = 0;


    private boolean flipX;

    /**
     * The sign (±1) of the scale on each axis during a scale gesture; new factors are compared
     * against it to detect the pointer crossing the center.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    private float savedScaleX = 1;
    private float savedScaleY = 1;

    private Bitmap bitmap;

    private Paint bitmapPaint;

    private Rect bitmapRect = new Rect();

    /**
     * originalBounds is the constructor's rect, bounds is the live placement, startBounds
     * snapshots bounds when scaling starts, and hitBounds is bounds with edges swapped for each
     * flip.
     */
    private RectF originalBounds = new RectF();
    private RectF bounds = new RectF();
    private RectF startBounds = new RectF();
    private RectF hitBounds = new RectF();

    /**
     * startCenter and startScale hold the beginResize record, movedCenter is scratch space for
     * resize, and lastTouch is the previous pointer used for drag deltas.
     */
    private PointF startCenter = new PointF();
    private PointF startScale = new PointF();
    private PointF movedCenter = new PointF();
    private PointF lastTouch = new PointF();

    private boolean flipY = false;

    /**
     * Constructor.
     *
     * @param originalRect Original rectangle to represent overall scene coordinates
     * @param bits         Draw bitmap
     */
    public TransformHandle(final RectF originalRect, final RectF mappedRect,
                           final RectF defaultRect, final Bitmap bits) {
        // With a null originalRect, bounds stays empty and no resize record is taken; bits must
        // not be null because its size is read below.
        if (originalRect != null) {
            originalBounds.set(originalRect);
            if (defaultRect != null) {
                bounds.set(defaultRect);
            } else {
                bounds.set(originalRect);
            }
            // mappedRect must be non-null here, because beginResize reads its width.
            beginResize(mappedRect);
        }
        initPaints();
        bitmap = bits;
        bitmapRect.set(0, 0, bits.getWidth(), bits.getHeight());
    }

    /**
     * Sets rotation.
     *
     * @param degree Rotation degree
     */
    public void setRotation(final float degree) {
        rotation = degree;
    }

    /**
     * Returns rotation.
     *
     * @return Current rotation
     */
    public float getRotation() {
        return rotation;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean value) {
        active = value;
    }

    private int dragMode = -1;

    private int alpha = 255;

    /**
     * bitmapPaint is created during construction, so this can be called at any time.
     */
    public void setAlpha(final int value) {
        alpha = value;
        bitmapPaint.setAlpha(alpha);
    }

    /**
     * @return Transform handle bounds
     */
    public RectF getBounds() {
        // Returns the live RectF, so changes made by callers move the handle.
        return bounds;
    }

    /**
     * @return Original transform handle bounds
     */
    public RectF getOriginalBounds() {
        return originalBounds;
    }

    public static final int HANDLE_NONE = -1;
    public static final int HANDLE_DRAG = 1;
    public static final int HANDLE_SCALE = 2;
    public static final int HANDLE_ROTATE = 3;

    private int state = HANDLE_NONE;

    /**
     * Handle callback.
     */
    public interface HandleCallback {
        void onChanged();

        void onReleased();
    }

    /**
     * Sets the callback listener.
     *
     * @param callback Listener
     */
    public void setListener(final HandleCallback callback) {
        listener = callback;
    }

    /**
     * Draws current transform.
     *
     * @param canvas Canvas
     */
    public void draw(final Canvas canvas) {
        if (!hidden) {
            canvas.save();
            if (rotation != 0) {
                // Rotation and flip are both applied about the bounds center, so the bitmap turns
                // and mirrors in place.
                canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
            }
            canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, bounds.centerX(), bounds.centerY());
            canvas.drawBitmap(bitmap, bitmapRect, bounds, bitmapPaint);

            if (active) {
                // The outline gets angle 0 because the canvas is already rotated and mirrored.
                GeometryUtil.drawHandle(canvas, bounds, whiteStroke, redStroke,
                        bounds.centerX(), bounds.centerY(), 0, true, handleSize, handleSize);
                canvas.restore();
            } else {
                // Every draw while inactive reports onReleased again.
                if (listener != null) {
                    listener.onReleased();
                }
                canvas.restore();
            }
        }
    }

    /**
     * Records the handle position and size relative to the given bounds for a later resize.
     *
     * @param newBounds Reference bounds
     */
    public void beginResize(final RectF newBounds) {
        // Compute pivot point
        GeometryUtils.toNormalizedPoint(new PointF(bounds.centerX(), bounds.centerY()),
                startCenter, newBounds);
        // Both ratios divide by the reference width, and resize multiplies both by the new width,
        // so the pair round-trips: bounds 200x100 in a 400-wide reference gives (0.5, 0.25), and a
        // later 800-wide reference yields 400x200. A zero-width reference gives infinite or NaN
        // ratios.
        startScale.x = bounds.width() / newBounds.width();
        startScale.y = bounds.height() / newBounds.width();
    }

    public void resize(final RectF newBounds) {
        GeometryUtils.fromNormalizedPoint(movedCenter, startCenter, newBounds);
        // Moves the center first, then grows or shrinks evenly about it, so the center stays where
        // it was moved.
        bounds.offset(movedCenter.x - bounds.centerX(), movedCenter.y - bounds.centerY());
        float resizeX = startScale.x * newBounds.width();
        float resizeY = startScale.y * newBounds.width();
        final float deltaX = resizeX - bounds.width();
        final float deltaY = resizeY - bounds.height();
        bounds.inset(-deltaX / 2, -deltaY / 2);
    }

    /**
     * Returns true if the point coordinates is inside transform handle boundary.
     *
     * @param coords Coordinates
     * @return True if the point coordinates is inside transform handle boundary, otherwise returns
     * false
     */
    public boolean containsPoint(final PointF coords) {
        boolean contains = false;
        if (coords != null) {
            // Maps the touch through the inverse rotation about the center, then uses
            // RectF.contains, which excludes the right and bottom edges and is false for an empty
            // rect.
            final Matrix inv = new Matrix();
            inv.postRotate(-rotation, bounds.centerX(), bounds.centerY());
            final float[] mapped = new float[]{coords.x, coords.y};
            inv.mapPoints(mapped);
            contains = bounds.contains(mapped[0], mapped[1]);
        }
        return contains;
    }

    /**
     * Creates the outline and bitmap paints.
     */
    private void initPaints() {
        whiteStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteStroke.setColor(0xFFFFFFFF);
        whiteStroke.setStyle(Paint.Style.STROKE);
        whiteStroke.setStrokeWidth(1);

        redStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        redStroke.setColor(0xFFFF0000);
        redStroke.setStyle(Paint.Style.STROKE);
        redStroke.setStrokeWidth(4);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    // Index of the hit resize handle, or null when none was hit
    private Integer hitHandle = null;

    /**
     * Resets state first and never selects HANDLE_DRAG, and because bRotate is true the hit test
     * can only report corner 3.
     */
    public void onPress(final float x, final float y, final int pointerCount) {
        state = HANDLE_NONE;
        updateHitBounds();
        // Hit test
        hitHandle = GeometryUtil.hitTestHandle(hitBounds, x, y, -rotation,
                true, true, handleSize, handleSize);

        // Entered when the corner handle is hit or the touch lies outside the rotated body; a
        // touch inside the body that misses the handle leaves state at HANDLE_NONE.
        if (hitHandle != null
                || !GeometryUtil.containsPointRotated(bounds, x, y, -rotation)) {
            if (hitHandle != null) {
                active = true;
                // The scale signs restart from the current flips, and startBounds freezes the size
                // that every scale move is measured from.
                state = HANDLE_SCALE;
                scaleX = flipX ? -1 : 1;
                scaleY = flipY ? -1 : 1;
                savedScaleX = scaleX;
                savedScaleY = scaleY;
                startBounds.set(bounds);
            }
            anchorHit = GeometryUtil.isPointInHandle(hitBounds, x, y, -rotation,
                    handleSize, handleSize, anchorSize, anchorSize);
            // A miss on the anchor box selects rotation even after a scale-handle hit, replacing
            // HANDLE_SCALE.
            if (!anchorHit) {
                active = true;
                state = HANDLE_ROTATE;
            }
            // A single-finger touch that misses both the anchor and the handle deactivates the
            // handle, so applyDrag changes nothing.
            if (pointerCount == 1 && !anchorHit && hitHandle == null) {
                active = false;
            }

            if (listener != null) {
                listener.onChanged();
            }

            if (state == HANDLE_DRAG) {
            }
        }

        if (state == HANDLE_DRAG) {
            active = true;
            if (listener != null) {
                listener.onChanged();
            }
        }

        // Records the starting angle, which GeometryUtils.angleBetween measures from the
        // center-to-touch line (touch un-rotated first) to the horizontal line through the center.
        if (state == HANDLE_ROTATE) {
            final float cx = bounds.centerX();
            final float cy = bounds.centerY();
            final float[] pt = GeometryUtil.rotatedCopy(new float[]{x, y},
                    bounds.centerX(), bounds.centerY(), -rotation);
            rotationOffset = GeometryUtils.angleBetween(new PointF(cx, cy),
                    new PointF(pt[0], pt[1]), new PointF(cx, cy),
                    new PointF(cx + 100, cy));
        }
        return;
    }

    public void onMove(final float x, final float y) {
        applyDrag(x, y);
    }

    public void applyDrag(final float x, final float y) {
        if (active) {
            final float cx = bounds.centerX();
            final float cy = bounds.centerY();

            if (state == HANDLE_SCALE) {
                // Un-rotates the pointer into the image's own axes before distances from the start
                // center are taken.
                float[] rotatedAboutCentre = GeometryUtil.rotatedCopy(new float[]{x, y}, cx, cy, -rotation);
                float x1 = rotatedAboutCentre[0];
                float y1 = rotatedAboutCentre[1];

                // The switch unboxes hitHandle, so it must be non-null whenever state is
                // HANDLE_SCALE.
                switch (hitHandle) {
                    case 3: // bottom-right corner
                        scaleFromCorner(x1, y1);
                        break;
                    case 4: // top
                        scaleYFromTop(y1);
                        break;
                    case 5: // right
                        scaleXFromRight(x1);
                        break;
                    case 6: // bottom
                        scaleYFromBottom(y1);
                        break;
                    case 7: // left
                        scaleXFromLeft(x1);
                        break;
                }
            }

            if (state == HANDLE_DRAG) {
                // Moves by the change since the last pointer position, which onDrag seeds.
                final float dx = x - lastTouch.x;
                final float dy = y - lastTouch.y;
                bounds.offset(dx, dy);
                lastTouch.x = x;
                lastTouch.y = y;
            }

            if (state == HANDLE_ROTATE) {
                final float offset = rotationOffset;
                // Angle from the horizontal line to the center-to-pointer line, plus the offset
                // from the start of the gesture.
                rotation = GeometryUtils.angleBetween(new PointF(cx, cy),
                        new PointF(cx + 100, cy), new PointF(cx, cy), new PointF(x, y))
                        + offset;
            }
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    private void scaleFromCorner(float x1, float y1) {
        // Uniform scale from the x distance alone: a start width of 100 centered at 50 with x1 =
        // 150 gives diff 200 and factor 2, so width and height both double about the start center.
        float diff = (x1 - startBounds.centerX()) * 2;
        float sx = diff / startBounds.width();
        savedScaleX = sx;
        savedScaleY = sx;
        float w = startBounds.width();
        float h = startBounds.height();

        w *= Math.abs(savedScaleX);
        h *= Math.abs(savedScaleY);

        bounds.left = startBounds.centerX() - w / 2;
        bounds.right = startBounds.centerX() + w / 2;
        bounds.top = startBounds.centerY() - h / 2;
        bounds.bottom = startBounds.centerY() + h / 2;

        // A negative factor means the pointer crossed the center; both flips toggle together and
        // the tracked signs invert, so the next crossing is detected as well.
        if (savedScaleX * scaleX < 0) {
            flipX = !flipX;
            flipY = !flipY;
            scaleX = -scaleX;
            scaleY = -scaleY;
        }
    }

    public void scaleYFromTop(float y1) {
        // The factor is twice the pointer's distance above the start center divided by the start
        // height; a pointer below the center gives a negative factor.
        float sy = 2 * (startBounds.centerY() - y1) / startBounds.height();
        savedScaleY = sy;
        applyScale(savedScaleX, savedScaleY);
    }

    public void scaleYFromBottom(float y1) {
        float sy = 2 * (y1 - startBounds.centerY()) / startBounds.height();
        savedScaleY = sy;
        applyScale(savedScaleX, savedScaleY);
    }

    public void scaleXFromLeft(float x1) {
        float sx = 2 * (startBounds.centerX() - x1) / startBounds.width();
        savedScaleX = sx;
        applyScale(savedScaleX, savedScaleY);
    }

    public void scaleXFromRight(float x1) {
        // For example, start centerX 50, width 100 and x1 = 125 give sx = 1.5, which is a width of
        // 150 about the same center.
        float sx = 2 * (x1 - startBounds.centerX()) / startBounds.width();
        savedScaleX = sx;
        applyScale(savedScaleX, savedScaleY);
    }

    /**
     * Sizes bounds by the absolute factors about the start center, and toggles the flip on each
     * axis whose factor sign differs from the tracked sign.
     */
    public void applyScale(float sx, float sy) {
        float w = startBounds.width();
        float h = startBounds.height();
        w *= Math.abs(sx);
        h *= Math.abs(sy);
        bounds.left = startBounds.centerX() - w / 2;
        bounds.right = startBounds.centerX() + w / 2;
        bounds.top = startBounds.centerY() - h / 2;
        bounds.bottom = startBounds.centerY() + h / 2;
        if (scaleX * sx < 0) {
            flipX = !flipX;
            scaleX = -scaleX;
        }
        if (scaleY * sy < 0) {
            flipY = !flipY;
            scaleY = -scaleY;
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    public void clearHit(final PointF point) {
        // Ends the gesture; point is not used.
        hitHandle = null;
        state = HANDLE_NONE;
    }

    /**
     * Maps normalized rect to bounds rect.
     *
     * @param rect   Source rect
     * @param bounds Mapped bounds
     * @return Mapped rect
     */
    public static RectF mapRect(final RectF rect, final RectF bounds) {
        // Turns fractions of bounds into absolute coordinates: rect (0.25, 0, 0.75, 1) in bounds
        // (100, 0, 500, 300) maps to (200, 0, 400, 300).
        RectF result = new RectF();
        result.left = rect.left * bounds.width() + bounds.left;
        result.right = rect.right * bounds.width() + bounds.left;
        result.top = rect.top * bounds.height() + bounds.top;
        result.bottom = rect.bottom * bounds.height() + bounds.top;
        return result;
    }

    public void setBounds(RectF b){
        // Keeps the caller's RectF itself, so later edits on either side are shared.
        bounds = b;
    }

    private void updateHitBounds() {
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;

        // The swapped edges make the hit tests follow the mirrored image: with flipX, the box for
        // corner 3 sits on the unflipped left edge.
        if (flipX) {
            left = bounds.right;
            right = bounds.left;
        }
        if (flipY) {
            top = bounds.bottom;
            bottom = bounds.top;
        }

        hitBounds.set(left, top, right, bottom);
    }

    public boolean onDrag(final float x, final float y, final int pointerCount) {

        // state is not reset here, so a value from an earlier gesture stays unless one of the
        // tests below replaces it.
        if (containsPoint(new PointF(x, y))) {
            state = HANDLE_DRAG;
        }

        lastTouch.x = x;
        lastTouch.y = y;

        updateHitBounds();
        // Hit test
        hitHandle = GeometryUtil.hitTestHandle(hitBounds, x, y, -rotation,
                true, true, handleSize, handleSize);

        if (hitHandle != null
                || !GeometryUtil.containsPointRotated(bounds, x, y, -rotation)) {
            // A corner hit switches to scaling even if the body test chose dragging.
            if (hitHandle != null) {
                active = true;
                state = HANDLE_SCALE;
                scaleX = flipX ? -1 : 1;
                scaleY = flipY ? -1 : 1;
                savedScaleX = scaleX;
                savedScaleY = scaleY;
                startBounds.set(bounds);
            }
            // Here rotation is selected only by a hit on the anchor box.
            if (GeometryUtil.isPointInHandle(hitBounds, x, y, -rotation,
                    handleSize, handleSize, anchorSize, anchorSize)) {
                active = true;
                state = HANDLE_ROTATE;
            }

            if (listener != null) {
                listener.onChanged();
            }

            // This is the only false return: the block was entered while state is still
            // HANDLE_DRAG.
            if (state == HANDLE_DRAG) {
                return false;
            }
        }

        if (state == HANDLE_DRAG) {
            active = true;
            if (listener != null) {
                listener.onChanged();
            }
        }

        if (state == HANDLE_ROTATE) {
            final float cx = bounds.centerX();
            final float cy = bounds.centerY();
            final float[] pt = GeometryUtil.rotatedCopy(new float[]{x, y},
                    bounds.centerX(), bounds.centerY(), -rotation);
            rotationOffset = GeometryUtils.angleBetween(new PointF(cx, cy),
                    new PointF(pt[0], pt[1]), new PointF(cx, cy),
                    new PointF(cx + 100, cy));
        }
        return true;
    }
}
