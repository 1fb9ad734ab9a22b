/*
 * Turns a stream of touch events into a sticker's position, scale, rotation and flip state. On
 * ACTION_DOWN, handleTouch picks a mode from where the finger lands: the scale handle rect, the
 * flip rect, or anywhere else for dragging. A second finger switches to ZOOM, which translates,
 * scales and rotates together. Each ACTION_MOVE folds the deltas into posX/posY, scale and
 * rotation, then rebuilds stickerRect, contentRect and the handle rect from them. Every event ends
 * with a listener call, and the context from setContext supplies the 10 dp thresholds for taps and
 * pinches.
 */
package com.renlenex.animator.draw.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.renlenex.animator.util.Geom;
import com.renlenex.animator.utils.AppUtils;

public class StickerGestureDetector {

    private Context context;

    /**
     * NONE only holds before the first ACTION_DOWN; a MOVE in NONE still rebuilds the rects from
     * the unchanged transform.
     */
    private enum Mode {NONE, DRAG, ZOOM, SCALE, FLIP}

    /**
     * Hit area for the corner handle that starts SCALE mode; updateBounds rebuilds it after each
     * move.
     */
    private RectF scaleHandleRect = new RectF();
    /**
     * Unscaled sticker bounds whose top-left follows posX/posY; its centre is the pivot for handle
     * scaling.
     */
    private RectF stickerRect = new RectF();
    private float posX = 0;
    private float posY = 0;

    private int activePointer;
    private PointF touchDown = new PointF();
    private PointF midPoint = new PointF();
    private PointF anchorPoint = new PointF();
    /**
     * Reference length for scale ratios: the distance between the two pointers in ZOOM, and from
     * the finger to the sticker centre in SCALE.
     */
    private float startDistance = 1;
    private float startAngle = 0;

    private Mode mode = Mode.NONE;

    private float rotation = 0;
    /**
     * Scale at the start of the current pinch; ZOOM multiplies it by the distance ratio, so it is
     * refreshed whenever a pointer goes down or up.
     */
    private float baseScale = 1;
    private float scale = 1;
    private float baseRotation;
    private TransformListener listener = null;

    private RectF contentRect;
    /**
     * Position that MOVE deltas are added to; updated after every move, so each delta is measured
     * from the previous event, not from touch down.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Last positions of pointers 0 and 1 in ZOOM, used to find which finger moved less between
     * events.
     */
    private PointF pointer0;
    private PointF pointer1;
    Matrix matrix;


    /**
     * Only its dimensions are used, to size the scale handle rect.
     */
    private Bitmap bitmap;
    private boolean scaleEnabled = true;
    private boolean flipEnabled = true;
    private boolean flipped;
    private RectF flipRect;

    /**
     * Integer halves of the bitmap size centre the first handle on the rect's bottom-right corner;
     * a 40x40 bitmap on a rect ending at (300, 200) gives a handle from (280, 180) to (320, 220).
     */
    StickerGestureDetector(Bitmap bitmap, float left, float top, float width, float height) {
        this.posX = left;
        this.posY = top;

        anchorX = left;
        anchorY = top;

        this.bitmap = bitmap;
        stickerRect.set(left, top, left + width, top + height);

        scaleHandleRect.set(
                stickerRect.right - bitmap.getWidth() / 2,
                stickerRect.bottom - bitmap.getHeight() / 2,
                stickerRect.right + bitmap.getWidth() / 2,
                stickerRect.bottom + bitmap.getHeight() / 2
        );

        flipRect = new RectF();

        contentRect = new RectF();
        contentRect.set(left, top, left + width, top + height);

        pointer0 = new PointF();
        pointer1 = new PointF();

        matrix = new Matrix();
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onTransformChanged();
        }
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the live rect, so a caller's edits change this detector's state; setContentRect
     * copies values in instead.
     */
    public RectF getContentRect() {
        return contentRect;
    }

    public void setContentRect(RectF rect) {
        contentRect.set(rect);
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Resetting baseRotation too makes the next pinch start from this angle.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
        baseRotation = rotation;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        baseScale = scale;
    }

    public void setFlipEnabled(boolean flipEnabled) {
        this.flipEnabled = flipEnabled;
    }

    public PointF getPosition() {
        return new PointF(posX, posY);
    }

    /**
     * Only stickerRect moves here; contentRect and the handle follow on the next MOVE event.
     */
    public void setPosition(PointF position) {
        anchorX = position.x;
        anchorY = position.y;
        posX = anchorX;
        posY = anchorY;
        stickerRect.offsetTo(anchorX, anchorY);
    }

    public void setScaleHandleRect(RectF rect) {
        scaleHandleRect.set(rect);
    }

    /**
     * Keeps the caller's rect object itself, so later changes to it alter flip hit testing.
     */
    public void setFlipRect(RectF rect) {
        flipRect = rect;
    }

    /** Determine the space between two fingers */
    private float distance(MotionEvent motionEvent, int indexA, int indexB) {

        float x = motionEvent.getX(indexA) - motionEvent.getX(indexB);
        float y = motionEvent.getY(indexA) - motionEvent.getY(indexB);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Direction in degrees, between -180 and 180, of the vector from pointer B to pointer A; its
     * change between events gives the rotation.
     */
    private float angle(MotionEvent motionEvent, int indexA, int indexB) {
        double deltaX = (motionEvent.getX(indexA) - motionEvent.getX(indexB));
        double deltaY = (motionEvent.getY(indexA) - motionEvent.getY(indexB));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    /** Calculate the mid point of the first two fingers */
    private void midpoint(PointF point, MotionEvent motionEvent) {
        float x = motionEvent.getX(0) + motionEvent.getX(1);
        float y = motionEvent.getY(0) + motionEvent.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Puts the handle's top-left on the scaled content's bottom-right, then rotates it about the
     * content centre; mapRect stores the rotated rect's axis-aligned bounds, so the hit area grows
     * at angles that are not multiples of 90.
     */
    private void updateBounds() {
        float w = contentRect.width() / 2;
        float h = contentRect.height() / 2;
        float cx = contentRect.centerX();
        float cy = contentRect.centerY();
        scaleHandleRect.set(
                cx + w,
                cy + h,
                cx + w + bitmap.getWidth(),
                cy + h + bitmap.getHeight());

        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, cx, cy);
        matrix.mapRect(scaleHandleRect);
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDown.set(event.getX(), event.getY());
                downX = event.getX();
                downY = event.getY();
                // The scale handle is tested first, so where it overlaps the flip rect, the touch
                // scales.
                if( scaleHandleRect.contains(touchDown.x, touchDown.y) && scaleEnabled ) {
                    float x = event.getX() - stickerRect.centerX();
                    float y = event.getY() - stickerRect.centerY();
                    startDistance = (float) Math.sqrt(x * x + y * y);
                    mode = Mode.SCALE;
                }
                else if (flipRect.contains(touchDown.x, touchDown.y) && flipEnabled) {
                    float x = event.getX() - stickerRect.centerX();
                    float y = event.getY() - stickerRect.centerY();
                    startDistance = (float) Math.sqrt(x * x + y * y);
                    // FLIP still drags the sticker on MOVE; the flip itself waits for ACTION_UP.
                    mode = Mode.FLIP;
                }
                else {
                    mode = Mode.DRAG;
                    Log.d("Gesture Detector", "On Drag");
                }
                break;
            case MotionEvent.ACTION_UP:
                if(mode == Mode.FLIP) {
                    // A flip counts only as a tap: the finger must lift within 10 dp of where it
                    // went down, so dragging from the flip area moves the sticker without flipping
                    // it.
                    if (Geom.distance(event.getX(), event.getY(), downX, downY) < AppUtils.dpToPx(context, 10f)) {
                        flipped = !flipped;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = Mode.DRAG;
                int pointerIndexPointerUp = event.getActionIndex();
                if (pointerIndexPointerUp < 2) {
                    // The remaining finger of the first two takes over, and touchDown jumps to it
                    // so the next drag delta does not include the gap between the fingers.
                    activePointer = 1 - pointerIndexPointerUp;
                    touchDown.set(event.getX(activePointer), event.getY(activePointer));
                    // Committing the current rotation and scale as bases lets a later pinch
                    // continue from them instead of snapping back.
                    baseRotation = rotation;
                }
                baseScale = scale;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int pointerIndexPointerDown = event.getActionIndex();
                if (pointerIndexPointerDown < 2) {
                    pointer0.set(event.getX(0), event.getY(0));
                    pointer1.set(event.getX(1), event.getY(1));
                    activePointer = 1 - pointerIndexPointerDown;
                    startDistance = distance(event, 0, 1);
                    baseScale = scale;

                    // Fingers 10 dp apart or closer would give a tiny divisor, so ZOOM starts only
                    // beyond that; otherwise the previous mode stays.
                    if (startDistance > AppUtils.dpToPx(context, 10f)) {
                        mode = Mode.ZOOM;
                        midpoint(midPoint, event);
                    }
                    startAngle = angle(event, 0, 1);
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == Mode.DRAG || mode == Mode.FLIP) {
                    float dx = event.getX() - touchDown.x;
                    float dy = event.getY() - touchDown.y;
                    // Anchor (50, 50) with the finger moving from (200, 200) to (210, 195) gives
                    // position (60, 45), which becomes the new anchor.
                    posX = dx + anchorX;
                    posY = dy + anchorY;
                    touchDown.set(event.getX(), event.getY());
                    anchorX = posX;
                    anchorY = posY;
                } else if (mode == Mode.ZOOM) {
                    if (event.getPointerCount() >= 2) {
                        float dx0 = event.getX(0) - pointer0.x;
                        float dy0 = event.getY(0) - pointer0.y;
                        double d0 = Math.sqrt(dx0 * dx0 + dy0 * dy0);

                        float dx1 = event.getX(1) - pointer1.x;
                        float dy1 = event.getY(1) - pointer1.y;
                        double d1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
                        // Translate by the pointer that moved the least
                        if( d0 < d1 ) {
                            posX = dx0 + anchorX;
                            posY = dy0 + anchorY;
                        } else {
                            posX = dx1 + anchorX;
                            posY = dy1 + anchorY;
                        }
                        anchorX = posX;
                        anchorY = posY;
                        pointer0.set(event.getX(0), event.getY(0));
                        pointer1.set(event.getX(1), event.getY(1));
                        Log.d("Gesture Detector", "On Translate X " + posX + "\tY " + posY);
                    }
                    if (event.getPointerCount() >= 2) {
                        float newDistance = distance(event, 0, 1);
                        if (newDistance > AppUtils.dpToPx(context, 10f)) {
                            // The ratio is taken against the distance at pointer down, so scale is
                            // absolute for the gesture: baseScale 1, start 200 px and now 300 px
                            // give 1.5, clamped to 0.1–5.
                            scale = baseScale * newDistance / startDistance;
                            if (scale <= 0.1)
                                scale = 0.1f;

                            if (scale >= 5.0f)
                                scale = 5;
                            Log.d("Gesture Detector", "On Scale " + scale);
                        }
                    }
                    if (event.getPointerCount() >= 2) {
                        float newAngle = angle(event, 0, 1);
                        // Adds the angle change since pointer down to the gesture's starting
                        // rotation; base 30, start 10 and now 25 give 45 degrees.
                        rotation = baseRotation + (newAngle - startAngle);
                        Log.d("Gesture Detector", "On Rotation " + rotation);
                    }
                } else if (mode == Mode.SCALE) { // scale
                    /** Scale by dragging the corner scale handle **/
                    float x = event.getX() - stickerRect.centerX();
                    float y = event.getY() - stickerRect.centerY();
                    float newDistance = (float) Math.sqrt(x * x + y * y);
                    if( newDistance > AppUtils.dpToPx(context, 10f) ) {
                        scale = baseScale * newDistance / startDistance;
                        if (scale <= 0.1)
                            scale = 0.1f;

                        if (scale >= 5.0f)
                            scale = 5;

                        // Unlike ZOOM, base and reference are reset every step, so SCALE compounds
                        // ratios; moving from 100 px to 110 px from the centre multiplies the
                        // scale by 1.1.
                        baseScale = scale;
                        startDistance = (float) Math.sqrt(x * x + y * y);
                    }
                }

                // After any MOVE, the sticker rect goes to the new position, and contentRect
                // becomes that rect scaled about its own centre.
                stickerRect.offsetTo(posX, posY);

                contentRect.set(stickerRect);
                matrix.reset();
                matrix.postScale(scale, scale, contentRect.centerX(), contentRect.centerY());
                matrix.mapRect(contentRect);

                updateBounds();
                break;
        }
        notifyListener();
    }

    /**
     * Raw ACTION_DOWN point, kept apart from touchDown because dragging overwrites touchDown; the
     * flip tap test measures from here.
     */
    private float downX = 0;
    private float downY = 0;

    public interface TransformListener {
        void onTransformChanged();
    }

    /**
     * Rotates by -rotation, then scales by 1/scale, both about the content centre, which reverses
     * a scale followed by a rotation about that point.
     */
    public Matrix createInverseMatrix() {
        Matrix matrix = new Matrix();
        matrix.postRotate(-rotation, contentRect.centerX(), contentRect.centerY());
        matrix.postScale(1 / scale, 1 / scale, contentRect.centerX(), contentRect.centerY());

        return matrix;
    }
}
